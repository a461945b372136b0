/*
 * Row that shows an imported contact's name and email with a checkbox. setData binds one
 * ExtractedContact, and a tap on the overlay view flips that contact's checked field and the
 * checkbox together.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.models.ExtractedContact;

/**
 * Selectable contact from an imported contact list
 */
public class SelectContactView extends LinearLayout {

    private CheckBox checkBox;
    private TextView nameView;
    private TextView emailView;

    private ExtractedContact extractedContact;
    private View clickOverlay;

    public SelectContactView(Context context) {
        super(context);
        initializeViews(context);
    }

    public SelectContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public SelectContactView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        inflate(context, R.layout.view_select_contact, this);
        checkBox = findViewById(R.id.select_contact_checkbox);
        nameView = findViewById(R.id.select_contact_name);
        emailView = findViewById(R.id.select_contact_email);
        clickOverlay = findViewById(R.id.select_contact_click_overlay);
    }

    /**
     * Keeps a reference to the contact, and the click handler writes to it, so anyone holding the
     * same object sees the row's selection. A later call rebinds the row and replaces the
     * listener, so taps only toggle the newest contact.
     */
    public void setData(ExtractedContact extractedContact) {
        this.extractedContact = extractedContact;
        nameView.setText(extractedContact.name);
        emailView.setText(this.extractedContact.email);
        checkBox.setChecked(this.extractedContact.checked);

        // The new state is the checkbox's current state inverted: a checked box sets checked to
        // false on the contact, then unchecks the box.
        clickOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle selection
                SelectContactView.this.extractedContact.checked = !checkBox.isChecked();
                // The checkbox is updated from the model value just written, which keeps the two
                // equal after every tap.
                checkBox.setChecked(SelectContactView.this.extractedContact.checked);
            }
        });
    }


}
