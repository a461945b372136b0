/*
 * Builds the scrollable, drag-reorderable plan of one journey from the local cache. It starts with
 * a journey header. Each day then gets a day header and its cards, and each day except the last is
 * followed by a separator and a night row. A separator and a footer close the list.
 * generateInternalData flattens this into JourneyAdapterElement rows carrying a view type, a
 * stable id and a payload, and the create and bind methods dispatch on that view type to the
 * nested holders. Dragging a day card runs through DragCardCallBackAdapter, which limits where it
 * may go, and DragCardListener, which turns positions into day and in-day indexes, sends the swap
 * and rebuilds the rows once the reply arrives. The shared canSwap flag blocks new drags between
 * sending a swap and that rebuild.
 */
package com.renratix.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.activities.JourneyActivity;
import com.renratix.data.AsyncRestClient;
import com.renratix.data.CacheDatabaseHelper;
import com.renratix.helpers.DateHelper;
import com.renratix.helpers.Device;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.ImageHelper;
import com.renratix.helpers.JourneyDataHelper;
import com.renratix.helpers.JourneyHelper;
import com.renratix.helpers.Lang;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.OpenWeatherHelper;
import com.renratix.helpers.UrlHelper;
import com.renratix.interfaces.AfterAction;
import com.renratix.interfaces.AfterRequest;
import com.renratix.models.Pair;
import com.renratix.models.Triplet;
import com.renratix.models.journey.Card;
import com.renratix.models.journey.Currency;
import com.renratix.models.journey.Journey;
import com.renratix.models.journey.Night;
import com.renratix.models.weather.WeatherToday;
import com.renratix.view.BubbleView;
import com.renratix.view.WeatherIconsView;
import com.renratix.view.journey.CardIcoView;
import com.renratix.view.journey.PlaceLabelView;
import com.renratix.view.journey.PriceView;
import com.renratix.view.journey.StatusView;
import com.renratix.view.journey.TimePeriodView;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows live in internalData, which the binding and position helpers read, and are also handed to
 * the drag library through setItemList, whose list getUniqueItemId reads.
 */
public class JourneyAdapter extends DragItemAdapter<JourneyAdapter.JourneyAdapterElement, DragItemAdapter.ViewHolder> {

    private static final String LOG_TAG = JourneyAdapter.class.getSimpleName();

    /**
     * View type codes stored in each row. Each code fixes both the holder created in
     * onCreateViewHolder and the payload class cast in onBindViewHolder.
     */
    private static final int VIEW_TYPE_HEADER         = 0;
    private static final int VIEW_TYPE_DAY_HEADER     = 1;
    private static final int VIEW_TYPE_DAY_CARD       = 2;
    private static final int VIEW_TYPE_NIGHT_CARD     = 3;
    private static final int VIEW_TYPE_FOOTER         = 4;
    private static final int VIEW_TYPE_INNER_SEPARATOR = 5;

    /**
     * Appended after each temperature value in DayHeaderViewHolder.prepareWeather.
     */
    private static final String TEMPERATURE_UNIT = "°";

    /**
     * Rows in display order, replaced wholesale by generateInternalData. Every position passed to
     * the drag helpers indexes into this list.
     */
    private List<JourneyAdapterElement> internalData;
    /**
     * Journey read by the last generateInternalData. Day header and night holders take it for
     * dates, colours and the journey id.
     */
    private Journey journey;
    private JourneyActivity journeyActivity;
    
    /**
     * True once a list has been published. It is cleared when a swap request is sent, so no new
     * drag can start, and set again by the rebuild after the reply.
     */
    private boolean canSwap;
    /**
     * Cache data version the shown rows were built from. It starts at 0 and is compared with the
     * cache's latest version in checkDataSetChanged.
     */
    private long dataVersion = 0;
    private int journeyId;

    /**
     * Rows are built right away, so the cache must already hold the journey when the adapter is
     * created.
     */
    public JourneyAdapter(JourneyActivity journeyActivity, int journeyId) {
        super();
        // Ids come from getUniqueItemId and are derived from content, so rows keep their identity
        // across a full regeneration.
        setHasStableIds(true);
        this.journeyId = journeyId;
        this.journeyActivity = journeyActivity;
        // Builds the rows once here. Later rebuilds come from checkDataSetChanged, a drag end or a
        // swap reply.
        this.generateInternalData();
    }

    /**
     * Rebuilds every row from the cache. Per day the order is: day header, that day's cards in
     * JSON order, then, except on the last day, a separator and the night row. For a two-day
     * journey with one card per day the rows are: header, day header, card, separator, night, day
     * header, card, separator, footer.
     */
    private void generateInternalData() {
        internalData = new ArrayList<>();
        CacheDatabaseHelper cacheDatabaseHelper = CacheDatabaseHelper.getInstance();

        // Read before loading, so dataVersion records a version no newer than the data actually
        // read.
        long latestDataVersion = cacheDatabaseHelper.getJourneyDataVersion();
        Log.d(LOG_TAG, "Data regenerated for journey " + journeyId);
        Log.d(LOG_TAG, "     \\_ displayed:" + dataVersion);
        Log.d(LOG_TAG, "       \\_ latest:" + latestDataVersion);
        
        journey = cacheDatabaseHelper.getJourneyById(journeyId);
        // On an invalid journey the method stops with internalData already replaced by an empty
        // list. setItemList is not called and dataVersion is not advanced, so a later
        // checkDataSetChanged with a newer version tries again.
        if (!JourneyDataHelper.checkJourneyValidWithDate(journeyActivity, journey)) {
            return;
        }
        
        // Nights are keyed by index, night d being the one after day d.
        Map<Integer, Night> nightMap = cacheDatabaseHelper.getNightMapByJourneyId(journeyId);
        Map<Integer, Card> cardMap   = cacheDatabaseHelper.getCardMapByJourneyId(journeyId);
        Map<Integer, Currency> currencyMap = cacheDatabaseHelper.getCurrencyMap((journeyId));

        // Counts structural rows only: header, day headers, separators, nights and footer. Cards
        // never advance it, so the ids of these rows step by ten: header 0, first day header 10,
        // then 20, 30 and so on.
        int journeyAdapterIndex = 0;

        // The journey header is always the first row and carries the Journey itself as payload.
        internalData.add(new JourneyAdapterElement(VIEW_TYPE_HEADER, journeyAdapterIndex++ * 10, journey));

        for (int d = 0; d < journey.days; ++d) {
            // Stays null unless the day's date parses and falls inside the weather window. A null
            // date skips the weather lookup below.
            String dateISO = null;
            try {
                dateISO = DateHelper.getDateYMDFromSQLDate(journey.beginAt, d).toSQLFormat();
                // Only diffDays 0 to 4 keep the date. For example, a day two days ahead keeps it,
                // while a day seven days ahead or a past day gets no weather.
                int diffDays = DateHelper.getDiffDays(dateISO);
                if (diffDays < 0 ||
                        diffDays >= 5) { // Weather is only looked up for days within a 5 day window from today
                    dateISO = null;
                }
            } catch (ParseException e) {
                ErrorHelper.notice("Couldn't parse journey.beginAt: " + journey.beginAt);
            }

            // A one-day journey marks its only header as lone, and binding then hides that
            // header's delete button.
            boolean dayIsAlone = (journey.days == 1);
            DayHeaderCardData dayHeaderCardData = new DayHeaderCardData(d, dayIsAlone);
            internalData.add(new JourneyAdapterElement(VIEW_TYPE_DAY_HEADER, journeyAdapterIndex++ * 10, dayHeaderCardData));
            // Card count for this day. Zero marks the header as an empty day, so its empty label
            // is shown.
            int nbCardInDay = 0;
            // Coordinates for the weather lookup, taken below from the card attached to a night.
            // They stay 0.0 when no such card exists.
            double lat = 0.0;
            double lng = 0.0;
            //  Card loop
            try {
                // The cards JSON maps a day index, as a string, to an array of [cardId,
                // spreadInfo] pairs. A day with no key simply gets no card rows.
                JSONObject dayCardsInfo = journey.getJSONObjectCards();
                if ( dayCardsInfo != null
                && dayCardsInfo.has(String.valueOf(d))
                ) {
                    JSONArray cardInfoArray = dayCardsInfo.getJSONArray(String.valueOf(d));
                    if (cardInfoArray != null) {
                        for (int c = 0; c < cardInfoArray.length(); ++c) {
                            // Element 0 of each pair is read as the card id and element 1 as the
                            // spread string.
                            JSONArray cardInfo = cardInfoArray.getJSONArray(c);
                            int cardId = cardInfo.getInt(0);
                            String cardSpreadInfo = cardInfo.getString(1);

                            // Card rows follow the JSON array order. DragCardListener relies on
                            // this when it maps an in-day position back to a JSON index.
                            Card card = cardMap.get(cardId);

                            // An unknown id ends this day's card loop: the exception is caught
                            // below, cards already added stay, and the build goes on with the next
                            // day.
                            if (card == null) {
                                throw new JSONException("Can't find card " + cardId + " in cardMap");
                            }
                            Currency currency = currencyMap.get(card.costCurrencyId);

                            // Any spread other than start, finish or both falls into type 4.
                            int cardType;
                            switch (cardSpreadInfo) {
                                case "start": cardType = 1; break;
                                case "finish": cardType = 2; break;
                                case "both": cardType = 3; break;
                                default: cardType = 4; break;
                            }
                            // Day card ids end in a digit from 1 to 4 (cardType). Every structural
                            // row uses journeyAdapterIndex * 10 and so ends in 0, which means the
                            // two schemes never collide. A card spread over two days gets a
                            // different id on each day. For example, card 42 is 421 with "start"
                            // and 422 with "finish". The id does not depend on the row's position, so
                            // it survives reordering. It stays unique only while card.id * 10 fits
                            // in an int.
                            int stableId = cardType + card.id * 10;

                            DayCardData dayCardData = new DayCardData(d, card, currency, cardSpreadInfo);
                            internalData.add(new JourneyAdapterElement(VIEW_TYPE_DAY_CARD, stableId, dayCardData));
                            nbCardInDay++;
                        }
                    }
                }
            } catch (JSONException e) {
                // After logging, handleInternalExploration is called, yet the loop still finishes
                // the remaining days and the list is still published.
                ErrorHelper.warning(e);
                ErrorHelper.warning("Can't load days info from " + journey.getCards());
                Navigation.handleInternalExploration(journeyActivity, true);
            }

            // Nights exist only between days, so an N-day journey gets N - 1 night rows, night d
            // following day d.
            if (d < journey.days-1) {
                Night night = nightMap.get(d);

                Card card = null;
                Currency currency = null;
                // A missing night, or a cardId of 0 or less, gives a night row without a card. The
                // night holder then shows a placeholder title.
                if (night != null
                        && night.cardId > 0) {
                    card = cardMap.get(night.cardId);
                    if (card != null) {
                        currency = currencyMap.get(card.costCurrencyId);
                        // The night card's start coordinates locate this day for the weather
                        // lookup.
                        lat = card.startInLatitude;
                        lng = card.startInLongitude;
                    } else {
                        ErrorHelper.warning("Can't get Card by id : " + night.cardId);
                    }
                }

                // Separator between a day's cards and its night. canDropItemAtPosition refuses a
                // drop wherever this row would become the card's neighbour.
                internalData.add(new JourneyAdapterElement(VIEW_TYPE_INNER_SEPARATOR, journeyAdapterIndex++ * 10, null));

                NightCardData nightCardData = new NightCardData(card, currency, d);
                internalData.add(new JourneyAdapterElement(VIEW_TYPE_NIGHT_CARD, journeyAdapterIndex++ * 10, nightCardData));
            } else {
                // The last day has no night of its own, so it takes its location from the previous
                // night's card. A one-day journey gets no location and so no weather.
                if (d > 0) {
                    Night night = nightMap.get(d-1);
                    if (night != null) {
                        Card card = cardMap.get(night.cardId);
                        if (card != null) {
                            lat = card.startInLatitude;
                            lng = card.startInLongitude;
                        }
                    }
                }
            }

            // Set after the loop because the header row was added before its cards were counted.
            // The payload object is shared, so the stored row sees the change.
            dayHeaderCardData.emptyDay = (nbCardInDay == 0);

            // All three are required, and an exact 0.0 on either coordinate counts as no location.
            if (lat != 0.0
            &&  lng != 0.0
            &&  dateISO != null) {
                // The forecast is read from the cache now, at build time. prepareWeather clears
                // the weather fields whenever the stored value is null.
                String locationId = OpenWeatherHelper.buildLocationIdFromCoordinates(lat, lng);
                dayHeaderCardData.weatherToday = CacheDatabaseHelper.getInstance().getWeatherTodayByDateAndLocation(locationId, dateISO, 48);
            }
        }
        // Closing separator and footer follow the last day. The index keeps counting, so their ids
        // stay unique.
        internalData.add(new JourneyAdapterElement(VIEW_TYPE_INNER_SEPARATOR, journeyAdapterIndex++ * 10, null));
        internalData.add(new JourneyAdapterElement(VIEW_TYPE_FOOTER, journeyAdapterIndex++ * 10, null));
        // Recorded only after a complete build, so checkDataSetChanged does not rebuild again for
        // the same version.
        dataVersion = latestDataVersion;
        // Publishes the rows to the drag library, which redraws the list.
        setItemList(internalData);
        // Re-enables dragging. After a swap, this is where a new drag becomes possible again.
        canSwap = true;
    }
    
    /**
     * Rebuilds only when the cache has moved past the shown version. An equal or older version
     * leaves the rows untouched.
     */
    public void checkDataSetChanged() {
        long latestDataVersion = CacheDatabaseHelper.getInstance().getJourneyDataVersion();
        if (dataVersion < latestDataVersion) {
            generateInternalData();
        }
    }

    /**
     * Inflates the layout that matches the view type. An unrecognised type returns null.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_HEADER: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recyclerview_journey_header, parent, false);
                return new HeaderViewHolder(view);
            }
            case VIEW_TYPE_DAY_HEADER: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recyclerview_journey_day_header, parent, false);
                return new DayHeaderViewHolder(view);
            }
            case VIEW_TYPE_DAY_CARD: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recyclerview_journey_day_card, parent, false);
                return new DayCardViewHolder(view);
            }
            case VIEW_TYPE_NIGHT_CARD: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recyclerview_journey_night_card, parent, false);
                return new NightCardViewHolder(view);
            }
            case VIEW_TYPE_FOOTER: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recyclerview_journey_footer, parent, false);
                return new FooterViewHolder(view);
            }
            case VIEW_TYPE_INNER_SEPARATOR: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recyclerview_journey_inner_separator, parent, false);
                return new InnerSeparatorViewHolder(view);
            }
            default:
                break;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The base class binds first, then the holder is filled from the row's payload.
        super.onBindViewHolder(holder, position);

        //  JourneyAdapterElement.data is cast according to the view type
        //  Casting will throw an exception in case of error
        Object data = internalData.get(position).data;

        // Header rows carry the Journey, day headers DayHeaderCardData, day cards DayCardData and
        // nights NightCardData. Separators and footers carry null and ignore it.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_HEADER: {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.bind((Journey) data);
                break;
            }
            case VIEW_TYPE_DAY_HEADER: {
                DayHeaderViewHolder dayHeaderViewHolder = (DayHeaderViewHolder) holder;
                DayHeaderCardData dayHeaderCardData = (DayHeaderCardData) data;
                // The adapter position is stored in the holder so a drag can later match it
                // against draggedAt. Deletion is offered unless the header is lone.
                dayHeaderViewHolder.bind(journeyActivity, journey, dayHeaderCardData.dayIndex, !dayHeaderCardData.loneHeader, dayHeaderCardData.emptyDay, position, dayHeaderCardData.weatherToday);
                break;
            }
            case VIEW_TYPE_DAY_CARD: {
                DayCardViewHolder dayCardViewHolder = (DayCardViewHolder) holder;
                DayCardData dayCardData = (DayCardData) data;
                dayCardViewHolder.bind(journeyActivity, dayCardData.card, dayCardData.currency, dayCardData.cardSpreadInfo);
                break;
            }
            case VIEW_TYPE_NIGHT_CARD: {
                NightCardViewHolder nightCardViewHolder = (NightCardViewHolder) holder;
                NightCardData nightCardData = (NightCardData) data;
                nightCardViewHolder.bind(journeyActivity, journey, nightCardData.card, nightCardData.currency, nightCardData.nightIndex);
                break;
            }
            case VIEW_TYPE_FOOTER: {
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                footerViewHolder.bind(journeyActivity);
                break;
            }
            case VIEW_TYPE_INNER_SEPARATOR: {
                InnerSeparatorViewHolder innerSeparatorViewHolder = (InnerSeparatorViewHolder) holder;
                innerSeparatorViewHolder.bind();
                break;
            }
            default:
                break;
        }

    }

    /**
     * Read straight from the row, so every row type gets its own recycled holder pool.
     */
    @Override
    public int getItemViewType(int position) {
        return internalData.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return internalData.size();
    }

    /**
     * Returns the row's stableId from the drag library's list, so ids follow rows rather than
     * positions.
     */
    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).stableId;
    }

    /**
     * Linear scan for the header of a day index. Returns -1 when no such day exists, for example
     * on an empty list.
     */
    public int getPositionOfDayHeader(int dayNumber) {
        int position = 0;
        for (JourneyAdapterElement element : internalData) {
            if (element.viewType == JourneyAdapter.VIEW_TYPE_DAY_HEADER) {
                DayHeaderCardData dayData = (DayHeaderCardData) element.data;
                if (dayData.dayIndex == dayNumber) {
                    return position;
                }
            }
            position++;
        }
        return -1;
    }

    /**
     * Clears the add-button highlights of day headers attached to the RecyclerView. Detached
     * headers are reset anyway when they are next bound.
     */
    public void resetActionBarButtons() {
        DragListView dragListView = journeyActivity.getDragListView();
        if (dragListView != null) {
            RecyclerView recyclerView = dragListView.getRecyclerView();
            if (recyclerView == null) {
                return;
            }

            // Only attached children are visited.
            for (int i = 0; i < recyclerView.getChildCount(); ++i) {
                View view = recyclerView.getChildAt(i);
                if (view == null) {
                    continue;
                }

                // Holders of other row types are skipped by the instanceof test.
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                if (holder instanceof JourneyAdapter.DayHeaderViewHolder) {
                    ((JourneyAdapter.DayHeaderViewHolder) holder).resetButtonBarColors(journey);
                }
            }
        }
    }

    /**
     * Returns how many day-card rows come before absolutePosition since the last day header, or -1
     * if that position is not a day card. With header(0), day header(1), card(2) and card(3),
     * position 3 gives 1 and position 2 gives 0.
     */
    private int getPositionInDayFromAbsolutePosition(int absolutePosition) {
        int positionInDay = 0;
        for (int position = 0; position < internalData.size();  position++) {
            switch (internalData.get(position).viewType) {
                case JourneyAdapter.VIEW_TYPE_DAY_HEADER:
                    positionInDay = 0;
                    break;

                case JourneyAdapter.VIEW_TYPE_DAY_CARD:
                    if (absolutePosition == position) {
                        return positionInDay;
                    }
                    positionInDay++;
                    break;

                default:
                    //  Ignore the other items
                    break;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the day whose header last precedes absolutePosition, counting headers
     * from 0, or -1 if that position is not a day card. With a second day header at 6 and a card
     * at 7, position 7 gives 1.
     */
    private int getEnclosingDayIndexFromAbsolutePosition(int absolutePosition) {
        int day = -1;
        for (int position = 0; position < internalData.size();  position++) {
            switch (internalData.get(position).viewType) {
                case JourneyAdapter.VIEW_TYPE_DAY_HEADER:
                    day++;
                    break;

                case JourneyAdapter.VIEW_TYPE_DAY_CARD:
                    if (absolutePosition == position) {
                        return day;
                    }
                    break;

                default:
                    //  Ignore the other items
                    break;
            }
        }
        return -1;
    }

    /**
     * While a card hovers at draggedAt, any visible day header bound at draggedAt - 1 or draggedAt
     * hides its empty label, since the card would land in or next to that day. Every other visible
     * header goes back to the label state it had at bind time.
     */
    private void updateMessagesInHeaderWithItemDraggedAt(int draggedAt) {
        DragListView dragListView = journeyActivity.getDragListView();
        if (dragListView != null) {
            RecyclerView recyclerView = dragListView.getRecyclerView();
            if (recyclerView == null) {
                return;
            }

            for (int i = 0; i < recyclerView.getChildCount(); ++i) {
                View view = recyclerView.getChildAt(i);
                if (view == null) {
                    continue;
                }

                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);

                // Holders of other row types are ignored.
                if (holder != null
                && holder instanceof JourneyAdapter.DayHeaderViewHolder) {
                    JourneyAdapter.DayHeaderViewHolder dayHeaderViewHolder = (JourneyAdapter.DayHeaderViewHolder) holder;
                    if (dayHeaderViewHolder.recyclerIndexAtBindTime == draggedAt - 1
                    ||  dayHeaderViewHolder.recyclerIndexAtBindTime == draggedAt) {
                        dayHeaderViewHolder.showMessageEmpty(false);
                    } else {
                        dayHeaderViewHolder.showMessageEmpty(dayHeaderViewHolder.showMessageAtBindTime);
                    }
                }
            }
        }
    }

    /**
     * Tracks one drag from start to end. The start position is turned into a day and in-day index.
     * At the end the destination is resolved the same way, and the card's id and spread are read
     * from the journey JSON and sent with the swap request.
     */
    public class DragCardListener implements DragListView.DragListListener  {

        /**
         * Last position reported while dragging, so header labels are refreshed only when the card
         * reaches a new row. It is -1 before any move.
         */
        private int lastDraggedAtPosition = -1;
        /**
         * Day and in-day index of the card when the drag began. They locate the card in the JSON
         * and are sent with the swap.
         */
        private int fromDay;
        private int fromPositionInDay;

        /**
         * Recorded while the rows are still in their original order.
         */
        @Override
        public void onItemDragStarted(int position) {
            fromPositionInDay = getPositionInDayFromAbsolutePosition(position);
            fromDay           = getEnclosingDayIndexFromAbsolutePosition(position);
        }

        /**
         * Dragging callbacks can repeat the same position many times. Labels are refreshed only
         * when it changes.
         */
        @Override
        public void onItemDragging(int draggedAt, float x, float y) {
            if (lastDraggedAtPosition != draggedAt) {
                lastDraggedAtPosition = draggedAt;
                updateMessagesInHeaderWithItemDraggedAt(draggedAt);
            }
        }

        /**
         * Equal positions mean nothing moved, so no request is sent and no rebuild happens.
         */
        @Override
        public void onItemDragEnded(int fromPosition, int toPosition) {
            if (fromPosition != toPosition) {
                // A drop while a swap is pending is discarded by rebuilding the rows from the
                // cache.
                if (!canSwap) {
                    ErrorHelper.notice("Card swap (" + fromPosition + "->" + toPosition + ") while canSwap == false");
                    generateInternalData();
                    return;
                }
                // Blocks further drags until one of the callbacks below rebuilds the list.
                canSwap = false;
                // The destination is computed from internalData as it stands when the drag ends.
                int toPositionInDay = getPositionInDayFromAbsolutePosition(toPosition);
                int toDay = getEnclosingDayIndexFromAbsolutePosition(toPosition);

                JSONObject fullDayInfo = journey.getJSONObjectCards();
                try {
                    // This works because a day's rows were built in the JSON array's order, so
                    // fromPositionInDay is also the card's index in that array.
                    JSONArray cardInfoArray = fullDayInfo.getJSONArray(String.valueOf(fromDay));
                    JSONArray cardInfo = cardInfoArray.getJSONArray(fromPositionInDay);
                    String spreadInfo = cardInfo.getString(1);
                    int cardId = cardInfo.getInt(0);

                    // Both outcomes rebuild the rows from the cache, which also sets canSwap back
                    // to true.
                    JourneyHelper.swapCards(journeyActivity, journeyId, cardId, spreadInfo, toDay, toPositionInDay, fromDay, fromPositionInDay, new AfterRequest() {
                        @Override
                        public void succeeded() {
                            generateInternalData();
                        }

                        @Override
                        public void failed(int responseCode) {
                            generateInternalData();
                        }
                    });

                } catch (JSONException e) {
                    // Logs the day and position that could not be found along with the cards JSON,
                    // then goes to the home screen.
                    ErrorHelper.warning("Error extracting (fromDay:" + fromDay + ", fromPositionInDay:" + fromPositionInDay + ") from : " + journey.getCards());
                    ErrorHelper.warning(e);
                    Navigation.handleInternalHome(journeyActivity);
                }
            }
        }
    }

    /**
     * Returns a new listener on each call, and each one keeps its own drag-start state.
     */
    public DragCardListener getDragCardCallListenerInstance() {
        return new DragCardListener();
    }

    /**
     * Decides which rows can be picked up and where a drag may move. initialPosition follows the
     * row the dragged card currently occupies and advances with each accepted step.
     */
    public class DragCardCallBackAdapter extends DragListView.DragListCallbackAdapter {

        /**
         * -1 means no accepted drag, and canDropItemAtPosition then refuses every position.
         */
        private int initialPosition = -1;

        /**
         * Only day cards can be picked up, and only while canSwap is true. Any refusal clears
         * initialPosition.
         */
        @Override
        public boolean canDragItemAtPosition(int dragStartedAt) {
            if (canSwap) {
                if (getItemViewType(dragStartedAt) == JourneyAdapter.VIEW_TYPE_DAY_CARD) {
                    initialPosition = dragStartedAt;
                    return true;
                } else {
                    initialPosition = -1;
                    return false;
                }
            } else {
                initialPosition = -1;
                return false;
            }
        }

        /**
         * A card may only end up right after a day header or another day card. Moving up, the row
         * above the drop position is checked. Moving down, the row at the drop position is
         * checked, since it will sit just above the card after the move.
         */
        @Override
        public boolean canDropItemAtPosition(int dropPosition) {
            boolean canDrop = false;
            if (initialPosition >= 0) {
                if (initialPosition > dropPosition) {
                    // Position 0 is refused, which also keeps dropPosition - 1 from becoming -1.
                    if (dropPosition == 0) {
                        //  Can't drop before header
                    } else {
                        // For example, a card at 2 moving to 1, its day header, checks row 0, the
                        // journey header, and is refused. A card at 3 moving to 2 checks row 1,
                        // the day header, and is allowed.
                        int typeOnDropItem = getItemViewType(dropPosition - 1);
                        if (typeOnDropItem == JourneyAdapter.VIEW_TYPE_DAY_HEADER
                                || typeOnDropItem == JourneyAdapter.VIEW_TYPE_DAY_CARD) {
                            canDrop = true;
                        } else {
                            canDrop = false;
                        }
                    }
                } else if (initialPosition < dropPosition) {
                    // For example, a card at 3 moving to 4 finds a separator there and is refused,
                    // while moving onto a following card of the same day is allowed.
                    int typeOnDropItem = getItemViewType(dropPosition);
                    if (typeOnDropItem == JourneyAdapter.VIEW_TYPE_DAY_HEADER
                    ||  typeOnDropItem == JourneyAdapter.VIEW_TYPE_DAY_CARD) {
                        canDrop = true;
                    } else {
                        canDrop = false;
                    }
                } else if (initialPosition == dropPosition) {
                    // Staying in place is always allowed.
                    canDrop = true;
                }
            } else {
                // Logged when a drop is asked for without an accepted drag start; canDrop stays
                // false.
                ErrorHelper.notice("Dragged element not registered");
            }
            // The accepted position becomes the reference for the next step of the same drag.
            if (canDrop) {
                initialPosition = dropPosition;
            }
            return canDrop;
        }

    }

    public DragCardCallBackAdapter getDragCardCallBackAdapterInstance() {
        return new DragCardCallBackAdapter();
    }

    /**
     * Payload of a day header row. emptyDay and weatherToday are filled in only after the day's
     * cards and night have been read.
     */
    private class DayHeaderCardData {
        int dayIndex;
        boolean loneHeader;
        boolean emptyDay;
        WeatherToday weatherToday;

        DayHeaderCardData(int dayIndex, boolean loneHeader) {
            this.dayIndex = dayIndex;
            this.loneHeader = loneHeader;
        }
    }

    /**
     * Payload of a day card row. cardSpreadInfo picks which leg's times and places the holder
     * shows.
     */
    private class DayCardData {
        int dayIndex;
        Card card;
        Currency currency;
        String cardSpreadInfo;

        DayCardData(int dayIndex, Card card, Currency currency, String cardSpreadInfo) {
            this.dayIndex = dayIndex;
            this.card = card;
            this.currency = currency;
            this.cardSpreadInfo = cardSpreadInfo;
        }
    }

    /**
     * Payload of a night row. card and currency are null when the night has no card.
     */
    private class NightCardData {
        Card card;
        Currency currency;
        int nightIndex;

        NightCardData(Card card, Currency currency, int nightIndex) {
            this.card = card;
            this.currency = currency;
            this.nightIndex = nightIndex;
        }
    }

    /*  An Object is generated and stored for each item of the list
     *    The type attached to it allows to retrieve the correct value of Data within onBindViewHolder
     *
     *    The given stableId has to be unique and stable across regenerations.
     */
    class JourneyAdapterElement {
        /**
         * One of the VIEW_TYPE_ constants. It picks the holder and the class data is cast to.
         */
        int viewType;
        int stableId;
        Object data;

        JourneyAdapterElement(int viewType, int stableId, Object data) {
            this.viewType = viewType;
            this.stableId = stableId;
            this.data = data;
        }
    }

    /**
     * Shows the journey name over its cover image, or over the empty drawable when there is no
     * cover or the cover fails to load.
     */
    public static class HeaderViewHolder extends DragItemAdapter.ViewHolder {
        private TextView titleView;
        private View filterView;
        private ImageView imageView;

        HeaderViewHolder(View v) {
            super(v, R.id.journey_header_container, false);
            titleView = v.findViewById(R.id.journey_header_title);
            filterView = v.findViewById(R.id.journey_header_filter);
            imageView = v.findViewById(R.id.journey_header_cover);
        }

        /**
         * A null or empty coverUrl selects the default look.
         */
        void bind(Journey journey) {
            setTitle(journey.name);
            if (journey.coverUrl != null
                    && !journey.coverUrl.isEmpty()) {
                setDefaultBackground(false);
                setCoverByUrl(journey.coverUrl);
            } else {
                setDefaultBackground(true);
            }
        }

        /**
         * The default look uses a dark grey title with the filter hidden. With a cover, the title
         * is white over the visible filter.
         */
        private void setDefaultBackground(boolean defaultBackground) {
            if (defaultBackground) {
                imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), R.drawable.empty));
                titleView.setTextColor(ContextCompat.getColor(titleView.getContext(), R.color.grey_dark));
                filterView.setVisibility(View.GONE);
            } else {
                imageView.setBackground(null);
                titleView.setTextColor(ContextCompat.getColor(titleView.getContext(), R.color.white));
                filterView.setVisibility(View.VISIBLE);
            }
        }

        private void setTitle(String title) {
            titleView.setText(title);
        }

        /**
         * The size asked for depends on the device: 2000x450 on tablets, 1000x450 otherwise,
         * applied to the full URL from AsyncRestClient.
         */
        private void setCoverByUrl(String url) {
            String requestUrl;
            if (Device.isTablet(imageView.getContext())) {
                requestUrl = UrlHelper.resizeCover(AsyncRestClient.buildUrl(url), "2000x450");
            } else {
                requestUrl = UrlHelper.resizeCover(AsyncRestClient.buildUrl(url), "1000x450");
            }
            ImageHelper.display(requestUrl, imageView, new AfterAction() {
                @Override
                public void succeeded() {
                }

                @Override
                public void failed() {
                    // A failed download switches back to the default look.
                    setDefaultBackground(true);
                }
            });
        }
    }

    /**
     * Day header with a date bubble, add and delete buttons, a menu of add actions, an empty-day
     * label and the day's weather.
     */
    public static class DayHeaderViewHolder extends DragItemAdapter.ViewHolder {
        private BubbleView bubbleView;
        private View line1View;
        private View line2View;
        private View line3View;
        private View addButton;
        private View addButtonBackground;
        private View deleteButton;
        private View deleteButtonBackground;
        private View buttonBar;
        private TextView addDay;
        private TextView addActivity;
        private TextView addSite;
        private TextView addTransport;
        private TextView addRental;
        private View labelEmpty;
        private WeatherIconsView weatherIcon;
        private TextView weatherDescription;
        private TextView weatherLabelMin;
        private TextView weatherLabelMax;
        private TextView weatherValueMin;
        private TextView weatherValueMax;

        /**
         * Label state and adapter position captured at bind time.
         * updateMessagesInHeaderWithItemDraggedAt uses them to hide the label during a drag and
         * restore it afterwards.
         */
        private boolean showMessageAtBindTime;
        private int recyclerIndexAtBindTime;

        DayHeaderViewHolder(View v) {
            super(v, R.id.day_header_top_elements, false);
            bubbleView      = (BubbleView) v.findViewById(R.id.day_header_bubble);
            line1View       = v.findViewById(R.id.day_header_line_1);
            line2View       = v.findViewById(R.id.day_header_line_2);
            line3View       = v.findViewById(R.id.day_header_line_3);
            addButton       = v.findViewById(R.id.day_header_button_add);
            addButtonBackground
                    = v.findViewById(R.id.day_header_button_add_background_container);
            deleteButton    = v.findViewById(R.id.day_header_button_delete);
            deleteButtonBackground
                    = v.findViewById(R.id.day_header_button_delete_background_container);
            buttonBar       = v.findViewById(R.id.day_header_button_bar);
            addDay          = (TextView) v.findViewById(R.id.day_header_button_add_day);
            addActivity     = (TextView) v.findViewById(R.id.day_header_button_add_activity);
            addSite         = (TextView) v.findViewById(R.id.day_header_button_add_site);
            addTransport    = (TextView) v.findViewById(R.id.day_header_button_add_transport);
            addRental       = (TextView) v.findViewById(R.id.day_header_button_add_rent);
            labelEmpty      = v.findViewById(R.id.day_header_label_empty);

            weatherIcon         = (WeatherIconsView) v.findViewById(R.id.day_header_weather_icon);
            weatherDescription  = (TextView) v.findViewById(R.id.day_header_weather_description);
            weatherLabelMin     = (TextView) v.findViewById(R.id.day_header_weather_temp_label_min);
            weatherLabelMax     = (TextView) v.findViewById(R.id.day_header_weather_temp_label_max);
            weatherValueMin     = (TextView) v.findViewById(R.id.day_header_weather_temp_value_min);
            weatherValueMax     = (TextView) v.findViewById(R.id.day_header_weather_temp_value_max);
        }

        /**
         * Rebinds every listener and colour, since a recycled holder may still carry another day's
         * state. The add menu starts closed and every add button starts unhighlighted.
         */
        void bind(final JourneyActivity journeyActivity, final Journey journey, final int dayIndex, boolean deletionPossible, boolean emptyCard, int position, WeatherToday weatherToday) {
            showMessageAtBindTime = emptyCard;
            recyclerIndexAtBindTime = position;
            buttonBar.setVisibility(View.GONE);
            resetButtonBarColors(journey);
            bubbleView.setEditable(false);

            try {
                // A parse failure is only logged, and the bubble keeps what it showed before.
                Triplet triplet = DateHelper.getDayMonthYearFromSQLDate(journey.beginAt, dayIndex);
                bubbleView.setBubbleByMode(4);
                bubbleView.setAbsoluteDate((Integer) triplet.first, (Integer) triplet.second + 1);
            } catch (ParseException e1) {
                ErrorHelper.warning("Can't parse date : " + journey.beginAt);
            }
            bubbleView.setTextColor(ContextCompat.getColor(journeyActivity, R.color.white));
            bubbleView.setBackground(ContextCompat.getDrawable(journeyActivity, R.drawable.journey_bubble_background));
            line1View.setBackground(ContextCompat.getDrawable(journeyActivity, R.drawable.journey_element_background));
            line2View.setBackground(ContextCompat.getDrawable(journeyActivity, R.drawable.journey_element_background));
            line3View.setBackground(ContextCompat.getDrawable(journeyActivity, R.drawable.journey_element_background));
            // The add button only opens or closes the menu of add actions.
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleButtonBar();
                }
            });
            addButtonBackground.setBackground(ContextCompat.getDrawable(journeyActivity, R.drawable.journey_button_background));
            // Without deletion, the listener is removed as well as the button hidden, so a
            // recycled holder cannot delete another day.
            if (deletionPossible) {
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        journeyActivity.deleteDay(dayIndex);
                    }
                });
                deleteButton.setVisibility(View.VISIBLE);
                deleteButtonBackground.setBackground(ContextCompat.getDrawable(journeyActivity, R.drawable.journey_button_background));
            } else {
                deleteButton.setOnClickListener(null);
                deleteButton.setVisibility(View.GONE);
                deleteButtonBackground.setBackground(null);
            }
            // Adding a day keeps the button highlighted until the activity reports a cancel
            // through OnActionCancelled.
            addDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setButtonColor(journey, addDay, true);
                    journeyActivity.addDay(dayIndex, new JourneyActivity.OnActionCancelled() {
                        @Override
                        public void callback() {
                            setButtonColor(journey, addDay, false);
                        }
                    });
                }
            });
            // Card creation opens the editor with card id 0 and this day's index. The highlight
            // lasts until the next bind or resetActionBarButtons.
            addActivity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setButtonColor(journey, addActivity, true);
                    journeyActivity.goActivityCardEdition(journey.id, 0, dayIndex);
                }
            });
            addSite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setButtonColor(journey, addSite, true);
                    journeyActivity.goSiteCardEdition(journey.id, 0, dayIndex);
                }
            });
            addTransport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setButtonColor(journey, addTransport, true);
                    journeyActivity.goTransportCardEdition(journey.id, 0, dayIndex);
                }
            });
            addRental.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setButtonColor(journey, addRental, true);
                    journeyActivity.goRentalCardEdition(journey.id, 0, dayIndex);
                }
            });

            // Applies the bind-time label state that drags later fall back to.
            showMessageEmpty(showMessageAtBindTime);
            // Filled last, from the forecast stored in the payload at build time.
            prepareWeather(weatherToday);
        }

        private void showMessageEmpty(boolean show) {
            if (show) {
                labelEmpty.setVisibility(View.VISIBLE);
            } else {
                labelEmpty.setVisibility(View.GONE);
            }
        }

        /**
         * Flips the add menu between VISIBLE and GONE.
         */
        private void toggleButtonBar() {
            if (buttonBar.getVisibility() == View.GONE) {
                buttonBar.setVisibility(View.VISIBLE);
            } else {
                buttonBar.setVisibility(View.GONE);
            }
        }

        /**
         * Returns all five add buttons to the hollow, journey-coloured style.
         */
        private void resetButtonBarColors(Journey journey) {
            setButtonColor(journey, addDay, false);
            setButtonColor(journey, addActivity, false);
            setButtonColor(journey, addSite, false);
            setButtonColor(journey, addTransport, false);
            setButtonColor(journey, addRental, false);
        }
        /**
         * inverted gives a filled background with white text. Otherwise the background is hollow
         * and the text takes the journey's predominant colour.
         */
        private void setButtonColor(Journey journey, TextView view, boolean inverted) {
            if (inverted) {
                view.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.journey_button_background));
                view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.white));
            } else {
                view.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.journey_button_background_hollow));
                view.setTextColor(journey.getPredominantColorWithDefaultValue(view.getContext()));
            }

        }

        /**
         * A null forecast clears every weather field, so no stale values survive recycling.
         * Temperatures get a leading space and the degree sign: a tempMin of 12 shows as " 12°".
         */
        private void prepareWeather(WeatherToday weatherToday) {
            if (weatherToday == null) {
                weatherIcon.setText(null);
                weatherDescription.setText(null);
                weatherLabelMin.setText(null);
                weatherLabelMax.setText(null);
                weatherValueMin.setText(null);
                weatherValueMax.setText(null);
            } else {
                weatherIcon.setFromCode(weatherToday.code);
                weatherDescription.setText(Misc.capitalizeFirstLetter(weatherToday.description));
                weatherLabelMin.setText(weatherLabelMin.getContext().getString(R.string.weather_label_min));
                weatherLabelMax.setText(weatherLabelMax.getContext().getString(R.string.weather_label_max));
                weatherValueMin.setText(" " + weatherToday.tempMin + TEMPERATURE_UNIT);
                weatherValueMax.setText(" " + weatherToday.tempMax + TEMPERATURE_UNIT);
            }
        }
    }

    /**
     * Day card row with time range, title, icon, price, status, place labels, link and note icons,
     * and for site cards a crossroad description and vignette. The bound card and activity are
     * kept for onItemClicked.
     */
    public static class DayCardViewHolder extends DragItemAdapter.ViewHolder {

        private View lineView;
        private TextView time;
        private TextView titleView;
        private CardIcoView cardIcoView;
        private View linkIco;
        private View noteIco;
        private PriceView priceView;
        private StatusView statusView;
        private PlaceLabelView placeLabel1View;
        private PlaceLabelView placeLabel2View;
        private View optionsContainer;

        private ImageView       crossroadVignette;
        private View            crossroadVignetteContainer;
        private TextView        crossroadDescription;
        private JourneyActivity journeyActivity;
        private Card            card;

        /**
         * Only this holder passes true as the third base constructor argument, and day cards are
         * also the only rows canDragItemAtPosition accepts.
         */
        DayCardViewHolder(View v) {
            super(v, R.id.day_container, true);
            lineView        = v.findViewById(R.id.day_card_line);
            time            = (TextView) v.findViewById(R.id.card_time);
            titleView       = (TextView) v.findViewById(R.id.card_title);
            cardIcoView     = (CardIcoView) v.findViewById(R.id.card_picto);
            linkIco         = v.findViewById(R.id.card_link);
            noteIco         = v.findViewById(R.id.card_note);
            priceView       = (PriceView) v.findViewById(R.id.card_price);
            statusView      = (StatusView) v.findViewById(R.id.card_status);
            placeLabel1View = (PlaceLabelView) v.findViewById(R.id.card_place_label_1);
            placeLabel2View = (PlaceLabelView) v.findViewById(R.id.card_place_label_2);
            optionsContainer= v.findViewById(R.id.card_options_container);

            crossroadVignette = (ImageView) v.findViewById(R.id.card_vignette);
            crossroadVignetteContainer = v.findViewById(R.id.card_vignette_container);
            crossroadDescription = (TextView) v.findViewById(R.id.card_description);
        }

        /**
         * A null card is accepted: status gets null, price and icon receive the null card, and
         * time and place labels stay empty.
         */
        void bind(final JourneyActivity journeyActivity, final Card card, Currency currency, String cardSpreadInfo) {
            this.journeyActivity = journeyActivity;
            this.card = card;

            // Time comes first. Its text depends on the card type and the spread.
            prepareTime(card, cardSpreadInfo);
            if (card != null) {
                titleView.setText(card.getDisplayTitle(cardSpreadInfo));
                statusView.prepare(card.status, false);
            } else {
                statusView.prepare(null, false);
            }
            // Currency may be null when the card's currency id was not found in the cache.
            priceView.prepare(card, currency);

            cardIcoView.prepare(card);

            // The link icon and its listener are set or cleared together.
            if (card != null
                    && card.url != null
                    && !card.url.isEmpty()) {
                linkIco.setVisibility(View.VISIBLE);
                linkIco.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        journeyActivity.openLink(card.url);
                    }
                });
            } else {
                linkIco.setVisibility(View.GONE);
                linkIco.setOnClickListener(null);
            }

            // The note icon only signals that a description exists; it has no listener.
            if (card != null
                    && card.description != null
                    && !card.description.isEmpty()) {
                noteIco.setVisibility(View.VISIBLE);
            } else {
                noteIco.setVisibility(View.GONE);
            }

            // Site cards and any other type leave all four values null, so both labels are
            // prepared with null.
            String textLabelP1 = null;
            String textPlaceP1 = null;
            String textLabelP2 = null;
            String textPlaceP2 = null;

            //  Location
            if (card != null) {
                // Activities show one place. Transports show a start and a finish place for the
                // shown leg. Rentals show one place for the shown end.
                if (card.isTypeActivity()) {
                    textLabelP1 = journeyActivity.getString(R.string.journey_card_place_label_place);
                    textPlaceP1 = card.startInLocationName;
                } else if (card.isTypeTransport()) {
                    textLabelP1 = journeyActivity.getString(R.string.journey_card_place_label_start);
                    textLabelP2 = journeyActivity.getString(R.string.journey_card_place_label_finish);
                    // For transport, start and both show the start leg's in and out places, and
                    // finish shows the finish leg's. Any other spread leaves the places null.
                    switch (cardSpreadInfo) {
                        case "start":
                            textPlaceP1 = card.startInLocationName;
                            textPlaceP2 = card.startOutLocationName;
                            break;
                        case "finish":
                            textPlaceP1 = card.finishInLocationName;
                            textPlaceP2 = card.finishOutLocationName;
                            break;
                        case "both":
                            textPlaceP1 = card.startInLocationName;
                            textPlaceP2 = card.startOutLocationName;
                            break;
                    }
                } else if (card.isTypeRental()) {
                    textLabelP1 = journeyActivity.getString(R.string.journey_card_place_label_place);
                    // A rental shows its pickup place on the start or both day and its return
                    // place on the finish day.
                    switch (cardSpreadInfo) {
                        case "start":
                            textPlaceP1 = card.startInLocationName;
                            break;
                        case "finish":
                            textPlaceP1 = card.finishInLocationName;
                            break;
                        case "both":
                            textPlaceP1 = card.startInLocationName;
                            break;
                    }
                }
            }
            // Both labels are prepared before autoShowHideFlexBox reads their visibility.
            placeLabel1View.prepare(textLabelP1, textPlaceP1);
            placeLabel2View.prepare(textLabelP2, textPlaceP2);

            // Must run after the price, status and label views are prepared, since it reads their
            // visibility.
            autoShowHideFlexBox();
            lineView.setBackground(ContextCompat.getDrawable(journeyActivity, R.drawable.journey_element_background));

            setDescription(card);
        }

        /**
         * Hides the options row only when all four of its child views are GONE.
         */
        private void autoShowHideFlexBox() {
            if (priceView.getVisibility() == View.GONE
            &&  statusView.getVisibility() == View.GONE
            &&  placeLabel1View.getVisibility() == View.GONE
            &&  placeLabel2View.getVisibility() == View.GONE) {
                optionsContainer.setVisibility(View.GONE);
            } else {
                optionsContainer.setVisibility(View.VISIBLE);
            }

        }

        /**
         * Opens the editor matching the card's type with the card's own id and -1 as day index.
         * Types not listed do nothing.
         */
        @Override
        public void onItemClicked(View view) {
            if (card != null
                    && journeyActivity != null) {
                if (card.isTypeTransport()) {
                    journeyActivity.goTransportCardEdition(card.journeyId, card.id, -1);
                } else if (card.isTypeActivity()) {
                    journeyActivity.goActivityCardEdition(card.journeyId, card.id, -1);
                } else if (card.isTypeSite()) {
                    journeyActivity.goSiteCardEdition(card.journeyId, card.id, -1);
                } else if (card.isTypeRental()) {
                    journeyActivity.goRentalCardEdition(card.journeyId, card.id, -1);
                }
            }
        }

        /**
         * Vibrates, then lets the base class handle the long click.
         */
        @Override
        public boolean onItemLongClicked(View view) {
            Device.vibrateQuickly(view.getContext());
            return super.onItemLongClicked(view);
        }

        /**
         * Builds the time text from an optional start and end. Start alone shows start. End alone
         * shows end bare when considerNoEndMention is set, and the until template otherwise. Both
         * use the from-to template. Empty text hides the view with INVISIBLE, keeping its space.
         */
        private void setTime(String timeStart, String timeEnd, boolean considerNoEndMention) {
            String displayText = "";
            if (timeStart == null
            ||  timeStart.isEmpty()) {
                if (timeEnd == null
                ||  timeEnd.isEmpty()) {
                    displayText = "";
                } else {
                    if (considerNoEndMention) {
                        displayText = timeEnd;
                    } else {
                        displayText = Lang.t(time.getContext().getString(R.string.journey_time_until), "until", timeEnd);
                    }
                }
            } else {
                if (timeEnd == null
                ||  timeEnd.isEmpty()) {
                    displayText = timeStart;
                } else {
                    // Template keys are from and to, for example 09:00 and 11:00 for a morning
                    // activity.
                    Map<String, String> params = new HashMap<>();
                    params.put("from", timeStart);
                    params.put("to"  , timeEnd);
                    displayText = Lang.t(time.getContext().getString(R.string.journey_time_from_to), params);
                }
            }

            // INVISIBLE rather than GONE keeps every card's layout aligned whether or not a time
            // is shown.
            if (displayText.isEmpty()) {
                time.setVisibility(View.INVISIBLE);
            } else {
                time.setText(displayText);
                time.setVisibility(View.VISIBLE);
            }

        }

        /**
         * Picks start and end strings per card type and spread. Transports use the in and out
         * times of the shown leg, sites and activities startIn to startOut, accommodations startIn
         * to finishIn, and rentals startIn, finishIn or both according to the spread.
         */
        private void prepareTime(Card card, String cardSpreadInfo) {
            String displayTimeStart = null;
            String displayTimeEnd = null;
            // Set only for a rental's finish day.
            boolean considerNoEndMention = false;
            if (card != null) {
                switch (card.type) {
                    case "transport":
                        switch (cardSpreadInfo) {
                            case "start":
                                displayTimeStart = extractFromStartIn(card);
                                displayTimeEnd   = extractFromStartOut(card);
                                break;
                            case "finish":
                                displayTimeStart = extractFromFinishIn(card);
                                displayTimeEnd   = extractFromFinishOut(card);
                                break;
                            case "both":
                                displayTimeStart = extractFromStartIn(card);
                                displayTimeEnd   = extractFromStartOut(card);
                                break;
                        }
                        break;

                    case "site":
                    case "activity":
                        displayTimeStart = extractFromStartIn(card);
                        displayTimeEnd   = extractFromStartOut(card);
                        break;

                    case "accommodation":
                        displayTimeStart = extractFromStartIn(card);
                        displayTimeEnd   = extractFromFinishIn(card);
                        break;

                    // On a rental's start day only the start shows, and on the both day the start
                    // and end show together.
                    case "rental":
                        switch (cardSpreadInfo) {
                            case "start":
                                displayTimeStart = extractFromStartIn(card);
                                break;
                            case "finish":
                                // On a rental's finish day only the end is shown, and it appears
                                // bare rather than in the until template.
                                considerNoEndMention = true;
                                displayTimeEnd = extractFromFinishIn(card);
                                break;
                            case "both":
                                displayTimeStart = extractFromStartIn(card);
                                displayTimeEnd   = extractFromFinishIn(card);
                                break;
                        }
                        break;
                }
            }
            setTime(displayTimeStart, displayTimeEnd, considerNoEndMention);
        }

        /**
         * Each of these extractors prefers the period when one is set and otherwise formats the
         * exact time.
         */
        private String extractFromStartIn(Card card) {
            if (card.startInPeriod != null) {
                return TimePeriodView.formatPeriod(time.getContext(), card.startInPeriod);
            } else {
                return TimePeriodView.formatTime(card.startInAt);
            }
        }

        private String extractFromStartOut(Card card) {
            if (card.startOutPeriod != null) {
                return TimePeriodView.formatPeriod(time.getContext(), card.startOutPeriod);
            } else {
                return TimePeriodView.formatTime(card.startOutAt);
            }
        }

        private String extractFromFinishIn(Card card) {
            if (card.finishInPeriod != null) {
                return TimePeriodView.formatPeriod(time.getContext(), card.finishInPeriod);
            } else {
                return TimePeriodView.formatTime(card.finishInAt);
            }
        }

        private String extractFromFinishOut(Card card) {
            if (card.finishOutPeriod != null) {
                return TimePeriodView.formatPeriod(time.getContext(), card.finishOutPeriod);
            } else {
                return TimePeriodView.formatTime(card.finishOutAt);
            }
        }

        /**
         * Clears the crossroad views first, so a recycled holder never keeps another card's
         * description or vignette.
         */
        private void setDescription(Card card) {
            crossroadDescription.setVisibility(View.GONE);
            crossroadDescription.setText(null);
            crossroadVignetteContainer.setVisibility(View.GONE);
            crossroadVignette.setImageDrawable(null);

            if (card != null) {
                //  Only site cards with an active crossroad show its description and vignette
                if (card.isTypeSite()) {
                    JSONObject jsonObject = card.getJSONObjectStartInCrossroad();
                    if (jsonObject != null
                            && jsonObject.length() > 0) {
                        try {
                            // Nothing is shown unless status is active. A JSON error partway
                            // through keeps whatever was already made visible.
                            if ("active".equals(Misc.getStrOrThrow(jsonObject, "status"))) {
                                String description = Misc.getStrOrNullFromSubJsonObject(jsonObject, "info", "description");
                                if (description != null && !description.isEmpty()) {
                                    crossroadDescription.setVisibility(View.VISIBLE);
                                    crossroadDescription.setText(description);
                                }
                                // The vignette needs a non-empty URL, and its colour is passed
                                // along for the image helper's failure case.
                                String vignetteUrl = Misc.getStrOrNull(jsonObject, "vignetteUrl");
                                if (vignetteUrl != null && !vignetteUrl.isEmpty()) {
                                    String vignetteColor = Misc.getStrOrNullAndThrowIfAbsent(jsonObject, "vignetteColor");
                                    crossroadVignetteContainer.setVisibility(View.VISIBLE);
                                    // A vignette also makes the description view visible, even
                                    // when the description is empty.
                                    crossroadDescription.setVisibility(View.VISIBLE);
                                    ImageHelper.displayWithColorOnFail(vignetteUrl, crossroadVignette, vignetteColor);
                                    // URL and colour are stored on the view so DayCardDragItem can
                                    // load the same vignette in the drag view.
                                    crossroadVignette.setTag(new Pair(vignetteUrl, vignetteColor));
                                }
                            }
                        } catch (JSONException e) {
                            // Logs the card id and the raw crossroad JSON, then the exception.
                            ErrorHelper.notice("Malformed json in card:" + card.id + " : " + jsonObject.toString());
                            ErrorHelper.notice(e);
                        }
                    }
                }
            }

        }



    }

    /**
     * Night row between two days. Tapping it opens the night editor for its index.
     */
    public static class NightCardViewHolder extends DragItemAdapter.ViewHolder {
        private View cardContainer;
        private View lineView;
        private TextView ico;
        private TextView titleView;
        private PriceView priceView;
        private StatusView statusView;
        private View linkIco;
        private View noteIco;
        private View optionsContainer;

        NightCardViewHolder(View v) {
            super(v, R.id.night_card_container, false);
            cardContainer = v.findViewById(R.id.night_card_card_container);
            lineView      = v.findViewById(R.id.night_card_line);
            ico           = (TextView) v.findViewById(R.id.night_card_ico);
            titleView     = (TextView) v.findViewById(R.id.night_card_title);
            priceView     = (PriceView) v.findViewById(R.id.night_card_price);
            statusView    = (StatusView) v.findViewById(R.id.night_card_status);
            linkIco       = v.findViewById(R.id.night_card_link);
            noteIco       = v.findViewById(R.id.night_card_note);
            optionsContainer=v.findViewById(R.id.night_options_container);
        }

        /**
         * Every bind sets each view's state, so a recycled holder keeps nothing from a previous
         * night.
         */
        void bind(final JourneyActivity journeyActivity, final Journey journey, final Card card, final Currency currency, final int nightIndex) {
            Context context = titleView.getContext();

            // Without a titled card, a light grey prompt replaces the title.
            if (card != null
                    && card.title != null
                    && !card.title.isEmpty()) {
                titleView.setText(card.title);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.grey_dark));
            } else {
                titleView.setText(context.getString(R.string.journey_night_label_set_title));
                titleView.setTextColor(ContextCompat.getColor(context, R.color.grey_light));
            }

            if (card != null) {
                statusView.prepare(card.status, false);
            } else {
                statusView.prepare(null, false);
            }

            if (card != null
                    && card.url != null
                    && !card.url.isEmpty()) {
                linkIco.setVisibility(View.VISIBLE);
                linkIco.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        journeyActivity.openLink(card.url);
                    }
                });
            } else {
                linkIco.setVisibility(View.GONE);
                linkIco.setOnClickListener(null);
            }

            if (card != null
                    && card.description != null
                    && !card.description.isEmpty()) {
                noteIco.setVisibility(View.VISIBLE);
            } else {
                noteIco.setVisibility(View.GONE);
            }

            priceView.prepare(card, currency);

            // The whole card container opens the editor, including when the night has no card.
            cardContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(journeyActivity, journey, card, nightIndex);
                }
            });

            // The night icon takes the journey's predominant colour.
            ico.setTextColor(journey.getPredominantColorWithDefaultValue(journeyActivity));

            // Only price and status decide whether the options row is shown.
            if (priceView.getVisibility() == View.GONE
                &&  statusView.getVisibility() == View.GONE ) {
                optionsContainer.setVisibility(View.GONE);
            } else {
                optionsContainer.setVisibility(View.VISIBLE);
            }

            lineView.setBackground(ContextCompat.getDrawable(journeyActivity, R.drawable.journey_element_background));
        }

        /**
         * Passes card id 0 when the night has no card.
         */
        private void showMenu(final CommonActivity commonActivity, Journey journey, Card card, int nightIndex) {
            int cardId = 0;
            if (card != null) {
                cardId = card.id;
            }
            commonActivity.goNightEdition(journey.id, cardId, nightIndex);
        }
    }

    /**
     * Closing row whose two controls both add a day.
     */
    public static class FooterViewHolder extends DragItemAdapter.ViewHolder {
        private View addButton;
        private View plusButton;
        private View plusButtonBackground;
        FooterViewHolder(View v) {
            super(v, R.id.journey_footer_container, false);
            addButton  = v.findViewById(R.id.journey_footer_button_add_day);
            plusButton = v.findViewById(R.id.journey_footer_plus);
            plusButtonBackground = v.findViewById(R.id.journey_footer_plus_background_container);
        }

        /**
         * A single listener is shared by both buttons, so they behave the same.
         */
        void bind(final JourneyActivity journeyActivity) {
            View.OnClickListener addDayListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 is passed as the day index, with no cancel callback.
                    journeyActivity.addDay(-1, null);
                }
            };

            addButton.setOnClickListener(addDayListener);
            plusButton.setOnClickListener(addDayListener);

            addButton.setBackground(ContextCompat.getDrawable(journeyActivity, R.drawable.journey_button_background));
            plusButtonBackground.setBackground(ContextCompat.getDrawable(journeyActivity, R.drawable.journey_bubble_background));
        }
    }

    private static class InnerSeparatorViewHolder extends DragItemAdapter.ViewHolder {

        private View lineView;

        InnerSeparatorViewHolder(View v) {
            super(v, R.id.journey_inner_separator_container, false);

            lineView = v.findViewById(R.id.journey_inner_separator_line);
        }

        /**
         * Only the line background is set. The separator carries no data.
         */
        void bind() {
            lineView.setBackground(ContextCompat.getDrawable(lineView.getContext(), R.drawable.journey_element_background));
        }
    }

    /**
     * Floating view shown while a day card is dragged. Its content is copied from the clicked
     * row's views instead of being rebound from a Card, so it shows what the row showed.
     */
    public static class DayCardDragItem extends DragItem {

        public DayCardDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // The drag view drops the row's line and time and takes the draggable background.
            dragView.findViewById(R.id.day_container).setBackground(null);
            dragView.findViewById(R.id.day_card_line).setVisibility(View.INVISIBLE);
            dragView.findViewById(R.id.card_time).setVisibility(View.INVISIBLE);
            dragView.findViewById(R.id.day_card_container).setBackground(ContextCompat.getDrawable(dragView.getContext(), R.drawable.journey_draggable_element_background));

            // Icon and title text are copied verbatim from the clicked row.
            String picto = ((CardIcoView) clickedView.findViewById(R.id.card_picto)).getText().toString();
            ((CardIcoView) dragView.findViewById(R.id.card_picto)).setText(picto);

            String title = ((TextView) clickedView.findViewById(R.id.card_title)).getText().toString();
            ((TextView) dragView.findViewById(R.id.card_title)).setText(title);

            // The note and link icons keep the row's visibility.
            dragView.findViewById(R.id.card_note).setVisibility(clickedView.findViewById(R.id.card_note).getVisibility());
            dragView.findViewById(R.id.card_link).setVisibility(clickedView.findViewById(R.id.card_link).getVisibility());

            // Price moves across through its export and import pair of methods.
            String priceExport = ((PriceView) clickedView.findViewById(R.id.card_price)).exportValue();
            ((PriceView) dragView.findViewById(R.id.card_price)).importValue(priceExport);

            // Status is copied by text and background. An empty text hides it in the drag view.
            StatusView statusView = clickedView.findViewById(R.id.card_status);
            String statusValue = statusView.getTextValue();
            Drawable background = statusView.getBackground();
            StatusView statusDragView = dragView.findViewById(R.id.card_status);
            if (!statusValue.isEmpty()) {
                statusDragView.setTextValue(statusValue);
                statusDragView.setVisibility(View.VISIBLE);
                statusDragView.setBackground(background);
            } else {
                statusDragView.setVisibility(View.GONE);
            }

            // Both place labels move across through their export objects.
            PlaceLabelView.PlaceLabelExport placeLabel1 = ((PlaceLabelView) clickedView.findViewById(R.id.card_place_label_1)).exportValue();
            ((PlaceLabelView) dragView.findViewById(R.id.card_place_label_1)).importValue(placeLabel1);
            PlaceLabelView.PlaceLabelExport placeLabel2 = ((PlaceLabelView) clickedView.findViewById(R.id.card_place_label_2)).exportValue();
            ((PlaceLabelView) dragView.findViewById(R.id.card_place_label_2)).importValue(placeLabel2);
            // The options row mirrors the row's visibility, so it stays hidden when the row hid
            // it.
            dragView.findViewById(R.id.card_options_container).setVisibility(clickedView.findViewById(R.id.card_options_container).getVisibility());

            // Description text and visibility come from the clicked row.
            TextView descriptionDragView = (TextView) clickedView.findViewById(R.id.card_description);
            TextView description    = ((TextView) dragView.findViewById(R.id.card_description));
            description.setText(descriptionDragView.getText().toString());
            description.setVisibility(descriptionDragView.getVisibility());
            ImageView vignetteDragView = (ImageView) clickedView.findViewById(R.id.card_vignette);
            ImageView vignette         = (ImageView) dragView.findViewById(R.id.card_vignette);
            // The vignette is loaded again from the Pair tag set by setDescription, and only when
            // both the URL and the colour are non-empty strings.
            Object tag = vignetteDragView.getTag();
            if (tag != null
            &&  tag instanceof Pair) {
                Pair vignetteInfo = (Pair) tag;
                if (vignetteInfo.first != null
                && !((String) vignetteInfo.first).isEmpty()
                &&  vignetteInfo.second != null
                && !((String) vignetteInfo.second).isEmpty()) {
                    ImageHelper.displayWithColorOnFail((String) vignetteInfo.first, vignette, (String) vignetteInfo.second);
                }
            }
            // Container visibility mirrors the row, so a card without a vignette shows none while
            // dragging.
            dragView.findViewById(R.id.card_vignette_container).setVisibility(clickedView.findViewById(R.id.card_vignette_container).getVisibility());

        }

    }

}
