/*
 * Shows a converter list for one journey in a RecyclerView, with the adapter built from the
 * journey id taken from the intent. When the activity returns from being stopped, the adapter
 * rechecks its data. getFocusStealer exposes a view from the layout to code outside the activity.
 */
package com.renratix.activities;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renratix.R;
import com.renratix.adapters.ConverterAdapter;

public class ConverterActivity extends CommonActivity {

    public static final String EXTRA_JOURNEY_ID = "journeyId";

    private ConverterAdapter converterAdapter;

    private View focusStealer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // disconnect redirect
        if (redirectNotConnected())
            return;

        if (redirectDeprecatedAppVersion())
            return;

        setContentView(R.layout.activity_converter);

        // retrieve journey id from extra
        int journeyId = getIntent().getIntExtra(EXTRA_JOURNEY_ID, 0);

        // stealer
        focusStealer = findViewById(R.id.converter_focus_stealer);

        // list
        RecyclerView listView = (RecyclerView) findViewById(R.id.converter_adapter);
        listView.setLayoutManager(new LinearLayoutManager(this));
        converterAdapter = new ConverterAdapter(this, journeyId);
        listView.setAdapter(converterAdapter);
        // Tells the RecyclerView that changes to its items do not change its own size.
        listView.setHasFixedSize(true);

        // set toolbar
        prepareToolBar(R.id.converter_toolbar, true, getString(R.string.journey_converter_title), null, R.color.grey_dark);

    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // onRestart runs only when returning from the stopped state, not on first launch, so this
        // recheck covers changes made while the user was away.
        converterAdapter.checkDataSetChanged();

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public View getFocusStealer() {
        return focusStealer;
    }

}
