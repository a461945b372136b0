/*
 * Shows a card's cost followed by a currency symbol in one text view, and hides itself when there
 * is no cost to show. exportValue and importValue move the displayed text as a plain string, so it
 * can be restored without the card.
 */
package com.renratix.view.journey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.models.journey.Card;
import com.renratix.models.journey.Currency;

public class PriceView extends LinearLayout {

  private TextView value;

  public PriceView(Context context) {
    super(context);
    initializeViews();
  }

  public PriceView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initializeViews();
  }

  public PriceView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initializeViews();
  }

  private void initializeViews() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_price, this);

    value = findViewById(R.id.price_value);
  }

  /**
   * A null card or a negative cost gives empty text and hides the view, while a cost of zero still
   * shows. The text is the cost as Java string concatenation renders it, then a space and
   * getSymbolOrQName; a null currency leaves only the cost.
   */
  public void prepare(Card card, Currency currency) {
    String text = "";
    if (card != null && card.cost >= 0) {
      text += card.cost;
      if (currency != null) {
        text += " " + currency.getSymbolOrQName();
      }
    }
    if (text.isEmpty())
      setVisibility(View.GONE);
    else
      setVisibility(View.VISIBLE);
    value.setText(text);
  }

  public String exportValue() {
    return value.getText().toString();
  }

  /**
   * A null or empty string hides the view but leaves the old text in place.
   */
  public void importValue(String text) {
    if (text != null && !text.isEmpty()) {
      value.setText(text);
      setVisibility(VISIBLE);
    }
    else {
      setVisibility(View.GONE);
    }
  }
}
