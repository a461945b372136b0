/*
 * Shows a trip's subscription state as a toggle button and sends changes to the server
 * optimistically. setData stores the trip, paints it through updateSelfState and installs a click
 * listener that flips trip.subscribed at once, repaints, then posts the new value. On success the
 * cache database row is updated; on any of the three error callbacks the flag is flipped back and
 * the view repainted. Every repaint goes through updateSynchronizedStates, which hands off to the
 * hosting activity when it implements SynchronizedSubscribeWidgetActivity. updateSelfState reads
 * the stored trip, so setData must run before it.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.CommonResponseHandler;
import com.renratix.helpers.TripDataHelper;
import com.renratix.interfaces.SynchronizedSubscribeWidgetActivity;
import com.renratix.models.Trip;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeWidgetView extends LinearLayout {
	private LinearLayout container;
	private TextView label;
	private TextView icoCheck;
	private CommonActivity commonActivity;
    private SynchronizedSubscribeWidgetActivity synchronizedSubscribeWidgetActivity;

    private Trip trip;
	
	public SubscribeWidgetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeViews(context);
	}
	
	public SubscribeWidgetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeViews(context);
	}
	
	public SubscribeWidgetView(Context context) {
		super(context);
		initializeViews(context);
	}
	
    private void initializeViews(Context context) {
        inflate(context, R.layout.view_subscribe_widget, this);
        this.container = (LinearLayout) findViewById(R.id.subscribe_widget_container);
        this.label = (TextView) findViewById(R.id.subscribe_widget_text);
        this.icoCheck = (TextView) findViewById(R.id.subscribe_widget_check_ico);
        // The cast is skipped in the layout editor's preview, where commonActivity then stays
        // null; updateSelfState and the click handler both depend on it.
        if (!isInEditMode()) {
            this.commonActivity = (CommonActivity) context;
        }
        // Optional host; when the context does not implement the interface,
        // updateSynchronizedStates falls back to repainting only this view.
        if (context instanceof SynchronizedSubscribeWidgetActivity) {
            this.synchronizedSubscribeWidgetActivity = (SynchronizedSubscribeWidgetActivity) context;
        }
    }

    public void setData(Trip trip) {
        this.trip = trip;
        updateSelfState();
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // wasSubscribed keeps the state from before the flip and picks both the request
                // value and the cache value, since trip.subscribed may be toggled again by an
                // error callback. Example: subscribed true becomes false, so the request sends
                // subscribe=0 and success writes "0" to the cache.
                final boolean wasSubscribed = trip.subscribed;
                trip.subscribed = !trip.subscribed;
                updateSynchronizedStates();
                // The value sent is the new state: 1 to subscribe, 0 to unsubscribe.
                RequestParams params = new RequestParams("subscribe", (wasSubscribed ? 0 : 1));
                AsyncRestClient.getInstance().post(commonActivity,
                        TripDataHelper.buildDoSubscribeUrl(trip.realUrl), params, true,
                        new CommonResponseHandler(true) {
                            @Override
                            protected void handleSuccessCall(JSONObject response) throws JSONException {
                                // The cache is written only after the server confirms, so a failed
                                // request leaves the cached row as it was.
                                CacheDatabaseHelper cacheDb = CacheDatabaseHelper.getInstance();
                                if (wasSubscribed) {
                                    cacheDb.updateTrip(trip.id, "subscribed",
                                            String.valueOf(0));
                                } else {
                                    cacheDb.updateTrip(trip.id, "subscribed",
                                            String.valueOf(1));
                                }
                                updateSynchronizedStates();
                            }

                            // Undoes the optimistic toggle made in onClick; each error callback
                            // calls it after the parent handling has run.
                            private void afterError() {
                                trip.subscribed = !trip.subscribed;
                                updateSynchronizedStates();
                            }

                            @Override
                            protected void handleTechnicalError(int contextId) {
                                super.handleTechnicalError(contextId);
                                afterError();
                            }

                            @Override
                            protected void handleWenutsServerConnectionError(int contextId) {
                                super.handleWenutsServerConnectionError(contextId);
                                afterError();
                            }

                            @Override
                            protected void handleFunctionalError(ServerErrorMessage[] errors) {
                                super.handleFunctionalError(errors);
                                afterError();
                            }
                        });
            }
        });
    }

    /**
     * Subscribed shows a filled blue background, white label and the check icon; otherwise a white
     * background with blue border, light blue label and the check hidden.
     */
    public void updateSelfState() {
        if (trip.subscribed) {
            label.setText(commonActivity.getString(R.string.subscribe_widget_label_on));
            label.setTextColor(ContextCompat.getColor(commonActivity, R.color.white));
            container.setBackground(ContextCompat
                    .getDrawable(commonActivity, R.drawable.button_blue_enabled));
            icoCheck.setVisibility(View.VISIBLE);
        } else {
            label.setText(commonActivity.getString(R.string.subscribe_widget_label_off));
            label.setTextColor(ContextCompat.getColor(commonActivity, R.color.blue_light));
            container.setBackground(ContextCompat.getDrawable(commonActivity,
                    R.drawable.background_white_blue_border));
            icoCheck.setVisibility(View.GONE);
        }
    }

    /**
     * Either repaints this view alone or, when the host activity implements the synchronizing
     * interface, asks that activity to refresh its subscribe widgets instead.
     */
    private void updateSynchronizedStates() {
        if (synchronizedSubscribeWidgetActivity == null) {
            this.updateSelfState();
        } else {
            synchronizedSubscribeWidgetActivity.updateSubscribeWidgets();
        }
    }
}
