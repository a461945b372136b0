/*
 * Callback reporting success with an int trip id, or a failure without detail.
 */
package com.renratix.interfaces;

public interface AfterGetTripData {

    void success(int tripId);

    void failure();
}
