// Stand-in for the Facebook SDK's LoginManager, a login service that logs in without asking:
// logInWithReadPermissions hands the registered callback, on a later turn of the main looper (as
// after the real login screen), a LoginResult whose token is "fb-token-<n>" (n counts logins in
// this process). logOut forgets the current token.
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
    private AccessToken currentToken;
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
        final AccessToken token = new AccessToken("fb-token-" + (++logins));
        new Handler(Looper.getMainLooper()).post(() -> {
            currentToken = token;
            if (callback != null) {
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        currentToken = null;
    }
}
