/*
 * Represents one journey as a timeline entry: it extends TimelineElement and answers getId and
 * getStartingDate with id and beginAt. Scalar details such as dates, length in days, head count,
 * cover and colours are public fields set by the constructor. People details, cards, currencies
 * and budget details are private JSON strings that start null and are read through parse-or-empty
 * accessors; currencies is read as an array and the rest as objects. Two colour getters turn
 * stored colour strings into Android colour ints, falling back to app resource colours. hasDate
 * reports whether both ends of the date range are present.
 */
package com.renratix.models.journey;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.renratix.R;
import com.renratix.helpers.ErrorHelper;
import com.renratix.models.TimelineElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Journey extends TimelineElement {
    public int id;
    public String url;
    public String realUrl;
    public String name;
    /**
     * Dates kept as text. beginAt is what getStartingDate returns, and hasDate needs both to be
     * non-empty.
     */
    public String beginAt;
    public String endAt;
    public String dateString;
    public int days;
    public int people;
    public String coverUrl;

    /**
     * Colour names as text. The colour getters below parse predominantColor and edgingColor, not
     * these constants, and mainColor is not parsed anywhere in this class.
     */
    public static final String COLOR_BLUE = "blue";
    public static final String COLOR_TURQUOISE = "turquoise";
    public static final String COLOR_GREEN = "green";
    public static final String COLOR_BROWN = "brown";
    public static final String COLOR_BEIGE = "beige";
    public static final String COLOR_ORANGE = "orange";
    public static final String COLOR_PINK = "pink";
    public static final String COLOR_PURPLE = "purple";
    public static final String COLOR_BLACK = "black";

    public String mainColor;
    /**
     * Passed to Color.parseColor by the getters below, so a usable value is a form that method
     * accepts, such as "#RRGGBB".
     */
    public String predominantColor;
    public String edgingColor;

    /**
     * JSON text that is not a constructor parameter. Each field stays null until its setter runs,
     * and its reader then yields an empty JSON value.
     */
    private String peopleDetails;
    private String cards;
    private String currencies;
    private String budgetDetails;

    private static final String COLUMN_MARKER = "| ";
    private static final String BACKCHAR = "\n";

    /**
     * Copies the arguments into the public fields of the same name; the four private JSON strings
     * are left null here.
     */
    public Journey(int id, String url, String realUrl, String name, String beginAt, String endAt, String dateString, int days, int people,
                   String coverUrl, String mainColor, String predominantColor, String edgingColor) {
        this.id = id;
        this.url = url;
        this.realUrl = realUrl;
        this.name = name;
        this.beginAt = beginAt;
        this.endAt = endAt;
        this.dateString = dateString;
        this.days = days;
        this.people = people;
        this.coverUrl = coverUrl;
        this.mainColor = mainColor;
        this.predominantColor = predominantColor;
        this.edgingColor = edgingColor;
    }

    /**
     * Parses peopleDetails anew on every call. Null gives an empty object, and text that fails to
     * parse is logged and also gives an empty object, so no JSONException escapes. Changes to the
     * result are kept only after passing it to setJSONObjectPeopleDetails.
     */
    public JSONObject getJSONObjectPeopleDetails() {
        JSONObject jsonObject;
        if (peopleDetails == null) {
            jsonObject = new JSONObject();
        } else {
            try {
                jsonObject = new JSONObject(peopleDetails);
            } catch (JSONException e) {
                ErrorHelper.warning("Stored json cannot be parsed." + peopleDetails);
                ErrorHelper.warning(e);
                jsonObject = new JSONObject();
            }
        }
        return jsonObject;
    }

    /**
     * Stores the object's toString text; a null argument throws NullPointerException.
     */
    public void setJSONObjectPeopleDetails(JSONObject jsonObject) {
        this.peopleDetails = jsonObject.toString();
    }

    public String getPeopleDetails() {
        return peopleDetails;
    }

    /**
     * Raw text stored unchecked; bad JSON only shows up later, as a logged warning and an empty
     * object.
     */
    public void setPeopleDetails(String peopleDetails) {
        this.peopleDetails = peopleDetails;
    }

    /**
     * Same parse-or-empty pattern for cards, which is read as a JSON object and not an array.
     */
    public JSONObject getJSONObjectCards() {
        JSONObject jsonObject;
        if (cards == null) {
            jsonObject = new JSONObject();
        } else {
            try {
                jsonObject = new JSONObject(cards);
            } catch (JSONException e) {
                ErrorHelper.warning("Stored json cannot be parsed." + cards);
                ErrorHelper.warning(e);
                jsonObject = new JSONObject();
            }
        }
        return jsonObject;
    }

    public void setJSONObjectCards(JSONObject jsonObject) {
        this.cards = jsonObject.toString();
    }

    public String getCards() {
        return cards;
    }

    public void setCards(String cards) {
        this.cards = cards;
    }

    /**
     * currencies is stored as a JSON array, so this reader builds a JSONArray. Text that holds an
     * object instead of an array fails to parse, is logged, and yields an empty array.
     */
    public JSONArray getJSONArrayCurrencies() {
        JSONArray jsonArray;
        if (currencies == null) {
            jsonArray = new JSONArray();
        } else {
            try {
                jsonArray = new JSONArray(currencies);
            } catch (JSONException e) {
                ErrorHelper.warning("Stored json cannot be parsed." + currencies);
                ErrorHelper.warning(e);
                jsonArray = new JSONArray();
            }
        }
        return jsonArray;
    }

    /**
     * Stores the array's JSON text; getJSONArrayCurrencies returns a new array parsed from it, not
     * this instance.
     */
    public void setJSONArrayCurrencies(JSONArray jsonArray) {
        this.currencies = jsonArray.toString();
    }

    public String getCurrencies() {
        return currencies;
    }

    public void setCurrencies(String currencies) {
        this.currencies = currencies;
    }

    /**
     * Parse-or-empty reader for budgetDetails, with the same logging and empty-object fallback as
     * the others.
     */
    public JSONObject getJSONObjectBudgetDetails() {
        JSONObject jsonObject;
        if (budgetDetails == null) {
            jsonObject = new JSONObject();
        } else {
            try {
                jsonObject = new JSONObject(budgetDetails);
            } catch (JSONException e) {
                ErrorHelper.warning("Stored json cannot be parsed." + budgetDetails);
                ErrorHelper.warning(e);
                jsonObject = new JSONObject();
            }
        }
        return jsonObject;
    }

    public void setJSONObjectBudgetDetails(JSONObject jsonObject) {
        this.budgetDetails = jsonObject.toString();
    }

    public String getBudgetDetails() {
        return budgetDetails;
    }

    public void setBudgetDetails(String budgetDetails) {
        this.budgetDetails = budgetDetails;
    }

    /**
     * Returns the parsed predominantColor when it is set and accepted by Color.parseColor, else
     * the journey_main resource colour. Example: "#336699" yields that colour, while
     * "not-a-colour" logs a warning and falls back. Catching RuntimeException covers the
     * IllegalArgumentException that parseColor throws for unknown text.
     */
    public int getPredominantColorWithDefaultValue(Context context) {
        if (predominantColor != null) {
            try {
                return Color.parseColor(predominantColor);
            } catch (RuntimeException e) {
                Log.w("RenraTix", "Could not parse " + predominantColor);
            }
        }

        // Reached both for a null colour and for a failed parse.
        return ContextCompat.getColor(context, R.color.journey_main);
    }

    /**
     * Same logic as getPredominantColorWithDefaultValue, applied to edgingColor and falling back
     * to journey_secondary.
     */
    public int getEdgingColorWithDefaultValue(Context context) {
        if (edgingColor != null) {
            try {
                return Color.parseColor(edgingColor);
            } catch (RuntimeException e) {
                Log.w("RenraTix", "Could not parse " + edgingColor);
            }
        }

        return ContextCompat.getColor(context, R.color.journey_secondary);
    }

    /**
     * Lists the fields in the boxed layout; the JSON-backed fields show their raw text, or "null"
     * when unset.
     */
    @Override
    public String toString() {
        String displayedText = "+- Journey -";
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "id               :" + this.id;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "url              :" + this.url;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "realUrl          :" + this.realUrl;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "name             :" + this.name;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "beginAt          :" + this.beginAt;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "endAt            :" + this.endAt;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "dateString       :" + this.dateString;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "days             :" + this.days;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "people           :" + this.people;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "peopleDetails    :" + this.peopleDetails;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "cards            :" + this.cards;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "coverUrl         :" + this.coverUrl;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "currencies       :" + this.currencies;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "mainColor        :" + this.mainColor;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "predominantColor :" + this.predominantColor;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "edgingColor      :" + this.edgingColor;
        displayedText += BACKCHAR; displayedText += COLUMN_MARKER; displayedText += "budgetDetails    :" + this.budgetDetails;
        displayedText += BACKCHAR;
        displayedText += "+---";

        return displayedText;
    }

    /**
     * Gives TimelineElement this journey's id.
     */
    @Override
    protected int getId() {
        return id;
    }

    /**
     * Hands beginAt to TimelineElement as the starting date; it may be null or empty, which
     * hasDate detects.
     */
    @Override
    protected String getStartingDate() {
        return beginAt;
    }

    /**
     * True only when beginAt and endAt are both non-null and non-empty, so a journey with only a
     * start date reports false.
     */
    public boolean hasDate() {
        return !(this.beginAt == null || this.beginAt.isEmpty() || this.endAt == null || this.endAt.isEmpty());
    }
}
