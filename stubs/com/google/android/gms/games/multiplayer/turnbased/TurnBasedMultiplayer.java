// Stand-in for Google Play services' turn-based multiplayer API, written for this project.
// Every call runs at once against the in-process MatchServer; the PendingResult only delivers it.
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.multiplayer.ParticipantResult;

public class TurnBasedMultiplayer {

    public interface InitiateMatchResult extends Result { TurnBasedMatch getMatch(); }
    public interface UpdateMatchResult extends Result { TurnBasedMatch getMatch(); }
    public interface LoadMatchResult extends Result { TurnBasedMatch getMatch(); }
    public interface LoadMatchesResult extends Result { LoadMatchesResponse getMatches(); }

    public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config) {
        return new PendingResult<InitiateMatchResult>(MatchServer.call(s -> s.createMatch(client, config)));
    }

    public PendingResult<InitiateMatchResult> acceptInvitation(GoogleApiClient client, String invitationId) {
        return new PendingResult<InitiateMatchResult>(MatchServer.call(s -> s.acceptInvitation(client, invitationId)));
    }

    public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] matchData,
                                                     String pendingParticipantId) {
        return new PendingResult<UpdateMatchResult>(
                MatchServer.call(s -> s.takeTurn(client, matchId, matchData, pendingParticipantId)));
    }

    public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId, byte[] matchData,
                                                        ParticipantResult... results) {
        return new PendingResult<UpdateMatchResult>(MatchServer.call(s -> s.finishMatch(client, matchId, matchData, results)));
    }

    public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId) {
        return new PendingResult<UpdateMatchResult>(MatchServer.call(s -> s.acknowledgeFinish(client, matchId)));
    }

    public PendingResult<LoadMatchResult> loadMatch(GoogleApiClient client, String matchId) {
        return new PendingResult<LoadMatchResult>(MatchServer.call(s -> s.loadMatch(client, matchId)));
    }

    public PendingResult<LoadMatchesResult> loadMatchesByStatus(GoogleApiClient client, int[] matchTurnStatuses) {
        return new PendingResult<LoadMatchesResult>(MatchServer.call(s -> s.loadMatchesByStatus(client, matchTurnStatuses)));
    }

    public PendingResult<InitiateMatchResult> rematch(GoogleApiClient client, String matchId) {
        return new PendingResult<InitiateMatchResult>(MatchServer.call(s -> s.rematch(client, matchId)));
    }

    public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
        MatchServer.call(s -> s.registerListener(client, listener));
    }

    public void unregisterMatchUpdateListener(GoogleApiClient client) {
        MatchServer.call(s -> s.registerListener(client, null));
    }

    /**
     * Returns the fixed MatchServer limit and ignores the client, unlike Google Play services,
     * which gets the limit from the connected games service.
     */
    public int getMaxMatchDataSize(GoogleApiClient client) { return MatchServer.MAX_DATA_SIZE; }
}
