// Stand-in for the Facebook SDK's LoginManager, a login service that logs in without asking:
// logInWithReadPermissions hands the registered callback, on a later turn of the main looper (as
// after the real login screen), a LoginResult with the current token (the account already signed in
// on the device), else a new "fb-token-<n>" (n counts logins in this process). logOut forgets it.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public final class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;
    private int logins;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final AccessToken token = AccessToken.getCurrentAccessToken() != null ? AccessToken.getCurrentAccessToken() : new AccessToken("fb-token-" + (++logins));
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken.setCurrentAccessToken(token);
            if (callback != null) {
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
