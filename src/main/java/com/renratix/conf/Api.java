/*
 * Collects the server endpoint paths the client calls, grouped by feature, as interface constants
 * that Java makes public, static and final. Most are relative paths of a module/section:action
 * form, and the crash-report endpoint is the only absolute URI.
 */
package com.renratix.conf;

public interface Api {

    // user
    String LOGIN_CLASSIC_URL = "user/log:in";
    /**
     * Holds the same path as LOGIN_CLASSIC_URL.
     */
    String LOGIN_FACEBOOK_URL = "user/log:in";
    String LOGIN_GOOGLE_URL = "user/google:login";
    /**
     * The Twitter paths sit under an s/ prefix rather than under user/ like the other login and
     * sign-up paths.
     */
    String LOGIN_TWITTER_URL = "s/twitter/login";
    String SIGN_UP_GOOGLE_URL = "user/google:signup";
    String SIGN_UP_TWITTER_URL = "s/twitter/signup";
    String SIGN_UP_CLASSIC_URL = "user/signUp:create";
    String SIGN_UP_FACEBOOK_URL = "user/signUp:createSocial";
    String LOGOUT_URL = "user/log:out";
    String USER_CHANGE_PASSWORD = "user/update:doPassword";
    String USER_CHANGE_EMAIL = "user/update:doEmail";
    String USER_GET_EMAIL = "user/update:email";
    String USER_GET = "identity/m/index";
    String USER_BASIC_GET = "identity/mobile";
    String USER_INFO_UPDATE = "identity/update:doIdentity";
    String PASSWORD_RECOVERY = "user/forgotten:do";
    String MEDIA_PUT = "media/index:put";

    //identity
    String TRIP_LIKE_GET = "identity/m/:like";
    String IDENTITY_CREATE = "identity/create:create";

    // notification
    String NOTIFICATION_REGISTER_TOKEN = "notification/push:register";
    String NOTIFICATION_GET = "notification/:get";
    String NOTIFICATION_MARK_READ = "notification/:readAll";
    String NOTIFICATION_MARK_CLICKED = "notification/:doClick";
    String NOTIFICATION_PARAMETER_GET = "notification/push:parameter";
    String NOTIFICATION_PARAMETER_SAVE = "notification/push:doParameter";

    // journey
    String JOURNEY_GET_ALL = "journey/m/";
    String JOURNEY_DELETE = "journey/update:doDelete";
    String JOURNEY_DAY_DELETE = "journey/day/update:doDelete";
    String JOURNEY_UPDATE = "journey/update:do";
    String JOURNEY_DAY_ADD = "journey/day/update:doReplace";
    String JOURNEY_DAY_ADD_END = "journey/update:addDay";
    String PLACE_WEATHER = "place/weather:forecast";

    String JOURNEY_CARD_CREATE = "journey/card/create:do";
    String JOURNEY_CARD_UPDATE = "journey/card/update:do";
    String JOURNEY_CARD_MOVE = "journey/card/update:doMove";
    String JOURNEY_CARD_DELETE = "journey/card/update:doDelete";

    //exploration
    String EXPLORATION_GET_TRIP = "paper/m/exploration:last";

    //search
    String EXPLORATION_SEARCH = "search/m/do";

    //trip
    String TRIP_CREATE = "paper/open:doCreate";
    String TRIP_GET_ALL = "paper/m/index:trips";
    /**
     * Holds the same path as TRIP_GET_ALL.
     */
    String TRIP_GET_ONE = "paper/m/index:trips";
    String TRIP_DELETE = "paper/trip:doDelete";
    String TRIP_RESTORE = "paper/trip:doUnDelete";
    String TRIP_INFO_UPDATE = "paper/open:doUpdate";
    String TRIP_PUBLISH = "paper/publish:doTrip";

    //message
    String MESSAGE_CREATE = "paper/push:doCreate";
    String MESSAGE_UPDATE = "paper/push:doUpdate";
    String MESSAGE_DELETE = "paper/push:doDelete";

    //feedback
    String FEEDBACK_CREATE = "paper/feedback:doCreate";
    String FEEDBACK_DELETE = "paper/feedback:doDelete";

    //answer
    String ANSWER_CREATE = "paper/answer:doCreate";
    String ANSWER_DELETE = "paper/answer:doDelete";

    //cgu
    String CGU = "legal/tos";

    //location
    String LOCATION_SEARCH = "place/search";

    // social
    String ANSWER_GET_ALL = "{realUrl}/getAnswers";
    /**
     * Like the line above, these begin with a literal {realUrl} segment in place of a fixed
     * resource. They are not complete paths as written until that segment is replaced.
     */
    String FOLLOWER_GET = "{realUrl}/subscribers";
    String FOLLOWER_INVITE = "{realUrl}/subscribers:doInvite";
    String FOLLOWER_BLOCK = "{realUrl}/subscribers:doBlock";
    String LIKER_GET = "{realUrl}/likes";
    String LIKE_DO_LIKE = "{realUrl}/doLike";
    String SUBSCRIBE_DO_SUBSCRIBE = "{realUrl}/doSubscribe";

    // misc
    String ERROR_STACKTRACE_HANDLER = "https://www.travelnotes.example/dev/errors:importAndroid";
    /**
     * Unlike the other relative paths, these two begin with a slash.
     */
    String COUNTRY_PLACE_GET = "/place/m/get:countriesPlace";
    String COUNTRY_CROSSROAD_GET = "/place/m/get:countriesCrossroad";
}
