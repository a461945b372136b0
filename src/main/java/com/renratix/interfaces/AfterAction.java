/*
 * Callback with one method for the failure of an action and one for its success.
 */
package com.renratix.interfaces;

public interface AfterAction {

    void failed();

    void succeeded();
}
