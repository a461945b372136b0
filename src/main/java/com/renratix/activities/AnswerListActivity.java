/*
 * Shows the replies to one message of a trip and lets the user post a new reply. onCreate reads
 * the trip id, message id, optional trip URL and optional reply to scroll to from the intent, then
 * looks up the trip and message in the local cache. If either is missing but a URL was given, it
 * loads the trip data first and then calls initActivity; with no URL, it sends the user home.
 * initActivity binds an AnswerListAdapter over the cached replies and starts refreshAnswers, whose
 * callbacks record connectivity, refresh the adapter, switch between list and label, and scroll to
 * the requested reply. postAnswer sends the editor content to the server and then reloads the
 * replies into the cache.
 */
package com.renratix.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.adapters.AnswerListAdapter;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.CommonResponseHandler;
import com.renratix.fragments.LinkDialogFragment;
import com.renratix.helpers.Connectivity;
import com.renratix.helpers.EditableViewBuilder;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.TripDataHelper;
import com.renratix.helpers.span.SpanHelper;
import com.renratix.interfaces.AfterCacheUpdate;
import com.renratix.interfaces.AfterGetTripData;
import com.renratix.models.Message;
import com.renratix.models.Trip;
import com.renratix.view.TextEditorView;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerListActivity extends CommonActivity implements LinkDialogFragment.LinkDialogListener {

    public static final String LOG_TAG = AnswerListActivity.class.getSimpleName();

    /**
     * Intent extra keys read in onCreate; absent ids default to 0, an absent URL to null, and
     * natural navigation to true.
     */
    public static final String EXTRA_TRIP_ID = "tripId";
    public static final String EXTRA_MESSAGE_ID = "messageId";
    public static final String EXTRA_TRIP_REAL_URL = "tripRealUrl";
    public static final String EXTRA_TRIP_SLIDE_TO_COMMENT = "slideToComment";
    public static final String EXTRA_NATURAL_NAVIGATION = "naturalNavigation";

    /**
     * Outcome of the latest network attempt, set first by a connectivity check and then by each
     * fetch callback; autoShowPageLabel uses it to pick between the "first answer" and
     * "unavailable" texts.
     */
    private boolean isConnected;

    private int tripId;
    private int messageId;
    private Message message;

    private Trip trip;
    private TextView pageLabel;
    private AnswerListAdapter answerListAdapter;
    private ListView answerListView;
    private Button postButton;
    private TextEditorView textEditor;
    private SwipeRefreshLayout swipeRefreshLayout;

    // Navigation
    private int slideToCommentId;
    /**
     * When true, the up button acts like back; when false, it opens the trip reading screen for
     * this message instead.
     */
    private boolean naturalNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a redirect helper returns true, the activity has been sent elsewhere, so no layout
        // or views are set up.
        if (redirectNotConnected()) {
            return;
        }

        if (redirectDeprecatedAppVersion()) {
            return;
        }

        setContentView(R.layout.activity_answer_list);

        this.pageLabel = findViewById(R.id.answer_list_label);

        this.swipeRefreshLayout = findViewById(R.id.answer_list_swipe_container);
        this.answerListView = findViewById(R.id.answer_list_comment);
        this.textEditor = findViewById(R.id.answer_list_editor);
        this.postButton = findViewById(R.id.answer_list_button_post);

        this.textEditor.setEditableViewBuilder(new EditableViewBuilder(AnswerListActivity.this, null));
        this.textEditor.enableTextContextualMenu();
        this.textEditor.initEmpty(true, getString(R.string.comment_list_activity_hint_comment));
       
        // A missing id becomes 0 and is still looked up in the cache below; a missing reply gives
        // a null trip or message and leads to the branch at the if below.
        this.messageId = getIntent().getIntExtra(EXTRA_MESSAGE_ID, 0);
        this.tripId = getIntent().getIntExtra(EXTRA_TRIP_ID, 0);
        this.slideToCommentId = getIntent().getIntExtra(EXTRA_TRIP_SLIDE_TO_COMMENT, 0);
        String tripRealUrl = getIntent().getStringExtra(EXTRA_TRIP_REAL_URL);
        this.naturalNavigation = getIntent().getBooleanExtra(EXTRA_NATURAL_NAVIGATION, true);


        this.trip = CacheDatabaseHelper.getInstance().getTripById(this.tripId);
        this.message = CacheDatabaseHelper.getInstance().getMessageById(this.messageId);
        this.isConnected = Connectivity.isConnected(this);

        Log.i(LOG_TAG, "Init activity with params :");
        Log.i(LOG_TAG, " -> trip : " + this.tripId);
        Log.i(LOG_TAG, " -> message : " + this.messageId);
        Log.i(LOG_TAG, " -> tripRealUrl : " + tripRealUrl);
        Log.i(LOG_TAG, " -> slideToCommentId : " + this.slideToCommentId);
        Log.i(LOG_TAG, " -> natural navigation : " + this.naturalNavigation);
        Log.i(LOG_TAG, " ---------------------------------- ");


        if (this.trip == null || this.message == null) {
            if (tripRealUrl == null || tripRealUrl.isEmpty()) {
                // Without a URL there is no way to load the missing data, so the user is sent to
                // the home screen.
                Navigation.handleInternalHome(this);
            }
            else {
                // Trip or message not cached: load the trip data from its URL first

                this.swipeRefreshLayout.setRefreshing(true);

                // The callback supplies the id of the loaded trip, which replaces the intent's
                // tripId; the message is then looked up again with the same messageId, and
                // initActivity re-checks both for null.
                TripDataHelper.updateOtherUserTripData(this, tripRealUrl, new AfterGetTripData() {

                    @Override
                    public void success(int tripId) {
                        AnswerListActivity.this.tripId = tripId;
                        AnswerListActivity.this.trip = CacheDatabaseHelper.getInstance().getTripById(AnswerListActivity.this.tripId);
                        AnswerListActivity.this.message = CacheDatabaseHelper.getInstance().getMessageById(AnswerListActivity.this.messageId);
                        AnswerListActivity.this.isConnected = true;
                        AnswerListActivity.this.swipeRefreshLayout.setRefreshing(false);

                        initActivity();
                    }

                    @Override
                    public void failure() {
                        // No adapter exists on this path, so autoShowPageLabel sees no replies and
                        // shows the unavailable text with the list hidden.
                        AnswerListActivity.this.isConnected = false;
                        AnswerListActivity.this.swipeRefreshLayout.setRefreshing(false);

                        autoShowPageLabel();
                    }
                });
            }
        }
        else {
            initActivity();
        }

        // The post button is wired on every path, including while the trip is still loading.
        this.postButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                postAnswer();
            }
        });

        prepareToolBar(R.id.answer_list_toolbar, true, null, null, 0);

    }

    /**
     * Runs either directly from onCreate or after the trip data has loaded; if the cache still
     * lacks the trip or the message, the user goes home and nothing is bound.
     */
    private void initActivity() {
        if (this.trip == null || this.message == null) {
            Navigation.handleInternalHome(this);
            return;
        }

        this.answerListAdapter = new AnswerListAdapter(this.tripId, this.messageId, this.trip.authorId, this);

        this.answerListView.setAdapter(this.answerListAdapter);

        // Cached replies show at once, and the list moves to the target reply without clearing it,
        // so the jump is done again once refreshAnswers brings newer data.
        if (this.answerListAdapter.getCount() > 0) {
            slideToComment(false);
        }

        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAnswers();
            }
        });

        // The server fetch starts right away so the cached replies are brought up to date.
        refreshAnswers();

        setTopBarTitle(this.trip.title);
    }

    /**
     * Finds the adapter position of slideToCommentId; a negative position (reply not in the list)
     * leaves the scroll unchanged. With reset, both the field and the intent extra are cleared, so
     * later reads of the intent do not trigger the jump again.
     */
    private void slideToComment(boolean reset) {
        if (this.slideToCommentId != 0) {
            int position = this.answerListAdapter.getPosition(this.slideToCommentId);

            if (position >= 0) {
                this.answerListView.setSelection(position);
            }

            if (reset) {
                this.slideToCommentId = 0;
                getIntent().removeExtra(EXTRA_TRIP_SLIDE_TO_COMMENT);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Navigation.goBack(Navigation.AnimatedTransition.RIGHT, AnswerListActivity.this);
    }

    /**
     * Both callbacks run the same steps apart from isConnected; the failed path still refreshes
     * the adapter so cached replies stay visible, and both clear the scroll target.
     */
    private void refreshAnswers() {
        swipeRefreshLayout.setRefreshing(true);

        TripDataHelper.updateCommentsForMessage(this, this.tripId, this.messageId, new AfterCacheUpdate() {
            @Override
            public void succeeded() {
                AnswerListActivity.this.isConnected = true;
                AnswerListActivity.this.answerListAdapter.checkDataSetChanged();
                AnswerListActivity.this.swipeRefreshLayout.setRefreshing(false);
                autoShowPageLabel();
                slideToComment(true);
            }

            @Override
            public void failed(int status) {
                AnswerListActivity.this.isConnected = false;
                AnswerListActivity.this.answerListAdapter.checkDataSetChanged();
                AnswerListActivity.this.swipeRefreshLayout.setRefreshing(false);
                autoShowPageLabel();
                slideToComment(true);
            }
        }, true);
    }

    /**
     * Picks one of four states from isConnected and the reply count (held in hasTrips). For
     * example, offline with 3 cached replies shows the list plus a short popup, while offline with
     * none hides the list and shows the unavailable label.
     */
    public void autoShowPageLabel() {
        boolean hasTrips = (this.answerListAdapter != null && this.answerListAdapter.getCount() > 0);

        if (this.isConnected) {
            if (hasTrips) {
                this.pageLabel.setVisibility(View.GONE);
                this.answerListView.setVisibility(View.VISIBLE);
            }
            else {
                this.pageLabel.setText(getString(R.string.answer_list_label_first));
                this.pageLabel.setVisibility(View.VISIBLE);
                this.answerListView.setVisibility(View.GONE);
            }
        } else {
            if (hasTrips) {
                this.pageLabel.setVisibility(View.GONE);
                this.answerListView.setVisibility(View.VISIBLE);
                Misc.shortPopup(this, R.string.answer_list_label_unavailable);
            }
            else {
                this.pageLabel.setText(getString(R.string.answer_list_label_unavailable));
                this.pageLabel.setVisibility(View.VISIBLE);
                this.answerListView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Always reports the up event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (this.naturalNavigation) {
            onBackPressed();
        }
        else if (this.trip != null) {
            // Opens the trip reading screen for this message and finishes this activity so it does
            // not stay underneath.
            goToReadTrip(this.trip.id, this.trip.realUrl, this.messageId, false, false);
            finish();
        }
        else {
            onBackPressed();
        }

        return true;
    }

    /**
     * Re-checks the adapter against the cache when the user returns to this screen, so cache
     * changes made while it was stopped appear; the adapter is null if initActivity never ran.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.answerListAdapter != null) {
            this.answerListAdapter.checkDataSetChanged();
            autoShowPageLabel();
        }
    }

    /**
     * The button stays disabled until the request finishes, so repeated taps cannot send the same
     * reply twice.
     */
    private void postAnswer() {
        postButton.setEnabled(false);

        // The editor writes its content into the builder between the main tags, and that string is
        // sent as the message field.
        StringBuilder contentBuilder = new StringBuilder("<main>");
        this.textEditor.write(contentBuilder);
        contentBuilder.append("</main>");

        AsyncRestClient client = AsyncRestClient.getInstance();
        RequestParams params = new RequestParams();
        params.put("message", contentBuilder.toString());
        params.put("publication", this.tripId);
        params.put("structure", "trip");
        params.put("message-reply", this.messageId);

        // After a successful post, the replies are reloaded; on success the editor is cleared, the
        // keyboard closed and the list scrolled to its last position.
        client.post(this, "paper/answer:doCreate", params, true, new CommonResponseHandler(true) {

            @Override
            protected void handleSuccessCall(JSONObject serverResponse) throws JSONException {
                TripDataHelper.updateCommentsForMessage(AnswerListActivity.this, AnswerListActivity.this.tripId, AnswerListActivity.this.messageId, new AfterCacheUpdate() {
                    @Override
                    public void succeeded() {
                        AnswerListActivity.this.textEditor.initEmpty(true, null);
                        if (AnswerListActivity.this.answerListAdapter != null) {
                            AnswerListActivity.this.answerListAdapter.checkDataSetChanged();
                        }
                        AnswerListActivity.this.autoShowPageLabel();
                        AnswerListActivity.this.closeSoftKeyboard();
                        if (AnswerListActivity.this.answerListAdapter != null) {
                            AnswerListActivity.this.answerListView.smoothScrollToPosition(AnswerListActivity.this.answerListAdapter.getCount() - 1);
                        }
                    }

                    @Override
                    public void failed(int status) {
                        // If reloading fails after a successful post, the screen is left through
                        // back navigation.
                        AnswerListActivity.this.onBackPressed();
                    }
                }, false);
            }

            // Re-enables the button that postAnswer disabled when the request starts.
            @Override
            public void onFinish() {
                AnswerListActivity.this.postButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onLinkTyped(LinkDialogFragment linkDialogFragment) {
        SpanHelper.applyUrlSpanToFocusedText(this, linkDialogFragment);
    }
}
