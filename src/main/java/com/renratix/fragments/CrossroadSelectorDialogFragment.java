package com.renratix.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renratix.interfaces.CrossroadListModifier;
import com.renratix.models.journey.Crossroad;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the host's crossroads and hands the one picked back to the host. The host must implement
 * CrossroadListModifier, or the cast throws.
 */
public class CrossroadSelectorDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CrossroadListModifier host = (CrossroadListModifier) getActivity();

        // The host's list stays null until it has loaded; the dialog is then empty.
        List<Crossroad> hostList = host.getCrossroadList();
        final List<Crossroad> crossroads = (hostList != null) ? new ArrayList<>(hostList) : new ArrayList<Crossroad>();

        String[] names = new String[crossroads.size()];
        for (int i = 0; i < crossroads.size(); i++) {
            names[i] = crossroads.get(i).name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                host.onCrossroadChosen(crossroads.get(which));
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
