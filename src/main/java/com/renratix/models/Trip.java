/*
 * Models one trip as plain public fields and plugs it into the timeline ordering of
 * TimelineElement by supplying its id and starting date. That ordering puts trips with no date
 * first, puts the rest newest first, and breaks ties by higher id. The country list is the only
 * private field: it is stored as JSON text and can be read or written either raw or through
 * JSONArray conversions. The remaining methods derive display choices from the stored strings:
 * status and format checks against the class constants, a numeric bubble code, and which image and
 * colour to show.
 */
package com.renratix.models;

import com.renratix.helpers.ErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class Trip extends TimelineElement {

    /**
     * Status values used by the isStatus checks; the format values below are used by isArticle and
     * isFormatLive.
     */
    public static final String STATUS_PREVIEW = "preview";
    public static final String STATUS_PUBLISHED = "published";
    public static final String STATUS_DELETED = "deleted";

    public static final String FORMAT_REPORT = "report";
    public static final String FORMAT_ARTICLE = "article";
    public static final String FORMAT_LIVE = "live";


    public int id;
    public String realUrl;
    public String title;
    public String coverUrl;
    public String coverColor;
    public String vignetteUrl;
    public String vignetteColor;
    public String dateString;
    public int priv;
    public String bubble;
    public String status;
    public String summary;
    public String startedAt;
    public String endedAt;
    public String monthStartedAt;
    public String duration;
    public int push;
    public int answer;
    public int authorId;
    public int ownerId;
    /**
     * Raw JSON array text; it stays null until one of the country-list setters runs, since the
     * constructor does not take it.
     */
    private String countryList; // json
    public String deletedAt;
    public int nSubscription;
    public String format;
    public boolean liked;
    public int likes;
    public boolean canLike;
    public boolean subscribed;
    public boolean canSubscribe;

    /**
     * Copies each argument into its same-named field; until a country-list setter runs,
     * getJSONArrayCountryList returns an empty array.
     */
    public Trip(int id, String realUrl, String title, String coverUrl, String coverColor, String vignetteUrl,
                String vignetteColor, String dateString, int priv, String bubble, String status, String summary,
                String startedAt, String endedAt, String monthStartedAt, String duration, int push, int answer,
                int authorId, int ownerId, String deletedAt, int nSubscription, String format,
                boolean liked, int likes, boolean canLike, boolean subscribed, boolean canSubscribe) {
        this.id = id;
        this.realUrl = realUrl;
        this.title = title;
        this.coverUrl = coverUrl;
        this.coverColor = coverColor;
        this.vignetteUrl = vignetteUrl;
        this.vignetteColor = vignetteColor;
        this.dateString = dateString;
        this.priv = priv;
        this.bubble = bubble;
        this.status = status;
        this.summary = summary;
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.monthStartedAt = monthStartedAt;
        this.duration = duration;
        this.push = push;
        this.answer = answer;
        this.authorId = authorId;
        this.ownerId = ownerId;
        this.deletedAt = deletedAt;
        this.nSubscription = nSubscription;
        this.format = format;
        this.liked = liked;
        this.likes = likes;
        this.canLike = canLike;
        this.subscribed = subscribed;
        this.canSubscribe = canSubscribe;

        // countrylist set by setter.
    }

    /**
     * Maps the bubble string to a numeric code; any unrecognised value falls to 1, the same code
     * as "default".
     */
    public int getBubbleType() {
        switch (this.bubble) {
            case "date-absolute":
                return 4;
            case "default":
                return 1;
            case "date-relative":
                return 3;
            case "distance":
                return 2;
            case "hidden":
                return 5;
            default:
                return 1;
        }
    }

    /**
     * Any non-zero priv counts as private, not only 1.
     */
    public boolean isPrivate() {
        return priv != 0;
    }

    public boolean isArticle() {
        return FORMAT_ARTICLE.equals(format);
    }

    /**
     * The constants sit on the left of equals, so a null status or format makes these checks
     * return false rather than throw.
     */
    public boolean isStatusPreview() {
        return STATUS_PREVIEW.equals(status);
    }

    public boolean isStatusPublished() {
        return STATUS_PUBLISHED.equals(status);
    }

    public boolean isStatusDeleted() {
        return STATUS_DELETED.equals(status);
    }

    public boolean isFormatLive() {
        return FORMAT_LIVE.equals(format);
    }

    /**
     * Parses the stored text on every call and returns a new array, so edits to the result are
     * kept only if it is passed back through setJSONArrayCountryList. A null field gives an empty
     * array. Text that fails to parse is logged with its content and also yields an empty array,
     * so callers cannot tell a bad value from an absent one.
     */
    public JSONArray getJSONArrayCountryList() {
        JSONArray result;
        if(countryList == null) {
            result = new JSONArray();
        } else {
            try {
                result = new JSONArray(countryList);
            } catch (JSONException e) {
                ErrorHelper.warning("Stored json cannot be parsed." + this.countryList);
                ErrorHelper.warning(e);
                result = new JSONArray();
            }
        }
        return result;
    }

    /**
     * Stores the array's JSON text; the argument must be non-null because toString is called on
     * it.
     */
    public void setJSONArrayCountryList(JSONArray countryList) {
        this.countryList = countryList.toString();
    }
    public String getCountryList() {
        return countryList;
    }

    public void setCountryList(String countryList) {
        this.countryList = countryList;
    }

    @Override
    protected int getId() {
        return id;
    }

    /**
     * Prefers the exact startedAt and falls back to monthStartedAt, treating empty strings as
     * missing; a null result makes compareTo sort this trip ahead of dated ones. When a date is
     * present, its dashes are stripped and it is compared as an integer, so "2019-05-03" becomes
     * 20190503.
     */
    @Override
    protected String getStartingDate() {
        if(startedAt != null && !startedAt.isEmpty()) {
            return startedAt;
        } else if(monthStartedAt != null && !monthStartedAt.isEmpty()) {
            return monthStartedAt;
        } else {
            return null;
        }
    }

    /**
     * Uses the vignette when vignetteUrl is non-empty and the cover otherwise; for example, a null
     * vignetteUrl returns coverUrl.
     */
    public String getAutoImageUrl() {
        if(vignetteUrl == null || vignetteUrl.isEmpty()) {
            return coverUrl;
        } else {
            return vignetteUrl;
        }
    }

    /**
     * Tests vignetteUrl, not vignetteColor, so the colour always belongs to the image that
     * getAutoImageUrl picks, even if that colour is null.
     */
    public String getAutoImageColor() {
        if(vignetteUrl == null || vignetteUrl.isEmpty()) {
            return coverColor;
        } else {
            return vignetteColor;
        }
    }

    /**
     * Builds a boxed multi-line dump with one "| name :value" row per field, including the raw
     * countryList text.
     */
    public String toString() {
        final String COLUMN_MARKER = "| ";
        final String BACKCHAR = "\n";
        String str = "";
        str += "+- Trip -" + BACKCHAR;
        str += COLUMN_MARKER + "id             :" + this.id +BACKCHAR;
        str += COLUMN_MARKER + "realUrl        :" + this.realUrl +BACKCHAR;
        str += COLUMN_MARKER + "title          :" + this.title +BACKCHAR;
        str += COLUMN_MARKER + "coverUrl       :" + this.coverUrl +BACKCHAR;
        str += COLUMN_MARKER + "coverColor     :" + this.coverColor +BACKCHAR;
        str += COLUMN_MARKER + "vignetteUrl    :" + this.vignetteUrl +BACKCHAR;
        str += COLUMN_MARKER + "vignetteColor  :" + this.vignetteColor +BACKCHAR;
        str += COLUMN_MARKER + "dateString     :" + this.dateString +BACKCHAR;
        str += COLUMN_MARKER + "priv           :" + this.priv +BACKCHAR;
        str += COLUMN_MARKER + "bubble         :" + this.bubble +BACKCHAR;
        str += COLUMN_MARKER + "status         :" + this.status +BACKCHAR;
        str += COLUMN_MARKER + "summary        :" + this.summary +BACKCHAR;
        str += COLUMN_MARKER + "startedAt      :" + this.startedAt +BACKCHAR;
        str += COLUMN_MARKER + "endedAt        :" + this.endedAt +BACKCHAR;
        str += COLUMN_MARKER + "monthStartedAt :" + this.monthStartedAt +BACKCHAR;
        str += COLUMN_MARKER + "duration       :" + this.duration +BACKCHAR;
        str += COLUMN_MARKER + "push           :" + this.push +BACKCHAR;
        str += COLUMN_MARKER + "answer         :" + this.answer +BACKCHAR;
        str += COLUMN_MARKER + "authorId       :" + this.authorId +BACKCHAR;
        str += COLUMN_MARKER + "ownerId        :" + this.ownerId +BACKCHAR;
        str += COLUMN_MARKER + "countryList    :" + this.countryList +BACKCHAR;
        str += COLUMN_MARKER + "deletedAt      :" + this.deletedAt +BACKCHAR;
        str += COLUMN_MARKER + "nSubscription  :" + this.nSubscription +BACKCHAR;
        str += COLUMN_MARKER + "format         :" + this.format +BACKCHAR;
        str += COLUMN_MARKER + "liked          :" + this.liked +BACKCHAR;
        str += COLUMN_MARKER + "likes          :" + this.likes +BACKCHAR;
        str += COLUMN_MARKER + "canLike        :" + this.canLike +BACKCHAR;
        str += COLUMN_MARKER + "subscribed     :" + this.subscribed +BACKCHAR;
        str += COLUMN_MARKER + "canSubscribe   :" + this.canSubscribe +BACKCHAR;
        str += "+---";
        return str;
    }
}
