// Stand-in for Firebase's FirebaseInstanceId: a push token kept on the device in SharedPreferences.
// A token is made when none is kept ("fcm-token-<random uuid>"), and again after deleteInstanceId;
// each new token is announced to the app's FirebaseInstanceIdService (declared in the manifest with
// an intent filter for ACTION_TOKEN_REFRESH), whose onTokenRefresh then runs.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public final class FirebaseInstanceId {
    public static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

    private static final String PREFERENCES = "stand_in_firebase_iid";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(currentApplication());
        }
        return instance;
    }

    public synchronized String getToken() {
        String token = preferences().getString(KEY_TOKEN, null);
        return token != null ? token : newToken();
    }

    /** Forgets the token and makes a new one. Real Firebase blocks on the network here; callers use a worker thread. */
    public void deleteInstanceId() throws IOException {
        synchronized (this) {
            preferences().edit().remove(KEY_TOKEN).commit();
            newToken();
        }
    }

    private String newToken() {
        String token = "fcm-token-" + UUID.randomUUID();
        preferences().edit().putString(KEY_TOKEN, token).commit();
        try {
            context.startService(new Intent(ACTION_TOKEN_REFRESH).setPackage(context.getPackageName()));
        } catch (RuntimeException e) {
            // No service declared, or background start refused: the token is still kept.
        }
        return token;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The application, as real Firebase finds it without being given a Context. */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to keep the token in", e);
        }
    }
}
