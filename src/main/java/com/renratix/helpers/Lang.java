/*
 * Fills "{key}" placeholders in a string, one token or a whole map at a time.
 */
package com.renratix.helpers;

import java.util.Map;

public class Lang
{
    public static final char EOL = '\n';

    public static String t(final String variableString, final String key, final String value) {
        // Replaces every occurrence: "{n} of {n}" with n=3 gives "3 of 3".
        return variableString.replace('{' + key + '}',value);
    }

    public static String t(final String variableString, final String key, final int value) {
        return t(variableString, key, String.valueOf(value));
    }

    public static String t(final String variableString, final Map<String, String> tokens) {
        String ret = variableString;
        // Tokens are applied one after another, so a value that contains another placeholder may
        // be replaced by a later entry.
        for (final Map.Entry<String, String> entry : tokens.entrySet()) {
            ret = t(ret, entry.getKey(), entry.getValue());
        }
        return ret;
    }
}
