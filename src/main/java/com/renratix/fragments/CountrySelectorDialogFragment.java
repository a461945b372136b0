package com.renratix.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renratix.interfaces.CountryListModifier;
import com.renratix.models.Country;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the host's countries and hands the one picked back to the host. The host must implement
 * CountryListModifier, or the cast throws.
 */
public class CountrySelectorDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CountryListModifier host = (CountryListModifier) getActivity();

        // The list is read when the dialog is built; a missing list shows an empty dialog.
        List<Country> hostList = host.getCountryList();
        final List<Country> countries = (hostList != null) ? new ArrayList<>(hostList) : new ArrayList<Country>();

        String[] names = new String[countries.size()];
        for (int i = 0; i < countries.size(); i++) {
            names[i] = countries.get(i).name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The host removes duplicates itself.
                host.onCountryChosen(countries.get(which));
                dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        return builder.create();
    }
}
