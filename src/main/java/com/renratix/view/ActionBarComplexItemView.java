package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.helpers.Font;

/**
 * Represents a button in the action bar, with a label and an icon
 */
public class ActionBarComplexItemView extends LinearLayout
{
  /**
   * Text label
   */
  private TextView  label;

  /**
   * Text icon
   */
  private TextView  icon;

  /**
   * Container view
   */
  private View  container;

  /**
   * Constructor
   */
  public ActionBarComplexItemView(Context context)
  {
    super(context);
    initializeViews(context);
  }

  /**
   * Constructor
   */
  public ActionBarComplexItemView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initializeViews(context);
  }

  /**
   * Constructor
   */
  public ActionBarComplexItemView(Context context, AttributeSet attrs, int defStyleAttr)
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
    // Inflates with this view as root, so the lookups below work only after this call.
    inflater.inflate(R.layout.view_action_bar_complex_item, this);

    container = findViewById(R.id.action_bar_complex_item_container);
    label     = findViewById(R.id.action_bar_complex_item_label);
    icon      = findViewById(R.id.action_bar_complex_item_icon);
    // Only the label gets Roboto, and the icon keeps the font from its layout.
    Font.loadFont(label, "fonts/Roboto-Medium.ttf");
  }

  /**
   * Listen to clic
   * @param listener
   */
  @Override public void setOnClickListener(OnClickListener listener)
  {
    // Clicks go to the inner container, and this view itself never gets the listener.
    container.setOnClickListener(listener);
  }

  /**
   * Set text
   */
  public void setText(String text)
  {
    label.setText(text);
  }

  /**
   * Set icon
   */
  public void setIcon(String text)
  {
    // The icon is a text glyph, not a drawable.
    icon.setText(text);
  }

  /**
   * Set text color
   * @param color
   */
  public void setTextColor(int color)
  {
    label.setTextColor(color);
    icon.setTextColor(color);
  }

  /**
   * Set enabled
   * @param enabled
   */
  @Override public void setEnabled(boolean enabled)
  {
    // Disabled dims both label and icon to 35% opacity.
    if(enabled)
    {
      label.setAlpha(1f);
      icon.setAlpha(1f);
    }
    else
    {
      label.setAlpha(0.35f);
      icon.setAlpha(0.35f);
    }

    // Only the container is disabled. super.setEnabled is not called, so this view's own enabled
    // state stays as it was.
    container.setEnabled(enabled);
  }

}
