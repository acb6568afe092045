// Stand-in for Google Play services' player, written for this project.
package com.google.android.gms.games;

public class Player {
    private final String playerId;
    private final String displayName;

    /** Stand-in internal: built by the in-memory server. */
    public Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() { return playerId; }
    public String getDisplayName() { return displayName; }
}
