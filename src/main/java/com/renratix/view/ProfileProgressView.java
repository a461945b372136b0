/*
 * Shows a profile-completion box with a percentage label, a progress bar, an action button and a
 * closing cross. setUserData scores the user and their public trip count, then either hides the
 * box or fills the label and bar and points the button at the first missing item. Tapping the
 * cross stores a flag in the app's shared preferences, and every later setUserData call reads that
 * flag and keeps the box hidden. The hosting context must be a ProfileActivity, which supplies the
 * strings and the navigation targets.
 */
package com.renratix.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.activities.ProfileActivity;
import com.renratix.helpers.Data;
import com.renratix.helpers.Lang;
import com.renratix.helpers.Misc;
import com.renratix.helpers.UserHelper;
import com.renratix.models.User;

public class ProfileProgressView extends LinearLayout {


    private ProfileActivity profileActivity;
    private TextView closingCross;
    private TextView state;
    private ProgressBar progressBar;
    private Button button;

    public ProfileProgressView(Context context) {
        super(context);
        initializeViews(context);
    }

    public ProfileProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }


    public ProfileProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    /**
     * Inflates the views in the layout.
     *
     * @param context the current context for the view.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_profile_progress, this);

        closingCross = findViewById(R.id.profile_progress_closing_cross);
        state = findViewById(R.id.profile_progress_label_state);
        progressBar = findViewById(R.id.profile_progress_progress_bar);
        button = findViewById(R.id.profile_progress_button);
        // In the layout editor preview the context is not a ProfileActivity, so the cast is
        // skipped there and profileActivity stays null; at runtime any other context type makes
        // the cast throw ClassCastException.
        if (!isInEditMode()) {
            profileActivity = (ProfileActivity) context;
        }
    }

    /**
     * Hides the box when the score is 100 or the user closed it before; otherwise it refreshes the
     * text, bar, button and cross and shows the box. For example, a user with only a bio and an
     * avatar scores 55, so the label shows 55 formatted by Misc.percent and the button asks for a
     * place.
     */
    public void setUserData(User user, int nTripOnProfile) {
        int progressPercent = getProgressPercent(user, nTripOnProfile);
        if (progressPercent>=100 || isClosedByUser()) {
            setVisibility(GONE);
        } else {
            String text = Lang.t(profileActivity.getString(R.string.profile_progress_percent), "percentage", Misc.percent(profileActivity, progressPercent));
            state.setText(text);
            progressBar.setProgress(progressPercent);
            progressBar.setMax(100);
            setButton(user, nTripOnProfile);
            setClosingButton();
            setVisibility(VISIBLE);
        }

    }

    private void setClosingButton() {
        // The handler stores the closed state first, hides the box, then calls the activity's
        // hackForceRefresh.
        closingCross.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                registerAsClosed();
                setVisibility(GONE);
                profileActivity.hackForceRefresh();
            }
        });
    }

    /**
     * Checks items in a fixed order (bio, place, avatar, country or place counts, public trip) and
     * sets the button for the first one missing. The first four open profile editing and the last
     * starts a new trip. When nothing is missing, the button keeps whatever text and listener it
     * had before.
     */
    private void setButton(final User user, int nTripOnProfile) {
        if (user.bio == null || user.bio.isEmpty()) {
            button.setText(profileActivity.getString(R.string.profile_progress_label_add_bio));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    profileActivity.goToProfileEdition(false);
                }
            });
        } else if (user.place == null || user.place.isEmpty()) {
            button.setText(profileActivity.getString(R.string.profile_progress_label_add_place));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    profileActivity.goToProfileEdition(false);
                }
            });
        } else if (!UserHelper.hasAvatar(user)) {
            button.setText(profileActivity.getString(R.string.profile_progress_label_add_avatar));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    profileActivity.goToProfileEdition(false);
                }
            });
        } else if (user.nCountry<=0 && user.nPlace<=0) {
            button.setText(profileActivity.getString(R.string.profile_progress_label_add_country_place));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    profileActivity.goToProfileEdition(false);
                }
            });
        } else if (nTripOnProfile<=0) {
            button.setText(profileActivity.getString(R.string.profile_progress_label_add_public_trip));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    profileActivity.goNewTrip();
                }
            });
        }
        //else, do not set, will be hidden box anyway
    }

    /**
     * Starts at 25 and adds 15 for each of five criteria, so the score runs from 25 to 100 in
     * steps of 15, and only a user meeting all five reaches 100. Example: bio and place set, no
     * avatar, nCountry 2, no trips gives 25+15+15+15 = 70.
     */
    private int getProgressPercent(User user, int nTripOnProfile) {
        int percentComplete = 25;
        if (user.bio != null && !user.bio.isEmpty()) {
            percentComplete += 15;
        }
        if (user.place != null && !user.place.isEmpty()) {
            percentComplete += 15;
        }
        if (UserHelper.hasAvatar(user)) {
            percentComplete += 15;
        }
        if (user.nPlace>0 || user.nCountry>0) {
            percentComplete += 15;
        }
        if (nTripOnProfile>0) {
            percentComplete += 15;
        }
        return percentComplete;
    }

    /**
     * Writes the same key that isClosedByUser reads. apply() saves in the background, but the
     * click handler hides the box at once anyway.
     */
    private void registerAsClosed() {
        SharedPreferences preferences = Data.getSharedPreferences(getContext());
        preferences.edit().putBoolean("profileProgressBoxHidden", true).apply();
    }

    private boolean isClosedByUser() {
        SharedPreferences preferences = Data.getSharedPreferences(getContext());
        return preferences.getBoolean("profileProgressBoxHidden", false);
    }
}
