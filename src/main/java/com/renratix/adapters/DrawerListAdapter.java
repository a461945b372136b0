/*
 * Supplies the entries of the trip's drawer list: one entry per message title of the trip, or none
 * when the trip is an article. A selection flag on each entry decides whether its mark is shown
 * and whether its title is drawn in white or in grey. The entries are rebuilt from the cache only
 * when the cache's trip data version becomes higher than the one stored at the last build.
 */
package com.renratix.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renratix.R;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.helpers.Font;
import com.renratix.interfaces.AutoRefreshAdapter;
import com.renratix.models.Message;
import com.renratix.models.Trip;
import com.renratix.models.TripMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This class lists the trip messages in the component drawer list.
 */
public class DrawerListAdapter extends BaseAdapter implements AutoRefreshAdapter {
    private Context context;
    private Trip trip;
    private List<TripMenuItem> tripMenuItems;
    private long dataVersion = 0;

    public DrawerListAdapter(Context _context, Trip _trip) {
        this.context = _context;
        this.trip = _trip;
        generateInternalData();
    }

    public int getCount() {
        return tripMenuItems.size();
    }

    public Object getItem(int position) {
        return tripMenuItems.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so callers cannot tell rows apart by id and must use the
        // position.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates without a parent, so the layout's root layout parameters are not applied;
            // recycled views skip this and are refilled below.
            convertView = vi.inflate(R.layout.element_drawer_list, null);
        }

        TripMenuItem tripMenuItem = tripMenuItems.get(position);

        View mark = convertView.findViewById(R.id.drawer_list_mark);
        TextView tripDrawer = convertView.findViewById(R.id.drawer_list_title);

        // The font is applied on every getView call, including for recycled views.
        Font.loadFont(tripDrawer, "fonts/Roboto-Light.ttf");
        tripDrawer.setText(tripMenuItem.mTitle);
        if (tripMenuItem.selected) {
            mark.setVisibility(View.VISIBLE);
            tripDrawer.setTextColor(ContextCompat.getColor(mark.getContext(), R.color.white));
        } else {
            mark.setVisibility(View.GONE);
            tripDrawer.setTextColor(ContextCompat.getColor(mark.getContext(), R.color.grey));
        }

        return convertView;
    }

    /**
     * After the loop exactly one entry is selected, or none when selectedPosition is outside 0 to
     * size minus 1; the redraw then updates marks and colours.
     */
    public void changeItemSelected(int selectedPosition) {
        for (int i = 0; i < tripMenuItems.size(); i++) {
            TripMenuItem menuItem = (TripMenuItem) getItem(i);
            menuItem.selected = selectedPosition == i;
        }
        notifyDataSetChanged();
    }

    @Override
    public void checkDataSetChanged() {
        if (dataVersion < CacheDatabaseHelper.getInstance().getTripDataVersion()) {
            generateInternalData();
            notifyDataSetChanged();
        }
    }

    @Override
    public void generateInternalData() {
        CacheDatabaseHelper cacheDatabaseHelper = CacheDatabaseHelper.getInstance();
        Log.d("RenraTix", "[DrawerListAdapter] Data regenerated for trip " + this.trip.id);
        Log.d("RenraTix", "                     \\_ displayed:" + dataVersion);
        Log.d("RenraTix", "                      \\_ latest:" + cacheDatabaseHelper.getTripDataVersion());

        // Article trips get an empty list, so the drawer shows no entries and getCount returns 0.
        if (this.trip.isArticle()) {
            this.tripMenuItems = new ArrayList<>();
        } else {
            this.tripMenuItems = prepareMenuItemListFromMessageList(cacheDatabaseHelper.getMessageByTrip(this.trip.id, false));
        }

        // Unlike a check before the build, the version is stored only after the list is rebuilt,
        // so a failing query leaves the old version and the next checkDataSetChanged tries again.
        this.dataVersion = cacheDatabaseHelper.getTripDataVersion();
    }


    private List<TripMenuItem> prepareMenuItemListFromMessageList(List<Message> messageList) {
        List<TripMenuItem> tripMenuItemList = new ArrayList<>();

        for (Message message : messageList) {
            tripMenuItemList.add(new TripMenuItem(message.title));
        }

        return tripMenuItemList;
    }
}
