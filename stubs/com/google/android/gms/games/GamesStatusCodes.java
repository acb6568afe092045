// Stand-in for Google Play services' games status codes, written for this project.
// The values are this stand-in's own.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 10;
    /** Never produced by the stand-in. */
    public static final int STATUS_NETWORK_ERROR_OPERATION_DEFERRED = 20;
    public static final int STATUS_MATCH_NOT_FOUND = 30;
    public static final int STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE = 31;
    public static final int STATUS_MATCH_ERROR_INVALID_MATCH_STATE = 32;
    public static final int STATUS_MATCH_ERROR_ALREADY_REMATCHED = 33;
    public static final int STATUS_MATCH_ERROR_DATA_TOO_LARGE = 34;

    private GamesStatusCodes() {
    }

    /**
     * The library has many more codes; here any code besides these eight gives UNKNOWN_STATUS_ and
     * the number, so 99 gives UNKNOWN_STATUS_99.
     */
    public static String getStatusString(int code) {
        switch (code) {
            case STATUS_OK: return "STATUS_OK";
            case STATUS_CLIENT_RECONNECT_REQUIRED: return "STATUS_CLIENT_RECONNECT_REQUIRED";
            case STATUS_NETWORK_ERROR_OPERATION_DEFERRED: return "STATUS_NETWORK_ERROR_OPERATION_DEFERRED";
            case STATUS_MATCH_NOT_FOUND: return "STATUS_MATCH_NOT_FOUND";
            case STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE: return "STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE";
            case STATUS_MATCH_ERROR_INVALID_MATCH_STATE: return "STATUS_MATCH_ERROR_INVALID_MATCH_STATE";
            case STATUS_MATCH_ERROR_ALREADY_REMATCHED: return "STATUS_MATCH_ERROR_ALREADY_REMATCHED";
            case STATUS_MATCH_ERROR_DATA_TOO_LARGE: return "STATUS_MATCH_ERROR_DATA_TOO_LARGE";
            default: return "UNKNOWN_STATUS_" + code;
        }
    }
}
