/*
 * Draft tied to a trip id and, when messageId is positive, to an existing message. It holds a
 * title, content markup, a location and "bubble" settings for distance, absolute day and month,
 * relative period and icon. The short constructor starts a fresh draft with -1 sentinels and the
 * current time, while the long one restores every field as given. isEmpty tells whether anything
 * beyond those defaults is set, getFunctionalTitle builds a display label from string resources,
 * and locationId and locationZoom decide getLocationMode and areKnownCoordinates.
 */
package com.renratix.models;

import android.content.Context;

import com.renratix.R;
import com.renratix.helpers.BubbleIconHelper;
import com.renratix.helpers.DateHelper;

public class Draft {

    /**
     * This separator goes between fields in the single-line toString.
     */
    private static final String SEPARATOR = " | ";

    /**
     * A new draft gets 0 here from the short constructor.
     */
    public int id;
    public int tripId;
    /**
     * Holds epoch milliseconds as a decimal string, written by setDateNow.
     */
    public String date;
    public String title;
    public String content;

    /**
     * -1 means no location is chosen, and getLocationMode treats any positive value as mode 1.
     */
    public long locationId;
    public String locationPlace;
    /**
     * Latitude and longitude start at 0 and only count once locationZoom is non-zero, since
     * areKnownCoordinates looks at the zoom alone.
     */
    public double locationLatitude;
    public double locationLongitude;
    public int locationZoom;

    /**
     * -1 means no distance is set, and isEmpty requires exactly -1.
     */
    public int bubbleDistance;

    /**
     * -1 means unset, and isEmpty also treats today's day from DateHelper as empty.
     */
    public int bubbleAbsDay;
    /**
     * isEmpty compares this with DateHelper.getMonthNow() + 1, so stored months sit one above that
     * helper's value.
     */
    public int bubbleAbsMonth;

    public String bubbleRelDay;
    public String bubbleRelPeriod;
    public String bubbleRelDay1;
    public String bubbleRelDay2;

    /**
     * Icon resource name resolved through BubbleIconHelper, where null or empty means no icon (see
     * hasIcon).
     */
    public String bubbleIconName;

    /**
     * A value above 0 selects the message-draft title prefix in getFunctionalTitle.
     */
    public int messageId;

    /**
     * Starts a new draft: id is 0, date is now, and the location and bubble numbers take their
     * unset values. Title, content, place and every relative or icon string stay null, so a fresh
     * draft passes isEmpty.
     */
    public Draft(int tripId, int messageId) {

        id = 0;
        this.tripId = tripId;
        setDateNow();

        locationId = -1;
        bubbleDistance = -1;
        bubbleAbsDay = -1;
        bubbleAbsMonth = -1;
        // Zoom 0 keeps areKnownCoordinates false, so these zero coordinates are not taken as a
        // real position.
        locationLatitude = 0;
        locationLongitude = 0;
        locationZoom = 0;

        this.messageId = messageId;
    }

    /**
     * Sets every field exactly as passed, with no defaults, validation or date refresh. Note that
     * latitude, longitude and zoom come after bubbleIconName in the argument order.
     */
    public Draft(
            int id,
            int tripId,
            String date,
            String title,
            String content,
            long locationId,
            String locationPlace,
            int bubbleDistance,
            int bubbleAbsDay,
            int bubbleAbsMonth,
            String bubbleRelDay,
            String bubbleRelPeriod,
            String bubbleRelDay1,
            String bubbleRelDay2,
            String bubbleIconName,
            double locationLatitude,
            double locationLongitude,
            int locationZoom,
            int messageId) {

        this.id = id;
        this.tripId = tripId;
        this.date = date;
        this.title = title;
        this.content = content;
        this.locationId = locationId;
        this.locationPlace = locationPlace;
        this.bubbleDistance = bubbleDistance;
        this.bubbleAbsDay = bubbleAbsDay;
        this.bubbleAbsMonth = bubbleAbsMonth;
        this.bubbleRelDay = bubbleRelDay;
        this.bubbleRelPeriod = bubbleRelPeriod;
        this.bubbleRelDay1 = bubbleRelDay1;
        this.bubbleRelDay2 = bubbleRelDay2;
        this.bubbleIconName = bubbleIconName;
        this.locationLatitude = locationLatitude;
        this.locationLongitude = locationLongitude;
        this.locationZoom = locationZoom;

        this.messageId = messageId;
    }

    @Override
    public String toString() {
        String toStr = "";
        toStr += "id:" + id + SEPARATOR;
        toStr += "tripId:" + tripId + SEPARATOR;
        toStr += "date:" + date + SEPARATOR;
        toStr += "title:" + title + SEPARATOR;
        toStr += "content:" + content + SEPARATOR;
        toStr += "locationId:" + locationId + SEPARATOR;
        toStr += "locationPlace:" + locationPlace + SEPARATOR;
        toStr += "bubbleDistance:" + bubbleDistance + SEPARATOR;
        toStr += "bubbleAbsDay:" + bubbleAbsDay + SEPARATOR;
        toStr += "bubbleAbsMonth:" + bubbleAbsMonth + SEPARATOR;
        toStr += "bubbleRelDay:" + bubbleRelDay + SEPARATOR;
        toStr += "bubbleRelPeriod:" + bubbleRelPeriod + SEPARATOR;
        toStr += "bubbleRelDay1:" + bubbleRelDay1 + SEPARATOR;
        toStr += "bubbleRelDay2:" + bubbleRelDay2 + SEPARATOR;
        toStr += "bubbleIconName:" + bubbleIconName + SEPARATOR;
        toStr += "locationLatitude:" + locationLatitude + SEPARATOR;
        toStr += "locationLongitude:" + locationLongitude + SEPARATOR;
        toStr += "locationZoom:" + locationZoom + SEPARATOR;
        toStr += "messageId:" + messageId;
        return toStr;
    }

    /**
     * Returns true only if every condition holds: no non-blank title, content that is null, empty
     * or one of the listed blank markups, no place, unknown coordinates, no distance, no relative
     * day, period or icon. Absolute day and month also count as empty when they equal today, so a
     * draft holding only today's date is still empty.
     */
    public boolean isEmpty() {

        // title is trimmed, so "   " counts as empty, but content is compared exactly, so "<p>
        // </p>" makes the draft non-empty. The date checks read the current date on each call, so
        // the same draft can turn non-empty once the day changes.
        return (((title == null) || (title.trim().isEmpty())) &&
                ((content == null) ||
                        content.isEmpty() ||
                        (content.equals("<main></main>")) ||
                        (content.equals("<main><p></p></main>")) ||
                        (content.equals("<p></p>")) ||
                        (content.equals("<main><p></p><figure interactive=\"true\" " +
                                "size=\"compressed\" style=\"default\" " +
                                "density=\"weak\"></figure></main>"))) &&
                ((locationPlace == null) || locationPlace.isEmpty()) &&
                (!areKnownCoordinates()) &&
                (bubbleDistance == -1) &&
                ((bubbleAbsDay == -1) || (bubbleAbsDay == DateHelper.getDayNow())) &&
                ((bubbleAbsMonth == -1) || (bubbleAbsMonth == DateHelper.getMonthNow() + 1)) &&
                ((bubbleRelDay == null) || bubbleRelDay.isEmpty()) &&
                ((bubbleRelPeriod == null) || bubbleRelPeriod.isEmpty()) &&
                ((bubbleRelDay1 == null) || bubbleRelDay1.isEmpty()) &&
                ((bubbleRelDay2 == null) || bubbleRelDay2.isEmpty()) &&
                ((bubbleIconName == null) || bubbleIconName.isEmpty()));
    }

    /**
     * Builds prefix plus a space plus the title. The prefix is the message-draft label when
     * messageId > 0 and the new-draft label otherwise. A null or empty title is replaced by the
     * generic draft label, but a title of spaces is kept as it is, unlike in isEmpty, which trims.
     */
    public String getFunctionalTitle(Context context) {

        String functionalTitle;

        if (messageId > 0) {
            functionalTitle = context.getString(R.string.trip_edition_label_message_draft_title) + " ";
        } else {
            functionalTitle = context.getString(R.string.trip_edition_label_new_draft_title) + " ";
        }

        if ((title != null) && (!title.isEmpty())) {
            functionalTitle += title;
        } else {
            functionalTitle += context.getString(R.string.trip_edition_label_draft_title);
        }

        return functionalTitle;
    }

    /**
     * Overwrites date with System.currentTimeMillis() as a decimal string, using the same format
     * as the short constructor.
     */
    public void setDateNow() {
        date = String.valueOf(System.currentTimeMillis());
    }

    /**
     * Checks only that a name is present; what getIconResId returns for an unknown name depends on
     * BubbleIconHelper.
     */
    public boolean hasIcon() {
        return ((bubbleIconName != null) && (!bubbleIconName.isEmpty()));
    }

    public int getIconResId() {
        return BubbleIconHelper.getIdResourceByName(bubbleIconName);
    }

    /**
     * Any non-zero zoom, negative included, counts as known coordinates, whatever the latitude and
     * longitude hold.
     */
    public boolean areKnownCoordinates() {
        return (locationZoom != 0);
    }

    /**
     * locationId wins over zoom. For example, id 5 with zoom 12 gives 1, id -1 with zoom 12 gives
     * 2, and id -1 with zoom 0 gives 0. Mode 2 needs a zoom above 0.
     */
    public int getLocationMode() {
        if (locationId > 0) {
            return 1;
        } else if (locationZoom > 0) {
            return 2;
        }

        return 0;
    }
}
