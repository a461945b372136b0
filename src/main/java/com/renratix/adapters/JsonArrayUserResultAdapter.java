/*
 * Backs a list of user search results held as a JSONArray, turning each element into a User
 * through TripDataHelper and showing it in a JsonUserView with the typed text bolded in the login
 * and a plural trip count. The constructor and setData normalise their input the same way: a null
 * array becomes an empty one, and the highlight string is lower-cased once so getView can compare
 * it against lower-cased logins. Tapping a row hands the raw JSON object to the
 * JsonUserItemSelectedListener.
 */
package com.renratix.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renratix.R;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Lang;
import com.renratix.helpers.Misc;
import com.renratix.helpers.TripDataHelper;
import com.renratix.helpers.span.BoldSpan;
import com.renratix.helpers.span.SpanHelper;
import com.renratix.models.User;
import com.renratix.view.JsonUserView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayUserResultAdapter extends BaseAdapter {

    private Context context;
    private JsonUserItemSelectedListener jsonUserItemSelectedListener;
    /**
     * Never null, because both the constructor and setData replace a null array with an empty one,
     * so getCount reports 0 rather than failing.
     */
    private JSONArray userJsonArray;
    /**
     * Kept lower-cased, or null when no highlight is wanted; getView bolds only when it is
     * non-null and non-empty.
     */
    private String highlightedString;

    public JsonArrayUserResultAdapter(Context context, JsonUserItemSelectedListener jsonUserItemSelectedListener, JSONArray userJsonArray, String highlightedString) {
        this.context = context;
        this.jsonUserItemSelectedListener = jsonUserItemSelectedListener;
        if (userJsonArray == null)
            this.userJsonArray = new JSONArray();
        else
            this.userJsonArray = userJsonArray;
        this.highlightedString = highlightedString;
        if (highlightedString != null)
            this.highlightedString = highlightedString.toLowerCase();
    }

    @Override
    public int getCount() {
        return userJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            // An index outside the array makes JSONArray.get throw, so callers get null after the
            // warning instead of an exception.
            return userJsonArray.get(position);
        } catch (JSONException e) {
            ErrorHelper.warning("Malformed json response access (" + position + ") in " + userJsonArray.toString());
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
        JsonUserView v;
        if (convertView == null) {
            v = new JsonUserView(context);
        } else {
            v = (JsonUserView) convertView;
            v.reset();
        }

        try {

            final JSONObject userJson = (JSONObject) getItem(position);
            // A null item leaves the created or reset row without any user data.
            if (userJson == null)
                return v;

            User user = TripDataHelper.createUserFromJSON(userJson, null);

            // Highlight typed title
            SpannableStringBuilder builder = new SpannableStringBuilder(user.login);
            // The match is case-insensitive since both sides are lower-cased, and only the first
            // occurrence is bolded. Example: highlight "an" on login "JoAnna" compares against
            // "joanna", indexOf gives 2 and endIndex 4, so "An" is bolded.
            if (highlightedString != null && user.login != null && user.login.toLowerCase().contains(highlightedString) && highlightedString.length() > 0) {
                int startIndex = user.login.toLowerCase().indexOf(highlightedString);
                int endIndex = startIndex + highlightedString.length();
                SpanHelper.applyStyle(builder, startIndex, endIndex, BoldSpan.class, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Trips
            int tripCount = Misc.getIntFromJSONObject(userJson, "trips", 0, true);

            // View
            v.setData(user, builder, Lang.t(context.getResources().getQuantityString(R.plurals.exploration_user_trip_count, tripCount), "number", tripCount));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the JSON object captured for this row, not the parsed
                    // User.
                    jsonUserItemSelectedListener.onChosenUser(userJson);
                }
            });

        } catch (JSONException e) {
            // On a parse failure the row is given null data and its click listener is removed, so
            // a recycled row keeps no click handler from the user it showed before.
            ErrorHelper.warning("Malformed json response: " + userJsonArray.toString());
            ErrorHelper.warning(e);
            v.setData(null, null, null);
            v.setOnClickListener(null);
        }

        return v;
    }

    public void setData(JSONArray userJsonArray, String highlightedString) {
        if (userJsonArray == null)
            this.userJsonArray = new JSONArray();
        else
            this.userJsonArray = userJsonArray;
        this.highlightedString = highlightedString;
        if (highlightedString != null)
            this.highlightedString = highlightedString.toLowerCase();

        // Makes the attached list redraw with the new array and highlight.
        notifyDataSetChanged();
    }

    public interface JsonUserItemSelectedListener {
        public void onChosenUser(JSONObject userJson);
    }

}
