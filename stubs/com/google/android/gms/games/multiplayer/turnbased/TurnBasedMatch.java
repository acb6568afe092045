// Stand-in for Google Play services' turn-based match, written for this project.
// A snapshot of a match as seen by one player (the one whose client asked); filled in by MatchServer.
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public class TurnBasedMatch {
    public static final int MATCH_STATUS_AUTO_MATCHING = 0;
    public static final int MATCH_STATUS_ACTIVE = 1;
    public static final int MATCH_STATUS_COMPLETE = 2;
    public static final int MATCH_TURN_STATUS_INVITED = 0;
    public static final int MATCH_TURN_STATUS_MY_TURN = 1;
    public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
    public static final int MATCH_TURN_STATUS_COMPLETE = 3;

    String matchId, pendingParticipantId, description, lastUpdaterId;
    byte[] data;
    int variant, status, turnStatus;
    Participant[] participants; // [0] = p_1, [1] = p_2; null when the slot is unfilled
    Participant descriptionParticipant;
    long lastUpdatedTimestamp;
    boolean canRematch;

    TurnBasedMatch() {}

    public String getMatchId() { return matchId; }
    /** Null before anyone took a turn. */
    public byte[] getData() { return data == null ? null : data.clone(); }
    public int getVariant() { return variant; }
    public int getStatus() { return status; }
    public int getTurnStatus() { return turnStatus; }
    public String getPendingParticipantId() { return pendingParticipantId; }

    public Participant getParticipant(String participantId) {
        int index = MatchServer.indexOf(participantId);
        return index < 0 ? null : participants[index];
    }

    public ArrayList<String> getParticipantIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Participant participant : participants) {
            if (participant != null) {
                ids.add(participant.getParticipantId());
            }
        }
        return ids;
    }

    public Participant getDescriptionParticipant() { return descriptionParticipant; }
    public String getDescription() { return description; }
    public String getLastUpdaterId() { return lastUpdaterId; }
    public long getLastUpdatedTimestamp() { return lastUpdatedTimestamp; }
    public boolean canRematch() { return canRematch; }
}
