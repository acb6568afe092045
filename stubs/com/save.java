package com;

import android.content.Context;

/**
 * Stand-in for outside code that the splash screen calls at start and that cannot be had here.
 * It passes no check and changes nothing that the app reads.
 */
public class save {
    public static void init(Context context) {
    }
}
