/*
 * Lists search results held in a JSONArray, showing one string field of each object in a
 * SearchResultView, with the first case-insensitive match of a highlight term in bold. Tapping a
 * row hands its JSONObject to JsonItemSelectedListener. The array and the highlight are set at
 * construction and replaced together by setData. A null array becomes an empty one, and the
 * highlight is stored lowercased so that matching always compares lowercase with lowercase.
 */
package com.renratix.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.span.BoldSpan;
import com.renratix.helpers.span.SpanHelper;
import com.renratix.view.SearchResultView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayResultAdapter extends BaseAdapter
{
    private Context context;
    private JSONArray internalArray;
    /**
     * Key of the field shown as each row's title.
     */
    private String itemKeyToDisplay;
    /**
     * Lowercased highlight term, or null for no bolding.
     */
    private String highlightedString;
    private JsonItemSelectedListener jsonItemSelectedListener;

    public JsonArrayResultAdapter(Context context, JsonItemSelectedListener jsonItemSelectedListener, JSONArray array, String itemKeyToDisplay, String highlight)
    {
        super();
        this.context = context;
        this.jsonItemSelectedListener = jsonItemSelectedListener;
        if(array == null) {
            this.internalArray = new JSONArray();
        } else {
            this.internalArray = array;
        }
        this.itemKeyToDisplay = itemKeyToDisplay;
        this.highlightedString = highlight;
        if (highlight != null) {
            this.highlightedString = highlight.toLowerCase();
        }
    }

    @Override
    public int getCount() {
        return internalArray.length();
    }

    @Override
    public Object getItem(int position)
    {
        try {
            // An out-of-range position makes get throw; the error is logged and null is returned.
            return this.internalArray.get(position);
        } catch (JSONException e) {
            ErrorHelper.warning("Malformed json response access ("+position+") in "+ internalArray.toString());
            ErrorHelper.warning(e);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SearchResultView itemView;
        // A recycled row is reused, and its click listener is replaced below so it points at this
        // row's item.
        if(convertView == null) {
            itemView = new SearchResultView(context);
        } else {
            itemView = (SearchResultView) convertView;
        }
        try {
             final JSONObject item = (JSONObject) getItem(position);
             if (item!=null) {
                 final String content = item.getString(itemKeyToDisplay);
                 SpannableStringBuilder spannableString = new SpannableStringBuilder(content);
                 // Only the first occurrence is bolded, and an empty term is skipped. For example,
                 // content "Paris" with highlight "ar" gives index 1, so characters 1 to 3 are
                 // bolded.
                 if (highlightedString != null && content != null && content.toLowerCase().contains(highlightedString) && highlightedString.length() > 0) {
                     int indexOfBoldStart = content.toLowerCase().indexOf(highlightedString);
                     SpanHelper.applyStyle(spannableString, indexOfBoldStart, indexOfBoldStart + highlightedString.length(), BoldSpan.class, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                 }
                 itemView.getTitleView().setText(spannableString);
                 itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            jsonItemSelectedListener.onChosenArrayItem(item);
                        }
                    });
             }
        } catch (JSONException e) {
            // A missing key blanks the title and removes the click listener, so the row shows
            // nothing and does nothing when tapped.
            ErrorHelper.warning("Malformed json response no '"+itemKeyToDisplay+"' in "+ internalArray.toString()+" elements.");
            ErrorHelper.warning(e);
            itemView.setTitle("");
            itemView.setOnClickListener(null);
        }

        return itemView;
    }

    /*******************************************
     * Public methods
     ******************************************/

    /**
     * Sets the internal data attribute.
     * @param array The new data.
     */
    public void setData(JSONArray array, String highlight)
    {
        if(array == null) {
            this.internalArray = new JSONArray();
        } else {
            this.internalArray = array;
        }

        // A null highlight clears any earlier bolding term.
        this.highlightedString = highlight;

        if (highlight != null) {
            this.highlightedString = highlight.toLowerCase();
        }

        notifyDataSetChanged();
    }

    // Listener notified when an item of the list is chosen
    public interface JsonItemSelectedListener
    {
        /**
         * Receives the whole JSONObject of the tapped row, not only the displayed field.
         */
        void onChosenArrayItem(JSONObject o);
    }
}
