/*
 * Header of the follower list that switches its explanation text and the visibility of the "your
 * followers" label and divider by follower count. setData also wires the share button to an invite
 * intent for the given trip and the select button to the activity's contact invite flow. The
 * hosting context must be a FollowerActivity, which both buttons call into.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.activities.FollowerActivity;
import com.renratix.helpers.Share;

public class FollowerListHeaderView extends LinearLayout {

    private TextView explanation;
    private MenuCategoryView yourFollowerLabel;
    private MenuItemView shareButton;
    private MenuItemView selectButton;
    private View listLine;

    private FollowerActivity followerActivity;

    public FollowerListHeaderView(Context context) {
        super(context);
        initializeViews(context);
    }

    public FollowerListHeaderView(Context context, AttributeSet attrs){
        super(context, attrs);
        initializeViews(context);
    }

    public FollowerListHeaderView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_follower_list_header, this);

        explanation = (TextView) findViewById(R.id.header_explanation);
        yourFollowerLabel = (MenuCategoryView) findViewById(R.id.header_label_your_follower);
        shareButton = (MenuItemView) findViewById(R.id.header_share);
        selectButton = (MenuItemView) findViewById(R.id.header_select);
        listLine = findViewById(R.id.header_list_line);

        // ClassCastException unless the inflating context is a FollowerActivity.
        followerActivity = (FollowerActivity) context;
    }

    /**
     * Listeners are replaced on every call, so the most recent tripId is the one shared; tripId is
     * final so the listener can capture it.
     */
    public void setData(final int tripId, int followerCount) {
        // Any positive count shows the label and line; zero or a negative count hides them and
        // shows the "none" explanation.
        if (followerCount > 0) {
            explanation.setText(R.string.follower_explanation);
            yourFollowerLabel.setVisibility(VISIBLE);
            listLine.setVisibility(VISIBLE);
        } else {
            explanation.setText(R.string.follower_explanation_none);
            yourFollowerLabel.setVisibility(GONE);
            listLine.setVisibility(GONE);
        }

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Share.sendShareInviteIntent(tripId, followerActivity);
            }
        });

        selectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity decides whether contact access is available before inviting.
                followerActivity.checkAndInviteContact();
            }
        });
    }
}
