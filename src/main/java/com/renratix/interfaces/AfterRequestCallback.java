/*
 * Single-method hook whose execute takes no arguments and returns nothing.
 */
package com.renratix.interfaces;

public interface AfterRequestCallback {

    void execute();

}
