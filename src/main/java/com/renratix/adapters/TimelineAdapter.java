/*
 * Builds and displays a single timeline that mixes cached trips and journeys with year labels,
 * framed by a header row and a footer row. generateInternalData merges both lists from
 * CacheDatabaseHelper and sorts them. It then builds elementList, adding a String year label
 * whenever the year changes. checkDataSetChanged compares the stored data versions with the
 * databases and rebuilds only when one has grown. RecyclerView positions are elementList indexes
 * plus one, because position 0 is the header and the last position is the footer. Each view holder
 * binds one kind of element and sends clicks back to TimelineActivity.
 */
package com.renratix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renratix.R;
import com.renratix.activities.TimelineActivity;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.data.DraftDatabaseHelper;
import com.renratix.helpers.DateHelper;
import com.renratix.helpers.Device;
import com.renratix.helpers.ImageHelper;
import com.renratix.helpers.Lang;
import com.renratix.helpers.Share;
import com.renratix.helpers.UrlHelper;
import com.renratix.helpers.UserHelper;
import com.renratix.interfaces.AfterRequestCallback;
import com.renratix.models.Draft;
import com.renratix.models.TimelineElement;
import com.renratix.models.Trip;
import com.renratix.models.journey.Journey;
import com.renratix.view.DraftListView;
import com.renratix.view.LikeWidgetView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for navigation on clicks, for reading trips and the user id, as a Context, and to
     * report the element count after each rebuild.
     */
    private TimelineActivity timelineActivity;
    private List<Object> elementList; // Can contain 4 kind of elements : Trip, Journey, String (years) and a plain Object (separator)

    // Total data version on CacheDatabase
    private long tripDataVersion;
    /**
     * These versions, together with draftDataVersion, are snapshots taken at the last rebuild;
     * checkDataSetChanged rebuilds when any current version is strictly greater than its snapshot.
     */
    private long journeyDataVersion;

    // Total data version on DraftDatabase
    private long draftDataVersion;

    // Constructor
    public TimelineAdapter(TimelineActivity pTimelineActivity) {
        // Assigned before generateInternalData, because that method reads trips through the
        // activity and calls onSizeChanged on it. As a result, the activity gets a size callback
        // during construction.
        timelineActivity = pTimelineActivity;
        generateInternalData();
    }


    // *********************************************************************************************
    // ACTION

    // Get internal data (elementList)
    public void generateInternalData() {
        // Rebuilds elementList from scratch on every call but does not notify RecyclerView;
        // checkDataSetChanged sends the notification after calling it.
        CacheDatabaseHelper cacheDatabaseHelper = CacheDatabaseHelper.getInstance();
        DraftDatabaseHelper draftDatabaseHelper = DraftDatabaseHelper.getInstance();

        // Get local data
        List<Journey> journeyList = cacheDatabaseHelper.getAllJourneyByDateOrId();
        List<Trip> tripList = cacheDatabaseHelper.getTrips(timelineActivity);

        // Update local version
        tripDataVersion = cacheDatabaseHelper.getTripDataVersion();
        // Versions are read together with the data so that a database change made after this point
        // shows up as a newer version in checkDataSetChanged.
        journeyDataVersion = cacheDatabaseHelper.getJourneyDataVersion();
        draftDataVersion = draftDatabaseHelper.getDataVersion();

        // Insert each element in a correct date order
        List<TimelineElement> elementListTmp = new ArrayList<>();
        // Journeys and trips are merged as TimelineElement so that a single sort, using
        // TimelineElement's natural ordering, sets their relative order.
        elementListTmp.addAll(journeyList);
        elementListTmp.addAll(tripList);
        Collections.sort(elementListTmp);

        // Recreate elementList
        elementList = new ArrayList<>();

        // With year label
        int lastYear = 0;
        // lastYear starts at 0, so the first element with a year above 0 always gets a label.
        // Example: sorted years 0, A, A, B give [separator, e0, "A", e1, e2, "B", e3].
        boolean isFirstEntry = true;
        for (TimelineElement element : elementListTmp) {
            int elementYear = element.getYear();

            // A separator is added only when the very first sorted element has year 0; later
            // elements with year 0 get neither a separator nor a label.
            if (elementYear == 0 && isFirstEntry) {
                elementList.add(new Object());
            }
            // Labels are compared only with the previous labelled year, so a year that comes back
            // after a different year gets a second label. Year 0 never produces a label.
            if (elementYear > 0 && elementYear != lastYear) {
                elementList.add("" + elementYear);
                lastYear = elementYear;
            }
            elementList.add(element);

            isFirstEntry = false;
        }

        // Notify activity of the new size
        timelineActivity.onSizeChanged(elementList.size());
    }

    // Check data version on CacheDatabase to know if it's need to generate again the local data
    public void checkDataSetChanged() {
        // Rebuilds when elementList is null or when any version stored by the last rebuild is
        // lower than the database's current one. Equal versions leave the list and the views
        // untouched.
        CacheDatabaseHelper cacheDatabaseHelper = CacheDatabaseHelper.getInstance();
        DraftDatabaseHelper draftDatabaseHelper = DraftDatabaseHelper.getInstance();
        if (
            elementList == null ||
            tripDataVersion < cacheDatabaseHelper.getTripDataVersion() ||
            journeyDataVersion < cacheDatabaseHelper.getJourneyDataVersion() ||
            draftDataVersion < draftDatabaseHelper.getDataVersion()
        ) {
            generateInternalData();
            // Needed because generateInternalData only replaces the list; without this,
            // RecyclerView would keep showing rows from the old list.
            notifyDataSetChanged();
        }
    }



    // *********************************************************************************************
    // RECYCLER VIEW OVERRIDE

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each view type inflates its own layout. Landscape and portrait trips share
        // TripLineViewHolder, so both layouts must provide the same view ids.
        switch (viewType) {
            case VIEW_TYPE_HEADER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_timeline_header, parent, false);
                return new HeaderViewHolder(view);
            }
            case VIEW_TYPE_GROUP_LABEL: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_timeline_group_label, parent, false);
                return new GroupLabelViewHolder(view);
            }
            case VIEW_TYPE_SEPARATOR: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_timeline_separator, parent, false);
                return new SeparatorViewHolder(view);
            }
            case VIEW_TYPE_TRIP_LAND: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_timeline_trip_land, parent, false);
                return new TripLineViewHolder(view);
            }
            case VIEW_TYPE_TRIP_PORT: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_timeline_trip, parent, false);
                return new TripLineViewHolder(view);
            }
            case VIEW_TYPE_JOURNEY: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_timeline_journey, parent, false);
                return new JourneyLineViewHolder(view);
            }
            case VIEW_TYPE_FOOTER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_timeline_footer, parent, false);
                return new FooterViewHolder(view);
            }
        }

        // Reached only for a view type not listed above; getItemViewType returns only the listed
        // constants.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Switches on the holder's own view type. Element lookups use position - 1 to skip the
        // header row.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_HEADER: {
                ((HeaderViewHolder) holder).bind(timelineActivity);
                break;
            }
            // The cast holds because getItemViewType maps only String elements to this type.
            case VIEW_TYPE_GROUP_LABEL: {
                ((GroupLabelViewHolder) holder).bind((String) elementList.get(position - 1));
                break;
            }
            // Both orientations bind the same way; only the inflated layout differs.
            case VIEW_TYPE_TRIP_LAND:
            case VIEW_TYPE_TRIP_PORT: {
                ((TripLineViewHolder) holder).bind((Trip) elementList.get(position - 1), timelineActivity);
                break;
            }
            case VIEW_TYPE_JOURNEY: {
                ((JourneyLineViewHolder) holder).bind((Journey) elementList.get(position - 1), timelineActivity);
                break;
            }
            // These rows show their layout as inflated and carry no element data.
            case VIEW_TYPE_SEPARATOR:
            case VIEW_TYPE_FOOTER: {
                // NOTHING TO DO
                break;
            }
        }
    }

    // Get the view type of the item at position for the purposes of view recycling.
    @Override
    public int getItemViewType(int position) {

        // The header is checked first, so it takes position 0 for any non-empty list.
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        }

        // With n elements the footer is at position n + 1, which is getItemCount() - 1.
        if (position == getItemCount() - 1) {
            return VIEW_TYPE_FOOTER;
        }

        // (position - 1) because the first is the header
        Object object = elementList.get(position - 1);

        // Orientation is read on every call, so after a rotation trips report the other trip type
        // and get holders inflated with the matching layout.
        if (object instanceof Journey) {
            return VIEW_TYPE_JOURNEY;
        } else if (object instanceof Trip) {
            return Device.isLandscape(timelineActivity) ? VIEW_TYPE_TRIP_LAND : VIEW_TYPE_TRIP_PORT;
        } else if (object instanceof String) {
            return VIEW_TYPE_GROUP_LABEL;
        } else { // Plain Object (separator)
            return VIEW_TYPE_SEPARATOR;
        }
    }

    @Override
    public int getItemCount() {
        // An empty list shows nothing, not even the header or footer. Otherwise two rows are
        // added: 5 elements give 7 positions, with the header at 0, elements at 1 to 5 and the
        // footer at 6.
        return elementList.isEmpty() ? 0 : elementList.size() + 2;
    }



    // *********************************************************************************************
    // PUBLIC FUNCTIONS


    // Get the position of a trip by his id
    public int getPositionOfTrip(int tripToFind) {
        // Returns the index in elementList, which counts labels and separators but not the header,
        // so it is one less than the RecyclerView position. Returns -1 when the id is not found or
        // the list is null.
        if (elementList != null) {
            int position = 0;
            for (Object element : elementList) {
                if (element instanceof Trip) {
                    int tripId = ((Trip) element).id;
                    if (tripId == tripToFind) {
                        return position;
                    }
                }
                position++;
            }
        }

        return -1;
    }



    // *********************************************************************************************
    // PRIVATE CONSTANT

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_FOOTER = 1;
    private static final int VIEW_TYPE_GROUP_LABEL = 2;
    /**
     * Portrait and landscape trips use separate types so that RecyclerView only recycles a trip
     * holder into a row that needs the same layout.
     */
    private static final int VIEW_TYPE_TRIP_PORT = 3; // View portrait
    private static final int VIEW_TYPE_TRIP_LAND = 4; // View landscape
    private static final int VIEW_TYPE_JOURNEY = 5;
    private static final int VIEW_TYPE_SEPARATOR = 6;


    // *********************************************************************************************
    // PRIVATE INTERFACE

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        /**
         * The create button and its icon are separate views, so both need the click listener.
         */
        private View plusButton;
        private TextView plusIco;

        HeaderViewHolder(View v) {
            super(v);

            // Views
            this.plusButton = v.findViewById(R.id.timeline_header_button_create);
            this.plusIco = v.findViewById(R.id.timeline_header_button_ico);
        }

        /**
         * The same listener object is set on both views, so a tap on either one calls goNewTrip.
         */
        void bind(final TimelineActivity timelineActivity) {

            // On click new trip
            View.OnClickListener onClickNewTrip = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    timelineActivity.goNewTrip();
                }
            };
            this.plusButton.setOnClickListener(onClickNewTrip);
            this.plusIco.setOnClickListener(onClickNewTrip);
        }

    }

    private static class GroupLabelViewHolder extends RecyclerView.ViewHolder {

        private TextView label;

        GroupLabelViewHolder(View v) {
            super(v);

            // Views
            this.label = v.findViewById(R.id.group_label_label);
        }

        /**
         * Hides the label for null or empty text. Labels built by generateInternalData are never
         * empty, since they come only from years above 0.
         */
        void bind(String label) {

            if (label == null || label.isEmpty()) {
                this.label.setVisibility(View.GONE);
            } else {
                this.label.setText(label);
                this.label.setVisibility(View.VISIBLE);
            }

        }

    }

    private static class TripLineViewHolder extends RecyclerView.ViewHolder {

        private View container;
        private ImageView background;
        private View triangleDate;
        private TextView date;
        private TextView title;
        private TextView newMessageButton;
        private TextView draftButton;
        private Button restoreButton;
        private TextView shareButton;
        private TextView commentCount;
        private View followersContainer;
        private TextView followersLabel;
        private TextView followersCount;
        private LikeWidgetView likeWidget;
        private View privacy;

        TripLineViewHolder(View v) {
            super(v);

            // Views
            this.container = v.findViewById(R.id.trip_line_container);
            this.background = v.findViewById(R.id.trip_line_background);
            this.triangleDate = v.findViewById(R.id.trip_line_date_triangle);
            this.date = v.findViewById(R.id.trip_line_date);
            this.title = v.findViewById(R.id.trip_line_title);
            this.newMessageButton = v.findViewById(R.id.trip_line_button_new_message);
            this.draftButton = v.findViewById(R.id.trip_line_button_draft);
            this.restoreButton = v.findViewById(R.id.trip_line_button_restore);
            this.shareButton = v.findViewById(R.id.trip_line_button_share);
            this.commentCount = v.findViewById(R.id.trip_line_comment_count);
            this.followersContainer = v.findViewById(R.id.trip_line_follower_container);
            this.followersCount = v.findViewById(R.id.trip_line_follower_count);
            this.followersLabel = v.findViewById(R.id.trip_line_follower_label);
            this.likeWidget = v.findViewById(R.id.trip_line_like_widget);
            this.privacy = v.findViewById(R.id.trip_line_privacy);
        }

        /**
         * Every optional part sets both its visible and its hidden state, because a recycled
         * holder can still show the state of the trip it displayed before.
         */
        void bind(final Trip trip, final TimelineActivity timelineActivity) {
            int currentUserId = UserHelper.getId(timelineActivity);
            // Example: current user 5, author 5, owner 0 gives true; the same trip with owner 9
            // gives false. The result controls both the follower block and the like widget.
            boolean currentUserIsOwner = (trip.authorId == currentUserId && (trip.ownerId == 0 || trip.ownerId == currentUserId));

            this.title.setText(trip.title);
            this.setCover(trip.getAutoImageUrl(), trip.getAutoImageColor());
            this.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deleted trips stay in the list with a restore button but do not open on tap.
                    if (!trip.isStatusDeleted()) {
                        timelineActivity.goToReadTrip(trip.id, null, 0, true, false);
                    }
                }
            });
            this.prepareDate(trip);

            // New message case
            if (trip.isStatusPreview() && !trip.isArticle()) {
                // Shown only for preview trips that are not articles. The listener is left
                // attached when the button is hidden, but a hidden view gets no taps.
                newMessageButton.setVisibility(View.VISIBLE);
                newMessageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        timelineActivity.goNewMessage(trip.id);
                    }
                });
            } else {
                newMessageButton.setVisibility(View.GONE);
            }

            this.displayDrafts(trip, timelineActivity);

            this.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Share.sendShareIntent(trip.id, timelineActivity, true);
                }
            });
            this.setComment(trip);

            // Restore button
            if (trip.isStatusDeleted()) {
                // Shown only for deleted trips; the activity carries out the restore request.
                restoreButton.setVisibility(View.VISIBLE);
                restoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button stays disabled until the request callback runs, so it cannot
                        // be pressed again while a restore is pending.
                        restoreButton.setEnabled(false);
                        timelineActivity.restoreTrip(trip.id, new AfterRequestCallback() {
                            @Override
                            public void execute() {
                                restoreButton.setEnabled(true);
                            }
                        });
                    }
                });
            } else {
                this.restoreButton.setVisibility(View.GONE);
            }

            // Privacy
            if (trip.isPrivate()) {
                // The privacy marker shows only whether the trip is private; it has no click
                // action.
                this.privacy.setVisibility(View.VISIBLE);
            } else {
                this.privacy.setVisibility(View.GONE);
            }

            // Follower
            this.setFollower(trip, timelineActivity, currentUserIsOwner);

            // Like widget
            this.setLikeWidget(trip, currentUserIsOwner);
        }

        /**
         * Picks the label text and style from trip.status. The label is red for deleted trips and
         * grey for published or preview trips, and it is hidden when there is no text.
         */
        private void prepareDate(Trip trip) {
            String displayDate = "";
            String color = "blue";

            // In case of null status
            if (trip.status == null) {
                // A switch on a null String throws NullPointerException, so null is replaced
                // first. This writes the empty status back into the Trip object.
                trip.status = "";
            }

            // Only these three statuses produce text; any other status, including the empty one,
            // leaves displayDate empty and hides the label.
            switch (trip.status) {
                case "deleted": {
                    displayDate = this.date.getContext().getString(R.string.timeline_label_deleting);
                    // Starts from the generic deleting text and switches to the dated text only
                    // when deletedAt converts to a non-empty readable date.
                    if (trip.deletedAt != null && !trip.deletedAt.isEmpty()) {
                        String deleteDate = DateHelper.sqlToReadableDate(trip.deletedAt, false, this.date.getContext());
                        if (deleteDate != null && !deleteDate.isEmpty()) {
                            displayDate = Lang.t(
                                this.date.getContext().getString(R.string.timeline_label_deleted_date),
                                "date", deleteDate
                            );
                        }
                    }
                    color = "red";
                    break;
                }
                case "published":
                case "preview":
                {
                    if (trip.dateString != null) {
                        displayDate = trip.dateString;
                    }
                    break;
                }
                default:
                    // NOTHING TO DO
            }

            // Display or hide date
            if (displayDate.isEmpty()) {
                // Also reached for published or preview trips whose dateString is null or empty.
                this.date.setVisibility(View.GONE);
                this.triangleDate.setVisibility(View.GONE);
            } else {
                this.date.setVisibility(View.VISIBLE);
                this.date.setText(displayDate);

                int paddingHorizontal = 0;
                int paddingVertical = 0;

                // Set color
                if (color.equals("red")) { // Delete trip label
                    // The red label uses a drawable background and hides the date triangle.
                    this.date.setTextColor(ContextCompat.getColor(this.date.getContext(), R.color.white));
                    this.date.setBackground(ContextCompat.getDrawable(this.date.getContext(), R.drawable.label_red));
                    // getDimension returns pixels as a float, and the cast drops the fraction.
                    paddingHorizontal = (int) this.date.getContext().getResources().getDimension(R.dimen.trip_label_external_margin);
                    paddingVertical = (int) this.date.getContext().getResources().getDimension(R.dimen.trip_label_internal_margin);
                    this.triangleDate.setVisibility(View.GONE);
                } else { // Trip date
                    // The grey label uses a plain colour background and shows the triangle next to
                    // it.
                    this.date.setTextColor(ContextCompat.getColor(this.date.getContext(), R.color.grey_dark));
                    this.date.setBackgroundColor(ContextCompat.getColor(this.date.getContext(), R.color.grey_lightest));
                    paddingHorizontal = (int) this.date.getContext().getResources().getDimension(R.dimen.trip_tag_internal_margin);
                    paddingVertical = (int) this.date.getContext().getResources().getDimension(R.dimen.trip_tag_half_internal_margin);
                    this.triangleDate.setVisibility(View.VISIBLE);
                }

                // Padding
                this.date.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            }
        }

        private void setCover(String url, String color) {
            // Clears any background left from a recycled row before the new cover loads.
            this.background.setBackground(null);

            if (url != null && !url.isEmpty()) {
                // The server path is made absolute by AsyncRestClient.buildUrl, then resized to
                // 2000x450 on tablets and 1000x450 on other devices.
                String urlTransformed = Device.isTablet(this.background.getContext()) ? UrlHelper.resizeCover(AsyncRestClient.buildUrl(url), "2000x450") : UrlHelper.resizeCover(AsyncRestClient.buildUrl(url), "1000x450");
                this.background.setVisibility(View.VISIBLE);
                // Default color: white
                if (color == null || color.isEmpty()) {
                    // The colour passed to ImageHelper falls back to white when the trip gives
                    // none.
                    color = "#FFFFFF";
                }
                ImageHelper.displayWithColorOnFail(urlTransformed, this.background, color);
            } else {
                this.background.setVisibility(View.GONE);
            }

        }

        private void displayDrafts(final Trip trip, final TimelineActivity timelineActivity) {
            // The count is queried on every bind, so the button follows the draft database without
            // a rebuild.
            int draftCount = DraftDatabaseHelper.getInstance().countDraftByTrip(trip.id);

            if (draftCount > 0) {
                // The plural form is chosen by draftCount, and Lang.t puts the count in place of
                // the "number" placeholder.
                draftButton.setText(Lang.t(
                    draftButton.getResources().getQuantityString(R.plurals.draft_current, draftCount),
                    "number", draftCount
                ));
                draftButton.setVisibility(View.VISIBLE);

                // Only one draft : open it directly
                if (draftCount == 1) {
                    // The draft is fetched once at bind time and captured by the listener. An
                    // empty list leaves it null.
                    List<Draft> draftList = DraftDatabaseHelper.getInstance().getDraftByTrip(trip.id, false);
                    final Draft draft = draftList.size() > 0 ? draftList.get(0) : null;
                    draftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the stored draft only when it exists and has a positive id;
                            // otherwise it falls back to a new message for the trip.
                            if (draft != null && draft.id > 0) {
                                timelineActivity.goDraft(trip.id, draft.id);
                            } else {
                                timelineActivity.goNewMessage(trip.id);
                            }
                        }
                    });
                } else { // Multiple draft : display draftListView
                    draftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // With several drafts, a dialog lists them instead of opening one
                            // directly.
                            DraftListView draftListView = new DraftListView(timelineActivity);
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(timelineActivity);
                            dialogBuilder.setView(draftListView);
                            AlertDialog alertDialog = dialogBuilder.create();

                            // setData gets the dialog before it is shown, so the list can use the
                            // dialog once it is open.
                            draftListView.setData(timelineActivity, alertDialog, trip.id);

                            alertDialog.show();

                            // Add shadow dimmed
                            if (alertDialog.getWindow() != null) {
                                // The dim amount is set after show(), and only when the dialog has
                                // a window.
                                alertDialog.getWindow().setDimAmount(0.7f);
                            }
                        }
                    });
                }
            } else { // Hide button if draftCount <= 0
                // Reached when the count is zero or negative.
                draftButton.setVisibility(View.GONE);
            }
        }

        private void setComment(Trip trip) {
            // trip.answer is shown as the comment count.
            commentCount.setText(String.valueOf(trip.answer));
        }

        private void setFollower(final Trip trip, final TimelineActivity timelineActivity, boolean currentUserIsOwner) {
            // Hidden first so that a recycled holder does not keep a block shown for another trip.
            this.followersContainer.setVisibility(View.GONE);
            if (currentUserIsOwner && trip.isStatusPreview() && "live".equals(trip.format)) {
                // Only owners of live preview trips see it. The label's plural form and the count
                // both come from nSubscription.
                this.followersLabel.setText(this.followersLabel.getContext().getResources().getQuantityString(R.plurals.timeline_button_followers, trip.nSubscription));
                this.followersCount.setText(String.valueOf(trip.nSubscription));
                this.followersContainer.setVisibility(View.VISIBLE);

                // Click
                this.followersContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        timelineActivity.goFollowerActivity(trip.id);
                    }
                });
            }
        }

        private void setLikeWidget(Trip trip, boolean currentUserIsOwner) {
            // The widget is shown only for owners of trips with canLike set.
            if (currentUserIsOwner && trip.canLike) {
                likeWidget.setVisibility(View.VISIBLE);
            } else {
                likeWidget.setVisibility(View.GONE);
            }

            // Data is set whether or not the widget is visible.
            likeWidget.setData(trip);
        }

    }

    private static class JourneyLineViewHolder extends RecyclerView.ViewHolder {

        private View container;
        private ImageView background;
        private TextView date;
        private TextView title;

        JourneyLineViewHolder(View v) {
            super(v);

            // Views
            this.container = v.findViewById(R.id.journey_line_container);
            this.background = v.findViewById(R.id.journey_line_background);
            this.date = v.findViewById(R.id.journey_line_date);
            this.title = v.findViewById(R.id.journey_line_title);
        }

        /**
         * Journey rows show only a title, a cover and a date line; they have none of the trip
         * buttons.
         */
        void bind(final Journey journey, final TimelineActivity timelineActivity) {
            this.title.setText(journey.name);
            this.setCover(journey.coverUrl);
            this.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A journey with a date opens directly; one without a date opens date editing
                    // first.
                    if (journey.hasDate()) {
                        timelineActivity.goJourney(journey.id, false);
                    } else {
                        timelineActivity.goJourneyDateEdition(journey.id);
                    }
                }
            });
            this.prepareDate(journey);
        }

        private void prepareDate(Journey journey) {
            // The "date" placeholder in the template is filled with journey.dateString. A journey
            // without a date shows the fixed no-date text instead.
            String displayDate = (
                journey.hasDate() ?
                Lang.t(this.date.getContext().getString(R.string.timeline_journey), "date", journey.dateString) :
                this.date.getContext().getString(R.string.timeline_journey_label_no_date)
            );
            this.date.setText(displayDate);
        }

        private void setCover(String url) {
            // Clears any background from a recycled row. The cover sizes match trip rows, and the
            // colour is always white.
            this.background.setBackground(null);

            if (url != null && !url.isEmpty()) {
                String urlTransformed = Device.isTablet(this.background.getContext()) ? UrlHelper.resizeCover(AsyncRestClient.buildUrl(url), "2000x450") : UrlHelper.resizeCover(AsyncRestClient.buildUrl(url), "1000x450");
                this.background.setVisibility(View.VISIBLE);
                ImageHelper.displayWithColorOnFail(urlTransformed, this.background, "#FFFFFF");
            } else {
                this.background.setVisibility(View.GONE);
            }
        }

    }

    private static class SeparatorViewHolder extends RecyclerView.ViewHolder {

        /**
         * Created from the separator layout; it needs no fields and no binding.
         */
        SeparatorViewHolder(View v) {
            super(v);
        }

    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {

        /**
         * Created from the footer layout; it needs no fields and no binding.
         */
        FooterViewHolder(View v) {
            super(v);
        }

    }

}
