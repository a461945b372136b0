/*
 * Shows two follower lists, registered users and e-mail followers, as one swipeable list in which
 * the user followers take the first positions and the mail followers come after them. generateView
 * creates a bare FollowerView, and fillValues refills it for a position by resetting it and then
 * applying the follower's type. removeUserOrFollower drops entries from one of the two lists by id
 * and refreshes the view.
 */
package com.renratix.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.models.MailFollower;
import com.renratix.models.UserFollower;
import com.renratix.view.FollowerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Custom adapter managing display of a list that also contains different kind of item.
 */
public class FollowerAdapter extends BaseSwipeAdapter
{
    private List<UserFollower> userFollowers;
    private List<MailFollower> mailFollowers;
    private CommonActivity commonActivity;

    /**
     * Constructor. Null lists are replaced by empty ones.
     */
    public FollowerAdapter(CommonActivity commonActivity, List<UserFollower> userFollowers, List<MailFollower> mailFollowers)
    {
        this.commonActivity = commonActivity;

        // Null lists become empty ones so getCount and getItem need no null checks. Non-null lists
        // are kept as given, so removals below also change the caller's lists.
        if (userFollowers != null) {
            this.userFollowers = userFollowers;
        } else {
            this.userFollowers = new ArrayList<>();
        }

        if (mailFollowers != null) {
            this.mailFollowers = mailFollowers;
        } else {
            this.mailFollowers = new ArrayList<>();
        }
    }

     @Override
     public int getCount() {
         return userFollowers.size() + mailFollowers.size();
     }

     @Override
     public Object getItem(int position) {
         // For example, with 3 users and 2 mail followers, positions 0 to 2 are users and position
         // 4 maps to mail index 4 - 3 = 1.
         int size = userFollowers.size();
         if (position < size) {
             return userFollowers.get(position);
         }
         else {
             return mailFollowers.get(position - size);
         }
     }

    @Override
    public View generateView(int position, ViewGroup parent) {
        return new FollowerView(this.commonActivity);
    }

    @Override
    public void fillValues(int position, View convertView) {
        FollowerView followerView = (FollowerView) convertView;
        Object follower = getItem(position);

        // Reset runs first so a reused view keeps no state from the follower it showed before.
        followerView.reset();

        if (follower instanceof MailFollower) {
            followerView.setMailFollower((MailFollower) follower);
        }
        if (follower instanceof UserFollower) {
            followerView.setUserFollower((UserFollower) follower);
        }
    }

    public void removeUserOrFollower(int id, String type){
        // Only the type "user" selects the user list; any other value searches the mail list.
        // Every entry with a matching id is removed through the iterator, so the list can shrink
        // while it is walked.
        if(type.equals("user")){
            Iterator<UserFollower> iter = userFollowers.iterator();
            while(iter.hasNext()){
                if (iter.next().id == id) {
                    iter.remove();
                }
            }
        }else{
            Iterator<MailFollower> iter = mailFollowers.iterator();
            while(iter.hasNext()){
                if (iter.next().id == id) {
                    iter.remove();
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
     public long getItemId(int position) {
         // Ids are positions, so they shift after a removal.
         return position;
     }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe container id.
        return R.id.swipe_follower_container;
    }
}
