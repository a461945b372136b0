package com.renratix.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.renratix.R;
import com.renratix.helpers.BubbleIconHelper;
import com.renratix.helpers.Misc;
import com.renratix.interfaces.BubbleDialogListener;
import com.renratix.view.BubbleView;

import java.util.ArrayList;
import java.util.List;

/**
 * Allow to configure a <code>Bubble</code> with a rel_date in different modes :
 * - Single :
 *      20
 * - Multi :
 *      10
 *      50
 * - Icon :
 *      Icon selection
 *  Also select the period of the day to display his icon.
 */
public class BubbleRelativeDateDialogFragment extends DialogFragment {

    /**
     * Let his parent to know the user input
     */
    private BubbleDialogListener mListener;

    /**
     * Current <code>EditText</code> as simple value
     */
    private EditText singleDayEditText;

    /**
     * Current <code>EditText</code> as first value
     */
    private EditText multiDay1EditText;
    /**
     * Current <code>EditText</code> as second value
     */
    private EditText multiDay2EditText;


    /**
     * Current <code>TextView</code> as simple label
     */
    private TextView singleDayLabel;

    /**
     * Current <code>TextView</code> as first value label
     */
    private TextView multiDay1Label;
    /**
     * Current <code>TextView</code> as second value label
     */
    private TextView multiDay2Label;

    /**
     * Current <code>TextView</code> as simple mode choice
     */
    private TextView singleModeTitle;
    /**
     * Current <code>TextView</code> as multi mode choice
     */
    private TextView multiModeTitle;
    /**
     * Current <code>TextView</code> as icon mode choice
     */
    private TextView iconTitle;

    /**
     * Current <code>View</code> as underline for single mode choice
     */
    private View singleUnderlineBar;
    /**
     * Current <code>View</code> as underline for multi mode choice
     */
    private View multiUnderlineBar;
    /**
     * Current <code>View</code> as underline for icon mode choice
     */
    private View iconBar;

    /**
     * Current <code>RelativeLayout</code> grouping the UI elements for single mode choice
     */
    private RelativeLayout singleTab;
    /**
     * Current <code>RelativeLayout</code> grouping the UI elements for multi mode choice
     */
    private RelativeLayout multiTab;
    /**
     * Current <code>RelativeLayout</code> grouping the UI elements for icon mode choice
     */
    private RelativeLayout iconTab;

    /**
     * Current <code>LinearLayout</code> as single mode choice detail
     */
    private LinearLayout singleForm;
    /**
     * Current <code>LinearLayout</code> as multi mode choice detail
     */
    private LinearLayout multiForm;
    /**
     * Current <code>LinearLayout</code> as icon selection mode
     */
    private LinearLayout iconForm;

    /**
     * Current <code>Button</code> which valid the choices
     */
    private Button validButton;
    /**
     * Current <code>Button</code> which cancel the dialog
     */
    private Button cancelButton;

    /**
     * Current <code>Spinner</code> with the different icon versions
     */
    private Spinner iconSpinner;
    /**
     * Current <code>Spinner</code> with the different period of the day
     */
    private Spinner periodSpinner;

//--- Predefined & static attributes
    /** Current String for the <code>Bundle</code> key to set the current input mode as int */
    public static final String ARG_MODE = "mode";
    /** Current String for <code>Bundle</code> key to find as int a single day's value */
    public static final String ARG_SINGLE_DAY = "day";
    /** Current String for <code>Bundle</code> key to find as int a multi start day's value */
    public static final String ARG_MULTI_DAY1 = "day1";
    /** Current String for <code>Bundle</code> key to find as int a multi end day's value */
    public static final String ARG_MULTI_DAY2 = "day2";
    /** Current String for <code>Bundle</code> key to find as int a resource for icon spinner */
    public static final String ARG_ICO_RES = "ico";
    /** Current String for <code>Bundle</code> key to find as string a period of the day */
    public static final String ARG_SINGLE_PERIOD = "period";

    /** Position of the whole day period in the period spinner */
    public static final int CHOICE_ALL = 0;
    /** Position of the morning period in the period spinner */
    public static final int CHOICE_AM = 1;
    /** Position of the noon period in the period spinner */
    public static final int CHOICE_NOON = 2;
    /** Position of the afternoon period in the period spinner */
    public static final int CHOICE_PM = 3;
    /** Position of the evening period in the period spinner */
    public static final int CHOICE_EVENING = 4;
    /** Position of the night period in the period spinner */
    public static final int CHOICE_NIGHT = 5;

    /** Current int mode corresponding to the current selected mode (0 icon, 1 single, 2 multi) */
    private int mode;

//--- Android overrides & callbacks

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Every prepare step below reads the view fields, so the binding block has to stay above
        // them.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_bubble_relative_date, null);

        // Bind each layout component
        singleModeTitle   = dialogView.findViewById(R.id.bubble_relative_date_single_title);
        multiModeTitle    = dialogView.findViewById(R.id.bubble_relative_date_multi_title);
        iconTitle         = dialogView.findViewById(R.id.bubble_relative_date_icon_title);

        singleUnderlineBar = dialogView.findViewById(R.id.bubble_relative_date_single_bar);
        multiUnderlineBar  = dialogView.findViewById(R.id.bubble_relative_date_multi_bar);
        iconBar            = dialogView.findViewById(R.id.bubble_relative_date_icon_bar);

        singleTab = dialogView.findViewById(R.id.bubble_relative_date_tab_single);
        multiTab  = dialogView.findViewById(R.id.bubble_relative_date_tab_multi);
        iconTab   = dialogView.findViewById(R.id.bubble_relative_date_tab_icon);

        singleForm = dialogView.findViewById(R.id.bubble_relative_date_single_form);
        multiForm  = dialogView.findViewById(R.id.bubble_relative_date_multi_form);
        iconForm   = dialogView.findViewById(R.id.bubble_relative_date_icon_form);

        singleDayEditText = dialogView.findViewById(R.id.bubble_relative_date_spinner_single_day);
        multiDay1EditText = dialogView.findViewById(R.id.bubble_relative_date_spinner_multi_day1);
        multiDay2EditText = dialogView.findViewById(R.id.bubble_relative_date_spinner_multi_day2);

        singleDayLabel = dialogView.findViewById(R.id.bubble_relative_date_spinner_single_day_label);
        multiDay1Label = dialogView.findViewById(R.id.bubble_relative_date_spinner_multi_day1_label);
        multiDay2Label = dialogView.findViewById(R.id.bubble_relative_date_spinner_multi_day2_label);

        periodSpinner = dialogView.findViewById(R.id.bubble_relative_date_period);
        iconSpinner   = dialogView.findViewById(R.id.bubble_relative_date_icon_spinner);

        validButton  = dialogView.findViewById(R.id.bubble_button_valid);
        cancelButton = dialogView.findViewById(R.id.bubble_button_cancel);

        // Add behavior to each
        prepareTitle();
        prepareSpinners();
        // Runs after prepareSpinners, and its enable call replaces any mode value with the one
        // from ARG_MODE.
        prepareMode();
        prepareButtons();

        // Clicks only arrive once the dialog is shown, so mListener is set before either button
        // can use it. A host that does not implement BubbleDialogListener makes creation fail with
        // ClassCastException.
        try {
            // Instantiate the BubbleDialogListener so we can send events to the host
            mListener = (BubbleDialogListener) getActivity();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString()
                    + " must implement BubbleDialogListener");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);

        return builder.create();
    }

//--- Private methods

    /**
     * Prepare the click listener of the mode title as tab
     */
    private void prepareTitle() {
        // The whole tab layout takes the click, not just its title text.
        singleTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSingleMode();
            }
        });

        multiTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableMultiMode();
            }
        });

        iconTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableIconMode();
            }
        });
    }

    /**
     * Switch to single day's form
     */
    private void enableSingleMode() {
        // Mode numbers are 0 icon, 1 single, 2 multi. prepareMode's switch and getMode's callers
        // rely on the same numbering.
        mode = 1;

        // The active title is grey_dark and the other two are blue_light. Every enable method sets
        // all three, so switching order never leaves two tabs highlighted.
        singleModeTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_dark));
        multiModeTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_light));
        iconTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_light));

        // Bars use INVISIBLE so the tab row keeps its height. Forms use GONE so only the active
        // one takes space.
        singleUnderlineBar.setVisibility(View.VISIBLE);
        multiUnderlineBar.setVisibility(View.INVISIBLE);
        iconBar.setVisibility(View.INVISIBLE);

        singleForm.setVisibility(View.VISIBLE);
        multiForm.setVisibility(View.GONE);
        iconForm.setVisibility(View.GONE);
    }

    /**
     * Switch to multi day's form
     */
    private void enableMultiMode() {
        // Same steps as enableSingleMode, with the multi form as the active one.
        mode = 2;

        multiModeTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_dark));
        singleModeTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_light));
        iconTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_light));

        multiUnderlineBar.setVisibility(View.VISIBLE);
        singleUnderlineBar.setVisibility(View.INVISIBLE);
        iconBar.setVisibility(View.INVISIBLE);

        multiForm.setVisibility(View.VISIBLE);
        singleForm.setVisibility(View.GONE);
        iconForm.setVisibility(View.GONE);
    }

    /**
     * Switch to icon's form
     */
    private void enableIconMode() {
        // Same steps as enableSingleMode, with the icon form as the active one.
        mode = 0;

        iconTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_dark));
        multiModeTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_light));
        singleModeTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_light));

        iconBar.setVisibility(View.VISIBLE);
        multiUnderlineBar.setVisibility(View.INVISIBLE);
        singleUnderlineBar.setVisibility(View.INVISIBLE);

        iconForm.setVisibility(View.VISIBLE);
        multiForm.setVisibility(View.GONE);
        singleForm.setVisibility(View.GONE);
    }

    /**
     * Fill each spinner with default values
     */
    private void prepareSpinners() {

        // Which icon is related to the current bubble UUID
        List<String> perIconPath = BubbleIconHelper.createIconList(getContext());

        // Actually fill the spinner
        ArrayAdapter<String> iconAdapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner_item_icon, perIconPath);
        iconAdapter.setDropDownViewResource(R.layout.view_spinner_dropdown_icon);
        iconSpinner.setAdapter(iconAdapter);
        // Position 0 is the fallback when no icon matches.
        iconSpinner.setSelection(0);

        // A missing ARG_ICO_RES reads as 0, which skips the search. Matching compares list entries
        // with the resource's string, so entries must hold exactly those strings.
        int icoResource = getArguments().getInt(ARG_ICO_RES);
        if(icoResource > 0) {
            for(int i = 0; i < perIconPath.size(); i++) {
                if(perIconPath.get(i).equals(getString(icoResource))) {
                    iconSpinner.setSelection(i);
                    break;
                }
            }
        }

        // Which day is related to the current bubble UUID
        // and show it as default values (if any)
        int singleDay = getArguments().getInt(ARG_SINGLE_DAY);
        int multiDay1 = getArguments().getInt(ARG_MULTI_DAY1);
        int multiDay2 = getArguments().getInt(ARG_MULTI_DAY2);
        String period = getArguments().getString(ARG_SINGLE_PERIOD);

        // Missing day keys read as 0 and pass this test, so the field shows "0". Only a negative
        // value leaves the field empty.
        if(singleDay >= 0) {
            singleDayEditText.setText(String.valueOf(singleDay));
        }
        if(multiDay1 >= 0) {
            multiDay1EditText.setText(String.valueOf(multiDay1));
        }
        if(multiDay2 >= 0) {
            multiDay2EditText.setText(String.valueOf(multiDay2));
        }

        // Prepare each period's values
        List<String> periodValues = new ArrayList<>();
        // The index of each entry must match the CHOICE_* constants and the switch in
        // getUserInputPeriod, e.g. "pm" at 3 is CHOICE_PM.
        periodValues.add(0, BubbleView.getPeriod("all", getContext()));
        periodValues.add(1, BubbleView.getPeriod("am", getContext()));
        periodValues.add(2, BubbleView.getPeriod("noon", getContext()));
        periodValues.add(3, BubbleView.getPeriod("pm", getContext()));
        periodValues.add(4, BubbleView.getPeriod("evening", getContext()));
        periodValues.add(5, BubbleView.getPeriod("night", getContext()));

        // Actually fill spinner
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(getContext(), R.layout.view_spinner_item_grey, periodValues);
        dayAdapter.setDropDownViewResource(R.layout.view_spinner_dropdown_grey);
        periodSpinner.setAdapter(dayAdapter);

        // The saved period is matched by its display text, not its key. With no match, the spinner
        // stays on position 0 (CHOICE_ALL).
        for(int i = 0; i < periodValues.size(); i++) {
            if(periodValues.get(i).equals(BubbleView.getPeriod(period, getContext()))) {
                periodSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Selects the tab from ARG_MODE. A missing key reads as 0, giving icon mode. A value outside 0
     * to 2 runs no enable method, so tab styling and form visibility stay as the layout defines
     * them.
     */
    private void prepareMode() {
        // Select each mode related to the current bubble input value
        mode = getArguments().getInt(ARG_MODE);

        switch(mode) {
            case 0:
                enableIconMode();
                break;
            case 1:
                enableSingleMode();
                break;
            case 2:
                enableMultiMode();
                break;
        }
    }

    /**
     * Prepare the button's click listener
     */
    private void prepareButtons() {

        // Valid mean to let the parent known the data
        // related to each page at user's validation
        validButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is told before dismiss so it can read the getUserInput* values while
                // this fragment still holds them.
                mListener.onBubbleDialogValidated(BubbleRelativeDateDialogFragment.this);
                BubbleRelativeDateDialogFragment.this.dismiss();
            }
        });

        // Cancel from this page won't alter data
        // of the parent activity
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel dismisses without calling the listener, so the host gets no values.
                BubbleRelativeDateDialogFragment.this.dismiss();
            }
        });

        Misc.setFocusViewLabel(getActivity(), singleDayEditText, singleDayLabel);
        Misc.setFocusViewLabel(getActivity(), multiDay1EditText, multiDay1Label);
        Misc.setFocusViewLabel(getActivity(), multiDay2EditText, multiDay2Label);
    }

//--- Public methods

    /**
     * Get the day from single day's field
     * @return String a int as string
     */
    public String getUserInputDay() {
        // An empty field returns "0" so callers always get a number string. Any other text is
        // returned as typed, with no check here.
        String userInputDay = singleDayEditText.getText().toString();
        if(userInputDay.isEmpty()) {
            userInputDay = String.valueOf(0);
        }

        return userInputDay;
    }

    /**
     * Get the day1 from multi day's field
     * @return String a int as string
     */
    public String getUserInputDay1() {
        // Same empty rule as getUserInputDay: a blank first field gives "0".
        String userInputDay1 = multiDay1EditText.getText().toString();
        if(userInputDay1.isEmpty()) {
            userInputDay1 = String.valueOf(0);
        }

        return userInputDay1;
    }

    /**
     * Get the day2 from multi day's field
     * @return String a int as string
     */
    public String getUserInputDay2() {
        // Same empty rule as getUserInputDay: a blank second field gives "0".
        String userInputDay2 = multiDay2EditText.getText().toString();
        if(userInputDay2.isEmpty()) {
            userInputDay2 = String.valueOf(0);
        }

        return userInputDay2;
    }

    /**
     * Get the period belonging to the day selected
     * as string's synonym
     * @return String identifying for bubble the period
     */
    public String getUserInputPeriod() {
        String userPeriod;

        // Inverse of the periodValues order. Position 0 and any other value, including -1 when
        // nothing is selected, give "all".
        switch(periodSpinner.getSelectedItemPosition()) {
            case 1:
                userPeriod = "am";
                break;
            case 2:
                userPeriod = "noon";
                break;
            case 3:
                userPeriod = "pm";
                break;
            case 4:
                userPeriod = "evening";
                break;
            case 5:
                userPeriod = "night";
                break;
            default:
                userPeriod = "all";
        }

        return userPeriod;
    }

    /**
     * Get the <code>BubbleView</code> related display mode
     * @return int which attribute
     */
    public int getMode() {
        // Returns 0, 1 or 2, or the raw ARG_MODE value if it was outside that range and no tab was
        // clicked.
        return mode;
    }

    /**
     * Getter for the current user selected icon
     *
     * @return int the user spinner selection itemId
     */
    public int getUserInputIcon() {
        // The spinner position is passed unchanged, so the spinner order has to be the order
        // BubbleIconHelper uses for positions.
        return BubbleIconHelper.getIdResourceByPosition(iconSpinner.getSelectedItemPosition());
    }
}
