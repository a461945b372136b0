/*
 * Shows a list of Place objects as names in PlaceNameView rows. The list passed in is stored as
 * given, with null replaced by an empty list, and every row reads that one list by position.
 */
package com.renratix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renratix.models.Place;
import com.renratix.view.PlaceNameView;

import java.util.ArrayList;
import java.util.List;

public class ProfilePlaceAdapter extends BaseAdapter {

    private Context context;
    private List<Place> places;

    public ProfilePlaceAdapter(Context context, List<Place> places) {
        this.context = context;
        if (places != null)
            this.places = places;
        else
            this.places = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position throws from List.get rather than returning null.
        return places.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // View
        PlaceNameView v;
        if (convertView == null) {
            v = new PlaceNameView(context);
        } else {
            // Rows are always created as PlaceNameView here, so the cast of a recycled row holds
            // and only its name is replaced.
            v = (PlaceNameView) convertView;
        }

        // Fill with data
        Place place = (Place) getItem(position);
        v.setName(place.name);

        return v;
    }

}
