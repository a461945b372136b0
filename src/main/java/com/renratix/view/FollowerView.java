/*
 * One row of the follower list, filled either from a mail-only follower or from a registered user.
 * Both setters fill name and email lines, the avatar and a delete button; only the user variant
 * makes the row open the user's profile. Deleting goes through confirmRemove, which shows a
 * confirmation and then asks the FollowerActivity host to delete and block, passing a "user" or
 * "mail" type. reset clears the avatar for reuse.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.activities.FollowerActivity;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Misc;
import com.renratix.models.MailFollower;
import com.renratix.models.UserFollower;

import org.json.JSONException;

public class FollowerView extends LinearLayout {

    private FollowerActivity followerActivity;

    private RelativeLayout hoverPane;
    private AvatarView avatar;
    private TextView name;
    private TextView email;
    private View deleteButton;

    public FollowerView(Context context) {
        super(context);
        initializeViews(context);
    }

    public FollowerView(Context context, AttributeSet attrs){
        super(context, attrs);
        initializeViews(context);
    }

    public FollowerView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        inflate(context, R.layout.view_follower, this);

        hoverPane = (RelativeLayout) findViewById(R.id.follower_hover_pane);
        avatar = (AvatarView) findViewById(R.id.follower_avatar);
        name = (TextView) findViewById(R.id.follower_name);
        email = (TextView) findViewById(R.id.follower_email);
        deleteButton = findViewById(R.id.follower_button_trash);

        // ClassCastException unless the context is a FollowerActivity.
        followerActivity = (FollowerActivity) context;
    }

    public void setMailFollower(final MailFollower mailFollower) {
        // Null or empty name or email hides the matching line instead of showing blank text.
        if (mailFollower.name != null && !mailFollower.name.isEmpty()) {
            name.setText(mailFollower.name);
            name.setVisibility(VISIBLE);
        } else {
            name.setVisibility(GONE);
        }

        if (mailFollower.email != null && !mailFollower.email.isEmpty()) {
            email.setText(mailFollower.email);
            email.setVisibility(VISIBLE);
        } else {
            email.setVisibility(GONE);
        }

        // Mail followers have no picture, so a grey "@" letter avatar stands in.
        avatar.setLetter("@", "#888888");
        // Clears any profile listener set by an earlier setUserFollower call on this same view, so
        // a mail row never opens a stale profile.
        hoverPane.setOnClickListener(null);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmRemove(mailFollower.id, "mail");
            }
        });
    }

    /**
     * Only the login is shown; the email line is always hidden for registered users.
     */
    public void setUserFollower(final UserFollower userFollower) {
        if (userFollower.user.login != null && !userFollower.user.login.isEmpty()) {
            name.setText(userFollower.user.login);
            name.setVisibility(VISIBLE);
        } else {
            name.setVisibility(GONE);
        }

        email.setVisibility(GONE);

        // If building the avatar from user data fails, the warning is logged and a blank grey
        // letter is shown instead.
        try {
            avatar.prepareWithUser(userFollower.user, "medium");
        } catch (JSONException e) {
            ErrorHelper.warning(e);
            avatar.setLetter(" ", "#888888");
        }

        hoverPane.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                followerActivity.goProfile(userFollower.user.id, false);
            }
        });

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmRemove(userFollower.id, "user");
            }
        });
    }

    /**
     * Any type other than "user" gets the mail wording; the same type string is passed on to
     * deleteAndBlock only after the user confirms.
     */
    private void confirmRemove(final int followerId, final String type) {
        String message;
        if (type.equals("user")) message = followerActivity.getString(R.string.follower_popup_message_delete_user);
        else message = followerActivity.getString(R.string.follower_popup_message_delete_mail);
        Misc.showConfirm(followerActivity, null, message, new Misc.ConfirmAction() {
            @Override
            public void onYesClicked() {
                followerActivity.deleteAndBlock(followerId, type);
            }
        });
    }

    /**
     * Clears the avatar so a recycled row does not show the previous person's image.
     */
    public void reset() {
        avatar.reset();
    }
}
