package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.helpers.ImageHelper;
import com.renratix.helpers.Lang;
import com.renratix.helpers.Misc;

/**
 * Square card for one trip showing title, author, cover, duration with dates, and last post. Its
 * height always equals its width.
 */
public class SquareTripView extends LinearLayout {
    private TextView titleView;
    private TextView authorNameView;
    private LinearLayout dateInfoLayout;
    private TextView durationView;
    private TextView dateView;
    private TextView lastPost;
    private ImageView coverView;

    private CommonActivity commonActivity;

    public SquareTripView(Context context) {
        super(context);
        initializeViews(context);
    }

    public SquareTripView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public SquareTripView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    /**
     * Inflates the views in the layout.
     *
     * @param context
     *           the current context for the view.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_square_trip, this);
        this.titleView = (TextView) findViewById(R.id.square_trip_title);
        this.authorNameView = (TextView) findViewById(R.id.square_trip_author_name);
        this.dateInfoLayout = (LinearLayout) findViewById(R.id.square_trip_date_info);
        this.durationView = (TextView) findViewById(R.id.square_trip_duration);
        this.dateView = (TextView) findViewById(R.id.square_trip_date);
        this.lastPost = (TextView) findViewById(R.id.square_trip_last_post);
        this.coverView = (ImageView) findViewById(R.id.square_trip_background);
        // The context must be a CommonActivity. Any other context, including the layout editor's,
        // fails this cast.
        this.commonActivity = (CommonActivity) context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so the measured height matches the width
        // and the card stays square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * Permet de mettre à jour le titre
     * @param title
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Permet de mettre à jour le nom de l'auteur
     * @param name
     */
    public void setAuthorName(String name) {
        // On null or empty the text is cleared, so a reused view shows no earlier author.
        if (name != null && !name.isEmpty()) {
            String byText = Lang.t(getContext().getString(R.string.trip_grid_by), "name", name);
            authorNameView.setText(byText);
        } else {
            authorNameView.setText("");
        }
    }

    /**
     * Permet de mettre à jour l'image de fond
     * @param cover l'url de l'image
     * @param coverColor la couleur de fond
     */
    public void setCover(String cover, String coverColor) {
        // Clearing first keeps the previous cover from showing in this view before the new one is
        // displayed.
        this.coverView.setImageDrawable(null);
        ImageHelper.displayWithColorOnFail(cover, coverView, coverColor);
    }

    /**
     * Permet de mettre à jour l'action du clique
     * @param tripId l'identiant du voyage
     * @param realUrl l'url du voyage
     */
    public void setOnClickAction(final int tripId, final String realUrl) {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                commonActivity.goToReadTrip(tripId, realUrl, 0,true, false);
            }
        });
    }

    /**
     * Permet de mettre à jour la durée du voyage ainsi que les dates
     * @param duration la durée du voyage
     * @param date la date du voyage
     */
    public void setDurationAndDate(String duration, String date) {
        // The block shows only when both strings are non-empty and the duration parses to more
        // than 0. "0", "-2" or "abc" hide it.
        if (!(date == null || date.isEmpty()) && !(duration == null || duration.isEmpty())
                && Misc.parseInt(duration, 0) > 0) {
            int durationInt = Misc.parseInt(duration, 0);
            // The plural form is picked from the parsed number, while the string itself is passed
            // under "number". For "3", the form for 3 is chosen and "3" is given.
            String durationName = Lang.t(getResources().getQuantityString(R.plurals.common_days,
                    durationInt), "number", duration);
            durationView.setText(durationName);
            dateView.setText(date);
            dateInfoLayout.setVisibility(VISIBLE);
        } else {
            // Texts are cleared as well as hidden, so no stale values remain if the block is shown
            // again later.
            dateView.setText("");
            durationView.setText("");
            dateInfoLayout.setVisibility(GONE);
        }
    }

    /**
     * Permet de mettre à jour la date du dernier post ajouté dans le voyage
     * @param lastPost la date du dernier post
     */
    public void setLastPost(String lastPost) {
        if (lastPost == null || lastPost.isEmpty()) {
            this.lastPost.setVisibility(View.GONE);
        } else {
            this.lastPost.setVisibility(View.VISIBLE);
            this.lastPost.setText(Lang.t(commonActivity
                    .getString(R.string.square_trip_label_last_post), "date", lastPost));
        }
    }
}
