/*
 * Supplies a list view with one message's answers, each directly followed by its feedbacks, read
 * from the cache database. generateInternalData loads the answers and a feedback map keyed by
 * answer id, flattens them into mixedList and stores the cache's trip data version.
 * checkDataSetChanged compares that stored version with the current one and reloads only when the
 * cache has moved ahead. CommentListAdapter does the rendering and deleting, reaching the ids and
 * the activity through the four getters and the rows through getItem.
 */
package com.renratix.adapters;

import android.util.Log;

import com.renratix.activities.CommonActivity;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.helpers.TripDataHelper;
import com.renratix.models.Answer;
import com.renratix.models.Feedback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnswerListAdapter extends CommentListAdapter {

    private Map<Integer, List<Feedback>> feedbackMap;
    private List<Answer> answerList;
    /**
     * Version of the cache data last loaded; the constructor's first load sets it to the version
     * current at that moment.
     */
    private long dataVersion = 0;

    private int tripId;
    private int messageId;
    private int tripAuthorId;
    private CommonActivity mCommonActivity;
    private List<Object> mixedList; /* Answer + Feedback */

    // ========================================================================
    // = Loader / Constructor
    // ========================================================================

    public AnswerListAdapter(int tripId,
                             int messageId,
                             int tripAuthorId,
                             CommonActivity commonActivity) {
        this.tripId = tripId;
        this.messageId = messageId;
        this.tripAuthorId = tripAuthorId;
        this.mCommonActivity = commonActivity;
        generateInternalData();
    }

    /**
     * Generate/reload the view needed data (Answer/FeedBack) from the DB.
     */
    @Override
    public void generateInternalData() {
        CacheDatabaseHelper db = CacheDatabaseHelper.getInstance();
        Log.d("RenraTix", "[CommentListAdapter] Data regenerated for comments of message " + messageId);
        Log.d("RenraTix", "                       \\_ displayed:" + dataVersion);
        Log.d("RenraTix", "                        \\_ latest:" + db.getTripDataVersion());
        answerList = db.getAnswerByMessage(messageId);
        feedbackMap = TripDataHelper.prepareAnswerFeedbackMap(answerList);
        rebuildMixedList();
        // The version is read after the reload, so later checkDataSetChanged calls skip reloading
        // until the cache version rises again.
        dataVersion = db.getTripDataVersion();
    }

    /** Build a mixed list (Answer + Feedback) to give to the adapter. */
    private void rebuildMixedList(){
        // A new list is built on each reload and follows the order of answerList: answer A1 with
        // feedbacks F1 and F2, then A2 with an empty feedback list, gives A1, F1, F2, A2.
        mixedList = new ArrayList<>();
        int answerId;
        for (Answer answer : answerList) {
            mixedList.add(answer);
            answerId = answer.id;
            List<Feedback> feedbacks = feedbackMap.get(answerId);
            mixedList.addAll(feedbacks);
        }
    }

    @Override
    public int getCount() {
        return mixedList.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end return null, which doDeleteComment reports as an internal error.
        if (position < mixedList.size()) {
            return mixedList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        Object object = getItem(position);
        // The id comes from whichever model sits at that position, answer or feedback.
        return (object instanceof Answer) ? ((Answer)object).id : ((Feedback)object).id;
    }

    /** This method check the internal data on the adapter, and updates it if needed. */
    @Override
    public void checkDataSetChanged() {
        long latestDataVersion = CacheDatabaseHelper.getInstance().getTripDataVersion();
        // Only a strictly newer cache version triggers a reload and notifyDataSetChanged, so
        // repeated calls with no cache change touch no answer or feedback data.
        if (dataVersion < latestDataVersion) {
            generateInternalData();
            notifyDataSetChanged();
        }
    }


    // ========================================================================
    // Abstract methods of CommentListAdapter
    // ========================================================================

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

    public int getPosition(int slideToCommentId) {
        for (int i = 0; i < mixedList.size() ; i++) {
            Object object = mixedList.get(i);
            // Items that are neither Answer nor Feedback count as id 0. The scan returns the first
            // match, so if an answer and a feedback share the id, the earlier one wins; -1 means
            // no item has that id.
            int id = (object instanceof Answer) ? ((Answer) object).id : ((object instanceof Feedback) ? ((Feedback) object).id : 0);
            if (id == slideToCommentId) {
                return i;
            }
        }
        return -1;
    }
}
