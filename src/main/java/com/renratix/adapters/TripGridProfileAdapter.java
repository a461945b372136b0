/*
 * Shows a profile's TripLight items as SquareTripView cells. When showAddTripBox is set and the
 * list is not empty, it adds one final SquareNewTripView cell. getItem returns null for that extra
 * position, and getView uses the null to pick the add cell. When callLoadMore is set and the host
 * is a ProfileActivity, drawing one of the last seven positions asks the activity to load more. A
 * new view is built for every position, and convertView is not used.
 */
package com.renratix.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renratix.activities.CommonActivity;
import com.renratix.activities.ProfileActivity;
import com.renratix.helpers.Device;
import com.renratix.models.TripLight;
import com.renratix.view.SquareNewTripView;
import com.renratix.view.SquareTripView;

import java.util.List;

public class TripGridProfileAdapter extends BaseAdapter {

    private CommonActivity commonActivity;
    private List<TripLight> tripLightList;
    private boolean showAddTripBox;
    private boolean callLoadMore;


    // *****************************************************************************************
    // CONSTRUCTOR

    public TripGridProfileAdapter(CommonActivity activity, List<TripLight> trips, boolean pShowAddTripBox, boolean loadMore) {
        this.commonActivity = activity;
        this.tripLightList = trips;
        this.showAddTripBox = pShowAddTripBox;
        this.callLoadMore = loadMore;
    }


    // *****************************************************************************************
    // OVERRIDES

    @Override
    public int getCount() {
        // An empty list gives 0 even with showAddTripBox set, so the add cell appears only after
        // at least one trip. Example: 4 trips with the box give 5.
        if (this.tripLightList.size() == 0) {
            return 0;
        } else {
            return (this.showAddTripBox ? this.tripLightList.size() + 1 : this.tripLightList.size());
        }
    }

    @Override
    public Object getItem(int position) {
        // Any position from the list size upward returns null, which getView treats as the add
        // cell.
        if (position < this.tripLightList.size()) {
            return this.tripLightList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The add cell has no trip, so it gets -1 as its id.
        return position < this.tripLightList.size() ? this.tripLightList.get(position).id : -1;
    }

    // Last position (no trip) shows the "add trip" box
    public View getView(int position, View convertView, ViewGroup parent) {
        if (this.callLoadMore) {
            // With 10 trips, positions 3 to 9 trigger loadMore, and so does position 10, the add
            // cell, when it is shown.
            if (this.commonActivity instanceof ProfileActivity && position > this.tripLightList.size()-8) {
                ((ProfileActivity)this.commonActivity).loadMore();
            }
        }

        // View

        TripLight tripLight = (TripLight) getItem(position);

        if (tripLight != null) {
            // A new SquareTripView is built on each call, so no state carries over from an earlier
            // cell.
            SquareTripView squareTripView = new SquareTripView(this.commonActivity);

            // Show trip
            squareTripView.setTitle(tripLight.title);
            squareTripView.setAuthorName(tripLight.authorLogin);
            squareTripView.setCover(tripLight.getAutoImageUrl(), tripLight.getAutoImageColor());
            squareTripView.setOnClickAction(tripLight.id, tripLight.realUrl);

            // Duration and date

            if (Device.isTablet(this.commonActivity)) {
                squareTripView.setDurationAndDate(tripLight.duration, tripLight.dateString);
            } else {
                squareTripView.setDurationAndDate(null, null);
            }

            return squareTripView;
        } else {
            // Reached only for the extra position added when showAddTripBox is set.
            return new SquareNewTripView(this.commonActivity);
        }
    }

}
