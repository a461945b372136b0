/*
 * Footer for the follower list that shows how many invitations exist, choosing between a dedicated
 * "none" string and a plural string, then filling in the count.
 */
package com.renratix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.helpers.Lang;

public class FollowerListFooterView extends LinearLayout {

    private TextView count;

    public FollowerListFooterView(Context context) {
        super(context);
        initializeViews(context);
    }

    public FollowerListFooterView(Context context, AttributeSet attrs){
        super(context, attrs);
        initializeViews(context);
    }

    public FollowerListFooterView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_follower_list_footer, this);

        count = (TextView) findViewById(R.id.footer_invitation_count);
    }

    public void setData(int nbInvitation) {
        String label;
        // Zero gets its own string because plural quantity rules would not pick a distinct "none"
        // message.
        if (nbInvitation == 0) {
            label = getResources().getString(R.string.follower_invitation_none);
        } else {
            label = getResources().getQuantityString(R.plurals.follower_invitation_label, nbInvitation);
        }
        // The chosen label and the count are passed to Lang.t under the key "number"; for 3 the
        // plural "other" form is used.
        count.setText(Lang.t(label, "number", nbInvitation));
    }
}
