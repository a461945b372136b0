/*
 * Shows the terms of service, fetched as HTML from the server and loaded into a WebView. onCreate
 * first checks for a deprecated app version, then requests the legal text. On success, the content
 * field is displayed. On a functional, technical or connection error, the default handling runs
 * and then the screen is closed, since there is nothing to show.
 */
package com.renratix.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CommonResponseHandler;
import com.renratix.helpers.Navigation;

import org.json.JSONException;
import org.json.JSONObject;

public class CGUActivity extends CommonActivity {

    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (redirectDeprecatedAppVersion()) {
            return;
        }

        setContentView(R.layout.activity_cgu);

        this.webview = findViewById(R.id.cgu_web);

        final AsyncRestClient client = AsyncRestClient.getInstance();
        // The page stays empty until the response arrives; the content key must be present, or
        // getString throws a JSONException.
        client.get(this, "legal/tos", new CommonResponseHandler(false) {
            @Override
            protected void handleSuccessCall(JSONObject serverResponse) throws JSONException {
                String html = serverResponse.getString("content");
                // The charset is given as the encoding so that non-ASCII characters in the HTML
                // display correctly.
                CGUActivity.this.webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }

            @Override
            protected void handleFunctionalError(ServerErrorMessage[] errorMessages) {
                super.handleFunctionalError(errorMessages);
                onBackPressed();
            }

            @Override
            protected void handleTechnicalError(int errorType) {
                super.handleTechnicalError(errorType);
                onBackPressed();
            }

            @Override
            protected void handleWenutsServerConnectionError(int statusCode) {
                super.handleWenutsServerConnectionError(statusCode);
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Navigation.goBack(Navigation.AnimatedTransition.RIGHT, CGUActivity.this);
    }
}
