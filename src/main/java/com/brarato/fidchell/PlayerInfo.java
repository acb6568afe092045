package com.brarato.fidchell;

import android.net.Uri;

/**
 * Struct for containing player information
 */
public class PlayerInfo {
    /**
     * Plain holder; every field stays null or 0 until assigned.
     */
    String name;
    String googleId;

    int rank;
    Uri photoUri;
    String locale;
}
