/*
 * Renders answer and feedback rows into CommentView widgets and deletes either kind through the
 * REST client. Subclasses supply the items and the trip, message and trip-author ids plus the
 * activity. getView tells the two kinds apart by type: an answer gets answer padding, a reply
 * button and the lightest grey, and a feedback gets feedback padding, no reply button and a darker
 * grey. It then fills in the avatar and enables the author controls. doDeleteComment picks the
 * delete request by item type, and on a successful response the cache is updated, the subclass
 * reloads through generateInternalData and the list is redrawn.
 */
package com.renratix.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.content.ContextCompat;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.activities.AnswerListActivity;
import com.renratix.activities.CommonActivity;
import com.renratix.activities.FeedbackListActivity;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.CommonResponseHandler;
import com.renratix.helpers.DateHelper;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Misc;
import com.renratix.helpers.MissingDataException;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.TripDataHelper;
import com.renratix.helpers.UserHelper;
import com.renratix.interfaces.AutoRefreshAdapter;
import com.renratix.models.Answer;
import com.renratix.models.Feedback;
import com.renratix.models.User;
import com.renratix.view.AvatarView;
import com.renratix.view.CommentView;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommentListAdapter extends BaseAdapter implements AutoRefreshAdapter {

    protected abstract int getTripId();
    protected abstract int getMessageId();
    protected abstract int getTripAuthorId();
    protected abstract CommonActivity getCommonActivity();

    // ========================================================================
    // = Rendering Engine
    // ========================================================================

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentView commentView;
        // A recycled row is cast back to CommentView and refilled; its avatar is reset below
        // before new content is put in.
        if (convertView == null) {
            commentView = new CommentView(getCommonActivity());
        } else {
            commentView = (CommentView) convertView;
        }
        Object item = getItem(position);
        String date;
        String login;
        int authorId;
        int messageType;
        String commentMessage;
        final User user;
        int bgColor;

        if (item instanceof Answer) {
            Answer answer = (Answer) item;
            // Type 0 marks an answer and 1 a feedback in setInternalData; an answer passes its own
            // id as the last value, while a feedback passes 0.
            messageType = 0;
            date = answer.createdAt;
            login = answer.name;
            authorId = answer.authorId;
            commentView.setInternalData(messageType, getTripId(), getMessageId(), answer.id);
            commentMessage = answer.text;
            bgColor = ContextCompat.getColor(getCommonActivity(), R.color.grey_lightest);
            commentView.setAnswerPadding();
            commentView.showReplyButton();
            // The first row gets no separator line; every other answer gets one.
            if (position > 0) {
                commentView.showSeparatorLine();
            }
        } else { //(item instanceof Feedback)
            Feedback feedback = (Feedback) item;
            messageType = 1;
            date = feedback.createdAt;
            login = feedback.name;
            authorId = feedback.authorId;
            commentView.setInternalData(messageType, getTripId(), getMessageId(), 0);
            commentMessage = feedback.text;
            bgColor = ContextCompat.getColor(getCommonActivity(), R.color.grey_lighter);
            commentView.setFeedBackPadding();
            commentView.hideReplyButton();
            // A feedback gets a separator only when the row above is also a feedback, so the first
            // feedback under an answer sits right beneath it with no line.
            if (position > 0 && (getItem(position - 1) instanceof Feedback)) {
                commentView.showSeparatorLine();
            }
        }
        AvatarView avatarView = commentView.getAvatar();
        avatarView.reset();

        // Put/calculate the needed avatar
        if (login == null || login.isEmpty()) {
            CacheDatabaseHelper cacheDb = CacheDatabaseHelper.getInstance();
            user = cacheDb.getUserById(authorId);
            if (user != null) {
                login = user.login;
                try {
                    // A JSON parse failure only logs a warning; the row still gets the login and
                    // the click listener that opens the author's profile.
                    avatarView.prepareWithUser(user, "medium");
                } catch (JSONException e) {
                    ErrorHelper.warning("Can't parse user from json " + user);
                }
                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getCommonActivity().goProfile(user.id, true);
                    }
                });
            } else {
                // An author missing from the cache sends the activity home, and the row's view is
                // returned without author details.
                ErrorHelper.warning(new MissingDataException("Can't find user " + authorId + " in db."));
                Navigation.handleInternalHome(getCommonActivity());
                return commentView;
            }
        } else {
            // The null and empty checks above guarantee at least one character here.
            avatarView.setLetter(login.substring(0, 1).toUpperCase(), null);
        }

        // Controls that the user connected is the same as the feedback/answer
        // author or the trip author.
        boolean userIdAuthor = false;
        int userId = UserHelper.getId(getCommonActivity());
        // Action controls are enabled when the signed-in user wrote the comment or owns the trip.
        if (userId == authorId || userId == getTripAuthorId()) {
            userIdAuthor = true;
        }

        commentView.setLogin(login);
        commentView.setDate(DateHelper.sqlToReadableDate(date, true, getCommonActivity()));
        commentView.setMessage(commentMessage);
        commentView.setBackgroundColor(bgColor);
        commentView.setPosition(position);
        commentView.setAdapter(this);
        commentView.prepareActionButtons(userIdAuthor);

        return commentView;
    }


    // ========================================================================
    // = Manage deletion of Answer or FeedBack
    // ========================================================================

    public void doDeleteComment(int position) {
        Object item = getItem(position);

        // A null item means the position is past the end of the list; the user sees the internal
        // error popup and a warning is logged.
        if (item == null) {
            Misc.longPopup(getCommonActivity(), getCommonActivity().getString(R.string.common_error_message_internal));
            ErrorHelper.warning("No item at position " + position);
        } else if (item instanceof Answer) {
            CommentListAdapter.this.doDeleteAnswer((Answer) item);
        } else { // instanceof Feedback
            CommentListAdapter.this.doDeleteFeedback((Feedback) item);
        }
    }

    private void doDeleteAnswer(final Answer answer) {
        RequestParams requestParams = new RequestParams();
        final int answerId = answer.id;
        requestParams.put("id", answerId);
        AsyncRestClient
                .getInstance()
                .post(getCommonActivity(), "paper/answer:doDelete", requestParams, true,
                        new CommonResponseHandler(true) {
                    @Override
                    protected void handleSuccessCall(JSONObject response) {
                        // The cache is changed first, so generateInternalData rereads the list
                        // without the deleted answer before notifyDataSetChanged redraws it. When
                        // the host is an AnswerListActivity, its page label is refreshed as well.
                        TripDataHelper.removeAnswer(getTripId(), getMessageId(), answerId);
                        generateInternalData();
                        notifyDataSetChanged();
                        if (getCommonActivity() instanceof AnswerListActivity) {
                            ((AnswerListActivity) getCommonActivity()).autoShowPageLabel();
                        }
                    }
                });
    }

    private void doDeleteFeedback(final Feedback feedback) {
        RequestParams requestParams = new RequestParams();
        final int feedbackId = feedback.id;
        final int answerId = feedback.answerId;
        requestParams.put("id", feedbackId);
        // The feedback's parent answer id is sent under the "message" key, next to the feedback
        // id.
        requestParams.put("message", answerId);
        AsyncRestClient
                .getInstance()
                .post(getCommonActivity(), "paper/feedback:doDelete", requestParams, true,
                        new CommonResponseHandler(true) {
                    @Override
                    protected void handleSuccessCall(JSONObject response) {
                        CacheDatabaseHelper cacheDb = CacheDatabaseHelper.getInstance();
                        // The feedback is deleted from the cache directly by its id, then the same
                        // reload-and-redraw order as for answers follows. The page label refresh
                        // happens only when the host is a FeedbackListActivity.
                        cacheDb.deleteFeedbackById(feedbackId);
                        generateInternalData();
                        notifyDataSetChanged();
                        if (getCommonActivity() instanceof FeedbackListActivity) {
                            ((FeedbackListActivity) getCommonActivity()).autoShowPageLabel();
                        }
                    }
                });
    }
}
