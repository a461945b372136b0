/*
 * Shows and saves the user's push-notification preferences for four event categories: reader,
 * author, stats and audience. onCreate reads the system notification setting, builds the layout,
 * then posts a request whose response fills four nullable Boolean fields. refreshPageComponents
 * turns those fields and the isPushDisabled and isUnavailable flags into one of three screens: a
 * push-disabled message, an unavailable message, or the form. A category missing from the response
 * stays null and its switch is hidden, and save sends only visible switches. The save button lives
 * in the toolbar menu, so it may not exist yet when a refresh runs.
 */
package com.renratix.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CommonResponseHandler;
import com.renratix.helpers.Misc;
import com.renratix.view.ActionBarItemView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to set settings for push notifications.
 */
public class EventConfigurationActivity extends CommonActivity {
	/**
	 * Item id used both when adding the save item and when matching it in onOptionsItemSelected.
	 */
	private static final int MENU_ITEM_SAVE = 0;

	private ScrollView formContainer;
	private TextView labelUnavailable;
	private ProgressBar progressBar;
	private Switch readerInput;
	private LinearLayout readerInputContainer;
	private Switch authorInput;
	private LinearLayout authorInputContainer;
	private Switch statsInput;
	private LinearLayout statsInputContainer;
	private Switch audienceInput;
	private LinearLayout audienceInputContainer;
	private ActionBarItemView saveButton;

	/**
	 * Null means the server returned no value for this category, which hides the matching switch;
	 * true or false is the stored preference.
	 */
	private Boolean readerValue;
	private Boolean authorValue;
	private Boolean statsValue;
	private Boolean audienceValue;

	/**
	 * Comes from the system notification setting; refreshPageComponents checks it before
	 * isUnavailable, so it wins when both are set.
	 */
	private boolean isPushDisabled = false;
	/**
	 * Set by every error path of the load request and cleared on a successful load.
	 */
	private boolean isUnavailable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When either check returns true, the activity returns before any view is built.
		if (redirectNotConnected()) {
			return;
		}

		if (redirectDeprecatedAppVersion()) {
			return;
		}

		// The disabled flag is read before the load starts, so the response handler's refresh
		// already knows whether to show the disabled message.
		checkDisabled();
		prepareActivity();
		loadDataFromUser();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-inflating the layout replaces every view field, and refreshPageComponents then sets
		// the new switches from the Boolean fields, so the screen shows the last values held
		// there.
		checkDisabled();
		prepareActivity();
		refreshPageComponents();

		afterConfigurationChanged();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Keep the switch states shown before leaving so that unsaved changes survive the refresh.
		if (formContainer.getVisibility() == View.VISIBLE) {
			// The null check keeps hidden categories null, so a hidden switch's state never makes
			// its row visible. Example: readerValue null stays null; readerValue true with the
			// switch turned off becomes false.
			readerValue = readerValue != null ? readerInput.isChecked() : null;
			authorValue = authorValue != null ? authorInput.isChecked() : null;
			statsValue = statsValue != null ? statsInput.isChecked() : null;
			audienceValue = audienceValue != null ? audienceInput.isChecked() : null;
		}
		// Read again because the user may have changed the notification setting in system settings
		// while away.
		checkDisabled();
		refreshPageComponents();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The button is created with the menu; refreshPageComponents null-checks it because the
		// first refresh can run before the menu exists.
		saveButton = new ActionBarItemView(this);
		saveButton.setText(getString(R.string.common_button_save));
		saveButton.setTextMode(true);
		saveButton.setTextColor(ContextCompat.getColor(this, R.color.grey_dark));
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		menu.add(0, MENU_ITEM_SAVE, 0, getString(R.string.common_button_save))
			.setActionView(saveButton)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Applies the current state here, since a refresh that ran before the button existed could
		// not set it.
		saveButton.setEnabled(!isPushDisabled && !isUnavailable);
		return true;
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHasBeenHandled = false;
		switch (item.getItemId()) {
			// The custom action view calls save through its own click listener; this branch covers
			// the item being selected directly.
			case MENU_ITEM_SAVE:
				save();
				itemHasBeenHandled = true;
				break;

			default:
				itemHasBeenHandled = super.onOptionsItemSelected(item);
				break;
		}
		return itemHasBeenHandled;
	}

	private void prepareActivity() {
		// Runs on create and on every configuration change, replacing every view field with
		// freshly inflated views.
		setContentView(R.layout.activity_event_configuration);
		setBottomBar(R.id.tab_event);
		labelUnavailable = findViewById(R.id.event_configuration_label_unavailable);
		progressBar = findViewById(R.id.event_configuration_progress_bar);
		formContainer = findViewById(R.id.event_configuration_form_container);
		readerInput = findViewById(R.id.event_configuration_reader);
		authorInput = findViewById(R.id.event_configuration_author);
		statsInput = findViewById(R.id.event_configuration_stats);
		audienceInput = findViewById(R.id.event_configuration_audience);
		readerInputContainer = findViewById(R.id.event_configuration_reader_container);
		authorInputContainer = findViewById(R.id.event_configuration_author_container);
		statsInputContainer = findViewById(R.id.event_configuration_stats_container);
		audienceInputContainer = findViewById(R.id.event_configuration_audience_container);
		prepareSwitchLabel(readerInput);
		prepareSwitchLabel(authorInput);
		prepareSwitchLabel(statsInput);
		prepareSwitchLabel(audienceInput);
		prepareToolBar(R.id.event_configuration_toolbar, true, null, null, R.color.grey_dark);
	}

	private void prepareSwitchLabel(Switch sw) {
		// The label shown on the switch is lowercased and padded with three spaces on each side.
		sw.setTextOff("   " + getString(R.string.event_label_inactive).toLowerCase() + "   ");
		sw.setTextOn("   " + getString(R.string.event_label_active).toLowerCase() + "   ");
	}

	private void loadDataFromUser() {
		RequestParams params = new RequestParams();
		// The request sends no parameters; the "parameters" object in the response decides which
		// switches appear.
		AsyncRestClient.getInstance().post(this, "notification/push:parameter", params, true, new CommonResponseHandler(true) {
			@Override
			protected void handleSuccessCall(JSONObject response) throws JSONException {
				// getJSONObject throws JSONException when "parameters" is absent; the has() checks
				// below turn each absent key into null.
				JSONObject jsonObject = response.getJSONObject("parameters");
				if (jsonObject.has("reader")) {
					readerValue = jsonObject.getBoolean("reader");
				} else {
					readerValue = null;
				}
				if (jsonObject.has("author")) {
					authorValue = jsonObject.getBoolean("author");
				} else {
					authorValue = null;
				}
				if (jsonObject.has("stats")) {
					statsValue = jsonObject.getBoolean("stats");
				} else {
					statsValue = null;
				}
				if (jsonObject.has("audience")) {
					audienceValue = jsonObject.getBoolean("audience");
				} else {
					audienceValue = null;
				}
				// Cleared so that a successful load after an earlier failure shows the form again.
				isUnavailable = false;
				refreshPageComponents();
			}

			@Override
			protected void handleTechnicalError(int statusCode) {
				super.handleTechnicalError(statusCode);
				// Each error path first runs the base handling, then switches to the unavailable
				// screen.
				isUnavailable = true;
				refreshPageComponents();
			}

			@Override
			protected void handleFunctionalError(ServerErrorMessage[] errorMessages) {
				super.handleFunctionalError(errorMessages);
				isUnavailable = true;
				refreshPageComponents();
			}

			@Override
			protected void handleWenutsServerConnectionError(int statusCode) {
				super.handleWenutsServerConnectionError(statusCode);
				isUnavailable = true;
				refreshPageComponents();
			}
		});
	}

	private void refreshPageComponents() {
		// Checked first, so a disabled notification setting shows its message even when the data
		// loaded.
		if (isPushDisabled) {
			progressBar.setVisibility(View.GONE);
			labelUnavailable.setVisibility(View.VISIBLE);
			labelUnavailable.setText(getString(R.string.event_configuration_label_push_disabled));
			formContainer.setVisibility(View.GONE);
			if (saveButton != null) {
				saveButton.setEnabled(false);
			}
		} else if (isUnavailable) {
			progressBar.setVisibility(View.GONE);
			labelUnavailable.setVisibility(View.VISIBLE);
			labelUnavailable.setText(getString(R.string.event_configuration_label_unavailable));
			formContainer.setVisibility(View.GONE);
			if (saveButton != null) {
				saveButton.setEnabled(false);
			}
		} else {
			progressBar.setVisibility(View.GONE);
			labelUnavailable.setVisibility(View.GONE);
			formContainer.setVisibility(View.VISIBLE);
			if (saveButton != null) {
				saveButton.setEnabled(true);
			}
			// A null value hides both the switch and its row; a non-null one sets and shows them.
			prepareSwitchValueState(readerInput, readerInputContainer, readerValue);
			prepareSwitchValueState(authorInput, authorInputContainer, authorValue);
			prepareSwitchValueState(statsInput, statsInputContainer, statsValue);
			prepareSwitchValueState(audienceInput, audienceInputContainer, audienceValue);
		}
	}

	private void prepareSwitchValueState(Switch sw, LinearLayout switchContainer, final Boolean value) {
		if (value != null) {
			sw.setChecked(value);
			sw.setVisibility(View.VISIBLE);
			switchContainer.setVisibility(View.VISIBLE);
		} else {
			sw.setVisibility(View.GONE);
			switchContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Disabled at once so repeated taps cannot send the request twice; onFinish turns it back on.
	 */
	private void save() {
		saveButton.setEnabled(false);
		RequestParams params = new RequestParams();
		// A switch is visible only when its field was non-null, so only categories the server
		// returned are sent, as "1" or "0". Example: reader shown and on, the others hidden, sends
		// just parameters[reader]=1.
		if (readerInput.getVisibility() == View.VISIBLE) {
			params.put("parameters[reader]", readerInput.isChecked() ? "1" : "0");
		}
		if (authorInput.getVisibility() == View.VISIBLE) {
			params.put("parameters[author]", authorInput.isChecked() ? "1" : "0");
		}
		if (statsInput.getVisibility() == View.VISIBLE) {
			params.put("parameters[stats]", statsInput.isChecked() ? "1" : "0");
		}
		if (audienceInput.getVisibility() == View.VISIBLE) {
			params.put("parameters[audience]", audienceInput.isChecked() ? "1" : "0");
		}
		AsyncRestClient.getInstance().post(this, "notification/push:doParameter", params, true, new CommonResponseHandler(true) {
			@Override
			protected void handleSuccessCall(JSONObject response) {
				Misc.shortPopup(EventConfigurationActivity.this, R.string.event_message_save);
				// After a successful save a short message is shown and the screen closes.
				EventConfigurationActivity.this.onBackPressed();
			}

			@Override
			public void onFinish() {
				// Re-enables the button once the request has ended.
				saveButton.setEnabled(true);
			}
		});
	}

	private void checkDisabled() {
		// areNotificationsEnabled reports whether notifications for the app are allowed in system
		// settings.
		isPushDisabled = !NotificationManagerCompat.from(this).areNotificationsEnabled();
	}
}
