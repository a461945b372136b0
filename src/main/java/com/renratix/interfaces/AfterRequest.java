/*
 * Callback for a request: success has no payload, and failure carries an int code.
 */
package com.renratix.interfaces;

public interface AfterRequest {

    void failed(int code);

    void succeeded();
}
