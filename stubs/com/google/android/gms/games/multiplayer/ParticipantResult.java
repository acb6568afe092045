// Stand-in for Google Play services' participant result of a finished match, written for this project.
package com.google.android.gms.games.multiplayer;

public class ParticipantResult {
    public static final int MATCH_RESULT_WIN = 0;
    public static final int MATCH_RESULT_LOSS = 1;
    private final String participantId;

    public ParticipantResult(String participantId, int result, int placing) {
        this.participantId = participantId;
    }

    public String getParticipantId() { return participantId; }
}
