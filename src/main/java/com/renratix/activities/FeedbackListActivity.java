/*
 * Lists the feedback on one answer of a trip message and lets the user post a new one. The trip,
 * message and answer ids come from the intent, and the trip must be in the local cache, or the
 * activity goes home. refreshFeedback asks TripDataHelper to update the message's comments; on
 * success or failure the adapter re-reads its data and isConnected is set, which autoShowPageLabel
 * combines with the item count to choose between the list, an empty label and an unavailable
 * label. postFeedBack wraps the editor content in a main element, posts it, stores the returned
 * feedback and refreshes the list.
 */
package com.renratix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.adapters.FeedbackListAdapter;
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
import com.renratix.models.Trip;
import com.renratix.view.TextEditorView;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackListActivity extends CommonActivity implements LinkDialogFragment.LinkDialogListener {
	public static final String EXTRA_MESSAGE_ID = "messageId";
	public static final String EXTRA_TRIP_ID = "tripId";
	public static final String EXTRA_ANSWER_ID = "answerId";

	/**
	 * Zero means the extra was missing; onCreate rejects any zero id.
	 */
	private int tripId;
	private int messageId;
	private int answerId;

	private SwipeRefreshLayout swipeRefreshLayout;
	private FeedbackListAdapter feedbackListAdapter;
	private ListView feedbackListView;
	/**
	 * Starts from the device connectivity check, then each refresh overwrites it with its own
	 * outcome.
	 */
	private boolean isConnected;

	private TextEditorView textEditor;
	private TextView feedbackLabel;
	private Button postButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (redirectNotConnected()) {
			return;
		}

		if (redirectDeprecatedAppVersion()) {
			return;
		}

		setContentView(R.layout.activity_feedback_list);

		// Get all ids in query and go back if they are missing (dead link)
		tripId = getIntent().getIntExtra(EXTRA_TRIP_ID, 0);
		messageId = getIntent().getIntExtra(EXTRA_MESSAGE_ID, 0);
		answerId = getIntent().getIntExtra(EXTRA_ANSWER_ID, 0);
		// A missing id sends the user home instead of showing an empty screen.
		if (messageId == 0 || tripId == 0 || answerId == 0) {
			Navigation.handleInternalHome(this);
			return;
		}

		swipeRefreshLayout = findViewById(R.id.feedback_list_swipe_container);
		feedbackLabel = findViewById(R.id.feedback_list_label);
		feedbackListView = findViewById(R.id.feedback_list_comment);
		textEditor = findViewById(R.id.feedback_list_editor);
		postButton = findViewById(R.id.feedback_list_button_post);

		// the writable part of the editor
		textEditor.setEditableViewBuilder(new EditableViewBuilder(this, null));
		// enable contextual menu on text
		textEditor.enableTextContextualMenu();
		textEditor.initEmpty(true, getString(R.string.comment_list_activity_hint_answer));

		// The cached trip supplies the author id for the adapter and the title for the toolbar.
		Trip trip = CacheDatabaseHelper.getInstance().getTripById(tripId);
		if (trip == null) {
			Navigation.handleInternalHome(this);
			return;
		}
		feedbackListAdapter = new FeedbackListAdapter(tripId, messageId, answerId, trip.authorId, this);
		feedbackListView.setAdapter(feedbackListAdapter);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshFeedback();
			}
		});
		// Set before the first autoShowPageLabel so items already in the adapter appear with the
		// right label before the refresh returns.
		isConnected = Connectivity.isConnected(this);
		autoShowPageLabel();
		refreshFeedback();
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postFeedBack();
			}
		});

		prepareToolBar(R.id.feedback_list_toolbar, true, trip.title, null, 0);
	}

	private void refreshFeedback() {
		// update data on screen
		swipeRefreshLayout.setRefreshing(true);
		TripDataHelper.updateCommentsForMessage(this, tripId, messageId,
				new AfterCacheUpdate() {
					@Override
					public void succeeded() {
						// Success and failure differ only in the isConnected value; both re-read
						// the adapter and stop the refresh spinner.
						isConnected = true;
						feedbackListAdapter.checkDataSetChanged();
						autoShowPageLabel();
						swipeRefreshLayout.setRefreshing(false);
					}

					@Override
					public void failed(int statusCode) {
						isConnected = false;
						feedbackListAdapter.checkDataSetChanged();
						autoShowPageLabel();
						swipeRefreshLayout.setRefreshing(false);
					}
				}, true);
	}

	public void autoShowPageLabel() {
		// Four cases: connected with items shows the list; connected and empty shows the
		// invitation label; offline with items shows the list and a short popup; offline and empty
		// shows the unavailable label.
		boolean hasItems = feedbackListAdapter.getCount() > 0;
		if (isConnected) {
			if (hasItems) {
				feedbackLabel.setVisibility(View.GONE);
				feedbackListView.setVisibility(View.VISIBLE);
			} else {
				feedbackLabel.setText(getString(R.string.feedback_list_label_first));
				feedbackLabel.setVisibility(View.VISIBLE);
				feedbackListView.setVisibility(View.GONE);
			}
		} else {
			if (hasItems) {
				feedbackLabel.setVisibility(View.GONE);
				feedbackListView.setVisibility(View.VISIBLE);
				// Shown on every call made while offline with items, including the one from
				// onRestart.
				Misc.shortPopup(this, R.string.feedback_list_label_unavailable);
			} else {
				feedbackLabel.setText(getString(R.string.feedback_list_label_unavailable));
				feedbackLabel.setVisibility(View.VISIBLE);
				feedbackListView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// something can be updated (or deleted)
		if (feedbackListAdapter != null) {
			feedbackListAdapter.checkDataSetChanged();
			autoShowPageLabel();
		}
	}

	private void postFeedBack() {
		// Disabled until onFinish so one tap cannot post the same feedback twice.
		postButton.setEnabled(false);
		// building xml
		StringBuilder xmlRead = new StringBuilder("<main>");
		textEditor.write(xmlRead);
		xmlRead.append("</main>");
		String feedback = xmlRead.toString();

		AsyncRestClient restClient = AsyncRestClient.getInstance();
		RequestParams params = new RequestParams();
		params.put("feedback", feedback);
		params.put("structure", "trip");
		// The feedback is attached to the answer id, not the message id.
		params.put("message", answerId);
		String url = "paper/feedback:doCreate";
		restClient.post(this, url, params, true,
				new CommonResponseHandler(true) {
					@Override
					protected void handleSuccessCall(JSONObject response) throws JSONException {
						JSONObject jsonFeedback = response.getJSONObject("cMessageFeedback");
						// The returned feedback is stored locally under answerId before the
						// adapter re-reads its data, so no further refresh is needed.
						TripDataHelper.parseAndStoreFeedback(answerId, jsonFeedback, null);
						feedbackListAdapter.checkDataSetChanged();
						autoShowPageLabel();
						// Scrolls to the last position of the updated list.
						feedbackListView.smoothScrollToPosition(feedbackListAdapter.getCount() - 1);
						// feedback is posted, you no more need keyboard
						closeSoftKeyboard();
						// clean the editor
						textEditor.initEmpty(true, null);
					}

					@Override
					public void onFinish() {
						postButton.setEnabled(true);
					}
				}
		);
	}

	@Override
	public void onBackPressed() {
		// Back navigation always uses the right-hand animated transition.
		Navigation.goBack(Navigation.AnimatedTransition.RIGHT, this);
	}

	@Override
	public void onLinkTyped(LinkDialogFragment dialog) {
		// Called by the link dialog; applies a URL span built from the dialog to the focused text.
		SpanHelper.applyUrlSpanToFocusedText(this, dialog);
	}
}
