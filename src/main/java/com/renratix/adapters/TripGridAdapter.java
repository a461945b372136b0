/*
 * Shows a list of TripLight items as a grid of SquareTripView cells for a BaseAdapter-backed view,
 * reusing convertView cells when it gets one. When callLoadMore is set and the host is an
 * ExplorationActivity, drawing one of the last seven positions asks the activity to load more.
 * Each cell shows either the last post time, for subscribed trips, or the duration and date, on
 * tablets.
 */
package com.renratix.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renratix.activities.CommonActivity;
import com.renratix.activities.ExplorationActivity;
import com.renratix.helpers.Device;
import com.renratix.models.TripLight;
import com.renratix.view.SquareTripView;

import java.util.List;

public class TripGridAdapter extends BaseAdapter {

    private CommonActivity commonActivity;
    private List<TripLight> tripLightList;
    private boolean displaySubscribedTrips;
    private boolean callLoadMore;


    // *****************************************************************************************
    // CONSTRUCTOR

    public TripGridAdapter(CommonActivity activity, List<TripLight> trips, boolean loadMore, boolean pDisplaySubscribedTrips) {
        this.commonActivity = activity;
        this.tripLightList = trips;
        this.callLoadMore = loadMore;
        this.displaySubscribedTrips = pDisplaySubscribedTrips;
    }


    // *****************************************************************************************
    // OVERRIDES

    @Override
    public int getCount() {
        return tripLightList.size();
    }

    @Override
    public Object getItem(int i) {
        return tripLightList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The trip's own id is used as the item id.
        return tripLightList.get(i).id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (callLoadMore) {
            // position > size - 8 matches the last seven positions. With 20 trips, drawing
            // positions 13 to 19 calls loadMore, and it is called again on every such draw.
            if (this.commonActivity instanceof ExplorationActivity && position > this.tripLightList.size()-8) {
                ((ExplorationActivity)this.commonActivity).loadMore();
            }
        }

        // View
        SquareTripView squareTripView;
        // A recycled cell is reused as it is, which is why the optional lines are reset below.
        if (convertView == null) {
            squareTripView = new SquareTripView(this.commonActivity);
        } else {
            squareTripView = (SquareTripView) convertView;
        }

        TripLight tripLight = (TripLight) getItem(position);

        // Show trip
        squareTripView.setTitle(tripLight.title);
        squareTripView.setAuthorName(tripLight.authorLogin);
        squareTripView.setCover(tripLight.getAutoImageUrl(), tripLight.getAutoImageColor());
        squareTripView.setOnClickAction(tripLight.id, tripLight.realUrl);

        // Duration and date / last post
        squareTripView.setLastPost(null);
        // Both optional lines are cleared first, so a reused cell keeps neither. A non-tablet cell
        // in the non-subscribed mode ends up with both cleared.
        squareTripView.setDurationAndDate(null, null);
        // Subscribed mode takes priority, and in that mode the duration and date are never shown,
        // even on tablets.
        if (displaySubscribedTrips) {
            squareTripView.setLastPost(tripLight.lastStepPublishedAgo);
        } else if (Device.isTablet(this.commonActivity)) {
            squareTripView.setDurationAndDate(tripLight.duration, tripLight.dateString);
        }

        return squareTripView;
    }

}
