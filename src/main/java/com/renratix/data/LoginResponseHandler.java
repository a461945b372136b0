/*
 * Handles the server's reply to a login request. It first wipes stored user data, then reads the
 * success flag from the JSON. On success it saves which login mode was used, starts trip and user
 * syncs and registers the push token; on failure or a missing flag it reports a technical error
 * with code 200.
 */
package com.renratix.data;

import android.content.SharedPreferences;
import android.util.Log;

import com.renratix.activities.ExplorationActivity;
import com.renratix.components.RenraTixApplication;
import com.renratix.helpers.Data;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.EventHelper;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.TripDataHelper;
import com.renratix.helpers.UserDataHelper;
import com.renratix.helpers.UserHelper;
import com.renratix.interfaces.AfterRequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponseHandler extends CommonResponseHandler {

	/**
	 * Holds one of the LOGIN_MODE constants below, saved to preferences only once the server
	 * confirms success.
	 */
	private int loginMode;

	public LoginResponseHandler(int loginMode) {
		super(false);
		this.loginMode = loginMode;
	}

	@Override
	protected void handleSuccessCall(JSONObject data) {

		// Stored data is cleared before success is checked, so a rejected login also leaves no
		// previous user data behind.
		UserHelper.deleteStoredData();
		SharedPreferences.Editor sharedPreferencesEditor = Data.getSharedPreferences(RenraTixApplication.getAppContext()).edit();
		boolean requestSuccess = false;
		try {
			requestSuccess = data.getBoolean("success");
		} catch (JSONException e) {
			ErrorHelper.warning("Malformed JSON. Unable to retrieve success boolean from data: "+data.toString());
		}

		// Gestion spécifique du type de login.
		if (requestSuccess) {
			sharedPreferencesEditor.putInt("loginMode", loginMode);
			Log.d("RenraTix", "Register LOGIN_MODE to " + loginMode);
		}
		// Applied in both branches; apply writes asynchronously, so the saved mode may reach disk
		// after the syncs below start.
		sharedPreferencesEditor.apply();

		if (requestSuccess) {
			postLoginSuccess();
		} else {
			handleTechnicalError(200);
		}
	}

	/**
	 * Only the user-data sync carries a callback, so navigation to ExplorationActivity waits for
	 * that sync, while the trip sync runs without one.
	 */
	protected void postLoginSuccess() {
		// update sync for Trips data
		TripDataHelper.updateAllTrip(commonActivity, null, false, true);
		// update sync for User data
		UserDataHelper.updateBasicUserAndConf(commonActivity, new AfterRequestCallback() {
			@Override
			public void execute() {
				Navigation.resetTo(ExplorationActivity.class, commonActivity);
			}
		}, true, true, true);

		EventHelper.registerToken(false);
	}

	/**
	 * These values are what gets stored under the loginMode preference key; 0 marks that no login
	 * mode is set.
	 */
	public static final int LOGIN_MODE_NONE = 0;
	public static final int LOGIN_MODE_CLASSIC = 1;
	public static final int LOGIN_MODE_GOOGLE = 2;
	public static final int LOGIN_MODE_TWITTER = 3;
	public static final int LOGIN_MODE_FACEBOOK = 4;
}
