/*
 * Wraps a single inflated Button as an action bar item, forwarding click, text, color and enabled
 * calls to it. setTextMode switches the button between a text font at 20sp with wrap-content width
 * and a material icon font at 24sp with a fixed width from a dimension resource.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renratix.R;
import com.renratix.helpers.Font;

/**
 * Represents a button in the action bar
 */
public class ActionBarItemView extends LinearLayout
{

  /**
   * The one child that all setters here act on; it is assigned once in initializeViews.
   */
  private Button button;

  /**
   * Constructor
   */
  public ActionBarItemView(Context context)
  {
    super(context);
    initializeViews(context);
  }

  /**
   * Constructor
   */
  public ActionBarItemView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initializeViews(context);
  }

  /**
   * Constructor
   */
  public ActionBarItemView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    initializeViews(context);
  }

  /**
   * Inflates the views
   * @param context
   */
  private void initializeViews(Context context)
  {
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_action_bar_item, this);

    button = findViewById(R.id.action_bar_item_button);
  }

  /**
   * Listen to clic
   * @param listener
   */
  @Override public void setOnClickListener(OnClickListener listener)
  {
    // Registered on the inner button, not on this layout, so the listener's View argument is the
    // button.
    button.setOnClickListener(listener);
  }

  /**
   * Set text
   */
  public void setText(String text)
  {
    button.setText(text);
  }

  /**
   * Set text color
   * @param textColor
   */
  public void setTextColor(int textColor)
  {
    button.setTextColor(textColor);
  }

  /**
   * Set enabled
   * @param enabled
   */
  @Override public void setEnabled(boolean enabled)
  {
    if(enabled)
    {
      button.setAlpha(1f);
    }
    else
    {
      button.setAlpha(0.35f);
    }

    // Only the button is enabled or disabled; this layout's own enabled state is left unchanged,
    // and the 0.35 alpha is the visual cue.
    button.setEnabled(enabled);
  }

  /**
   * Sets button as text or icon
   * @param text
   */
  public void setTextMode(boolean text)
  {
    if(text)
    {
      Font.loadFont(button, "fonts/Roboto-Medium.ttf");
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
      // Changes the button's existing LayoutParams in place; these come from inflating the layout,
      // so this works once the constructor has run.
      button.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    else
    {
      Font.loadMaterialIcon(button);
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
      button.getLayoutParams().width = (int)getContext().getResources().getDimension(R.dimen.action_bar_item_width_mode_icon);
    }
  }
}
