/*
 * Shows one FontAwesome glyph for a journey card, chosen from the card's type or from a
 * transport-mode string, and hides itself when there is nothing to show. prepare sends transport
 * and rental cards through prepareFromTransportMode, while activity and site cards get fixed
 * glyphs. setHighlighted only swaps colors and does not depend on the glyph shown. The last
 * transport mode passed in is kept so callers can read it back through getMode.
 */
package com.renratix.view.journey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.renratix.R;
import com.renratix.models.journey.Card;
import com.renratix.view.FontAwesomeView;

public class CardIcoView extends FontAwesomeView {

  /**
   * Holds the last value given to prepareFromTransportMode, including null and unrecognised
   * strings; prepareForSite and prepareForActivity leave it as it was.
   */
  private String mode;

  public CardIcoView(Context context) {
    super(context);
  }

  public CardIcoView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CardIcoView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Checks the card type in this order: transport or rental, then activity, then site. A card
   * matching none of them keeps its current glyph and visibility. A null card counts as having no
   * transport mode, which hides the view.
   */
  public void prepare(Card card) {
    if (card != null) {
      if (card.isTypeTransport() || card.isTypeRental()) {
        prepareFromTransportMode(card.transportMode);
      }
      else if (card.isTypeActivity()) {
        prepareForActivity();
      }
      else if (card.isTypeSite()) {
        prepareForSite();
      }
    }
    else {
      prepareFromTransportMode(null);
    }
  }

  private void prepareForSite() {
    setText(getContext().getString(R.string.common_awesome_ico_map_marker));
    setVisibility(View.VISIBLE);
  }

  private void prepareForActivity() {
    setText(getContext().getString(R.string.common_awesome_ico_tag));
    setVisibility(View.VISIBLE);
  }

  /**
   * Each recognised mode sets its glyph and makes the view visible, while null and "none" hide it.
   * Any other string matches no case, so the previous text and visibility stay, although mode is
   * still overwritten.
   */
  public void prepareFromTransportMode(String transportMode) {
    mode = transportMode;
    if (transportMode == null) {
      setVisibility(View.GONE);
    }
    else {
      switch (transportMode) {
        case "car":
          setText(getContext().getString(R.string.common_awesome_ico_car));
          setVisibility(View.VISIBLE);
          break;
        case "camping-car":
          setText(getContext().getString(R.string.common_awesome_ico_camping_car));
          setVisibility(View.VISIBLE);
          break;
        case "bus":
          setText(getContext().getString(R.string.common_awesome_ico_bus));
          setVisibility(View.VISIBLE);
          break;
        case "boat":
          setText(getContext().getString(R.string.common_awesome_ico_ship));
          setVisibility(View.VISIBLE);
          break;
        case "airplane":
          setText(getContext().getString(R.string.common_awesome_ico_plane));
          setVisibility(View.VISIBLE);
          break;
        case "walk":
          setText(getContext().getString(R.string.common_awesome_ico_walk));
          setVisibility(View.VISIBLE);
          break;
        case "bicycle":
          setText(getContext().getString(R.string.common_awesome_ico_bicycle));
          setVisibility(View.VISIBLE);
          break;
        case "taxi":
          setText(getContext().getString(R.string.common_awesome_ico_taxi));
          setVisibility(View.VISIBLE);
          break;
        case "train":
          setText(getContext().getString(R.string.common_awesome_ico_train));
          setVisibility(View.VISIBLE);
          break;
        case "motorcycle":
          setText(getContext().getString(R.string.common_awesome_ico_motorcycle));
          setVisibility(View.VISIBLE);
          break;
        case "other":
          setText(getContext().getString(R.string.common_awesome_ico_other));
          setVisibility(View.VISIBLE);
          break;
        case "none":
          setVisibility(View.GONE);
          break;
      }
    }
  }

  /**
   * Highlighted means white text on a dark grey background; otherwise the text turns grey and the
   * background is removed entirely rather than set to another color.
   */
  public void setHighlighted(boolean b) {
    if (b) {
      setTextColor(ContextCompat.getColor(getContext(), R.color.white));
      setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey_dark));
    }
    else {
      setTextColor(ContextCompat.getColor(getContext(), R.color.grey));
      setBackground(null);
    }
  }

  public String getMode() {
    return mode;
  }
}
