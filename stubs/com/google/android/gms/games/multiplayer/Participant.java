// Stand-in for Google Play services' match participant, written for this project.
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

import com.google.android.gms.games.Player;

public class Participant {
    private final String participantId;
    private final Player player;

    /** Stand-in internal: built by the in-memory server. */
    public Participant(String participantId, Player player) {
        this.participantId = participantId;
        this.player = player;
    }

    public String getParticipantId() { return participantId; }
    public String getDisplayName() { return player.getDisplayName(); }

    /** Always null: the stand-in's accounts have no picture. */
    public Uri getIconImageUri() { return null; }
    public Player getPlayer() { return player; }
}
