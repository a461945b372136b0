/*
 * Shows a two-tab dialog where the user enters either a distance in kilometres or picks an icon.
 * onCreateDialog inflates the layout and fills the icon spinner. Based on the arguments, it
 * preselects an icon or puts the distance in the text field and opens the matching tab. The tab
 * headers call enableIconMode or enableDistanceMode, which swap what is visible and set
 * isIconMode. On validation the host activity, cast to BubbleDialogListener, receives this
 * fragment, whose isIconMode, getUserInputDistance and getUserInputIcon expose the current choice.
 */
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

import java.util.List;

/**
 * Fragment causes a dialog to store a distance in Km
 *
 */
public class BubbleDistanceDialogFragment extends DialogFragment
{
    /**
     * ARG_DISTANCE prefills the kilometre field, and an ARG_ICO_RES above zero opens the icon tab
     * with the icon whose string matches preselected.
     */
    public static final String ARG_DISTANCE = "distance";
	public static final String ARG_ICO_RES = "ico";

	private TextView distanceTitle;
	private TextView iconTitle;

	private View distanceBar;
	private View iconBar;

	private LinearLayout distanceForm;
	private LinearLayout iconForm;

	private RelativeLayout distanceTab;
	private RelativeLayout iconTab;

	private EditText kmEditText;

	private Spinner iconSpinner;

	/**
	 * Kept so onCreateDialog can map a resource id to a spinner index; same order as the spinner's
	 * adapter.
	 */
	private List<String> iconList;

	private BubbleDialogListener mListener;

	private boolean isIconMode;

    /**
     * The framework recreates fragments through a public no-argument constructor, so values reach
     * the dialog only through the arguments bundle.
     */
    public BubbleDistanceDialogFragment()
    {
        // Required empty public constructor
    }

	/**
	 * getArguments() is read without a null check, so arguments must be set before the dialog is
	 * shown.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Pass null as the parent view because its going in the dialog layout
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_bubble_distance, null);

		distanceTitle = (TextView) view.findViewById(R.id.bubble_distance_km_title);
		iconTitle = (TextView) view.findViewById(R.id.bubble_distance_icon_title);

		distanceBar = (View) view.findViewById(R.id.bubble_distance_km_bar);
		iconBar = (View) view.findViewById(R.id.bubble_distance_icon_bar);

		distanceTab = (RelativeLayout) view.findViewById(R.id.bubble_distance_tab_distance);
		iconTab = (RelativeLayout) view.findViewById(R.id.bubble_distance_tab_icon);

		distanceForm = (LinearLayout) view.findViewById(R.id.bubble_distance_km_form);
		iconForm = (LinearLayout) view.findViewById(R.id.bubble_distance_icon_form);

		kmEditText = (EditText) view.findViewById(R.id.bubble_distance_value);
		TextView kmLabelTextView = (TextView) view.findViewById(R.id.bubble_distance_value_label);

		iconSpinner = (Spinner) view.findViewById(R.id.bubble_distance_icon_spinner);

		Button validButton = (Button) view.findViewById(R.id.bubble_button_valid);
		Button cancelButton = (Button) view.findViewById(R.id.bubble_button_cancel);

		// TITLES
		prepareTitle();

		// Spinners
		prepareSpinner();

		// If some parameters are passed, the dialog will directly show the good information
		int ico = getArguments().getInt(ARG_ICO_RES);

		// A missing ARG_ICO_RES reads as 0 from Bundle.getInt, which selects the distance branch.
		if (ico > 0)
		{
			// If no entry equals the resource's text, the spinner stays at position 0, but the
			// icon tab still opens.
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
			int distance = getArguments().getInt(ARG_DISTANCE);

			// A missing ARG_DISTANCE also reads as 0 and passes this test, so the field shows "0".
			// A negative value leaves the field empty.
			if (distance >= 0)
			{
				kmEditText.setText(String.valueOf(distance));
			}
			enableDistanceMode();
		}

		// Button click
		validButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The host is notified before dismissing and receives this fragment, so it can
				// query the getters while the field still holds the typed text.
				mListener.onBubbleDialogValidated(BubbleDistanceDialogFragment.this);
				BubbleDistanceDialogFragment.this.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BubbleDistanceDialogFragment.this.dismiss();
			}
		});

		Misc.setFocusViewLabel(getActivity(), kmEditText, kmLabelTextView);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try
		{
			// Resolved before the dialog is returned, so it is set before either button can be
			// clicked; a non-implementing activity gets a ClassCastException naming it.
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
	 * Switching tabs only changes visibility and colours, so text typed in the distance field
	 * survives a visit to the icon tab.
	 */
	private void prepareTitle()
	{
		distanceTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				enableDistanceMode();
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
		// Default selection; onCreateDialog may replace it once the arguments are read.
		iconSpinner.setSelection(0);
	}

	/**
	 * The active title turns grey_dark and the other blue_light. The hidden bar is INVISIBLE and
	 * keeps its space, while the hidden form is GONE and frees its room.
	 */
	private void enableIconMode()
	{
		isIconMode = true;

		iconTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.grey_dark));
		distanceTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.blue_light));

		iconBar.setVisibility(View.VISIBLE);
		distanceBar.setVisibility(View.INVISIBLE);

		distanceForm.setVisibility(View.GONE);
		iconForm.setVisibility(View.VISIBLE);
	}

	/**
	 * Mirror of enableIconMode; keep the two in step, since either can run after the other.
	 */
	private void enableDistanceMode()
	{
		isIconMode = false;

		distanceTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.grey_dark));
		iconTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.blue_light));

		distanceBar.setVisibility(View.VISIBLE);
		iconBar.setVisibility(View.INVISIBLE);

		iconForm.setVisibility(View.GONE);
		distanceForm.setVisibility(View.VISIBLE);
	}

	/**
	 * IMPORTANT : if getUserInputDistance() return -1,
	 * The distance is not entered or is not in good format.
	 * @return int Distance in Km
	 */
	public int getUserInputDistance()
	{
		// Reads the field on every call, so the result tracks the current text: "42" gives 42, and
		// -1 is the fallback handed to Misc.parseInt.
		return Misc.parseInt(kmEditText.getText().toString(), -1);
	}

	public boolean isIconMode()
	{
		return isIconMode;
	}

	public int getUserInputIcon()
	{
		// Converts the spinner position to a resource id, so BubbleIconHelper's positions must
		// match the order of createIconList.
		return BubbleIconHelper.getIdResourceByPosition(iconSpinner.getSelectedItemPosition());
	}
}
