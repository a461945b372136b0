/*
 * Shows a list of Country objects as names in PlaceNameView rows. The list passed in is stored as
 * given, with null replaced by an empty list, and getCount, getItem and getView all read that same
 * list.
 */
package com.renratix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renratix.models.Country;
import com.renratix.view.PlaceNameView;

import java.util.ArrayList;
import java.util.List;

public class ProfileCountryAdapter extends BaseAdapter {

    private Context context;
    private List<Country> countries;

    public ProfileCountryAdapter(Context context, List<Country> countries) {
        this.context = context;
        if (countries != null)
            this.countries = countries;
        else
            this.countries = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position throws from List.get; this never returns null.
        return countries.get(position);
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
            // Only PlaceNameView rows are created here, so a recycled row can be cast and has just
            // its name overwritten.
            v = (PlaceNameView) convertView;
        }

        // Fill with data
        Country country = (Country) getItem(position);
        v.setName(country.name);

        return v;
    }

}
