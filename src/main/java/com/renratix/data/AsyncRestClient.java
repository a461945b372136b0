/*
 * Sends the app's HTTP requests through one shared instance that holds three loopj clients: a
 * 10-second asynchronous client, a 20-minute asynchronous client that allows 30 connections, and a
 * 10-second synchronous client. All three send the same headers and share one persistent cookie
 * store. Each request method adds the cached last-received event date as a parameter, attaches the
 * caller's context to the handler, records the request in history, and resolves the path with
 * buildUrl before passing it to its client. Cancelling and cookie clearing act on all three
 * clients at once, so a caller need not know which client carried a request.
 */
package com.renratix.data;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.renratix.components.RenraTixApplication;
import com.renratix.helpers.Device;
import com.renratix.helpers.HistoryHelper;
import com.renratix.models.Event;

import cz.msebera.android.httpclient.cookie.Cookie;

public class AsyncRestClient {

    public static final String LOG_TAG = "AsyncRestClient";
    /**
     * Created eagerly when the class loads, and the constructor reads the application context, so
     * that context must be available by the first getInstance call.
     */
    private static AsyncRestClient INSTANCE = new AsyncRestClient();
    public static final String DOMAIN = "appserver.example";
    private static final int LONG_TIMEOUT = 1000 * 60 * 20;
    public static final String PLATFORM = "www";
    public static final String PROTOCOL = "http://";
    public static final String PROTOCOL_SECURE = "https://";

    private static final String DEV_PREFIX = "dev-";

    private AsyncHttpClient client;
    private AsyncHttpClient longTimeoutClient;
    private SyncHttpClient syncClient;
    // Cookie management
    private PersistentCookieStore cookieStore;

    public static AsyncRestClient getInstance() {
        return INSTANCE;
    }

    private AsyncRestClient() {

        Log.d(LOG_TAG, "Initialize AsyncHttpClient");
        client = new AsyncHttpClient();
        longTimeoutClient = new AsyncHttpClient();
        syncClient = new SyncHttpClient();

        longTimeoutClient.setMaxConnections(30);

        // Retries are set to zero on each client, so a failed request is not resent and goes
        // straight to the handler's failure callbacks.
        client.setMaxRetriesAndTimeout(0, 10000);
        client.setTimeout(10000);

        longTimeoutClient.setMaxRetriesAndTimeout(0, LONG_TIMEOUT);
        longTimeoutClient.setTimeout(LONG_TIMEOUT);

        syncClient.setMaxRetriesAndTimeout(0, 10000);
        syncClient.setTimeout(10000);

        int versionCode = Device.getVersionCode(RenraTixApplication.getAppContext());

        //Add header
        client.addHeader("Accept", "application/json");
        client.addHeader("X-Requested-With", "android");
        client.addHeader("X-App-Version", String.valueOf(versionCode));
        client.addHeader("User-Agent", "android-app");

        longTimeoutClient.addHeader("Accept", "application/json");
        longTimeoutClient.addHeader("X-Requested-With", "android");
        longTimeoutClient.addHeader("X-App-Version", String.valueOf(versionCode));
        longTimeoutClient.addHeader("User-Agent", "android-app");

        syncClient.addHeader("Accept", "application/json");
        syncClient.addHeader("X-Requested-With", "android");
        syncClient.addHeader("X-App-Version", String.valueOf(versionCode));
        syncClient.addHeader("User-Agent", "android-app");

        // Manage Cookie so its sent after logging
        Log.d(LOG_TAG, "Initialize CookieStore");
        // One store is given to all three clients, so a cookie set by a response on any of them,
        // such as after login, is sent by the others, and destroyCookies clears it for all.
        cookieStore = new PersistentCookieStore(RenraTixApplication.getAppContext());
        client.setCookieStore(cookieStore);
        longTimeoutClient.setCookieStore(cookieStore);
        syncClient.setCookieStore(cookieStore);
    }

    /**
     * @param context
     * @param url          url, if absolute it is used as is, if relative it is appended to the default host
     * @param params
     * @param responseHandler
     */
    public void get(Context context, String url, RequestParams params, boolean logUrlWithParams, CommonResponseHandler responseHandler) {
        // params must be non-null because it is written here and printed by logRequest. The
        // __lastEvent value added here is therefore part of what is logged when logUrlWithParams
        // is true.
        addDefaultParams(params);
        responseHandler.attachContext(context);
        logRequest("get", url, params, logUrlWithParams);
        client.get(context, buildUrl(url), params, responseHandler);
    }

    public void get(Context context, String url, CommonResponseHandler responseHandler) {
        get(context, url, new RequestParams(), true, responseHandler);
    }

    public void post(Context context, String url, RequestParams params, boolean logUrlWithParams, CommonResponseHandler responseHandler) {
        addDefaultParams(params);
        responseHandler.attachContext(context);
        logRequest("post", url, params, logUrlWithParams);
        client.post(context, buildUrl(url), params, responseHandler);
    }

    public void syncPost(Context context, String url, RequestParams params, boolean logUrlWithParams, CommonResponseHandler responseHandler) {
        addDefaultParams(params);
        responseHandler.attachContext(context);
        logRequest("syncPost", url, params, logUrlWithParams);
        syncClient.post(context, buildUrl(url), params, responseHandler);
    }

    public void postLongTimeOut(Context context, String url, RequestParams params, boolean logUrlWithParams, CommonResponseHandler responseHandler) {
        addDefaultParams(params);
        responseHandler.attachContext(context);
        logRequest("postLongTimeOut", url, params, logUrlWithParams);
        longTimeoutClient.post(context, buildUrl(url), params, responseHandler);
    }

    /**
     * The history entry uses the path as passed, before buildUrl. For example, type post, url
     * "login" and logUrlWithParams false give "post_login?...", which keeps parameter values out
     * of history.
     */
    private void logRequest(String type, String url, RequestParams params, boolean logUrlWithParams) {
        HistoryHelper.recordRequest(type + "_" + url + (logUrlWithParams ? ("?" + params.toString()) : "?..."));
    }

    /**
     * parameters that must be passed for all requests
     *
     * @param params
     */
    private void addDefaultParams(RequestParams params) {
        // CommonResponseHandler stores received events in this same cache, so a response can
        // change the value sent with the next request. Nothing is added when the cache has no
        // event.
        Event lastReceivedEvent = CacheDatabaseHelper.getInstance().getLastReceivedEvent();
        if (lastReceivedEvent != null) {
            params.put("__lastEvent", lastReceivedEvent.date);
        }
    }


    /**
     * Generate the full url, using default protocol/host/baseUrl
     *
     * @return {@code url} the {@code url} concatenated after base url
     */
    public static String buildUrl(String url) {
        // Set (e.g. -Drenratix.backend=http://127.0.0.1:8080/), it sends the app's own hosts to a stand-in backend.
        String built = buildCodedUrl(url), backend = System.getProperty(BACKEND_PROPERTY);
        return backend == null || built == null ? built : built.replaceFirst("^https?://(www\\.appserver|([\\w-]+\\.)*tripapp)\\.example(/|$)",
                java.util.regex.Matcher.quoteReplacement(backend.endsWith("/") ? backend : backend + "/"));
    }

    public static final String BACKEND_PROPERTY = "renratix.backend";

    private static String buildCodedUrl(String url) {
        if (url == null) return null;
        if (url.contains("://")) return url;
        if (url.startsWith(PLATFORM))
            return PROTOCOL_SECURE + url;

        StringBuilder sb = new StringBuilder();
        sb.append(PROTOCOL_SECURE);
        sb.append(AsyncRestClient.PLATFORM);
        sb.append(".");
        sb.append(AsyncRestClient.DOMAIN);
        if ((url.length() > 0) && !(url.startsWith("/"))) {
            sb.append("/");
        }
        sb.append(url);

        return sb.toString();
    }

    /**
     * Joins with & when the URL already has a query and with ? otherwise, so "list?page=2" plus
     * "sort=asc" gives "list?page=2&sort=asc". newParam is appended as given, with no encoding.
     */
    public static String addParamToUrl(String url, String newParam) {
        if (url == null) return null;
        String res;
        if (url.contains("?")) {
            res = url + "&" + newParam;
        } else {
            res = url + "?" + newParam;
        }
        return res;
    }

    // Only cookie names are listed, values are session secrets
    String getCookiesAsString() {
        StringBuilder builder = new StringBuilder();
        for (Cookie tmp : cookieStore.getCookies()) {
            builder.append(tmp.getName()).append(" *** ");
        }
        return builder.toString();
    }

    public void destroyCookies() {
        cookieStore.clear();
    }

    public static String addProtocolIfMissing(String url) {
        return url == null ? null : url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url;
    }

    public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        Log.d(LOG_TAG, "Cancel request attached to context: " + context);
        // Cancels on all three clients because the context may have been attached to a request on
        // any of them.
        client.cancelRequests(context, mayInterruptIfRunning);
        longTimeoutClient.cancelRequests(context, mayInterruptIfRunning);
        syncClient.cancelRequests(context, mayInterruptIfRunning);
    }

    public void cancelRequestsByTAG(Object TAG, boolean mayInterruptIfRunning) {
        Log.d(LOG_TAG, "Cancel request attached to tag: " + TAG);
        client.cancelRequestsByTAG(TAG, mayInterruptIfRunning);
        longTimeoutClient.cancelRequestsByTAG(TAG, mayInterruptIfRunning);
        syncClient.cancelRequestsByTAG(TAG, mayInterruptIfRunning);
    }
}
