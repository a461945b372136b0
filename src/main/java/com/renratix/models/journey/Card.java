/*
 * Holds one card of a journey as a mutable record of public fields: a type checked against the
 * TYPE_ constants, a booking status, a cost, and four timed, located points (start in, start out,
 * finish in, finish out), plus transport round and mode. The auto title and the four crossroad
 * values are kept as private JSON text. The constructor never sets them, so they start null and
 * are filled only through their string or JSONObject setters. The getJSONObject readers parse that
 * text on every call and turn null or unparsable text into an empty object. getDisplayTitle relies
 * on this to fall back to an auto title, and toString renders every field as a boxed, multi-line
 * dump.
 */
package com.renratix.models.journey;

import com.renratix.helpers.ErrorHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Card {
    /**
     * Values that the isType methods compare type against. The field itself is a free string, so
     * it may hold other text or null.
     */
    public static final String TYPE_TRANSPORT = "transport";
    public static final String TYPE_ACTIVITY = "activity";
    public static final String TYPE_SITE = "site";
    public static final String TYPE_RENTAL = "rental";
    public static final String TYPE_ACCOMMODATION = "accommodation";

    /**
     * Possible status texts. STATUS_NONE has the same text as TRANSPORT_ROUND_NONE and
     * TRANSPORT_MODE_NONE, so the string alone doesn't say which field it came from.
     */
    public static final String STATUS_NONE = "none";
    public static final String STATUS_BOOKED = "booked";
    public static final String STATUS_PAID = "paid";
    public static final String STATUS_IN_SITU = "in-situ";
    public static final String STATUS_TO_BOOK = "to-book";
    public static final String STATUS_MAYBE = "maybe";
    public static final String STATUS_DEPOSIT = "deposit";

    /**
     * Period names that match the four *Period fields by name; nothing in this class checks those
     * fields against these values.
     */
    public static final String PERIOD_NIGHT = "night";
    public static final String PERIOD_MORNING = "morning";
    public static final String PERIOD_NOON = "noon";
    public static final String PERIOD_AFTERNOON = "afternoon";
    public static final String PERIOD_EVENING = "evening";

    /**
     * Texts for transportRound; like the other constant groups, they are not enforced by the
     * setters or the constructor.
     */
    public static final String TRANSPORT_ROUND_NONE = "none";
    public static final String TRANSPORT_ROUND_SINGLE = "single";
    public static final String TRANSPORT_ROUND_ROUND = "round";
    public static final String TRANSPORT_ROUND_MULTI = "multi";

    /**
     * Texts for transportMode, stored and compared as plain strings.
     */
    public static final String TRANSPORT_MODE_NONE = "none";
    public static final String TRANSPORT_MODE_WALK = "walk";
    public static final String TRANSPORT_MODE_BICYCLE = "bicycle";
    public static final String TRANSPORT_MODE_MOTORCYCLE = "motorcycle";
    public static final String TRANSPORT_MODE_CAR = "car";
    public static final String TRANSPORT_MODE_CAMPING_CAR = "camping-car";
    public static final String TRANSPORT_MODE_TAXI = "taxi";
    public static final String TRANSPORT_MODE_BUS = "bus";
    public static final String TRANSPORT_MODE_AIRPLANE = "airplane";
    public static final String TRANSPORT_MODE_TRAIN = "train";
    public static final String TRANSPORT_MODE_BOAT = "boat";
    public static final String TRANSPORT_MODE_OTHER = "other";

    public int journeyId;
    public int id;
    public String title;
    /**
     * getDisplayTitle checks this before title, so a non-empty value here hides both title and the
     * auto title.
     */
    public String priorityTitle;
    /**
     * JSON object text that maps keys to titles, read by getDisplayTitle only when priorityTitle
     * and title are both empty. It stays null until setAutoTitle or setJSONObjectAutoTitle runs.
     */
    private String autoTitle;
    public String description;
    public String url;
    public String type;

    public String status;
    public int cost;
    public int costCurrencyId;
    public String costReference;

    /**
     * Each of the four point groups has the same shape: a time string, a period, a day number, a
     * location name, private crossroad JSON text, a place id and latitude/longitude doubles.
     */
    public String startInAt;
    public String startInPeriod;
    public int startInDay;
    public String startInLocationName;
    /**
     * Private JSON text, reachable only through the accessors below; the constructor leaves it
     * null.
     */
    private String startInCrossroad;
    public String startInPlaceId;
    public double startInLatitude;
    public double startInLongitude;

    public String startOutAt;
    public String startOutPeriod;
    public int startOutDay;
    public String startOutLocationName;
    private String startOutCrossroad;
    public String startOutPlaceId;
    public double startOutLatitude;
    public double startOutLongitude;

    public String finishInAt;
    public String finishInPeriod;
    public int finishInDay;
    public String finishInLocationName;
    private String finishInCrossroad;
    public String finishInPlaceId;
    public double finishInLatitude;
    public double finishInLongitude;

    public String finishOutAt;
    public String finishOutPeriod;
    public int finishOutDay;
    public String finishOutLocationName;
    private String finishOutCrossroad;
    public String finishOutPlaceId;
    public double finishOutLatitude;
    public double finishOutLongitude;

    public String transportRound;
    public String transportMode;

    /**
     * toString builds each field line as BACKCHAR, then COLUMN_MARKER, then the label and value.
     */
    private static final String COLUMN_MARKER = "| ";
    private static final String BACKCHAR = "\n";

    /**
     * Copies each argument into the field of the same name. autoTitle and the four crossroad
     * strings are not parameters, so they stay null and their JSON readers return empty objects
     * until set.
     */
    public Card(int journeyId, int id, String title, String priorityTitle, String description, String url,
                String type, String status, int cost, int costCurrencyId, String costReference,
                String startInAt,   String startInPeriod,   int startInDay,  String startInLocationName,    String startInPlaceId,  double startInLatitude,  double startInLongitude,
                String startOutAt,  String startOutPeriod,  int startOutDay, String startOutLocationName,   String startOutPlaceId, double startOutLatitude, double startOutLongitude,
                String finishInAt,  String finishInPeriod,  int finishInDay, String finishInLocationName,   String finishInPlaceId, double finishInLatitude, double finishInLongitude,
                String finishOutAt, String finishOutPeriod, int finishOutDay, String finishOutLocationName,  String finishOutPlaceId,double finishOutLatitude,double finishOutLongitude,
                String transportRound, String transportMode
    ) {
        this.journeyId = journeyId;
        this.id = id;
        this.title = title;
        this.priorityTitle = priorityTitle;
        this.description = description;
        this.url = url;
        this.type = type;

        this.status = status;
        this.cost = cost;
        this.costCurrencyId = costCurrencyId;
        this.costReference = costReference;

        this.startInAt = startInAt;
        this.startInPeriod = startInPeriod;
        this.startInDay = startInDay;
        this.startInLocationName = startInLocationName;
        this.startInPlaceId = startInPlaceId;
        this.startInLatitude = startInLatitude;
        this.startInLongitude = startInLongitude;

        this.startOutAt = startOutAt;
        this.startOutPeriod = startOutPeriod;
        this.startOutDay = startOutDay;
        this.startOutLocationName = startOutLocationName;
        this.startOutPlaceId = startOutPlaceId;
        this.startOutLatitude = startOutLatitude;
        this.startOutLongitude = startOutLongitude;

        this.finishInAt = finishInAt;
        this.finishInPeriod = finishInPeriod;
        this.finishInDay = finishInDay;
        this.finishInLocationName = finishInLocationName;
        this.finishInPlaceId = finishInPlaceId;
        this.finishInLatitude = finishInLatitude;
        this.finishInLongitude = finishInLongitude;

        this.finishOutAt = finishOutAt;
        this.finishOutPeriod = finishOutPeriod;
        this.finishOutDay = finishOutDay;
        this.finishOutLocationName = finishOutLocationName;
        this.finishOutPlaceId = finishOutPlaceId;
        this.finishOutLatitude = finishOutLatitude;
        this.finishOutLongitude = finishOutLongitude;

        this.transportRound = transportRound;
        this.transportMode = transportMode;
    }

    /**
     * Calling equals on the constant makes a null type give false instead of throwing
     * NullPointerException.
     */
    public boolean isTypeTransport() {
        return TYPE_TRANSPORT.equals(type);
    }

    public boolean isTypeActivity() {
        return TYPE_ACTIVITY.equals(type);
    }

    public boolean isTypeSite() {
        return TYPE_SITE.equals(type);
    }

    public boolean isTypeRental() {
        return TYPE_RENTAL.equals(type);
    }

    /**
     * Returns the first usable title: a non-null, non-empty priorityTitle, else title tested the
     * same way, else the value under autoTitleKey in the parsed autoTitle. Example: priorityTitle
     * "" and title "Museum" gives "Museum". Both empty, with autoTitle {"en":"Day 2"} and key
     * "en", gives "Day 2".
     */
    public String getDisplayTitle(String autoTitleKey) {
        if (!(this.priorityTitle == null || this.priorityTitle.isEmpty())) {
            return this.priorityTitle;
        } else if (!(this.title == null || this.title.isEmpty())) {
            return this.title;
        } else {
            // getJSONObjectAutoTitle does not throw and yields an empty object for null or
            // malformed text, so the failure left here is getString on a missing key, which throws
            // JSONException.
            try {
                return getJSONObjectAutoTitle().getString(autoTitleKey);
            } catch (JSONException exJson) {
                // A missing key, including the case where autoTitle is null, is logged and becomes
                // an empty string, so every branch returns a non-null String.
                ErrorHelper.warning("Stored autoTitle: " + autoTitle + " for card " + this.id + " does not contain key " + autoTitleKey);
                return "";
            }
        }
    }

    /**
     * Parses autoTitle anew on each call, so the returned object is a fresh instance; edits to it
     * are kept only when passed back through setJSONObjectAutoTitle. Null text gives an empty
     * object, and text that fails to parse is logged with its exception and also gives an empty
     * object.
     */
    public JSONObject getJSONObjectAutoTitle() {
        JSONObject jsonObject;
        if (autoTitle == null) {
            jsonObject = new JSONObject();
        } else {
            try {
                jsonObject = new JSONObject(autoTitle);
            } catch (JSONException e) {
                ErrorHelper.warning("Stored json cannot be parsed." + autoTitle);
                ErrorHelper.warning(e);
                jsonObject = new JSONObject();
            }
        }
        return jsonObject;
    }

    /**
     * Overwrites the stored text with the object's toString form; a null argument throws
     * NullPointerException.
     */
    public void setJSONObjectAutoTitle(JSONObject jsonObject) {
        this.autoTitle = jsonObject.toString();
    }

    public String getAutoTitle() {
        return autoTitle;
    }

    /**
     * Stores the text as is, without parsing; malformed JSON only shows up later, as a logged
     * warning and an empty object from getJSONObjectAutoTitle.
     */
    public void setAutoTitle(String autoTitle) {
        this.autoTitle = autoTitle;
    }

    /**
     * Same parse-or-empty pattern as getJSONObjectAutoTitle, applied to startInCrossroad; the
     * three crossroad readers below repeat it for their own fields.
     */
    public JSONObject getJSONObjectStartInCrossroad() {
        JSONObject jsonObject;
        if (startInCrossroad == null) {
            jsonObject = new JSONObject();
        } else {
            try {
                jsonObject = new JSONObject(startInCrossroad);
            } catch (JSONException e) {
                ErrorHelper.warning("Stored json cannot be parsed." + startInCrossroad);
                ErrorHelper.warning(e);
                jsonObject = new JSONObject();
            }
        }
        return jsonObject;
    }

    /**
     * Stores the object's JSON text. The reader then returns a new object parsed from that text,
     * not this instance, so later changes to the argument are not seen.
     */
    public void setJSONObjectStartInCrossroad(JSONObject jsonObject) {
        this.startInCrossroad = jsonObject.toString();
    }

    public String getStartInCrossroad() {
        return startInCrossroad;
    }

    /**
     * Accepts unvalidated text, null included; null makes getJSONObjectStartInCrossroad return an
     * empty object.
     */
    public void setStartInCrossroad(String startInCrossroad) {
        this.startInCrossroad = startInCrossroad;
    }

    /**
     * Parse-or-empty reader for startOutCrossroad: null or malformed text yields a new empty
     * JSONObject, and a parse failure is logged first.
     */
    public JSONObject getJSONObjectStartOutCrossroad() {
        JSONObject jsonObject;
        if (startOutCrossroad == null) {
            jsonObject = new JSONObject();
        } else {
            try {
                jsonObject = new JSONObject(startOutCrossroad);
            } catch (JSONException e) {
                ErrorHelper.warning("Stored json cannot be parsed." + startOutCrossroad);
                ErrorHelper.warning(e);
                jsonObject = new JSONObject();
            }
        }
        return jsonObject;
    }

    /**
     * Replaces startOutCrossroad with the object's JSON text; a null argument throws
     * NullPointerException.
     */
    public void setJSONObjectStartOutCrossroad(JSONObject jsonObject) {
        this.startOutCrossroad = jsonObject.toString();
    }

    public String getStartOutCrossroad() {
        return startOutCrossroad;
    }

    public void setStartOutCrossroad(String startOutCrossroad) {
        this.startOutCrossroad = startOutCrossroad;
    }

    /**
     * Parse-or-empty reader for finishInCrossroad, with the same logging and empty-object
     * fallback.
     */
    public JSONObject getJSONObjectFinishInCrossroad() {
        JSONObject jsonObject;
        if (finishInCrossroad == null) {
            jsonObject = new JSONObject();
        } else {
            try {
                jsonObject = new JSONObject(finishInCrossroad);
            } catch (JSONException e) {
                ErrorHelper.warning("Stored json cannot be parsed." + finishInCrossroad);
                ErrorHelper.warning(e);
                jsonObject = new JSONObject();
            }
        }
        return jsonObject;
    }

    public void setJSONObjectFinishInCrossroad(JSONObject jsonObject) {
        this.finishInCrossroad = jsonObject.toString();
    }

    public String getFinishInCrossroad() {
        return finishInCrossroad;
    }

    public void setFinishInCrossroad(String finishInCrossroad) {
        this.finishInCrossroad = finishInCrossroad;
    }

    /**
     * Parse-or-empty reader for finishOutCrossroad; each call builds a new object from the stored
     * text.
     */
    public JSONObject getJSONObjectFinishOutCrossroad() {
        JSONObject jsonObject;
        if (finishOutCrossroad == null) {
            jsonObject = new JSONObject();
        } else {
            try {
                jsonObject = new JSONObject(finishOutCrossroad);
            } catch (JSONException e) {
                ErrorHelper.warning("Stored json cannot be parsed." + finishOutCrossroad);
                ErrorHelper.warning(e);
                jsonObject = new JSONObject();
            }
        }
        return jsonObject;
    }

    public void setJSONObjectFinishOutCrossroad(JSONObject jsonObject) {
        this.finishOutCrossroad = jsonObject.toString();
    }

    public String getFinishOutCrossroad() {
        return finishOutCrossroad;
    }

    public void setFinishOutCrossroad(String finishOutCrossroad) {
        this.finishOutCrossroad = finishOutCrossroad;
    }

    /**
     * Writes one line per field with a fixed-width label, between a "+- Card -" header and a
     * "+---" footer. Null fields print as "null", and autoTitle and the crossroad fields appear as
     * raw JSON text.
     */
    @Override
    public String toString() {
        String displayedText = "+- Card -";
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "journeyId             :" + this.journeyId;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "id                    :" + this.id;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "title                 :" + this.title;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "priorityTitle         :" + this.priorityTitle;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "autoTitle             :" + this.autoTitle;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "description           :" + this.description;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "url                   :" + this.url;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "type                  :" + this.type;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "status                :" + this.status;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "cost                  :" + this.cost;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "costCurrencyId        :" + this.costCurrencyId;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "costReference         :" + this.costReference;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "startInAt             :" + this.startInAt;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "startInPeriod         :" + this.startInPeriod;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "startInDay            :" + this.startInDay;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "startInLocationName   :" + this.startInLocationName;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "startInCrossroad      :" + this.startInCrossroad;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "startInPlaceId        :" + this.startInPlaceId;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "startInLatitude       :" + this.startInLatitude;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "startInLongitude      :" + this.startInLongitude;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "startOutAt            :" + this.startOutAt;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "startOutPeriod        :" + this.startOutPeriod;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "startOutDay           :" + this.startOutDay;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "startOutLocationName  :" + this.startOutLocationName;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "startOutCrossroad     :" + this.startOutCrossroad;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "startOutPlaceId       :" + this.startOutPlaceId;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "startOutLatitude      :" + this.startOutLatitude;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "startOutLongitude     :" + this.startOutLongitude;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "finishInAt            :" + this.finishInAt;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "finishInPeriod        :" + this.finishInPeriod;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "finishInDay           :" + this.finishInDay;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "finishInLocationName  :" + this.finishInLocationName;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "finishInCrossroad     :" + this.finishInCrossroad;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "finishInPlaceId       :" + this.finishInPlaceId;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "finishInLatitude      :" + this.finishInLatitude;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "finishInLongitude     :" + this.finishInLongitude;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "finishOutAt           :" + this.finishOutAt;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "finishOutPeriod       :" + this.finishOutPeriod;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "finishOutDay          :" + this.finishOutDay;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "finishOutLocationName :" + this.finishOutLocationName;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "finishOutCrossroad    :" + this.finishOutCrossroad;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "finishOutPlaceId      :" + this.finishOutPlaceId;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "finishOutLatitude     :" + this.finishOutLatitude;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "finishOutLongitude    :" + this.finishOutLongitude;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "transportRound        :" + this.transportRound;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "transportMode         :" + this.transportMode;
        // The final line break puts the footer on its own line.
        displayedText += BACKCHAR;
        displayedText += "+---";

        return displayedText;
    }
}
