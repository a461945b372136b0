/*
 * Lists place-search results from a JSONArray inside a LocationDialogFragment, showing each
 * element's "name" in a SearchResultView. Tapping a row dismisses the dialog and then passes the
 * chosen JSON object to the hosting activity, which must implement LocationSelectorHandler for the
 * cast in the click handler to succeed. A null array is replaced by an empty one, which gives an
 * empty list.
 */
package com.renratix.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renratix.activities.CommonActivity;
import com.renratix.fragments.LocationDialogFragment;
import com.renratix.helpers.ErrorHelper;
import com.renratix.interfaces.LocationSelectorHandler;
import com.renratix.view.SearchResultView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultAdapter extends BaseAdapter {

    private CommonActivity commonActivity;
    /**
     * Never null after construction, so getCount can read its length directly.
     */
    private JSONArray internalArray;
    private LocationDialogFragment locationDialogFragment;

    public SearchResultAdapter(CommonActivity commonActivity, LocationDialogFragment locationDialogFragment, JSONArray jsonArray) {
        this.commonActivity = commonActivity;
        this.locationDialogFragment = locationDialogFragment;
        if (jsonArray == null)
            this.internalArray = new JSONArray();
        else
            this.internalArray = jsonArray;
    }

    @Override
    public int getCount() {
        return internalArray.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            // An index outside the array makes JSONArray.get throw, so null is returned after the
            // warning.
            return internalArray.get(position);
        } catch (JSONException e) {
            ErrorHelper.warning("Malformed json response from place/search access (" + position + ") in " + internalArray.toString());
            ErrorHelper.warning(e);
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // View
        SearchResultView v;
        if (convertView == null) {
            v = new SearchResultView(commonActivity);
        } else {
            v = (SearchResultView) convertView;
        }

        // Fill with data
        try {
            final JSONObject item = (JSONObject) getItem(position);
            if (item != null) {
                v.setTitle(item.getString("name"));
                // The listener captures this row's whole JSON object, so the activity receives the
                // full search result and not only its name.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismiss dialog + inform activity
                        locationDialogFragment.dismiss();
                        ((LocationSelectorHandler) commonActivity).onLocationChosen(item);
                    }
                });
            }
        } catch (JSONException e) {
            ErrorHelper.warning("Malformed json response from place/search no name in " + internalArray.toString());
            ErrorHelper.warning(e);
            // A result without "name" makes getString throw; the title is blanked and the listener
            // removed so a recycled row does not keep another result's text or click action.
            v.setTitle("");
            v.setOnClickListener(null);
        }

        // Return
        return v;
    }

}
