/*
 * Backs a list of likers with one LikerView row per user. getCount and getItem read the held list,
 * and getView builds or reuses a row before filling it with the user at that position.
 */
package com.renratix.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renratix.activities.CommonActivity;
import com.renratix.models.User;
import com.renratix.view.LikerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one liker per row. The given list is kept by reference, not copied.
 */
public class LikerAdapter extends BaseAdapter {

    /** LikerView needs the activity itself as context. */
    private CommonActivity commonActivity;
    private List<User> likers;

    public LikerAdapter(CommonActivity commonActivity, List<User> likers) {
        this.commonActivity = commonActivity;
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        if (likers != null)
            this.likers = likers;
        else
            this.likers = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return likers.size();
    }

    @Override
    public Object getItem(int position) {
        return likers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // View
        LikerView v;
        if (convertView == null) {
            v = new LikerView(commonActivity);
        } else {
            // A reused row still shows its previous user, so reset clears it before setUser fills
            // it again.
            v = (LikerView) convertView;
            v.reset();
        }

        // Fill with data
        User user = (User) getItem(position);
        v.setUser(user);

        return v;
    }

}
