/*
 * Builds plain-text share intents for a journey, a trip or a trip invitation, then opens the
 * system chooser. Each public method pulls its subject and body from localized string resources,
 * filled in through Lang.t. The body ends with the link that AsyncRestClient.buildUrl builds from
 * the model's realUrl. The trip variants first load the trip from the cache database by id. For a
 * trip share, the mine flag picks the owner or visitor wording for the body, subject and chooser
 * title.
 */
package com.renratix.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.models.Trip;
import com.renratix.models.journey.Journey;

import java.util.HashMap;
import java.util.Map;

public class Share {

	/**
	 * Shares a journey's name and link; a null journey only raises a notice and no chooser is
	 * shown.
	 */
	public static void journey(Activity activity, Journey journey) {
		if (journey == null) {
			ErrorHelper.notice("Journey was not initialized.");
			return;
		}

		Intent i = new Intent();
		String title = activity.getString(R.string.journey_share_popup_title);
		String subjectTxt = Lang.t(activity.getString(R.string.journey_share_subject), "title", journey.name);
		String msgTxt = getShareJourneyText(activity, journey);

		i.setAction(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_TEXT, msgTxt);
		i.putExtra(Intent.EXTRA_SUBJECT, subjectTxt);
		i.setType("text/plain");
		activity.startActivity(Intent.createChooser(i, title));
	}

	/**
	 * The trip is read from the cache by id, and both text helpers read its fields without a null
	 * check, so tripId must name a trip already cached.
	 */
	public static void sendShareIntent(int tripId, Activity activity, boolean mine){
		Trip trip = CacheDatabaseHelper.getInstance().getTripById(tripId);
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, getShareSpeech(activity, trip, mine));
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getShareTitle(activity, trip, mine));
		shareIntent.setType("text/plain");
		activity.startActivity(Intent.createChooser(shareIntent,
				mine ? activity.getString(R.string.trip_share_popup_title_mine) : activity.getString(R.string.trip_share_popup_title_other)));
	}

	/**
	 * Fills the chosen template's siteName and title placeholders, then appends a blank line and
	 * the trip link, giving "<filled template>\n\n<url>".
	 */
	private static String getShareSpeech(Activity activity, Trip trip, boolean mine){
		Map<String, String> dictionary = new HashMap<>();
		dictionary.put("siteName", activity.getString(R.string.common_app_name));
		dictionary.put("title", trip.title);

		String speech = Lang.t(mine ?
				activity.getString(R.string.trip_share_speech_mine) :
				activity.getString(R.string.trip_share_speech_other), dictionary) + "\n";

		// The second newline turns the single line break into a blank line between the message and
		// the link.
		speech += "\n";
		speech += AsyncRestClient.buildUrl(trip.realUrl);

		return speech;
	}

	/**
	 * Only the owner gets a templated subject; for someone else's trip the subject is the bare
	 * trip title.
	 */
	private static String getShareTitle(Activity activity, Trip trip, boolean mine) {
		return mine ? Lang.t(activity.getString(R.string.trip_share_speech_title_mine), "title", trip.title) : trip.title;
	}

	/**
	 * Same flow as sendShareIntent, but it always uses the owner wording, and the link carries an
	 * invite marker.
	 */
	public static void sendShareInviteIntent(int tripId, Activity activity) {
		Trip trip = CacheDatabaseHelper.getInstance().getTripById(tripId);
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, getShareInviteSpeech(activity, trip));
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getShareInviteTitle(activity, trip));
		shareIntent.setType("text/plain");
		activity.startActivity(Intent.createChooser(shareIntent,
				activity.getString(R.string.trip_share_invite_popup_title_mine)));
	}

	private static String getShareInviteSpeech(Activity activity, Trip trip){
		Map<String, String> dictionary = new HashMap<>();
		dictionary.put("siteName", activity.getString(R.string.common_app_name));
		dictionary.put("title", trip.title);

		String speech = Lang.t(activity.getString(R.string.trip_share_invite_speech_mine), dictionary) + "\n";
		speech += "\n";
		speech += AsyncRestClient.buildUrl(trip.realUrl);
		// The suffix is appended straight after the built URL, so the invite link is the plain
		// share link plus "?invite".
		speech += "?invite";

		return speech;
	}

	private static String getShareInviteTitle(Activity activity, Trip trip) {
		return Lang.t(activity.getString(R.string.trip_share_invite_speech_title_mine), "title", trip.title);
	}

	/**
	 * Takes a Context rather than an Activity because it only reads string resources; the layout
	 * is the same message, blank line, link as the trip body.
	 */
	private static String getShareJourneyText(Context context, Journey journey){
		Map<String, String> dictionary = new HashMap<>();
		dictionary.put("siteName", context.getString(R.string.common_app_name));
		dictionary.put("title", journey.name);

		String speech = Lang.t(context.getString(R.string.journey_share_text), dictionary) + "\n";
		speech += "\n";
		speech += AsyncRestClient.buildUrl(journey.realUrl);

		return speech;
	}

}
