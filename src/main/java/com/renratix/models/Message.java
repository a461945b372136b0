/*
 * Message record for a trip whose bubble and location are kept as raw JSON strings. getJSONBubble
 * and getJSONLocation parse those strings on every call and return an empty object, logging a
 * warning, when the text is null or unparsable. The bubble accessors read keys from that parsed
 * object with fallbacks: -1 for distance, today's day and month for the absolute date, and
 * Misc.getStrOrNull for strings. errorAtParsing starts false and changes only through
 * setErrorAtParsing.
 */
package com.renratix.models;

import com.renratix.helpers.BubbleIconHelper;
import com.renratix.helpers.DateHelper;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Misc;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    public int id;
    public int tripId;
    public String type;
    public int position;
    public int answer;
    public String status;
    public int authorId;
    /**
     * Kept as an int, and isEditable treats any non-zero value as editable.
     */
    public int editable;
    public String title;
    public String text;
    /**
     * Raw JSON object text, read through getJSONBubble and each bubble accessor.
     */
    private String bubble;
    /**
     * Raw JSON object text, read through getJSONLocation.
     */
    private String location;
    private boolean errorAtParsing = false;

    public Message(
            int id,
            int tripId,
            String type,
            int position,
            int answer,
            String status,
            int authorId,
            int editable,
            String title,
            String text) {

        this.id = id;
        this.tripId = tripId;
        this.type = type;
        this.position = position;
        this.answer = answer;
        this.status = status;
        this.authorId = authorId;
        this.editable = editable;
        this.title = title;
        this.text = text;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getBubble() {
        return bubble;
    }

    public void setBubble(String bubble) {
        this.bubble = bubble;
    }

    /**
     * Each call parses a fresh object, so changes to the result are lost unless written back with
     * setJSONLocation. The warning here omits the raw text.
     */
    public JSONObject getJSONLocation() {
        if (location == null) {
            return new JSONObject();
        } else {
            try {
                return new JSONObject(location);
            } catch (JSONException e) {
                ErrorHelper.warning("Stored json cannot be parsed.");
                ErrorHelper.warning(e);
                return new JSONObject();
            }
        }
    }

    /**
     * Stores the object's string form, and a null argument throws NullPointerException.
     */
    public void setJSONLocation(JSONObject locationJSON) {
        location = locationJSON.toString();
    }

    /**
     * Every bubble accessor goes through this, so each one re-parses the stored string.
     */
    public JSONObject getJSONBubble() {
        if (bubble == null) {
            return new JSONObject();
        } else {
            try {
                return new JSONObject(bubble);
            } catch (JSONException e) {
                ErrorHelper.warning("Stored json cannot be parsed.");
                ErrorHelper.warning(e);
                return new JSONObject();
            }
        }
    }

    /**
     * Stores the object's string form, and a null argument throws NullPointerException.
     */
    public void setJSONBubble(JSONObject bubbleJSON) {
        bubble = bubbleJSON.toString();
    }

    /**
     * Returns true whenever an "icon" key exists, even if its value is empty or JSON null.
     */
    public boolean hasIconBubble() {
        return getJSONBubble().has("icon");
    }

    /**
     * Passes whatever Misc.getStrOrNull returns for "icon" to BubbleIconHelper, so a missing icon
     * yields that helper's result for it.
     */
    public int getIconResId() {
        return BubbleIconHelper.getIdResourceByName(Misc.getStrOrNull(getJSONBubble(), "icon"));
    }

    @Override
    public String toString() {
        String toStr = "";
        toStr += "id:" + id + " | ";
        toStr += "tripId:" + tripId + " | ";
        toStr += "type:" + type + " | ";
        toStr += "position:" + position + " | ";
        toStr += "answer:" + answer + " | ";
        toStr += "status:" + status + " | ";
        toStr += "authorId:" + authorId + " | ";
        toStr += "editable:" + editable + " | ";
        toStr += "title:" + title + " | ";
        toStr += "text:" + text + " | ";
        toStr += "bubble:" + bubble + " | ";
        toStr += "location:" + location;
        return toStr;
    }

    /**
     * Any non-zero value counts, so both 1 and -1 give true.
     */
    public boolean isEditable() {
        return (editable != 0);
    }

    /**
     * Falls back to -1 when the key is missing, the same unset value Draft uses for
     * bubbleDistance.
     */
    public int getBubbleDistance() {
        return Misc.getIntFromJSONObject(getJSONBubble(), "distance", -1, true);
    }

    public String getBubbleRelativeDay() {
        return Misc.getStrOrNull(getJSONBubble(), "day1");
    }

    public String getBubbleRelativePeriod() {
        return Misc.getStrOrNull(getJSONBubble(), "period");
    }

    public String getBubbleRelativeDay1() {
        return Misc.getStrOrNull(getJSONBubble(), "day1");
    }

    public String getBubbleRelativeDay2() {
        return Misc.getStrOrNull(getJSONBubble(), "day2");
    }

    /**
     * Falls back to today's day from DateHelper, so a bubble with no "day" key reads as today.
     */
    public int getBubbleAbsoluteDay() {
        return Misc.getIntFromJSONObject(getJSONBubble(), "day", DateHelper.getDayNow(), true);
    }

    /**
     * Falls back to DateHelper.getMonthNow() + 1, the same month form that Draft.isEmpty compares
     * against.
     */
    public int getBubbleAbsoluteMonth() {
        return Misc.getIntFromJSONObject(getJSONBubble(), "month", DateHelper.getMonthNow() + 1,true);
    }

    public void setErrorAtParsing(boolean errorAtParsing) {
        this.errorAtParsing = errorAtParsing;
    }

    public boolean hasErrorAtParsing() {
        return errorAtParsing;
    }
}
