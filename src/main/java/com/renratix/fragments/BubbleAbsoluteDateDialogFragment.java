/*
 * Shows a two-tab dialog where the user picks either a day and month or an icon. onCreateDialog
 * inflates the layout and fills the spinners in prepareSpinner. It then uses the arguments to
 * preselect an icon or a date and opens the matching tab. The tab headers call enableIconMode or
 * enableDateMode, which swap what is visible and set isIconMode. The valid button hands this
 * fragment to the host activity, cast to BubbleDialogListener; isIconMode and the getUserInput
 * getters expose the current choice, while cancel only dismisses.
 */
package com.renratix.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.renratix.R;
import com.renratix.helpers.BubbleIconHelper;
import com.renratix.interfaces.BubbleDialogListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment causes a dialog to store an absolute date
 *
 */
public class BubbleAbsoluteDateDialogFragment extends DialogFragment
{
	/**
	 * Argument keys read in onCreateDialog. ARG_ICO_RES holds a string resource id whose text is
	 * matched against the icon list, and any value above zero opens the icon tab instead of the
	 * date.
	 */
	public static final String ARG_DAY = "day";
	public static final String ARG_MONTH = "month";
	public static final String ARG_ICO_RES = "ico";

	private TextView dateTitle;
	private TextView iconTitle;

	private View dateBar;
	private View iconBar;

	private LinearLayout dateForm;
	private LinearLayout iconForm;

	private RelativeLayout dateTab;
	private RelativeLayout iconTab;

	private Spinner iconSpinner;
	private Spinner daySpinner;
	private Spinner monthSpinner;

	/**
	 * Icon labels from BubbleIconHelper, in the same order as the icon spinner's adapter, kept so
	 * onCreateDialog can find the index of a preselected icon.
	 */
	private List<String> iconList;

	private BubbleDialogListener mListener;

	/**
	 * Set only by enableIconMode and enableDateMode, so it always names the tab shown last;
	 * isIconMode() exposes it.
	 */
	private boolean isIconMode;

	/**
	 * Builds the view, fills the spinners, preselects from the arguments, wires the buttons and
	 * wraps the view in an AlertDialog. getArguments() is dereferenced without a check, so
	 * arguments must be set before the dialog is shown.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Pass null as the parent view because its going in the dialog layout
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_bubble_absolute_date, null);

		dateTitle = (TextView) view.findViewById(R.id.bubble_absolute_date_title);
		iconTitle = (TextView) view.findViewById(R.id.bubble_absolute_date_icon_title);

		dateBar = (View) view.findViewById(R.id.bubble_absolute_date_bar);
		iconBar = (View) view.findViewById(R.id.bubble_absolute_date_icon_bar);

		dateForm = (LinearLayout) view.findViewById(R.id.bubble_absolute_date_form);
		iconForm = (LinearLayout) view.findViewById(R.id.bubble_absolute_date_icon_form);

		dateTab = (RelativeLayout) view.findViewById(R.id.bubble_absolute_date_tab_date);
		iconTab = (RelativeLayout) view.findViewById(R.id.bubble_absolute_date_tab_icon);

		daySpinner = (Spinner) view.findViewById(R.id.bubble_absolute_date_day);
		monthSpinner = (Spinner) view.findViewById(R.id.bubble_absolute_date_month);

		iconSpinner = (Spinner) view.findViewById(R.id.bubble_absolute_date_icon_spinner);

		Button validButton = (Button) view.findViewById(R.id.bubble_button_valid);
		Button cancelButton = (Button) view.findViewById(R.id.bubble_button_cancel);

		// TITLES
		prepareTitle();

		// Spinners
		prepareSpinner();

		// If some parameters are passed, the dialog will directly show the good information
		int ico = getArguments().getInt(ARG_ICO_RES);

		// Bundle.getInt returns 0 for a missing key, so without ARG_ICO_RES the date branch runs.
		if (ico > 0)
		{
			// Looks for the entry equal to the resource's text. If none matches, the spinner keeps
			// position 0 from prepareSpinner, yet the icon tab still opens.
			for (int i = 0; i < iconList.size(); i++)
			{
				if ((iconList.get(i)).equals(getString(ico)))
				{
					iconSpinner.setSelection(i);
					break;
				}
			}
			enableIconMode();
		}
		else
		{
			int day = getArguments().getInt(ARG_DAY);
			int month = getArguments().getInt(ARG_MONTH);

			// Arguments are 1-based and spinner positions 0-based: day 15 selects position 14, and
			// month 3 selects the third entry of the month array.
			daySpinner.setSelection((day - 1));
			monthSpinner.setSelection((month - 1));
			enableDateMode();
		}

		// Button click
		validButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The host is notified before dismissing and receives this fragment, whose getters
				// then reflect the spinners as the user left them.
				mListener.onBubbleDialogValidated(BubbleAbsoluteDateDialogFragment.this);
				BubbleAbsoluteDateDialogFragment.this.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BubbleAbsoluteDateDialogFragment.this.dismiss();
			}
		});

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try
		{
			// Resolved before the dialog is returned, so it is set by the time either button can
			// be clicked. An activity that does not implement the interface gets a
			// ClassCastException naming it.
			mListener = (BubbleDialogListener) getActivity();
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(getActivity().toString() + " must implement BubbleDialogListener");
		}

		// Set the layout for the dialog
		// Create the AlertDialog object and return it
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);

		return builder.create();
	}

	/**
	 * Each tab click only changes colours, bars and form visibility, so a value chosen in the
	 * hidden tab stays selected.
	 */
	private void prepareTitle()
	{
		dateTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				enableDateMode();
			}
		});
		iconTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				enableIconMode();
			}
		});
	}

	/**
	 * Spinner with icons set up
	 */
	private void prepareSpinner()
	{
		// ICON TAB SPINNER
		// Load list of icons
		iconList = BubbleIconHelper.createIconList(getContext());
		ArrayAdapter<String> iconSpinnerAdapter = new ArrayAdapter<>(getActivity(),
				R.layout.view_spinner_item_icon,
				iconList);
		iconSpinnerAdapter.setDropDownViewResource(R.layout.view_spinner_dropdown_icon);
		iconSpinner.setAdapter(iconSpinnerAdapter);
		// Position 0 is only a default; onCreateDialog may override it right after this method
		// returns.
		iconSpinner.setSelection(0);

		// DAY MONTH TAB SPINNER
		// Loading spinner day
		List<String> nums = new ArrayList<>();
		// Builds "1" to "31", so position i shows day i + 1; the same 31 entries are offered
		// whatever month is selected.
		for (int i = 0; i < 31; i++)
		{
			nums.add(String.valueOf(i + 1));
		}
		ArrayAdapter<String> dataAdapterDay = new ArrayAdapter<>(getContext(), R.layout.view_spinner_item_grey, nums);
		dataAdapterDay.setDropDownViewResource(R.layout.view_spinner_dropdown_grey);
		daySpinner.setAdapter(dataAdapterDay);
		daySpinner.setSelection(0);

		// Loading spinner month
		ArrayAdapter<CharSequence> dataAdapterMonth = ArrayAdapter.createFromResource(
				getContext(),
				R.array.bubble_array_months,
				R.layout.view_spinner_item_grey
		);
		// Month entries come from the bubble_array_months resource, and their order fixes the
		// number getUserInputMonth returns, position + 1.
		dataAdapterMonth.setDropDownViewResource(R.layout.view_spinner_dropdown_grey);
		monthSpinner.setAdapter(dataAdapterMonth);
		monthSpinner.setSelection(0);
	}

	/**
	 * The active title turns grey_dark and the other blue_light. The inactive bar is INVISIBLE, so
	 * it keeps its space, while the inactive form is GONE and takes no room.
	 */
	private void enableIconMode()
	{
		isIconMode = true;

		iconTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.grey_dark));
		dateTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.blue_light));

		iconBar.setVisibility(View.VISIBLE);
		dateBar.setVisibility(View.INVISIBLE);

		iconForm.setVisibility(View.VISIBLE);
		dateForm.setVisibility(View.GONE);
	}

	/**
	 * Mirror of enableIconMode for the date tab; both must set every view, since either may run
	 * after the other.
	 */
	private void enableDateMode()
	{
		isIconMode = false;

		dateTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.grey_dark));
		iconTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.blue_light));

		dateBar.setVisibility(View.VISIBLE);
		iconBar.setVisibility(View.INVISIBLE);

		dateForm.setVisibility(View.VISIBLE);
		iconForm.setVisibility(View.GONE);
	}

	/**
	 * IMPORTANT : if getUserInputDay() and getUserInputMonth() return 0,
	 * The date is not completely entered.
	 * @return 0 int if no value (1 to 31)
	 */
	public int getUserInputDay()
	{
		// getSelectedItemPosition gives AdapterView.INVALID_POSITION (-1) when nothing is
		// selected, which yields 0. Otherwise position 0 maps to day 1 and position 30 to day 31.
		return daySpinner.getSelectedItemPosition() + 1;
	}

	/**
	 * IMPORTANT : if getUserInputDay() and getUserInputMonth() return 0,
	 * The date is not completely entered.
	 * @return 0 int if no value (1 to 12)
	 */
	public int getUserInputMonth()
	{
		// Same offset as the day: position 0 gives 1 and position 11 gives 12, or 0 when nothing
		// is selected.
		return monthSpinner.getSelectedItemPosition() + 1;
	}

	public boolean isIconMode()
	{
		return isIconMode;
	}

	public int getUserInputIcon()
	{
		// Converts the selected position to a resource id, so the positions BubbleIconHelper maps
		// must line up with the list built by createIconList.
		return BubbleIconHelper.getIdResourceByPosition(iconSpinner.getSelectedItemPosition());
	}
}
