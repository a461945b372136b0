package com.renratix.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.renratix.R;
import com.renratix.helpers.Device;
import com.renratix.interfaces.DatePickerListener;

/**
 * Generate a date picker dialog
 */
public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

//--- Attributes
    private int year;
    /**
     * month is stored 0-based, as DatePickerDialog expects. All three fields stay 0 until setDate
     * is called.
     */
    private int month;
    private int day;

//--- Android overrides & callbacks

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use newest calendar theme
        // on each device except few (weird calendar display)
        Context me;
        // Only devices flagged by Device.isBrokenCalendarDevice get the Holo dialog theme.
        if(Device.isBrokenCalendarDevice()) {
            me = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        } else {
            me = getActivity();
        }

        // Use the date given through setDate as the default date in the picker
        DatePickerDialog picker =
                new DatePickerDialog(me, this, year, month, day);

        final Context context = me;
        picker.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Colors are set in onShow because AlertDialog's getButton gives no buttons before
                // the dialog is shown.
                picker.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.blue_dark));
                picker.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.blue_dark));
            }
        });

        return picker;
    }

    /**
     * The picker reports a 0-based month, so March arrives as 2 and is sent as 3. The host must
     * implement DatePickerListener, or the cast throws.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Actually set the date where it has been selected by the user
        ((DatePickerListener)getActivity()).onDateSelected(year, month + 1, day);
    }

//--- Getters / Setters

    public void setDate(int year, int month, int day) {
        this.year = year;
        // Takes a 1-based month and stores it 0-based, e.g. 12 becomes 11.
        this.month = month - 1;
        this.day = day;
    }
}
