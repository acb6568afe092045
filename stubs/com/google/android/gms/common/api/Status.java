// Stand-in for Google Play services' operation status, written for this project.
package com.google.android.gms.common.api;

public class Status {
    private final int code;
    private final String message;

    /** Stand-in internal: built by the in-memory server. */
    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getStatusCode() { return code; }
    public String getStatusMessage() { return message; }
}
