// Stand-in for Google Play services' Achievements API, written for this project.
package com.google.android.gms.games.achievement;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.turnbased.MatchServer;

public class Achievements {
    /**
     * Records the achievement for the signed-in player; the first unlock is shown as a Toast over
     * the client's popup view (if one is set). Nothing happens when the client is not connected.
     */
    public void unlock(GoogleApiClient client, final String id) {
        if (!MatchServer.unlockAchievement(client, id)) {
            return;
        }
        final View view = MatchServer.popupView(client);
        if (view != null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(view.getContext(), "Achievement unlocked: " + id, Toast.LENGTH_SHORT).show());
        }
    }
}
