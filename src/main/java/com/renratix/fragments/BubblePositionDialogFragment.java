/*
 * Shows a two-tab dialog that displays a position received in its arguments or lets the user pick
 * an icon. onCreateDialog inflates the layout and fills the icon spinner. It stores ARG_POSITION
 * and shows it 1-based, then opens the icon tab with the matching icon when ARG_ICO_RES is above
 * zero. The position tab has no input, so the only editable choice is the icon. On validation the
 * host activity, cast to BubbleDialogListener, receives this fragment, whose getPosition,
 * isIconMode and getUserInputIcon expose the state.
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
import com.renratix.helpers.Lang;
import com.renratix.interfaces.BubbleDialogListener;

import java.util.List;

/**
 * Fragment causes a dialog to store an position
 *
 */
public class BubblePositionDialogFragment extends DialogFragment
{
	/**
	 * ARG_POSITION is stored as given and returned by getPosition. An ARG_ICO_RES above zero
	 * selects the icon tab and the icon whose string matches it.
	 */
	public static final String ARG_POSITION = "position";
	public static final String ARG_ICO_RES = "ico";

	private TextView positionTitle;
	private TextView iconTitle;

	private View positionBar;
	private View iconBar;

	private LinearLayout positionForm;
	private LinearLayout iconForm;

	private RelativeLayout positionTab;
	private RelativeLayout iconTab;

	private Spinner iconSpinner;

	/**
	 * Labels in the same order as the spinner's adapter, used to turn the argument's resource id
	 * into an index.
	 */
	private List<String> iconList;

	private BubbleDialogListener bubbleDialogListener;

	private boolean isIconMode;

	/**
	 * Copied from the arguments in onCreateDialog and never changed afterwards, since no control
	 * edits it.
	 */
	private int position;

	public BubblePositionDialogFragment()
	{
		// Required empty public constructor
	}

	/**
	 * getArguments() is dereferenced unchecked, so arguments must be set before showing; a missing
	 * ARG_POSITION reads as 0.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Pass null as the parent view because its going in the dialog layout
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_bubble_position, null);

		positionTitle = (TextView) view.findViewById(R.id.bubble_position_position_title);
		iconTitle = (TextView) view.findViewById(R.id.bubble_position_icon_title);

		positionBar = (View) view.findViewById(R.id.bubble_position_position_bar);
		iconBar = (View) view.findViewById(R.id.bubble_position_icon_bar);

		positionForm = (LinearLayout) view.findViewById(R.id.bubble_position_position_form);
		iconForm = (LinearLayout) view.findViewById(R.id.bubble_position_icon_form);

		positionTab = (RelativeLayout) view.findViewById(R.id.bubble_position_tab_position);
		iconTab = (RelativeLayout) view.findViewById(R.id.bubble_position_tab_icone);

		TextView positionTextView = (TextView) view.findViewById(R.id.bubble_position_value);

		iconSpinner = (Spinner) view.findViewById(R.id.bubble_position_icon_spinner);

		Button validButton = (Button) view.findViewById(R.id.bubble_button_valid);
		Button cancelButton = (Button) view.findViewById(R.id.bubble_button_cancel);

		// TITLES
		prepareTitle();

		// Spinners
		prepareSpinner();

		// If some parameters are passed, the dialog will directly show the good information
		position = getArguments().getInt(ARG_POSITION);
		int ico = getArguments().getInt(ARG_ICO_RES);

		// Bundle.getInt returns 0 for a missing key, so without ARG_ICO_RES the position tab
		// opens.
		if (ico > 0)
		{
			// With no matching entry, the spinner keeps position 0, yet the icon tab is still
			// shown.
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
			enablePositionMode();
		}

		// The stored value is 0-based but shown 1-based: position 2 is displayed as 3, substituted
		// for "number" in the string template.
		positionTextView.setText(Lang.t(getString(R.string.bubble_position_position_value), "number", position + 1));

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try
		{
			// Resolved before the click handlers are registered and before the dialog is returned;
			// a non-implementing activity gets a ClassCastException naming it.
			bubbleDialogListener = (BubbleDialogListener) getActivity();
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(getActivity().toString() + " must implement BubbleDialogListener");
		}

		validButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The host gets this fragment before it is dismissed, so the getters still
				// describe the dialog's final state.
				bubbleDialogListener.onBubbleDialogValidated(BubblePositionDialogFragment.this);
				BubblePositionDialogFragment.this.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BubblePositionDialogFragment.this.dismiss();
			}
		});

		// Set the layout for the dialog
		// Create the AlertDialog object and return it
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);

		return builder.create();
	}

	/**
	 * Tab clicks only swap visibility and colours; the icon selection is kept when switching away
	 * and back.
	 */
	private void prepareTitle()
	{
		positionTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				enablePositionMode();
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
		// Default only; onCreateDialog may move it after reading ARG_ICO_RES.
		iconSpinner.setSelection(0);
	}

	/**
	 * The hidden bar is INVISIBLE, keeping its space, while the hidden form is GONE; the active
	 * title is grey_dark and the other blue_light.
	 */
	private void enableIconMode()
	{
		isIconMode = true;

		iconTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.grey_dark));
		positionTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.blue_light));

		iconBar.setVisibility(View.VISIBLE);
		positionBar.setVisibility(View.INVISIBLE);

		positionForm.setVisibility(View.GONE);
		iconForm.setVisibility(View.VISIBLE);
	}

	/**
	 * Mirror of enableIconMode for the position tab; both must update all views and isIconMode.
	 */
	private void enablePositionMode()
	{
		isIconMode = false;

		positionTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.grey_dark));
		iconTitle.setTextColor(ContextCompat.getColor(getActivity(),R.color.blue_light));

		positionBar.setVisibility(View.VISIBLE);
		iconBar.setVisibility(View.INVISIBLE);

		iconForm.setVisibility(View.GONE);
		positionForm.setVisibility(View.VISIBLE);
	}

	/**
	 * @return int position passed in the dialog arguments
	 */
	public int getPosition()
	{
		return position;
	}

	public boolean isIconMode()
	{
		return isIconMode;
	}

	public int getUserInputIcon()
	{
		// Maps the spinner position to a resource id, which relies on BubbleIconHelper's positions
		// following the createIconList order.
		return BubbleIconHelper.getIdResourceByPosition(iconSpinner.getSelectedItemPosition());
	}
}
