/*
 * Represents a quote block whose about value chooses its kind among fixed names. It writes only
 * the opening tag with the about attribute, and copy() rebuilds a quote with the same kind.
 */
package com.renratix.models.tag;

import com.renratix.helpers.Misc;

public class QuoteTag extends Tag {
    public static final String PROPERTY_ABOUT = "about";
    public static final String ABOUT_QUOTE = "quote";
    public static final String ABOUT_LIKE = "like";
    public static final String ABOUT_CALENDAR = "calendar";
    public static final String ABOUT_MONEY = "money";
    public static final String ABOUT_GOODDEAL = "gooddeal";
    public static final String ABOUT_ACCOMMODATION = "accommodation";
    public static final String ABOUT_LOCALIZATION = "localization";
    public static final String ABOUT_FOOD = "food";

    private String about;

    public QuoteTag(String about) {
        super(QUOTE);

        // Null or empty falls back to "quote", so about is never null or empty afterwards. A value
        // outside the ABOUT constants is kept as given.
        if (about == null || about.isEmpty()) {
            this.about = ABOUT_QUOTE;
        }
        else {
            this.about = about;
        }
    }

    public void writeOpeningTag(StringBuilder strB) {
        strB.append('<');
        strB.append(QUOTE);
        strB.append(' ');

        strB.append(PROPERTY_ABOUT);
        strB.append("=\"");
        strB.append(Misc.htmlEncode(about));
        strB.append('"');

        strB.append('>');
    }

    public QuoteTag copy() {
        return new QuoteTag(about);
    }

    public String getAbout() {
        return about;
    }
}
