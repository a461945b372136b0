// Stand-in for Play services' Status: the outcome of a call, with an optional message.
package com.google.android.gms.common.api;

public final class Status {
    private final String statusMessage;

    public Status(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        return "Status{statusMessage=" + statusMessage + "}";
    }
}
