/*
 * Lists the drafts of one trip inside a menu dialog, loading them from the draft database and
 * reloading when its data version increases. Each row shows the draft's title and date; tapping a
 * row opens that draft and dismisses the dialog.
 */
package com.renratix.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.app.AlertDialog;

import com.renratix.activities.CommonActivity;
import com.renratix.data.DraftDatabaseHelper;
import com.renratix.interfaces.AutoRefreshAdapter;
import com.renratix.models.Draft;
import com.renratix.view.DraftSummaryView;

import java.util.List;

public class DraftAdapter extends BaseAdapter implements AutoRefreshAdapter {

    private CommonActivity commonActivity;
    private AlertDialog menuDialog;
    private int tripId;
    private List<Draft> draftList;
    private long draftDataVersion = 0;

    public DraftAdapter(CommonActivity commonActivity, AlertDialog dialog, int tripId) {
        this.commonActivity = commonActivity;
        this.menuDialog = dialog;
        this.tripId = tripId;
        generateInternalData();
    }

    @Override
    public void generateInternalData() {
        draftList = DraftDatabaseHelper.getInstance().getDraftByTrip(this.tripId, true);
        draftDataVersion = DraftDatabaseHelper.getInstance().getDataVersion();
    }

    @Override
    public void checkDataSetChanged() {
        // Only a strictly higher database version triggers a reload and full redraw.
        if (draftDataVersion < DraftDatabaseHelper.getInstance().getDataVersion()) {
            generateInternalData();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // The null check lets the list report no rows if the database query returned null.
        return draftList == null ? 0 : draftList.size();
    }

    @Override
    public Object getItem(int position) {
        return draftList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return draftList.get(position).id;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        DraftSummaryView view;
        if (convertView == null) {
            view = new DraftSummaryView(commonActivity);
        } else {
            // A recycled view is assumed to be a DraftSummaryView because this adapter only ever
            // creates that type.
            view = (DraftSummaryView) convertView;
        }

        final Draft draft = (Draft) getItem(position);
        view.setTitle(draft.getFunctionalTitle(commonActivity));
        view.setDate(draft.date);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opening the draft before dismissing ensures the dialog closes only after
                // navigation has begun.
                commonActivity.goDraft(tripId, draft.id);
                menuDialog.dismiss();
            }
        });

        return view;
    }

}
