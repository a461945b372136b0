/*
 * Names the preference file and the keys under which the app stores persistent values, pending
 * request indexes, server limits and cached profile data.
 */
package com.renratix.conf;

public interface Storage {

    /**
     * Changing any of these strings makes values stored under the old key unreachable, while
     * renaming a constant alone has no such effect.
     */
    String PREFERENCE_FILE_KEY = "com.wenuts.common.PREFERENCE_FILE_KEY";

    // persistent data
    String DEPRECATED_APP_VERSION = "deprecatedAppVersion";
    String LAST_ACTIVITY = "lastActivity";
    String LAST_SENT_FIREBASE_TOKEN = "lastSentFirebaseToken";

    String USER_ID = "userId";
    String LOGIN_MODE = "loginMode";
    /**
     * The stored key is firstAccessToProfile, which differs from the constant's name.
     */
    String HAS_ACCESSED_TO_PROFILE = "firstAccessToProfile";
    String UNREAD_EVENT_COUNT = "unreadEventCount";
    String EXPLORATION_N_TRIP_TOTAL = "explorationNTripTotal";
    String PROFILE_PROGRESS_BOX_HIDDEN = "profileProgressBoxHidden";
    String PROGRESS_BOX_HIDDEN_LIST = "progress-box-hidden-trip-ids";

    // request storage
    String REQUESTING_PHOTO_ADD_MODULE_INDEX = "requestingPhotoAddModuleIndex";
    String REQUESTING_REORGANIZE_MODULE_INDEX = "requestingReorganizeModuleIndex";

    //server config variables
    String CONF_TITLE_SIZE_MAX = "confTitleSizeMax";
    String CONF_LOGIN_SIZE_MIN = "confLoginSizeMin";
    String CONF_LOGIN_SIZE_MAX = "confLoginSizeMax";
    String CONF_PASSWORD_SIZE_MIN = "confPasswordSizeMin";
    String CONF_CAPTION_LIMIT = "confCaptionLimit";
    String CONF_MEDIA_TITLE_LIMIT = "confMediaTitleLimit";

    // other data
    String ALL_JOURNEY_DATA_HASH = "journey-data-hash-";
    String ALL_TRIP_DATA_HASH = "trip-data-hash-";

    String USER_PROFILE_CACHE_NB_LIKE_TRIP = "userProfileCacheNbLikeTrip";
    String USER_PROFILE_CACHE_PLACE_LIST = "userProfileCachePlaceList";
    String USER_PROFILE_CACHE_COUNTRY_LIST = "userProfileCacheCountryList";
    String USER_PROFILE_CACHE_TRIP_LIGHT_LIST = "userProfileCacheTripLightList";
    String USER_PROFILE_CACHE_LIKE_TRIP_LIGHT_LIST = "userProfileCacheLikeTripLightList";
    String USER_PROFILE_CACHE_USER = "userProfileCacheUser";
}
