/*
 * Name and email pair with a checked flag that starts false, ordered by name and then by email.
 */
package com.renratix.models;

import com.renratix.helpers.Misc;

public class ExtractedContact implements Comparable<ExtractedContact> {

    public String name;
    public String email;
    public boolean checked;

    public ExtractedContact(String name, String email) {
        checked = false;
        this.name = name;
        this.email = email;
    }

    @Override
    public String toString() {
        return "ExtractedContact (" + (checked ? "checked" : "unchecked") + ")" +
                " name:" + name +
                " email:" + email;
    }

    @Override
    public int compareTo(ExtractedContact contact) {

        if (this.name.equalsIgnoreCase(contact.name)) {
            return this.email.compareToIgnoreCase(contact.email);
        }

        return Misc.compareStringWithoutAccents(this.name, contact.name);
    }
}
