/*
 * Two-line user row with an avatar, where the caller supplies already-formatted text for both
 * lines and an optional user for the picture.
 */
package com.renratix.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.helpers.ErrorHelper;
import com.renratix.models.User;

import org.json.JSONException;

public class JsonUserView extends LinearLayout {

    private AvatarView avatar;
    private TextView firstLine;
    private TextView secondLine;

    public JsonUserView(Context context) {
        super(context);
        initializeViews(context);
    }

    public JsonUserView(Context context, AttributeSet attrs){
        super(context, attrs);
        initializeViews(context);
    }

    public JsonUserView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        inflate(context, R.layout.view_json_user, this);

        avatar = (AvatarView) findViewById(R.id.json_user_avatar);
        firstLine = (TextView) findViewById(R.id.json_user_first_line);
        secondLine = (TextView) findViewById(R.id.json_user_second_line);
    }

    /**
     * Text is set first, whatever the user value.
     */
    public void setData(User user, SpannableStringBuilder firstLineString, String secondLineString) {
        firstLine.setText(firstLineString);
        secondLine.setText(secondLineString);

        // A null user clears the avatar via reset; a JSONException while reading user data is
        // logged and replaced with a blank grey letter.
        if (user != null) {
            try {
                avatar.prepareWithUser(user, "medium");
            } catch (JSONException e) {
                ErrorHelper.warning(e);
                avatar.setLetter(" ", "#888888");
            }
        } else {
            reset();
        }
    }

    /**
     * Used to clear a recycled row's avatar.
     */
    public void reset(){
        avatar.reset();
    }
}
