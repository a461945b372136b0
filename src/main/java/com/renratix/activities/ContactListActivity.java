/*
 * Lets the user pick phone contacts and invite them by email to a trip whose id comes from the
 * launching intent. onCreate reads the contacts synchronously into extractedContactList.
 * refreshPageComponents then shows either an empty label or the list with a filter bar. A text
 * watcher stores the lowercased filter in filterString, and filterContent pushes either the full
 * list or a filtered copy into the reused adapter. invite collects the checked emails, checks that
 * the cached trip belongs to the current user, and posts them, keeping the invite button disabled
 * while the request runs.
 */
package com.renratix.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.adapters.ExtractedContactAdapter;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.CommonResponseHandler;
import com.renratix.helpers.ContactHelper;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.UserHelper;
import com.renratix.models.ExtractedContact;
import com.renratix.models.Trip;
import com.renratix.view.ActionBarItemView;
import com.renratix.view.MenuCategoryView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactListActivity extends CommonActivity {

    /**
     * Menu item id that onOptionsItemSelected matches to call invite.
     */
    private static final int MENU_ITEM_INVITE = 8000;

    /**
     * Intent extra key holding the trip whose subscribers receive the invitations.
     */
    public static final String EXTRA_TRIP_ID = "tripId";

    /**
     * 0 when the extra is missing; invite looks this id up in the cache database.
     */
    private int tripId;

    private TextView labelEmpty;
    private ProgressBar progressBar;

    private MenuCategoryView categoryLabel;
    private ListView listView;
    private LinearLayout filterBar;
    private EditText filter;
    /**
     * Lowercased filter text, where null or empty means no filtering. It is kept as a field so it
     * survives the view rebuild on a configuration change.
     */
    private String filterString;
    private List<ExtractedContact> filteredList;
    private ExtractedContactAdapter extractedContactAdapter;
    /**
     * Kept so the same watcher can be removed before a new one is attached.
     */
    private TextWatcher filterWatcher;
    private ActionBarItemView inviteButton;

    /**
     * Full contact list. The checked flags on its items are the selection that invite reads,
     * whatever the filter currently shows.
     */
    private List<ExtractedContact> extractedContactList;

    // end attributes --------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Each redirect check ends onCreate early when it returns true, so no view is built and no
        // contacts are read.
        if (redirectNotConnected())
            return;
        if (redirectDeprecatedAppVersion())
            return;

        // init
        tripId = getIntent().getIntExtra(EXTRA_TRIP_ID, 0);

        // pageComponents & selectView
        prepareActivity();

        // loadData
        loadData();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // pageComponents & selectView
        prepareActivity();
        // The new EditText has no watcher yet, so setting the saved text does not filter here;
        // refreshPageComponents attaches the watcher and filters afterwards.
        filter.setText(filterString);

        // refreshPage
        refreshPageComponents();

        // afterRefresh
        afterConfigurationChanged();

    }

    @Override
    protected void onStart() {

        super.onStart();

        // todo peut etre a refaire pour ecrasement filtrage ?
        refreshPageComponents();

    }

    /**
     * The invite entry is a custom action view, so its own click listener calls invite;
     * onOptionsItemSelected covers selection through the menu item itself.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // button
        inviteButton = new ActionBarItemView(this);

        // button display
        inviteButton.setText(getString(R.string.contact_list_button_invite));
        inviteButton.setTextMode(true);
        inviteButton.setTextColor(ContextCompat.getColor(this, R.color.grey_dark));

        // button action
        inviteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        invite();
                    }
                });

        // add to menu
        menu.add(0, MENU_ITEM_INVITE, 0, getString(R.string.contact_list_button_invite))
                .setActionView(inviteButton)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;

    }

    // back button
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    // invite menu item
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_INVITE:
                invite();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // functional methods ------------------

    private void prepareActivity() {

        // content view
        setContentView(R.layout.activity_contact_list);

        // component
        labelEmpty = (TextView) findViewById(R.id.contact_list_label_empty);
        progressBar = (ProgressBar) findViewById(R.id.contact_list_progress_bar);
        categoryLabel = (MenuCategoryView) findViewById(R.id.contact_list_list_category);
        listView = (ListView) findViewById(R.id.contact_list_list);
        filterBar = (LinearLayout) findViewById(R.id.contact_list_filter_bar);
        filter = (EditText) findViewById(R.id.contact_list_filter);

        // toolbar
        prepareToolBar(
                R.id.contact_list_toolbar, true, null, null, R.color.grey_dark);
    }

    /**
     * Runs on the main thread. The list is not displayed here because onStart follows onCreate and
     * calls refreshPageComponents.
     */
    private void loadData() {

        // retrieve data, synchronously
        extractedContactList = ContactHelper.getNameEmailDetails(this);

    }

    private void refreshPageComponents() {

        // A null list keeps the progress bar visible and hides the list, the filter bar and the
        // category header.
        if (extractedContactList != null) {

            progressBar.setVisibility(View.GONE);

            if (extractedContactList.size() == 0) {
                filterBar.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                showNoResult(false);
            }
            else {

                // filter bar
                filterBar.setVisibility(View.VISIBLE);

                // listing
                listView.setVisibility(View.VISIBLE);
                hideNoResult();
                // Created once and reused, so after a configuration change the new ListView
                // receives the same adapter.
                if (extractedContactAdapter == null) {
                    extractedContactAdapter =
                            new ExtractedContactAdapter(this);
                }
                listView.setAdapter(extractedContactAdapter);
                filterContent();

                // filtrage
                filter.removeTextChangedListener(filterWatcher);
                filterWatcher =
                        new TextWatcher() {
                            @Override
                            public void afterTextChanged(
                                    Editable editable) {
                                // Lowercased here and compared against the lowercased name and
                                // email, so matching ignores case.
                                filterString = editable.toString().toLowerCase();
                                filterContent();
                            }
                            @Override
                            public void beforeTextChanged(
                                    CharSequence charSequence, int i,
                                    int i1, int i2) {
                            }
                            @Override
                            public void onTextChanged(
                                    CharSequence charSequence, int i,
                                    int i1, int i2) {
                            }
                        };
                filter.addTextChangedListener(filterWatcher);
            }

        }
        // data not loaded yet
        else {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            showNoResult(false);
            filterBar.setVisibility(View.GONE);
        }

    }

    private void filterContent() {
        // Example: with the filter "ann", a contact named "Joanna" is kept, while one named "Bob"
        // is kept only if checked, so checked contacts never vanish while typing.
        if (filterString != null && !filterString.isEmpty()) {
            filteredList = new ArrayList<ExtractedContact>();
            for (ExtractedContact contact : extractedContactList) {
                // keep checked contacts and those matching email or name
                if (contact.checked || contact.email.toLowerCase().contains(filterString) || contact.name.toLowerCase().contains(filterString)) {
                    filteredList.add(contact);
                }
            }
            // A fresh list is built on each change; extractedContactList itself is never modified
            // by filtering.
            extractedContactAdapter.setData(filteredList);
        }
        else {
            extractedContactAdapter.setData(extractedContactList);
        }
    }

    /**
     * Called from both the action view click and onOptionsItemSelected.
     */
    public void invite() {

        // A disabled button means a request is already in progress, so repeat calls return at
        // once.
        if (!inviteButton.isEnabled()) {
            return;
        }
        else {
            inviteButton.setEnabled(false);
        }

        // retrieve emails
        Set<String> emails = new HashSet<String>();
        for (ExtractedContact selected : extractedContactList) {
            if (selected.checked)
                emails.add(selected.email);
        }

        // case not empty
        if (emails.size() > 0) {

            // build request params
            RequestParams params = new RequestParams();
            params.put("emails[]", emails);

            // get trip
            Trip trip = CacheDatabaseHelper.getInstance().getTripById(tripId);
            // The trip must be cached and authored by the current user. Otherwise
            // ErrorHelper.warning is called and navigation leaves the screen before any request is
            // sent.
            if (trip == null || trip.authorId != UserHelper.getId(this)) {
                ErrorHelper.warning("Trip is unknown or doesn't belong to the authentified user.");
                Navigation.handleInternalExploration(this, true);
                return;
            }

            // async call
            AsyncRestClient.getInstance().post(
                    this,
                    "{realUrl}/subscribers:doInvite".replace("{realUrl}", trip.realUrl),
                    params, true, new CommonResponseHandler(true) {
                        @Override
                        protected void handleSuccessCall(JSONObject response) throws JSONException {
                            // A false sentAll selects the quota message; in both cases the screen
                            // closes afterwards.
                            boolean sentAll = response.getBoolean("sentAll");
                            if (sentAll)
                                Misc.shortPopup(ContactListActivity.this, getString(R.string.follower_message_invited));
                            else
                                Misc.shortPopup(ContactListActivity.this, getString(R.string.follower_error_message_invited_quota));
                            // back to invitation
                            onBackPressed();
                        }
                        @Override
                        public void onFinish() {
                            // Runs after success or failure, so the button is usable again if the
                            // screen stays open.
                            inviteButton.setEnabled(true);
                        }
                    });
        }

        // case empty
        else {
            // No request is sent, so the button is re-enabled right away.
            Misc.longPopup(ContactListActivity.this, R.string.contact_list_error_select);
            inviteButton.setEnabled(true);
        }

    }

    // listing visibility ------------------

    public void showNoResult(boolean causedByFiltering) {
        // causedByFiltering selects the "none to show" text, and false selects the plain empty
        // text. The category header is hidden whenever the label shows.
        if (causedByFiltering) {
            labelEmpty.setText(R.string.contact_list_label_none_to_show);
        }
        else {
            labelEmpty.setText(R.string.contact_list_label_empty);
        }
        labelEmpty.setVisibility(View.VISIBLE);
        categoryLabel.setVisibility(View.GONE);
    }
    public void hideNoResult() {
        labelEmpty.setVisibility(View.GONE);
        categoryLabel.setVisibility(View.VISIBLE);
    }
    /**
     * A count of 0 shows the filtering variant of the empty label; any other value hides it and
     * shows the header.
     */
    public void autoShowHideNoResult(int count) {
        if (count == 0)
            showNoResult(true);
        else
            hideNoResult();
    }

}
