/*
 * Feeds a RecyclerView with notification events: the adapter inflates one cell layout per holder
 * and, on each bind, hands the event, the host EventActivity and a read flag to
 * EventViewHolder.bind, asking the activity to load more when a bind lands near the end of the
 * list. Each bind first clears the recycled cell, then fills in the message, the relative time,
 * the image, the click action and a compact row of overlapping avatars. The folded or unfolded
 * state is stored on the Event itself, so it survives recycling. Unfolding hides the compact row
 * and lazily builds a full set of avatars, each opening a profile. Clicking a cell posts a click
 * notification to the server and redirects based on the event.
 */
package com.renratix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.loopj.android.http.RequestParams;
import com.renratix.R;
import com.renratix.activities.EventActivity;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CommonResponseHandler;
import com.renratix.helpers.DateHelper;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.EventHelper;
import com.renratix.helpers.ImageHelper;
import com.renratix.helpers.Lang;
import com.renratix.helpers.TripDataHelper;
import com.renratix.models.Event;
import com.renratix.models.User;
import com.renratix.view.AvatarView;

import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter used to display in a recycler view the event data.
 *
 */
public class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Host activity, used to build avatar views, open profiles, load more events and send click
     * requests; it is also passed to every holder on each bind.
     */
    private EventActivity eventActivity;
    /** Data */
    private List<Event> eventList;
    /** New events index */
    private int nbUnread;

    /**
     * ViewHolder for recyclerView cells
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Event currently shown by this cell, or null right after reset. Click listeners read this
         * field when clicked, so they act on whatever event the cell holds at that moment, not the
         * one bound when they were set.
         */
        private Event event;

        private LinearLayout container;
        private FrameLayout shortAvatarContainer;
        private TextView message;
        private TextView time;
        private ImageView image;
        private FlexboxLayout fullAvatarContainer;
        private TextView toggleButton;

        /**
         * Looks up every child view once, so later binds reuse these references without calling
         * findViewById again.
         */
        EventViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.event_container);
            shortAvatarContainer = itemView.findViewById(R.id.event_short_avatar_container);
            message = itemView.findViewById(R.id.event_message);
            time = itemView.findViewById(R.id.event_time);
            image = itemView.findViewById(R.id.event_image);
            fullAvatarContainer = itemView.findViewById(R.id.event_full_avatar_container);
            toggleButton = itemView.findViewById(R.id.event_avatar_toggle_button);
        }

        /**
         * Bind the viewholder with an event.
         */
        void bind(final EventActivity eventActivity, Event event, boolean alreadyRead)
        {
            // Reset param (useful in case cell was already occupying before scrolling)
            reset();
            // Set cell's event and read state
            setEvent(eventActivity, event);
            // Colors are set on every bind because a recycled cell may still carry the opposite
            // read state from its previous event.
            setRead(alreadyRead);

            // Handle showing / hidding of extra avatar on toggle button click
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This listener is replaced on each bind, so it always toggles the event
                    // currently held by the cell.
                    toggleState(eventActivity);
                }
            });
        }

        /***
         * Reset the UI elements to defaults values.
         */
        public void reset() {
            // Clearing event first makes setImage and setMessage below take their empty branches,
            // which blanks the cell. Both avatar containers are emptied so no views from a
            // previous event remain; this also forces the full container to be rebuilt lazily on
            // the next unfold.
            this.event = null;
            shortAvatarContainer.removeAllViews();
            shortAvatarContainer.setOnClickListener(null);
            shortAvatarContainer.setClickable(false);
            fullAvatarContainer.removeAllViews();
            setImage();
            setMessage();
            this.time.setText("");
        }

        /***
         * Bind the UI to a given event.
         *
         * @param event The new event.
         */
        void setEvent(EventActivity eventActivity, Event event) {
            // Assigned before the setters below, since each of them reads this.event.
            this.event = event;
            setMessage();
            setTimeDiff();
            setImage();
            setClickAction(eventActivity);
            setAvatarShortContainer(eventActivity);

            // Applies the fold state kept on the Event, so a cell the user unfolded appears
            // unfolded again after it scrolls back into view.
            applyUnfoldedState(eventActivity);
        }

        /**
         * Bind the message to UI.
         */
        private void setMessage() {
            // A null event, as left by reset, clears the text instead of keeping the old message.
            if (event != null) {
                this.message.setText(event.message);
            }
            else {
                this.message.setText("");
            }
        }

        /**
         * Get image on the event and bind it to the UI.
         */
        private void setImage() {
            // Only a non-empty image path is turned into a full URL and loaded. Otherwise the
            // drawable is cleared, so a recycled cell never shows a previous event's image.
            if (event != null && event.image != null && !event.image.isEmpty()) {
                ImageHelper.display(AsyncRestClient.buildUrl(event.image), this.image);
            }
            else {
                this.image.setImageDrawable(null);
            }
        }

        /**
         * Compute the difference between created date and now.
         * Display in minutes, hours or days according to diff
         */
        private void setTimeDiff() {
            // Without a date, the time text is blanked. A parse failure is only logged and leaves
            // diffMinute at 0, which takes the minutes branch.
            if (event != null && event.date != null) {
                int diffMinute = 0;
                try {
                    diffMinute = DateHelper.getDiffMinutes(event.date);
                } catch (ParseException e) {
                    ErrorHelper.warning("Can't parse date " + event.date);
                    ErrorHelper.warning(e);
                }

                String formattedTime;

                // Under 60 minutes the time is shown in minutes, under 1440 (one day) in whole
                // hours, and otherwise in whole days. Lang.t fills the pattern's "number"
                // placeholder with the quantity.
                if (diffMinute < 60) {
                    String pattern = this.time.getContext().getString(R.string.date_time_minute);
                    int quantity = diffMinute;
                    formattedTime = Lang.t(pattern, "number", quantity);
                } else if (diffMinute < 1440) {
                    String pattern = this.time.getContext().getString(R.string.date_time_hour);
                    // Integer division already truncates: 150 minutes gives 150 / 60 = 2 hours.
                    int quantity = (int) Math.floor(diffMinute / 60);
                    formattedTime = Lang.t(pattern, "number", quantity);
                } else {
                    String pattern = this.time.getContext().getString(R.string.date_time_day);
                    // For example, 3000 minutes gives 3000 / 1440 = 2 days.
                    int quantity = (int) Math.floor(diffMinute / 1440);
                    formattedTime = Lang.t(pattern, "number", quantity);
                }
                this.time.setText(formattedTime);
            } else {
                this.time.setText("");
            }
        }

        /**
         * Create a new avatar for a user with the needed margins.
         *
         * @param marginLeft Left margin.
         * @param marginRight Right margin.
         * @throws JSONException Passthrough for user parsing exception.
         */
        private AvatarView addAvatar(final EventActivity eventActivity, final User user, int marginLeft, int marginRight, boolean goProfileOnClick) throws JSONException {

            // Size and margins come from initNewAvatar; the user's picture is then prepared with
            // the "medium" argument.
            AvatarView avatarView = initNewAvatar(eventActivity, marginLeft, marginRight);
            avatarView.prepareWithUser(user, "medium");

            // Tapping opens the user's profile only when requested. In the compact row that
            // happens only for a single avatar, because with several avatars the row itself
            // toggles instead.
            if (goProfileOnClick) {
                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        eventActivity.goProfile(user.id, false);
                    }
                });
            }
            return avatarView;
        }

        /**
         * Entries whose JSON has a null id get a placeholder avatar showing "@" instead of a
         * picture, with no click action.
         */
        private AvatarView addImageFromAnonymousUser(EventActivity eventActivity, int marginLeft, int marginRight) {
            AvatarView avatarView = initNewAvatar(eventActivity, marginLeft, marginRight);
            avatarView.setLetter("@", null);
            return avatarView;
        }

        /**
         * Builds a square AvatarView of the avatar_size_small dimension with horizontal margins
         * only. Those margins are what position it inside the FrameLayout that receives it.
         */
        private AvatarView initNewAvatar(EventActivity eventActivity, int marginLeft, int marginRight) {
            AvatarView avatar = new AvatarView(eventActivity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int)eventActivity.getResources().getDimension(R.dimen.avatar_size_small),
                    (int)eventActivity.getResources().getDimension(R.dimen.avatar_size_small));
            params.setMargins(marginLeft, 0, marginRight, 0);
            avatar.setLayoutParams(params);
            return avatar;
        }

        /***
         * On cell click, mark the notification as clicked and redirect from the event.
         */
        private void setClickAction(final EventActivity eventActivity) {
            // The listener is replaced on every bind. It always marks the notification as clicked,
            // then redirects only when the event has a qName; a JSONException thrown by the
            // redirect is only logged.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    markClicked(eventActivity);

                    if (event != null && event.qName != null) {

                        try {
                            EventHelper.redirectedFromEvent(eventActivity, event);
                        } catch (JSONException e) {
                            ErrorHelper.warning(e);
                        }
                    }
                }
            });
        }
        /**
         * Posts the notification id to the doClick endpoint and does nothing with the result:
         * success and both error cases have empty handlers. Nothing is sent if the cell holds no
         * event.
         */
        private void markClicked(EventActivity eventActivity) {
            if (this.event != null)
            {
                RequestParams requestParams = new RequestParams();
                requestParams.put("notification", this.event.id);

                AsyncRestClient.getInstance().post(eventActivity, "notification/:doClick", requestParams, true, new CommonResponseHandler(true) {
                    @Override
                    protected void handleWenutsServerConnectionError(int statusCode) {}

                    @Override
                    protected void handleTechnicalError(int statusCode) {}

                    @Override
                    protected void handleSuccessCall(JSONObject response) throws JSONException {}
                });
            }
        }

        /**
         * Set read color or not.
         */
        void setRead(boolean read) {
            // Read cells get the lightest background and grey_dark text; unread cells get
            // grey_light_plus and grey_darker text. The same text color is applied to both message
            // and time.
            if (read) {
                container.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.grey_lightest));
                message.setTextColor(ContextCompat.getColor(container.getContext(), R.color.grey_dark));
                time.setTextColor(ContextCompat.getColor(container.getContext(), R.color.grey_dark));
            } else {
                container.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.grey_light_plus));
                message.setTextColor(ContextCompat.getColor(container.getContext(), R.color.grey_darker));
                time.setTextColor(ContextCompat.getColor(container.getContext(), R.color.grey_darker));
            }
        }

        /**
         * Generate the short avatar container if the event gives users.
         */
        private void setAvatarShortContainer(final EventActivity eventActivity) {
            // Nothing is drawn when the event has no users array or the array is empty.
            if (event != null && event.getJSONUsers() != null) {
                int maxAvatar = this.event.getJSONUsers().length();
                if (maxAvatar > 0) {
                    boolean uniqueAvatar = maxAvatar == 1;

                    // Horizontal room left for spreading the avatars: the container width minus
                    // one avatar width.
                    int availableSpace = (int)container.getContext().getResources().getDimension(R.dimen.event_avatar_container_width) - (int)eventActivity.getResources().getDimension(R.dimen.avatar_size_small);
                    // A single avatar is centred with half the room on each side. Several avatars
                    // are spaced evenly, so the first sits at the left edge and the last at the
                    // right. The n = 1 case is handled separately, which avoids dividing by n - 1
                    // = 0.
                    int spaceBetweenAvatar = uniqueAvatar ? availableSpace / 2 : availableSpace / (maxAvatar-1);

                    // Users are added from last to first. A FrameLayout draws later children on
                    // top, so the first user ends up on top of the overlapping stack.
                    for (int i=maxAvatar-1; i>=0; i--) {
                        int marginRight, marginLeft;

                        if (uniqueAvatar) {
                            marginLeft = spaceBetweenAvatar;
                            marginRight = spaceBetweenAvatar;
                        }
                        else {
                            // Avatar i gets i steps of space on its left and the rest on its
                            // right, so left plus right always equals (n - 1) steps. With 90 px of
                            // room and 4 users the step is 30: user 0 gets 0 left and 90 right,
                            // and user 3 gets 90 left and 0 right.
                            marginRight = (maxAvatar-i-1) * spaceBetweenAvatar;
                            marginLeft = i * spaceBetweenAvatar;
                        }

                        try {
                            JSONObject object = this.event.getJSONUsers().getJSONObject(i);
                            // A null id marks an anonymous user. Any other entry is parsed into a
                            // User, and it is skipped with a warning if parsing returns null.
                            if (object.isNull("id")) {
                                AvatarView avatarView = addImageFromAnonymousUser(eventActivity, marginLeft, marginRight);
                                shortAvatarContainer.addView(avatarView);
                            }
                            else {
                                User u = TripDataHelper.createUserFromJSON(object, null);
                                if (u != null) {
                                    // Passing uniqueAvatar wires profile navigation only when the
                                    // row holds exactly one avatar.
                                    AvatarView avatarView = addAvatar(eventActivity, u, marginLeft, marginRight, uniqueAvatar);
                                    shortAvatarContainer.addView(avatarView);
                                } else {
                                    ErrorHelper.warning("Can't parse user from json " + object);
                                }
                            }
                        } catch (JSONException e) {
                            ErrorHelper.warning("Can't create avatar from json. Element ["+i+"] of "+this.event.getJSONUsers());
                            ErrorHelper.warning(e);
                        }
                    }

                    // With several users, tapping the whole row toggles the full avatar list
                    // instead. Because reset removes this listener, it does not carry over into a
                    // single-avatar cell.
                    if (! uniqueAvatar) {
                        shortAvatarContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                toggleState(eventActivity);
                            }
                        });
                    }

                }
            }
        }

        /**
         * Generate the full avatar container if the event gives users.
         */
        private void setAvatarFullContainer(EventActivity eventActivity) {
            if (event != null && event.getJSONUsers() != null) {
                int maxAvatar = this.event.getJSONUsers().length();

                // Adds the same users in array order with no margins, since the FlexboxLayout
                // positions them itself. Each avatar opens its user's profile on tap.
                for (int i=0; i< maxAvatar; i++) {

                    try {
                        JSONObject object = this.event.getJSONUsers().getJSONObject(i);
                        if (object.isNull("id")) {
                            AvatarView avatarView = addImageFromAnonymousUser(eventActivity, 0, 0);
                            fullAvatarContainer.addView(avatarView);
                        }
                        else {
                            User u = TripDataHelper.createUserFromJSON(object, null);

                            if (u != null) {
                                AvatarView avatarView = addAvatar(eventActivity, u, 0, 0, true);
                                fullAvatarContainer.addView(avatarView);
                            } else {
                                ErrorHelper.warning("Can't parse user from json " + object);
                            }
                        }
                    } catch (JSONException e) {
                        ErrorHelper.warning("Can't create avatar from json. Element [" + i + "] of " + this.event.getJSONUsers());
                        ErrorHelper.warning(e);
                    }
                }
            }
        }

        /***
         * Toggle data about avatar container.
         */
        private void toggleState(EventActivity eventActivity) {
            // Flips the state stored on the Event model rather than on the holder, so the state
            // follows the event across recycled cells.
            event.unfolded = !event.unfolded;
            applyUnfoldedState(eventActivity);
        }

        /***
         * Apply unfolded parameter to view visibility.
         */
        private void applyUnfoldedState(EventActivity eventActivity) {
            // When unfolded, the compact row is hidden and the toggle button and full container
            // are shown; when folded, it is the reverse.
            if (event.unfolded) {
                shortAvatarContainer.setVisibility(View.GONE);
                toggleButton.setVisibility(View.VISIBLE);

                // Because reset empties this container, a rebound cell rebuilds the full list on
                // its first unfold after binding.
                if (fullAvatarContainer.getChildCount() == 0) {
                    // Lazily init the container the first time the user need it
                    setAvatarFullContainer(eventActivity);
                }

                fullAvatarContainer.setVisibility(View.VISIBLE);
            }
            else {
                shortAvatarContainer.setVisibility(View.VISIBLE);
                toggleButton.setVisibility(View.GONE);
                fullAvatarContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Constructor :
     * @param eventActivity The activity this adapter relies on.
     * @param list List of event to display.
     * @param nbUnread Number of unread elements in list.
     */
    public EventAdapter(EventActivity eventActivity, List<Event> list, int nbUnread)
    {
        super();

        this.eventActivity = eventActivity;
        // The list is kept by reference and not copied, so the adapter shows whatever the caller
        // later puts in it, once notified.
        this.eventList = list;
        // The first nbUnread positions are drawn as unread, and any position >= nbUnread gets the
        // read colors. For nbUnread = 3, positions 0 to 2 are unread and positions 3 onward are
        // read.
        this.nbUnread = nbUnread;
    }

    /*****************************************
     * Overriding Adapter methods
     */

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every cell uses the same recyclerview_event layout. attachToRoot is false because the
        // RecyclerView adds the view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_event, parent, false);
        return new EventViewHolder(v);
    }

    /**
     * Generate the cell content at the specified position.
     * @param position The desired position.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Event event = eventList.get(position);

        // More events are requested whenever a bind falls in the last four positions: with 20
        // events almostEnd is 15, so binding positions 16 to 19 triggers the request. The request
        // is made on each such bind.
        final int almostEnd = eventList.size() - 5;
        if (position > almostEnd) {
            eventActivity.loadMore(false, false);
        }

        ((EventViewHolder)holder).bind(eventActivity, event, position >= nbUnread);
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so the count matches whatever the activity currently holds in
        // the shared list.
        return this.eventList.size();
    }

    /*****************************************
     * Public methods
     ****************************************/

    /**
     * Replace the number of unread elements in list
     * @param nbUnread The new value
     */
    public void setNbUnread(int nbUnread) {
        // Only stores the value; cells that are already bound keep their colors until they are
        // rebound.
        this.nbUnread = nbUnread;
    }

}
