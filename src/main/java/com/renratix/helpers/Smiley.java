/*
 * Turns a typed text emoticon at the end of a string into the matching emoji character. A static
 * table maps each emoticon spelling, including nose and no-nose variants, to a hexadecimal code
 * point. A lookup checks the text's ending against every key and builds the emoji string from the
 * matched code point.
 */
package com.renratix.helpers;

import java.util.HashMap;
import java.util.Map;

public class Smiley {

    private static final Map<String, String> smileyToCode = new HashMap<>();

    static {
        smileyToCode.put(":)", "1f600");
        smileyToCode.put(":-)", "1f600");

        smileyToCode.put(":(", "1f626");
        smileyToCode.put(":-(", "1f626");

        smileyToCode.put(";)", "1f609");
        smileyToCode.put(";-)","1f609");

        smileyToCode.put(":'(","1f625");

        smileyToCode.put(":p", "1f61b");
        smileyToCode.put(":-p", "1f61b");

        smileyToCode.put("(party)", "1f389");

        smileyToCode.put("(sleep)", "1f634");

        smileyToCode.put("(angry)", "1f621");

        smileyToCode.put("(a)", "1f607");

        smileyToCode.put("(d)", "1f608");

        smileyToCode.put("(yes)","1f44d");

        smileyToCode.put("(no)", "1f44e");

        smileyToCode.put("(l)", "1f497");

        smileyToCode.put("(k)", "1f618");
    }

    /**
     * Equals the length of the longest keys, such as "(party)", which are 7 characters.
     */
    public static final int MAX_SMILEY_SIZE = 7;

    /**
     * No key is a suffix of another key, so at most one entry can match and the HashMap's
     * iteration order does not change the result. Matching is case-sensitive, so ":P" is not
     * found. Returns null when nothing matches, and toCheck must be non-null.
     */
    public static String getEmojiIfMatch(String toCheck) {
        for(String smiley : smileyToCode.keySet()) {
            if(toCheck.endsWith(smiley))
                return getEmojiStringFromCode(smileyToCode.get(smiley));
        }
        return null;
    }

    /**
     * Parses the hex code point and encodes it as UTF-16; "1f600" becomes 128512, which lies above
     * 0xFFFF and so yields a two-char surrogate pair.
     */
    private static String getEmojiStringFromCode(String code){
        return new String(Character.toChars(Integer.parseInt(code, 16)));
    }

}
