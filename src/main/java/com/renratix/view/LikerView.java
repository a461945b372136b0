/*
 * Row for one user who liked a trip: it shows the user's login and avatar, and a click opens their
 * profile. setUser fills the row and reset clears it, so one instance can be refilled.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.helpers.ErrorHelper;
import com.renratix.models.User;

import org.json.JSONException;

public class LikerView extends LinearLayout {
    private AvatarView avatar;
    private TextView name;
    private CommonActivity commonActivity;

    public LikerView(Context context) {
        super(context);
        initializeViews(context);
    }

    public LikerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public LikerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }


    /**
     * The context must be a CommonActivity; the cast throws otherwise, and the click handler
     * relies on it to open the profile.
     */
    private void initializeViews(Context context) {
        inflate(context, R.layout.view_liker, this);
        avatar = (AvatarView) findViewById(R.id.liker_avatar);
        name = (TextView) findViewById(R.id.liker_name);
        commonActivity = (CommonActivity) context;
    }

    public void setUser(final User user) {
        // name
        name.setText(user.login);

        // avatar
        try {
            // If the avatar cannot be built from the user's JSON data, the error is logged and a
            // blank letter on grey is shown instead.
            avatar.prepareWithUser(user, "medium");
        } catch (JSONException e) {
            ErrorHelper.warning(e);
            avatar.setLetter(" ", "#888888");
        }

        // on click
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                commonActivity.goProfile(user.id, false);
            }
        });
    }

    /**
     * Clearing the listener as well as the text stops a cleared row from opening the previous
     * user's profile.
     */
    public void reset() {
        avatar.reset();
        name.setText("");
        setOnClickListener(null);
    }
}
