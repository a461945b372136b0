/*
 * Displays one comment or answer: it inflates view_comment into itself, fills the avatar, login,
 * date and a body built from the message markup, and wires the reply and delete buttons.
 * setMessage parses the text with XMLParser and a ReadableViewBuilder, adding only View results to
 * the body and showing a placeholder between two separators when parsing fails. The click handlers
 * rely on state set beforehand: setInternalData gives the type and ids read on reply, while
 * setAdapter and setPosition give the adapter and index used once deletion is confirmed. The
 * context must be a CommonActivity, because it is cast to one on creation.
 */
package com.renratix.view;

import android.content.Context;
import android.content.Intent;
import android.text.SpannedString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.activities.FeedbackListActivity;
import com.renratix.adapters.CommentListAdapter;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.ReadableViewBuilder;
import com.renratix.helpers.ViewBuilder;
import com.renratix.helpers.XMLParser;
import com.renratix.helpers.XMLParserException;

public class CommentView extends LinearLayout {

    /**
     * goToFeedBackList compares type with the literal 0, which equals this constant, so only
     * answers open the feedback list and TYPE_FEEDBACK makes reply do nothing.
     */
    public static final int TYPE_ANSWER = 0;
    public static final int TYPE_FEEDBACK = 1;

    private CommonActivity commonActivity;
    private View separatorView;
    private AvatarView avatarView;
    private TextView userLoginView;
    private TextView dateView;
    private LinearLayout containerLayout;
    private LinearLayout commentContent;
    private MaterialIconView buttonReply;
    private MaterialIconView buttonDelete;
    /**
     * Stays null until setAdapter is called, and deleteComment dereferences it when the user
     * confirms.
     */
    private CommentListAdapter commentListAdapter;

    /**
     * Defaults to 0 (an answer), so if setInternalData is never called, reply opens the feedback
     * list with all ids at 0.
     */
    private int type;
    private int answerId;
    private int messageId;
    private int tripId;
    /**
     * Index handed to the adapter on delete; it must be refreshed through setPosition whenever the
     * view is bound to another list row.
     */
    private int position;

    public CommentView(Context context) {
        super(context);
        initializeViews(context);
    }

    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public CommentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    /**
     * All three constructors end here and the attrs are never read, so XML attributes have no
     * effect on content.
     */
    private void initializeViews(Context context) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.view_comment, this);
        // Throws ClassCastException if the view is inflated with any context that is not a
        // CommonActivity.
        commonActivity = (CommonActivity) context;
        separatorView = this.findViewById(R.id.comment_separator);
        avatarView = (AvatarView) this.findViewById(R.id.comment_avatar);
        userLoginView = (TextView) this.findViewById(R.id.comment_user_login);
        dateView = (TextView) this.findViewById(R.id.comment_date);
        containerLayout = (LinearLayout) this.findViewById(R.id.comment_container);
        commentContent = (LinearLayout) this.findViewById(R.id.comment_content);
        buttonReply = (MaterialIconView) this.findViewById(R.id.comment_button_reply);
        buttonDelete = (MaterialIconView) this.findViewById(R.id.comment_button_delete);
    }

    public AvatarView getAvatar() {
        return avatarView;
    }

    public void setLogin(String login) {
        userLoginView.setText(login);
    }

    public void setDate(String date) {
        dateView.setText(date);
    }

    /**
     * Children are removed first so that a reused view does not keep the blocks of a previous
     * comment.
     */
    public void setMessage(String message) {

        // Empty comment content
        commentContent.removeAllViews();

        // Convert readable string comment message into view elements.
        try {

            // Add found element to container
            for (Object o : XMLParser.buildViewListString(message, new ReadableViewBuilder(commonActivity, null), ViewBuilder.MarginMode.COMMENT)) {
                // Text blocks are recoloured grey_dark, replacing whatever colour the builder gave
                // them.
                if (o instanceof TextView) {
                    ((TextView) o).setTextColor(ContextCompat.getColor(commonActivity, R.color.grey_dark));
                }

                // Parser results that are not Views cannot be added to the layout, so they are
                // logged as a notice and dropped.
                if (o instanceof View) {
                    commentContent.addView((View) o);
                } else {
                    ErrorHelper.notice("Found " + o.getClass().getSimpleName() + " in comment message. Data ignored.");
                }
            }

            // Manage malformed message
        } catch (XMLParserException e) {

            // The raw message is written into the warning to help trace which content failed to
            // parse.
            ErrorHelper.warning("Cannot convert malformed comment message " + message + " into views.");

            // Create a text explaining that data are corrupted
            ReadableViewBuilder builder = new ReadableViewBuilder(commonActivity, null);
            // A fresh builder creates the placeholder text, since the parse loop may already have
            // added partial views before the exception.
            TextView textView = builder.createTextView(new SpannedString(commonActivity.getString(R.string.reader_placeholder_malformed_comment)));

            commentContent.addView(builder.createSeparator());
            commentContent.addView(textView);
            commentContent.addView(builder.createSeparator());
        }
    }

    /**
     * Prepare action buttons view in comment
     *
     * @param isDeleteOk is user (or should) able to delete the comment.
     */
    public void prepareActionButtons(boolean isDeleteOk) {

        // Reply button goes to the feedback list
        this.buttonReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply listener is always attached; whether the button is seen depends only
                // on showReplyButton and hideReplyButton.
                goToFeedBackList();
            }
        });

        // Delete button is shown only if user has sufficient rights to delete current comment/answer.
        if (isDeleteOk) {
            this.buttonDelete.setVisibility(View.VISIBLE);
            this.buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteComment();
                }
            });
        } else {
            this.buttonDelete.setVisibility(View.GONE);
            // Clearing the listener matters for reused views: a row that once allowed deletion
            // would otherwise keep a working delete handler while hidden.
            this.buttonDelete.setOnClickListener(null);
        }
    }

    /**
     * Go to feedback list for an answer.
     */
    private void goToFeedBackList() {

        // Display comment feedback list
        if (type == 0) {
            // Only answers (type 0) navigate; for any other type the click is ignored.
            Intent intent = new Intent(commonActivity, FeedbackListActivity.class);

            intent.putExtra("tripId", tripId);
            intent.putExtra("messageId", messageId);
            intent.putExtra("answerId", answerId);
            Navigation.goTo(intent, Navigation.AnimatedTransition.LEFT, commonActivity);

        }
    }

    /**
     * If you need to display padding
     */
    public void setAnswerPadding() {
        // Only the left padding changes; top, right and bottom are read back from the container.
        // getDimension returns pixels as a float, so the cast truncates, e.g. 24.75 becomes 24.
        containerLayout.setPadding((int) commonActivity.getResources().getDimension(R.dimen.comment_answer_padding), (int) containerLayout.getPaddingTop(), (int) containerLayout.getPaddingRight(), (int) containerLayout.getPaddingBottom());
    }

    public void setFeedBackPadding() {
        // Same as setAnswerPadding but with the feedback indent, so calling either one replaces
        // the left padding set by the other.
        containerLayout.setPadding((int) commonActivity.getResources().getDimension(R.dimen.comment_feedback_padding), (int) containerLayout.getPaddingTop(), (int) containerLayout.getPaddingRight(), (int) containerLayout.getPaddingBottom());
    }

    /**
     * Use this method to update this view position in adapter list.
     *
     * @param position In comment list position.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Delete comment using comments adapter associated to current view
     */
    private void deleteComment() {

        // Nothing is deleted until the user accepts the confirmation dialog; declining leaves the
        // comment untouched.
        Misc.showConfirm(commonActivity,
                commonActivity.getString(R.string.trip_edition_delete_comment_popup_title),
                commonActivity.getString(R.string.trip_edition_delete_comment_popup_content),
                new Misc.ConfirmAction() {

                    @Override
                    public void onYesClicked() {
                        // position and commentListAdapter are read at click time, not when the
                        // listener was built, so later setPosition or setAdapter calls take
                        // effect.
                        commentListAdapter.doDeleteComment(position);
                    }
                });
    }

    public void setAdapter(CommentListAdapter adapter) {
        this.commentListAdapter = adapter;
    }

    public void showSeparatorLine() {
        this.separatorView.setVisibility(View.VISIBLE);
    }

    /**
     * Show reply button
     */
    public void showReplyButton() {
        this.buttonReply.setVisibility(View.VISIBLE);
    }

    /**
     * Hide reply button
     */
    public void hideReplyButton() {
        this.buttonReply.setVisibility(View.GONE);
    }

    /**
     * Update data to associate to current object in order to navigate to appropriate activity
     *
     * @param type      The comment type
     * @param tripId    The trip id
     * @param messageId The message id
     * @param answerId  The answer id
     */
    public void setInternalData(int type, int tripId, int messageId, int answerId) {
        // These values are read only when reply is clicked, so they must be set before the user
        // can interact with the view.
        this.type = type;
        this.tripId = tripId;
        this.messageId = messageId;
        this.answerId = answerId;
    }
}
