// Stand-in for Google Play services' Players API, written for this project.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.turnbased.MatchServer;

public class Players {
    /** The signed-in player's id; null when the client is not connected. */
    public String getCurrentPlayerId(GoogleApiClient client) {
        return MatchServer.playerIdOf(client);
    }
}
