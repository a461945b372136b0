/*
 * Represents a mention of a user by login, numeric user id and full name. It is written as a
 * self-closing mention element carrying all three attributes, and copy() builds a new tag from the
 * same three values.
 */
package com.renratix.models.tag;

import com.renratix.helpers.Misc;

public class MentionTag extends Tag {
    public static final String PROPERTY_LOGIN = "login";
    private String login;

    public static final String PROPERTY_USER = "user";
    private int user;

    public static final String PROPERTY_FULL_NAME = "full-name";
    private String fullName;

    public MentionTag(String login, int user, String fullName){
        super(MENTION);

        this.login = login;
        this.user = user;
        this.fullName = fullName;
    }

    /* ********************************************************************************************
        GETTERS
     ******************************************************************************************* */

    public String getLogin() {
        return login;
    }

    public int getUser() {
        return user;
    }

    /* ********************************************************************************************
        WRITING
     ******************************************************************************************* */

    public void write(StringBuilder strB) {
        // All three attributes are always written, in the order login, user, full-name, whatever
        // their values.
        strB.append('<');
        strB.append(MENTION);
        strB.append(' ');

        strB.append(PROPERTY_LOGIN);
        strB.append("=\"");
        strB.append(Misc.htmlEncode(login));
        strB.append('"');

        strB.append(' ');
        strB.append(PROPERTY_USER);
        strB.append("=\"");
        // User is an int, so it is appended as a decimal number without encoding, while login and
        // full name are encoded.
        strB.append(user);
        strB.append('"');

        strB.append(' ');
        strB.append(PROPERTY_FULL_NAME);
        strB.append("=\"");
        strB.append(Misc.htmlEncode(fullName));
        strB.append('"');

        strB.append("/>");
    }

    public MentionTag copy() {
        return new MentionTag(login, user, fullName);
    }
}
