/*
 * Shows a trip's like count with a heart icon, and in toggle mode sends like and un-like requests
 * to the server. Construction inflates the layout, applies colors and sizes from XML attributes
 * and falls back to read-only mode. setData then stores the Trip, renders it and installs the
 * click handler. In toggle mode the trip's liked flag is flipped before the request is sent. The
 * response handler either adjusts the like count and cache or flips the flag back. Each change
 * from a click is redrawn through updateSynchronizedStates, which lets a hosting
 * SynchronizedLikeWidgetActivity refresh its widgets instead of this one alone.
 */
package com.renratix.view;

import android.content.Context;
import android.content.res.TypedArray;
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
import com.renratix.helpers.Device;
import com.renratix.helpers.TripDataHelper;
import com.renratix.interfaces.SynchronizedLikeWidgetActivity;
import com.renratix.models.Trip;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Like widget
 *
 * Customizable attributes :
 *  - color (color of the like icon)
 *  - text_color (color of the like counter)
 *  - icon_size
 *  - text_size
 *  - mode ... the possibles values are :
 *        - "read-only" : the like counter is displayed only if it's greater than zero, a click opens the likers list when there are likes
 *        - "toggle" : a click toggles the liked state at once and sends the like or un-like to the server. On success the like counter is incremented or decremented, on error the liked state is restored
 */

public class LikeWidgetView extends LinearLayout {
    /**
     * The Trip object passed to setData is held by reference, and this view changes its liked flag
     * and likes count in place, so any other holder of the same object sees those changes.
     */
    private Trip trip;
    private CommonActivity commonActivity;
    /**
     * Set only when the hosting context implements the interface; while it is null, every refresh
     * stays local to this widget.
     */
    private SynchronizedLikeWidgetActivity synchronizedLikeWidgetActivity;
    /**
     * Taken from the mode attribute and set to read-only when absent; a value matching neither
     * constant makes clicks and updateSelfState do nothing.
     */
    private String mode;
    /**
     * likeBackground and likeStroke are two glyph layers of the same heart; updateSelfState leaves
     * at most one of them visible.
     */
    private TextView likeBackground, likeStroke, numberLabel;

    private static final String MODE_READ_ONLY = "read-only";
    private static final String MODE_TOGGLE_LIKE = "toggle";

    public LikeWidgetView(Context context) {
        super(context);
        initializeViews(context, null);
    }

    public LikeWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context, attrs);
    }

    public LikeWidgetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context, attrs);
    }


    /**
     * Shared by all three constructors; the one-argument constructor passes null attrs, so only
     * the mode default applies and the layout's own colors and sizes stay.
     */
    private void initializeViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_like_widget, this);
        likeBackground = (TextView) findViewById(R.id.like_widget_like_background);
        likeStroke = (TextView) findViewById(R.id.like_widget_like_stroke);
        numberLabel = (TextView) findViewById(R.id.like_widget_number);

        // The cast is skipped in the layout editor preview; at run time the context must be a
        // CommonActivity or the cast throws ClassCastException.
        if (!isInEditMode()) {
            commonActivity = (CommonActivity) context;
        }

        if (context instanceof SynchronizedLikeWidgetActivity) {
            synchronizedLikeWidgetActivity = (SynchronizedLikeWidgetActivity) context;
        }

        if (attrs != null) {
            TypedArray attributes = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.LikeWidgetView,
                    0, 0);
            try {
                mode = attributes.getString(R.styleable.LikeWidgetView_mode); // string

                // Both heart layers get the same color so the liked and unliked glyphs match; the
                // grey resources are the defaults.
                int colorLike = attributes.getColor(R.styleable.LikeWidgetView_color, ContextCompat.getColor(getContext(), R.color.grey));
                likeBackground.setTextColor(colorLike);
                likeStroke.setTextColor(colorLike);
                int colorText = attributes.getColor(R.styleable.LikeWidgetView_text_color, ContextCompat.getColor(getContext(), R.color.grey_darker));
                numberLabel.setTextColor(colorText);

                // getDimension returns pixels, while setTextSize(float) takes scaled pixels, so
                // the value is divided by the screen density. Example: a 48-pixel attribute with a
                // density of 2 gives a text size of 24.
                float screenDensity = Device.getScreenDensity(getContext());
                int nbPixels = (int) (attributes.getDimension(R.styleable.LikeWidgetView_icon_size, 0));
                // A zero or missing size attribute keeps the size from the layout.
                if (nbPixels > 0) {
                    likeBackground.setTextSize(nbPixels / screenDensity);
                    likeStroke.setTextSize(nbPixels / screenDensity);
                }
                nbPixels = (int) (attributes.getDimension(R.styleable.LikeWidgetView_text_size, 0));
                if (nbPixels > 0) {
                    numberLabel.setTextSize(nbPixels / screenDensity);
                }
            } finally {
                // Recycling in finally hands the TypedArray back even when reading an attribute
                // throws.
                attributes.recycle();
            }
        }

        // Reached with a null mode when the attribute is missing or the one-argument constructor
        // was used.
        if (mode == null) {
            mode = MODE_READ_ONLY;
        }
    }

    /**
     * Initialize widget with publication likes data
     */
    public void setData(Trip trip) {
        // Must be called before the widget is clicked or updateSelfState runs, since both read
        // trip; a second call replaces both trip and the click listener.
        this.trip = trip;

        updateSelfState();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mode) {
                    case MODE_READ_ONLY:
                        // A click opens the likers list only when there is at least one like; at
                        // zero it does nothing.
                        if (LikeWidgetView.this.trip.likes > 0) {
                            LikeWidgetView.this.commonActivity.goLikerActivity(LikeWidgetView.this.trip.id);
                        }
                        break;
                    case MODE_TOGGLE_LIKE:
                        // The old state is captured because trip.liked is flipped at once. The
                        // success handler needs the old value to know whether the request was a
                        // like or an un-like.
                        final boolean likedStateBeforeRequest = LikeWidgetView.this.trip.liked;
                        LikeWidgetView.this.trip.liked = !LikeWidgetView.this.trip.liked;
                        updateSynchronizedStates();

                        // The trip id is posted under "publication" to a URL built from the trip's
                        // realUrl.
                        RequestParams params = new RequestParams("publication", LikeWidgetView.this.trip.id);
                        AsyncRestClient.getInstance().post(LikeWidgetView.this.commonActivity, TripDataHelper.buildDoLikeUrl(LikeWidgetView.this.trip.realUrl), params, true, new CommonResponseHandler(true) {
                            @Override
                            protected void handleSuccessCall(JSONObject response) throws JSONException {
                                CacheDatabaseHelper cacheHelper = CacheDatabaseHelper.getInstance();
                                // Example: liked was false before the click, so the request was a
                                // like. likes goes from 3 to 4, the cached count rises by one and
                                // the cached liked flag becomes "1".
                                if (likedStateBeforeRequest) {
                                    LikeWidgetView.this.trip.likes--;
                                    cacheHelper.incTripCount(LikeWidgetView.this.trip.id, "likes", -1, false);
                                    cacheHelper.updateTrip(LikeWidgetView.this.trip.id, "liked", String.valueOf(0));
                                } else {
                                    LikeWidgetView.this.trip.likes++;
                                    cacheHelper.incTripCount(LikeWidgetView.this.trip.id, "likes", 1, false);
                                    cacheHelper.updateTrip(LikeWidgetView.this.trip.id, "liked", String.valueOf(1));
                                }
                                // The redraw after success is needed because the count has only
                                // now changed; the liked icon was already shown at click time.
                                updateSynchronizedStates();
                            }

                            // Flips liked back to its pre-click value and redraws; the like count
                            // was never touched before success, so it needs no rollback.
                            private void afterError() {
                                LikeWidgetView.this.trip.liked = !LikeWidgetView.this.trip.liked;
                                updateSynchronizedStates();
                            }

                            @Override
                            protected void handleTechnicalError(int statusCode) {
                                // Each error override keeps the base handling and then rolls the
                                // flag back.
                                super.handleTechnicalError(statusCode);
                                afterError();
                            }

                            @Override
                            protected void handleWenutsServerConnectionError(int statusCode) {
                                super.handleWenutsServerConnectionError(statusCode);
                                afterError();
                            }

                            @Override
                            protected void handleFunctionalError(ServerErrorMessage[] errorMessages) {
                                super.handleFunctionalError(errorMessages);
                                afterError();
                            }
                        });
                        break;
                }
            }
        });
    }


    public void updateSelfState() {
        switch (mode) {
            case MODE_READ_ONLY:
                // When there are likes, only the outline heart and the count are shown; at zero
                // the whole widget content is hidden.
                if (trip.likes > 0) {
                    numberLabel.setText(String.valueOf(trip.likes));
                    numberLabel.setVisibility(VISIBLE);
                    likeBackground.setVisibility(GONE);
                    likeStroke.setVisibility(VISIBLE);
                } else {
                    numberLabel.setText("");
                    numberLabel.setVisibility(GONE);
                    likeBackground.setVisibility(GONE);
                    likeStroke.setVisibility(GONE);
                }
                break;

            case MODE_TOGGLE_LIKE:
                // The count is hidden at zero, but one heart always shows: filled when liked,
                // outline when not.
                if (trip.likes > 0) {
                    numberLabel.setText(String.valueOf(trip.likes));
                    numberLabel.setVisibility(VISIBLE);
                } else {
                    numberLabel.setText("");
                    numberLabel.setVisibility(GONE);
                }

                if (trip.liked) {
                    likeBackground.setVisibility(VISIBLE);
                    likeStroke.setVisibility(GONE);
                } else {
                    likeBackground.setVisibility(GONE);
                    likeStroke.setVisibility(VISIBLE);
                }
                break;
        }
    }

    /**
     * When a synchronized activity is present, updateSelfState is not called here, so this
     * widget's redraw depends on the activity's updateLikeWidgets.
     */
    private void updateSynchronizedStates() {
        if (synchronizedLikeWidgetActivity == null) {
            updateSelfState();
        } else {
            synchronizedLikeWidgetActivity.updateLikeWidgets();
        }
    }
}
