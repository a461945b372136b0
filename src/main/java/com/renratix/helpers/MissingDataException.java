/*
 * Checked exception carrying only a message.
 */
package com.renratix.helpers;

public class MissingDataException extends Exception {

    public MissingDataException(String message) {
        super(message);
    }
}
