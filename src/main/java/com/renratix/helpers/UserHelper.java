package com.renratix.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.renratix.R;
import com.renratix.activities.TeaserActivity;
import com.renratix.components.RenraTixApplication;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.models.Country;
import com.renratix.models.Place;
import com.renratix.models.TripLight;
import com.renratix.models.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;

/**
 * User Helper
 * 
 * @see User
 * 
 */
public class UserHelper {

	/**
	 *  <p>Separator used by {@link #prepareDetailsString(Context, User)} for generated text.</p>
	 *  
	 *  <p><strong>Syntax:</strong></p>
	 *  <ul>
	 *  <li><code>&nbsp;</code> &mdash; regular space</li>
	 *  <li><code>•</code> &mdash; bullet</li>
	 *  <li><code>&nbsp;</code> &mdash; regular space</li>
	 *  </ul>
	 */
	private static final String INFO_SEPARATOR = " \u2022 ";


	/**
	 * Returns current local User
	 */
	public static User get(Context context) {
		// Looks up the cached row for the stored id; after logout the id falls back to 0, so this
		// queries id 0.
		CacheDatabaseHelper cache = CacheDatabaseHelper.getInstance();
		return cache.getUserById(UserHelper.getId(context));
	}

	/**
	 * Get User Id
	 */
	public static int getId(Context context) {
		SharedPreferences sp = Data.getSharedPreferences(context);
		// 0 means no user id has been stored, for example after deleteStoredData() removed
		// "userId".
		return sp.getInt("userId", 0);
	}

	/**
	 * Get LoginMode as stored in SharedPreferences
	 */
	public static int getLoginMode(Context context) {
		SharedPreferences sp = Data.getSharedPreferences(context);
		return sp.getInt("loginMode", 0);
	}

	/**
	 * <p>
	 * Deletes all data stored locally: preferences (except the "conf" ones),
	 * the image caches and the cache database.
	 * </p>
	 * <p>
	 * Used by {@link #logout(boolean)}.
	 * </p>
	 */
	public static void deleteStoredData() {
		Context context = RenraTixApplication.getAppContext();

		// Sharedpreferences
		SharedPreferences preferences = Data.getSharedPreferences(context);
		// getAll() gives a snapshot, so removing keys through the editor while looping does not
		// change the map being iterated.
		Map<String, ?> allEntries = preferences.getAll();
		SharedPreferences.Editor editor = preferences.edit();
		for(Map.Entry<String, ?> entry : allEntries.entrySet()) {

			// The prefix test keeps any key beginning with "conf", for example "config" as well as
			// "conf_x". All other keys go, including "userId", "firstAccessToProfile" and every
			// profile cache key.
			String key = entry.getKey();
			// Don't clear any keys starting with "conf"
			if (key != null && !key.startsWith("conf"))
				editor.remove(key);
		}
		// Removals take effect together here. apply() updates memory at once and writes to disk in
		// the background.
		editor.apply();

		// imageLoader
		ImageLoader.getInstance().clearDiskCache();
		ImageLoader.getInstance().clearMemoryCache();

		// database
		CacheDatabaseHelper.getInstance().deleteAll();
	}

	/**
	 * <p>
	 * Logout User.
	 * </p>
	 * <p>
	 * Deletes all User data, destroys the event tokens and, if requested,
	 * opens TeaserActivity for login.
	 * </p>
	 * 
	 * @post User becomes logged out. All local data gets deleted.
	 */
	public static void logout(boolean alsoFinishCurrentActivityToForceLogin) {
		// Deletes all stored data
		UserHelper.deleteStoredData();

		// Destroy the event tokens
		EventHelper.destroyTokens();

		// Open teaser to allow login again
		if (alsoFinishCurrentActivityToForceLogin) {
			// Runs only after local data and tokens are gone, so the teaser screen starts with no
			// user id stored.
			Navigation.resetTo(TeaserActivity.class);
		}
	}

	/**
	 * Joins the non-empty parts (full name, age, place) with INFO_SEPARATOR only between them. For
	 * example, "Ann" with no age and place "Paris" gives "Ann • Paris", and a user with none of
	 * the three gives "".
	 */
	public static String prepareDetailsString(Context context, User user) {
		String age = null;

		// Prepare age
		if (user.birthdate != null) {
			// An unparsable birthdate is logged and the age is left out. The rest of the string is
			// still built.
			try {
				// Age
				int age_int = DateHelper.getDiffYears(user.birthdate);

				// Specialized plural "x year(s) old"
				age = Lang.t(context.getResources().getQuantityString(R.plurals.trip_menu_header_label_age, age_int),
						"years", age_int);

			} catch (ParseException e) {
				ErrorHelper.warning("Can't parse date [" + user.birthdate + "]");
				ErrorHelper.warning(e);
			}
		}

		// Assemble all details - each appended with a prefixing separator
		String detailsStr = "";
		if (user.fullName != null && !user.fullName.isEmpty()) {
			detailsStr += user.fullName;
		}
		if (age != null) {
			if (!detailsStr.isEmpty()) {
				detailsStr += INFO_SEPARATOR;
			}
			detailsStr += age;
		}
		if (user.place != null && !user.place.isEmpty()) {
			if (!detailsStr.isEmpty()) {
				detailsStr += INFO_SEPARATOR;
			}
			detailsStr += user.place;
		}

		return detailsStr;
	}

	/**
	 * Indicates if the current logged User never accessed to his own profile
	 * before this call
	 * 
	 * @return <code>true</code> if first time, otherwise <code>false</code>.
	 */
	public static boolean isFirstAccessToProfile(Context context) {
		SharedPreferences sp = Data.getSharedPreferences(context);
		// The stored flag means "profile already accessed", so a missing or false value counts as
		// a first access. Because deleteStoredData() clears this key, the next login counts as a
		// first access again.
		return !sp.getBoolean("firstAccessToProfile", false);
	}

	/**
	 * Mark that the current logged User accessed or at least attempted to access
	 * his own profile before this call (see
	 * {@link #isFirstAccessToProfile(Context)}).
	 * 
	 * @post The value of "firstAccessToProfile" in SharedPreferences is changed
	 *       to <code>true</code>.
	 */
	public static void markAccessToProfile(Context context) {
		SharedPreferences sp = Data.getSharedPreferences(context);
		sp.edit().putBoolean("firstAccessToProfile", true).apply();
	}

	/**
	 * Indicates if the user has a picture.
	 * 
	 * @param user User to check
	 * @return {@code true} if the user has a picture, otherwise {@code false}.
	 */
	public static boolean hasAvatar(User user) {

		// Only the "medium" size is checked. A null or empty link means no avatar.
		final String link = Misc.getStrOrNull(user.getJSONAvatarLink(), "medium");

		return !(link == null || link.isEmpty());
	}

	/**
	 * Indicates if there is the minimum user profile cache saved or not.
	 * @param context Context
	 * @return {@code true} if there is a cache saved, or not.
	 */
	public static boolean hasProfileCache(Context context) {
		// -1 is the default returned when the key is absent. saveProfileCache() turns null into 0,
		// so a saved cache with no liked trips still counts. A caller that saves a negative count
		// makes the cache read as missing.
		return getProfileCacheNbLikeTrip(context) >= 0;
	}

	/**
	 * Saves the user profile cache; a {@code null} nbLikeTrip is stored as 0.
	 */
	public static void saveProfileCache(
			Context context,
			User user,
			ArrayList<TripLight> tripLightList,
			ArrayList<TripLight> likeTripLightList,
			Integer nbLikeTrip,
			ArrayList<Country> countryList,
			ArrayList<Place> placeList) {

		// Keeps a null count from being stored as absent, which would make hasProfileCache()
		// report false.
		if (nbLikeTrip == null) nbLikeTrip = 0;

		SharedPreferences sp = Data.getSharedPreferences(context);

		// All six keys are written by one editor and one apply(), so they are stored together.
		sp.edit().putString("userProfileCacheUser", Misc.serialize(user))
			.putString("userProfileCacheTripLightList", Misc.serialize(tripLightList))
			.putString("userProfileCacheLikeTripLightList", Misc.serialize(likeTripLightList))
			.putInt("userProfileCacheNbLikeTrip", nbLikeTrip)
				.putString("userProfileCacheCountryList", Misc.serialize(countryList))
				.putString("userProfileCachePlaceList", Misc.serialize(placeList))
			.apply();
	}

	/**
	 * Delete the cached user profile.
	 * @param context Context
	 */
	public static void deleteProfileCache(Context context) {

		SharedPreferences sp = Data.getSharedPreferences(context);

		// Removing "userProfileCacheNbLikeTrip" is what makes hasProfileCache() return false
		// afterwards.
		sp.edit()
				.remove("userProfileCacheUser")
				.remove("userProfileCacheTripLightList")
				.remove("userProfileCacheLikeTripLightList")
				.remove("userProfileCacheNbLikeTrip")
				.remove("userProfileCacheCountryList")
				.remove("userProfileCachePlaceList")
				.apply();
	}

	// region getters

	/**
	 * Gets the cache data from the preferences.
	 * @param context Context
	 * @return Data saved in the cache.
	 * @throws ClassNotFoundException
	 * @throws IOException
	 * @throws ClassCastException
	 */
	public static User getProfileCacheUser(Context context) throws ClassNotFoundException, IOException, ClassCastException {

		SharedPreferences sp = Data.getSharedPreferences(context);
		// When nothing is cached, null is passed to Misc.deserialize.
		return (User) Misc.deserialize(sp.getString("userProfileCacheUser", null));
	}

	/**
	 * Gets the cache data from the preferences.
	 * @param context Context
	 * @return Data saved in the cache.
	 * @throws ClassNotFoundException
	 * @throws IOException
	 * @throws ClassCastException
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<TripLight> getProfileCacheTripLightList(Context context) throws ClassNotFoundException, IOException, ClassCastException {

		SharedPreferences sp = Data.getSharedPreferences(context);
		return (ArrayList<TripLight>) Misc.deserialize(sp.getString("userProfileCacheTripLightList", null));
	}

	/**
	 * Gets the cache data from the preferences.
	 * @param context Context
	 * @return Data saved in the cache.
	 * @throws ClassNotFoundException
	 * @throws IOException
	 * @throws ClassCastException
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<TripLight> getProfileCacheLikeTripLightList(Context context) throws ClassNotFoundException, IOException, ClassCastException {

		SharedPreferences sp = Data.getSharedPreferences(context);
		return (ArrayList<TripLight>) Misc.deserialize(sp.getString("userProfileCacheLikeTripLightList", null));
	}

	/**
	 * Gets the cache data from the preferences.
	 * @param context Context
	 * @return Data saved in the cache, or -1 if unexisting.
	 */
	public static int getProfileCacheNbLikeTrip(Context context) {

		SharedPreferences sp = Data.getSharedPreferences(context);
		return sp.getInt("userProfileCacheNbLikeTrip", -1);
	}

	/**
	 * Gets the cache data from the preferences.
	 * @param context Context
	 * @return Data saved in the cache.
	 * @throws ClassNotFoundException
	 * @throws IOException
	 * @throws ClassCastException
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Country> getProfileCacheCountryList(Context context) throws ClassNotFoundException, IOException, ClassCastException {

		SharedPreferences sp = Data.getSharedPreferences(context);
		return (ArrayList<Country>) Misc.deserialize(sp.getString("userProfileCacheCountryList", null));
	}

	/**
	 * Gets the cache data from the preferences.
	 * @param context Context
	 * @return Data saved in the cache.
	 * @throws ClassNotFoundException
	 * @throws IOException
	 * @throws ClassCastException
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Place> getProfileCachePlaceList(Context context) throws ClassNotFoundException, IOException, ClassCastException {

		SharedPreferences sp = Data.getSharedPreferences(context);
		return (ArrayList<Place>) Misc.deserialize(sp.getString("userProfileCachePlaceList", null));
	}

	// endregion getters
}
