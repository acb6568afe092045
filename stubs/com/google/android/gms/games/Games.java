// Stand-in for Google Play services' Games entry point, written for this project.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.turnbased.MatchServer;

public final class Games {
    public static final Api API = new Api();
    public static final com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer TurnBasedMultiplayer =
            new com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer();
    public static final com.google.android.gms.games.achievement.Achievements Achievements =
            new com.google.android.gms.games.achievement.Achievements();
    public static final com.google.android.gms.games.Players Players = new com.google.android.gms.games.Players();

    private Games() {
    }

    /** Achievement popups of this client are shown over this view (null: none). */
    public static void setViewForPopups(GoogleApiClient client, View view) {
        MatchServer.setPopupView(client, view);
    }
}
