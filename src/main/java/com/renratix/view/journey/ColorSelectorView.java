/*
 * A single color swatch: it inflates a small layout, paints its container with the drawable that
 * matches a color name, and shows or hides a tick to mark selection. The name given to
 * prepareFromColor is stored so a parent can match swatches against a chosen value through
 * getMainColor. init must have run before the other methods, because they use the container and
 * tick views it looks up.
 */
package com.renratix.view.journey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.renratix.R;

public class ColorSelectorView extends FrameLayout {

  private View container;
  private View check;

  private String mainColor;

  public ColorSelectorView(Context context) {
    super(context);
    init();
  }

  public ColorSelectorView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public ColorSelectorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  /**
   * Called from every constructor. It inflates the layout with this view as its parent and keeps
   * the container and tick views that prepareFromColor and setHighlighted change.
   */
  public void init() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_color_selector, this);
    container = findViewById(R.id.color_selector_container);
    check = findViewById(R.id.color_selector_tick);
  }

  public void setHighlighted(boolean b) {
    if (b)
      check.setVisibility(View.VISIBLE);
    else
      check.setVisibility(View.GONE);
  }

  /**
   * The name is stored before the switch, so getMainColor still returns an unknown name while the
   * background stays as it was. A null name throws NullPointerException, because a switch on a
   * null String does.
   */
  public void prepareFromColor(String mainColor) {
    this.mainColor = mainColor;
    switch (mainColor) {
      case "black":{
        container.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.color_selector_black));
        break;
      }
      case "brown":{
        container.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.color_selector_brown));
        break;
      }
      case "blue":{
        container.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.color_selector_blue));
        break;
      }
      case "purple":{
        container.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.color_selector_purple));
        break;
      }
      case "turquoise":{
        container.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.color_selector_turquoise));
        break;
      }
      case "pink":{
        container.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.color_selector_pink));
        break;
      }
      case "green":{
        container.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.color_selector_green));
        break;
      }
      case "orange":{
        container.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.color_selector_orange));
        break;
      }
      case "beige":{
        container.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.color_selector_beige));
        break;
      }
    }
  }

  public String getMainColor() {
    return this.mainColor;
  }
}
