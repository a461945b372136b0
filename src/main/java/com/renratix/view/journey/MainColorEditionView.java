/*
 * A row of nine color swatches that lets the user pick at most one main color, or none. init
 * builds one ColorSelectorView per color name and wires each click to select, which toggles the
 * choice and calls prepare to store it and move the tick. getMainColorForRequest reports the
 * stored value only when it is one of the nine known names.
 */
package com.renratix.view.journey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.flexbox.FlexboxLayout;

public class MainColorEditionView extends FlexboxLayout {

  private String mainColor;

  public MainColorEditionView(Context context) {
    super(context);
    init();
  }

  public MainColorEditionView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public MainColorEditionView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    String[] colors = new String[] {
        "black", "brown", "blue", "purple", "turquoise", "pink", "green", "orange", "beige"
    };
    removeAllViews();
    for (int i = 0; i < colors.length; i ++) {
      // Copied into a final local so that the click listener made in this pass captures this
      // swatch's own color.
      final String c = colors[i];

      ColorSelectorView selectorView = new ColorSelectorView(getContext());
      selectorView.prepareFromColor(c);
      addView(selectorView);

      selectorView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          select(c);
        }
      });
    }
  }

  /**
   * Stores the value as given, even one that is not a known color. Only a swatch whose name equals
   * it is ticked, so null or an unknown value hides every tick.
   */
  public void prepare(String mainColor) {
    this.mainColor = mainColor;
    for (int i = 0; i < getChildCount(); i ++) {
      View view = getChildAt(i);
      if (view instanceof ColorSelectorView) {
        ColorSelectorView selector = (ColorSelectorView) view;
        if (selector.getMainColor() != null && selector.getMainColor().equals(mainColor)) {
          selector.setHighlighted(true);
        }
        else {
          selector.setHighlighted(false);
        }
      }
    }
  }

  /**
   * Works as a toggle. For example, with "blue" stored, tapping blue sets null and clears the
   * tick, while tapping green moves the tick to green.
   */
  private void select(String c) {
    if (c == null) {
      prepare(null);
    }
    else {
      if (c.equals(mainColor))
        prepare(null);
      else
        prepare(c);
    }
  }

  /**
   * Returns null for null and for any unrecognised value set through prepare.
   */
  public String getMainColorForRequest() {
    if ("black".equals(mainColor)
        || "brown".equals(mainColor)
        || "blue".equals(mainColor)
        || "purple".equals(mainColor)
        || "turquoise".equals(mainColor)
        || "pink".equals(mainColor)
        || "green".equals(mainColor)
        || "orange".equals(mainColor)
        || "beige".equals(mainColor)) {
      return mainColor;
    }
    else
      return null;
  }
}
