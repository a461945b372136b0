package com.renratix.fragments;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renratix.R;
import com.renratix.helpers.Data;
import com.renratix.helpers.Device;
import com.renratix.helpers.Lang;
import com.renratix.helpers.Misc;
import com.renratix.helpers.filter.MaxLengthFilter;
import com.renratix.models.tag.ImageTag;

/**
 * Dialog to modify the title of an image tag.
 */

public class MediaTitleDialogFragment extends DialogFragment {

    public interface OnTitleChangeListener {
        void afterChange(String title);
    }

    /**
     * Must be set through setImageTag before the dialog is created, because onCreateDialog reads
     * the title from it.
     */
    private ImageTag imageTag;
    private EditText title;
    private OnTitleChangeListener onTitleChangeListener;

    /**
     * Important to call this method to provide the image tag.
     *
     * @param imageTag the image tag that will be used to edit the title.
     */
    public void setImageTag(ImageTag imageTag) {
        this.imageTag = imageTag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.dialog_media_title, null);

        Button valid = content.findViewById(R.id.dialog_media_title_button_valid);
        Button cancel = content.findViewById(R.id.dialog_media_title_button_cancel);
        title = content.findViewById(R.id.dialog_media_title_title);

        // Recreated by the system (after a rotation, say), the dialog has lost its tag and
        // listener, which aren't saved: it closes instead of showing.
        if (imageTag == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }

        // Requires setImageTag to have been called first.
        title.setText(imageTag.getTitle());

        SharedPreferences prefs = Data.getSharedPreferences(getContext());
        // Falls back to 80 characters when the preference has never been stored.
        int maxLength = prefs.getInt("confMediaTitleLimit", 80);
        setMaxLength(maxLength);

        // When user validates, we put the title in the image tag and notify the listener
        valid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String newTitle = title.getText().toString();
                // The tag is updated before the listener runs, so the listener can read the new
                // title from the tag as well as from its argument.
                imageTag.setTitle(newTitle);
                // setOnTitleChangeListener must have been called before the user confirms.
                onTitleChangeListener.afterChange(newTitle);
                dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(content);
        return builder.create();
    }

    /**
     * This runs after onCreateDialog, so the title field is already bound when focus and the
     * keyboard are requested.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        title.requestFocus();
        Device.showKeyboard(getDialog());
    }

    // Limits the title length and warns the user when the limit is reached.
    private void setMaxLength(int maxLength) {
        MaxLengthFilter filter = new MaxLengthFilter(maxLength) {
            @Override
            public void onMaxLengthReached(int maxSize) {
                // The plural form is chosen by maxSize, and its "number" placeholder is replaced
                // with the same value.
                String message = Lang.t(
                        getActivity().getResources().getQuantityString(
                                R.plurals.error_title_max_length_reached,
                                maxSize
                        ),
                        "number", String.valueOf(maxSize)
                );
                Misc.longPopup(getContext(), message);
            }
        };
        // Replaces any filters already on the field, so this limit is the only input filter.
        title.setFilters(new InputFilter[]{filter});
    }

    /**
     * Important to call this method to have an action when user modifies the title.
     *
     * @param onTitleChangeListener the listener called when the user clicks "confirm".
     */
    public void setOnTitleChangeListener(OnTitleChangeListener onTitleChangeListener) {
        this.onTitleChangeListener = onTitleChangeListener;
    }
}
