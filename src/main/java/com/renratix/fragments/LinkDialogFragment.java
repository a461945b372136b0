package com.renratix.fragments;

import android.app.Dialog;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renratix.R;

/**
 * Ask to the user to fulfill link's value
 */
public class LinkDialogFragment extends DialogFragment {

    /**
     * Define required callback method that must be implemented by the parent activity
     */
    public interface LinkDialogListener {
        /**
         * Return the current dialog holding user choice
         * @param dialog <code>LinkDialogFragment</code> the current one to return
         */
        void onLinkTyped(LinkDialogFragment dialog);
    }

//--- Attributes
    private EditText urlView;

    private LinkDialogListener mListener;

//--- Android overrides & callbacks

    // We're in charge of creating the dialog
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_link, null);

        // Link our I/O
        Button validButton  = dialogView.findViewById(R.id.dialog_link_button_valid);
        Button cancelButton = dialogView.findViewById(R.id.dialog_link_button_cancel);

        urlView = dialogView.findViewById(R.id.dialog_link_url);
        // Any plain text in the clipboard is prefilled; nothing checks that it is a link.
        CharSequence urlString = autoGetFromClipBoard();
        if(urlString != null) {
            urlView.setText(urlString);
        }

        validButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss so the host can call getTypedUrl on this
                // dialog.
                mListener.onLinkTyped(LinkDialogFragment.this);
                LinkDialogFragment.this.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkDialogFragment.this.dismiss();
            }
        });

        // The listener is set here, before any click can happen. A host without LinkDialogListener
        // makes creation fail.
        try {
            // Instantiate the LinkDialogListener so we can send events to the host
            mListener = (LinkDialogListener) getActivity();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString()
                    + " must implement LinkDialogListener");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        return builder.create();
    }

    /**
     * Check if user previously registered data
     * into his device's clipboard
     * @return CharSequence user's link if any or null
     */
    public CharSequence autoGetFromClipBoard() {
        // Returns the first clip item's text only when the primary clip is declared text/plain.
        // Otherwise, or with an empty clipboard, it returns null. The item's getText can itself be
        // null.
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard.getPrimaryClipDescription()!=null) {
            if (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                return clipboard.getPrimaryClip().getItemAt(0).getText();
            }
        }

        return null;
    }

//--- Public methods

    /**
     * @return String the url provided by the user
     */
    public String getTypedUrl() {
        // Returns the field as typed, possibly empty.
        return urlView.getText().toString();
    }
}
