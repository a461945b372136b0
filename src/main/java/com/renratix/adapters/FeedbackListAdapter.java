/*
 * Supplies the feedback entries of one answer to the shared comment-list logic of
 * CommentListAdapter, which gets the trip, message, author and activity through the overridden
 * getters. Data is read from the CacheDatabaseHelper singleton, and the cache's trip data version
 * stamps what is currently shown. The constructor loads the data once, and checkDataSetChanged
 * reloads and notifies only when the cache holds a newer version.
 */
package com.renratix.adapters;

import android.util.Log;

import com.renratix.activities.CommonActivity;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.models.Feedback;

import java.util.List;

public class FeedbackListAdapter extends CommentListAdapter {

    private List<Feedback> feedbackList;
    /** Version of the displayed data */
    private long dataVersion = 0;

    private int tripId, messageId, answerId, tripAuthorId;
    private CommonActivity mCommonActivity;


    public FeedbackListAdapter(int tripId, int messageId, int answerId,
                               int tripAuthorId, CommonActivity commonActivity)
    {
        super();
        this.tripId = tripId;
        this.messageId = messageId;
        this.answerId = answerId;
        this.tripAuthorId = tripAuthorId;
        this.mCommonActivity = commonActivity;

        generateInternalData();
    }

    @Override
    protected int getTripId() {
        return tripId;
    }

    @Override
    protected int getMessageId() {
        return messageId;
    }

    @Override
    protected int getTripAuthorId() {
        return tripAuthorId;
    }

    @Override
    protected CommonActivity getCommonActivity() {
        return mCommonActivity;
    }

    @Override
    public void checkDataSetChanged(){

        // Only a strictly newer version triggers a reload; an equal version keeps the current list
        // and avoids a redraw.
        if (dataVersion < CacheDatabaseHelper.getInstance().getTripDataVersion()){
            generateInternalData();
            notifyDataSetChanged();
        }
    }

    @Override
    public void generateInternalData() {

        CacheDatabaseHelper db = CacheDatabaseHelper.getInstance();

        // The logs show the displayed and latest versions before dataVersion is updated below.
        Log.d("RenraTix","[FeedbackListAdapter] Data regenerated for comments of message "+this.messageId);
        Log.d("RenraTix","                       \\_ displayed:"+dataVersion);
        Log.d("RenraTix","                        \\_ latest:"+db.getTripDataVersion());

        // Feedback is fetched by answerId; messageId only appears in the log and in its getter.
        feedbackList = db.getFeedbackByAnswer(answerId);
        dataVersion = db.getTripDataVersion();
    }

    @Override
    public int getCount() {
        return feedbackList.size();
    }

    @Override
    public Object getItem(int position) {
        return feedbackList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the feedback's own id rather than its position.
        return feedbackList.get(position).id;
    }

}
