/*
 * Shows a value with an optional label and hides itself when there is no value. exportValue copies
 * the texts and the visibility of the whole view and of both text views into a PlaceLabelExport,
 * and importValue copies them back. A caller can use this pair to restore exactly what a view was
 * showing.
 */
package com.renratix.view.journey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;

public class PlaceLabelView extends LinearLayout {

  private TextView label;
  private TextView value;

  public PlaceLabelView(Context context) {
    super(context);
    init();
  }

  public PlaceLabelView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public PlaceLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_place_label, this);
    label = findViewById(R.id.place_label_label);
    value = findViewById(R.id.place_label_value);
  }

  /**
   * Hides the whole view first, so a null or empty value leaves it gone. A missing or empty label
   * does not hide or clear the label view, which keeps whatever text and visibility it had before.
   */
  public void prepare(String labelText, String valueText) {
    setVisibility(GONE);
    if (valueText != null && !valueText.isEmpty()) {
      setVisibility(VISIBLE);
      value.setVisibility(VISIBLE);
      value.setText(valueText);
      if (labelText != null && !labelText.isEmpty()) {
        label.setVisibility(VISIBLE);
        label.setText(labelText);
      }
    }
  }

  /**
   * Captures the current state, whichever of prepare or importValue produced it.
   */
  public PlaceLabelExport exportValue() {
    PlaceLabelExport export = new PlaceLabelExport(
        getVisibility(),
        label.getText().toString(),
        label.getVisibility(),
        value.getText().toString(),
        value.getVisibility());
    return export;
  }

  /**
   * Applies all five fields as exported, without the checks prepare makes, so a hidden label with
   * old text comes back exactly as it was.
   */
  public void importValue(PlaceLabelExport export) {
    setVisibility(export.visibility);
    label.setText(export.label);
    label.setVisibility(export.labelVisibility);
    value.setText(export.value);
    value.setVisibility(export.valueVisibility);
  }

  /**
   * An inner rather than static class with a package-private constructor, so instances come from
   * exportValue on an existing view. Its fields are package-visible and importValue reads them
   * directly.
   */
  public class PlaceLabelExport {
    int visibility;
    String label;
    int labelVisibility;
    String value;
    int valueVisibility;

    PlaceLabelExport(int visibility, String label, int labelVisibility, String value, int valueVisibility) {
      this.visibility = visibility;
      this.label = label;
      this.labelVisibility = labelVisibility;
      this.value = value;
      this.valueVisibility = valueVisibility;
    }
  }
}
