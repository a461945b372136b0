package com.renratix.models;

import java.io.Serializable;

/**
 * A place of a user's profile. Serializable value holder; its fields are public and mutable.
 */
public class Place implements Serializable {

    private static final String BACKCHAR = "\n";
    private static final String COLUMN_MARKER = "| ";

    public int id;
    public String name;

    public Place(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Multi-line boxed dump: a header, id and name rows, then a "+---" footer.
     */
    @Override
    public String toString() {
        String toStr = "+- Place -" + BACKCHAR;
        toStr += COLUMN_MARKER + "id   :" + id + BACKCHAR;
        toStr += COLUMN_MARKER + "name :" + name + BACKCHAR;
        toStr += "+---";
        return toStr;
    }
}
