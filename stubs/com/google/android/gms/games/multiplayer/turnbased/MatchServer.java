// Stand-in for the Google Play games turn-based multiplayer service, written for this project.
// One in-memory server shared by every client in the process: no networking, no threads.
// Tests start from an empty server by setting the static field "instance" to null (reflection).
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;

import java.util.*;
import java.util.stream.IntStream;

import static com.google.android.gms.games.GamesStatusCodes.*;
import static com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch.*;

public final class MatchServer {
    static final int MAX_DATA_SIZE = 128 * 1024;
    private static final String LOCAL_PLAYER_ID = "player_local";
    /**
     * Only two seats exist, p_1 and p_2, while the service runs turn-based matches of two to eight
     * participants; every seat index in this class is 0 or 1.
     */
    private static final String[] IDS = {"p_1", "p_2"};

    /** The shared state, guarded by the MatchServer.class lock; null means a fresh, empty server on next use. */
    private static MatchServer instance;

    private final Map<String, Match> matches = new LinkedHashMap<>(); // oldest first
    private final Map<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener> listeners = new LinkedHashMap<>();
    private final Map<GoogleApiClient, View> popupViews = new HashMap<>();
    private final Map<String, Set<String>> achievements = new HashMap<>(); // player id -> unlocked ids
    private int matchCount;
    private long lastTimestamp;

    private MatchServer() {}

    private static synchronized MatchServer get() {
        if (instance == null) {
            instance = new MatchServer();
        }
        return instance;
    }

    /** One match on the server; index 0 is p_1, index 1 is p_2. */
    private static final class Match {
        final String id;
        final int variant;
        final long mask;
        final Player[] players = new Player[2]; // players[1] == null: unfilled auto-match slot
        final boolean[] joined = new boolean[2]; // false: invited, not yet joined
        final boolean[] finished = new boolean[2]; // saw the match complete (turn status COMPLETE)
        int status;
        String pending, lastUpdater;
        byte[] data;
        long updated;
        boolean rematched;

        Match(String id, int variant, long mask) { this.id = id; this.variant = variant; this.mask = mask; }
    }

    /** The result of every operation: a status plus a match snapshot or a match listing. */
    static final class Outcome implements TurnBasedMultiplayer.InitiateMatchResult, TurnBasedMultiplayer.UpdateMatchResult,
            TurnBasedMultiplayer.LoadMatchResult, TurnBasedMultiplayer.LoadMatchesResult {
        private final Status status;
        private final TurnBasedMatch match;
        private final LoadMatchesResponse matches;

        Outcome(int code, TurnBasedMatch match, LoadMatchesResponse matches) {
            this.status = new Status(code, GamesStatusCodes.getStatusString(code));
            this.match = match;
            this.matches = matches;
        }

        @Override public Status getStatus() { return status; }
        @Override public TurnBasedMatch getMatch() { return match; }
        @Override public LoadMatchesResponse getMatches() { return matches; }
    }

    /** Ends an operation with an error status. */
    @SuppressWarnings("serial")
    static final class Failure extends Exception {
        final int code;

        Failure(int code) { super(null, null, false, false); this.code = code; }
    }

    interface Operation { Outcome run(MatchServer server) throws Failure; }

    /** Runs an operation on the shared server under the class lock; a Failure becomes an error outcome. */
    static synchronized Outcome call(Operation operation) {
        try {
            return operation.run(get());
        } catch (Failure failure) {
            return new Outcome(failure.code, null, null);
        }
    }

    // ---- identity, popups, achievements (used by the other stand-in packages) ----

    /** The signed-in player's id of a connected client, else null. */
    public static String playerIdOf(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            return null;
        }
        String account = client.getAccountName();
        // Player ids come from the account name rather than being the service's opaque ids:
        // account ann gives player_ann, which playerFromId shows as ann (substring(7) drops
        // "player_"); no account name gives player_local, shown as Player.
        return account == null ? LOCAL_PLAYER_ID : "player_" + account;
    }

    private static Player playerFromId(String id) {
        return new Player(id, LOCAL_PLAYER_ID.equals(id) ? "Player" : id.startsWith("player_") ? id.substring(7) : id);
    }

    public static synchronized void setPopupView(GoogleApiClient client, View view) { get().popupViews.put(client, view); }
    public static synchronized View popupView(GoogleApiClient client) { return get().popupViews.get(client); }

    /** Records the achievement; true when it is newly unlocked for the client's player. */
    public static synchronized boolean unlockAchievement(GoogleApiClient client, String achievementId) {
        String me = playerIdOf(client);
        // Any non-null id unlocks here, whereas the service only accepts achievement ids defined
        // for the game.
        return me != null && achievementId != null
                && get().achievements.computeIfAbsent(me, k -> new LinkedHashSet<>()).add(achievementId);
    }

    // ---- turn-based operations, called through call() ----

    Outcome createMatch(GoogleApiClient client, TurnBasedMatchConfig config) throws Failure {
        String me = signedIn(client);
        check(config != null && (config.autoMatchCriteria != null || !config.invitedPlayerIds.isEmpty()),
                STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE); // nobody to play against
        if (!config.invitedPlayerIds.isEmpty()) {
            String other = config.invitedPlayerIds.get(0);
            // The second seat holds one invitee, so two or more invited ids fail with
            // STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE, where the service takes up to seven.
            check(config.invitedPlayerIds.size() == 1 && other != null && !other.equals(me),
                    STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE);
            Match m = newMatch(playerFromId(me), config.variant, 0);
            m.players[1] = playerFromId(other);
            m.status = MATCH_STATUS_ACTIVE;
            return touch(m, 0);
        }
        long mask = config.autoMatchCriteria.getLong(TurnBasedMatchConfig.KEY_MASK, 0);
        for (Match m : matches.values()) {
            if (m.status == MATCH_STATUS_AUTO_MATCHING && m.players[1] == null && m.pending == null
                    && m.variant == config.variant && (m.mask & mask) == 0 && !m.players[0].getPlayerId().equals(me)) {
                m.players[1] = playerFromId(me);
                m.joined[1] = true;
                m.status = MATCH_STATUS_ACTIVE;
                m.pending = IDS[1];
                return touch(m, 1);
            }
        }
        Match m = newMatch(playerFromId(me), config.variant, mask);
        m.status = MATCH_STATUS_AUTO_MATCHING;
        return touch(m, 0);
    }

    Outcome acceptInvitation(GoogleApiClient client, String invitationId) throws Failure {
        Match m = find(invitationId);
        int seat = seat(client, m);
        check(!m.joined[seat], STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE);
        check(m.status != MATCH_STATUS_COMPLETE, STATUS_MATCH_ERROR_INVALID_MATCH_STATE);
        m.joined[seat] = true;
        return touch(m, seat);
    }

    Outcome takeTurn(GoogleApiClient client, String matchId, byte[] data, String pendingId) throws Failure {
        Match m = find(matchId);
        int seat = checkTurn(client, m, data);
        boolean toSlot = pendingId == null || (IDS[1].equals(pendingId) && m.players[1] == null);
        check(toSlot ? m.players[1] == null : indexOf(pendingId) >= 0, STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE);
        m.data = copy(data);
        m.pending = toSlot ? null : pendingId;
        return touch(m, seat);
    }

    Outcome finishMatch(GoogleApiClient client, String matchId, byte[] data, ParticipantResult... results) throws Failure {
        Match m = find(matchId);
        int seat = checkTurn(client, m, data);
        for (ParticipantResult result : results == null ? new ParticipantResult[0] : results) {
            check(result == null || indexOf(result.getParticipantId()) >= 0, STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE);
        }
        m.data = copy(data);
        m.status = MATCH_STATUS_COMPLETE;
        m.pending = null;
        m.finished[seat] = true;
        return touch(m, seat);
    }

    /** The plain finishMatch: only the caller's own turn status changes (no timestamp, no notification). */
    Outcome acknowledgeFinish(GoogleApiClient client, String matchId) throws Failure {
        Match m = find(matchId);
        int seat = seat(client, m);
        check(m.status == MATCH_STATUS_COMPLETE, STATUS_MATCH_ERROR_INVALID_MATCH_STATE);
        m.finished[seat] = true;
        return new Outcome(STATUS_OK, view(m, seat), null);
    }

    Outcome loadMatch(GoogleApiClient client, String matchId) throws Failure {
        Match m = find(matchId);
        return new Outcome(STATUS_OK, view(m, seat(client, m)), null);
    }

    /** Not connected: error status with empty buffers. Newest update first. */
    Outcome loadMatchesByStatus(GoogleApiClient client, int[] turnStatuses) {
        String me = playerIdOf(client);
        List<Invitation> invitations = new ArrayList<>();
        List<List<TurnBasedMatch>> lists = new ArrayList<>(); // indexed by turn status
        for (int i = 0; i <= MATCH_TURN_STATUS_COMPLETE; i++) {
            lists.add(new ArrayList<TurnBasedMatch>());
        }
        List<Match> all = new ArrayList<>(matches.values());
        all.sort((a, b) -> Long.compare(b.updated, a.updated));
        for (Match m : all) {
            int seat = seatOf(m, me);
            TurnBasedMatch view = seat < 0 ? null : view(m, seat);
            if (view == null || !requested(turnStatuses, view.turnStatus)) {
                continue;
            } else if (view.turnStatus == MATCH_TURN_STATUS_INVITED) {
                invitations.add(new Invitation(m.id, view.participants[0], m.variant));
            } else {
                lists.get(view.turnStatus).add(view);
            }
        }
        return new Outcome(me == null ? STATUS_CLIENT_RECONNECT_REQUIRED : STATUS_OK, null,
                new LoadMatchesResponse(new InvitationBuffer(invitations),
                        new TurnBasedMatchBuffer(lists.get(MATCH_TURN_STATUS_MY_TURN)),
                        new TurnBasedMatchBuffer(lists.get(MATCH_TURN_STATUS_THEIR_TURN)),
                        new TurnBasedMatchBuffer(lists.get(MATCH_TURN_STATUS_COMPLETE))));
    }

    Outcome rematch(GoogleApiClient client, String matchId) throws Failure {
        Match old = find(matchId);
        int seat = seat(client, old);
        check(old.status == MATCH_STATUS_COMPLETE && old.players[1] != null && old.joined[seat],
                STATUS_MATCH_ERROR_INVALID_MATCH_STATE);
        check(!old.rematched, STATUS_MATCH_ERROR_ALREADY_REMATCHED);
        old.rematched = true;
        Match m = newMatch(old.players[0], old.variant, old.mask);
        m.players[1] = old.players[1];
        m.joined[1] = old.joined[1];
        m.status = MATCH_STATUS_ACTIVE;
        m.pending = IDS[seat];
        return touch(m, seat);
    }

    /** A null listener unregisters. Listeners are only told while their client is connected. */
    Outcome registerListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
        if (listener == null) {
            listeners.remove(client);
        } else if (client != null) {
            listeners.put(client, listener);
        }
        return null;
    }

    // ---- helpers ----

    /** 0 for "p_1", 1 for "p_2", else -1. */
    static int indexOf(String participantId) {
        return IDS[0].equals(participantId) ? 0 : IDS[1].equals(participantId) ? 1 : -1;
    }

    private static void check(boolean condition, int errorCode) throws Failure {
        if (!condition) {
            throw new Failure(errorCode);
        }
    }

    private static String signedIn(GoogleApiClient client) throws Failure {
        String me = playerIdOf(client);
        check(me != null, STATUS_CLIENT_RECONNECT_REQUIRED);
        return me;
    }

    private Match find(String matchId) { return matchId == null ? null : matches.get(matchId); }

    /** The player's index in the match, -1 when not a participant (or no match). */
    private static int seatOf(Match m, String playerId) {
        for (int i = 0; m != null && playerId != null && i < 2; i++) {
            if (m.players[i] != null && m.players[i].getPlayerId().equals(playerId)) {
                return i;
            }
        }
        return -1;
    }

    /** The signed-in caller's index in the match; the match must exist and include the caller. */
    private static int seat(GoogleApiClient client, Match m) throws Failure {
        int seat = seatOf(m, signedIn(client));
        check(seat >= 0, STATUS_MATCH_NOT_FOUND);
        return seat;
    }

    /** The caller's index when the caller may move now with this data. */
    private static int checkTurn(GoogleApiClient client, Match m, byte[] data) throws Failure {
        int seat = seat(client, m);
        check(m.status != MATCH_STATUS_COMPLETE, STATUS_MATCH_ERROR_INVALID_MATCH_STATE);
        check(m.joined[seat] && IDS[seat].equals(m.pending), STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE);
        check(data == null || data.length <= MAX_DATA_SIZE, STATUS_MATCH_ERROR_DATA_TOO_LARGE);
        return seat;
    }

    private static boolean requested(int[] turnStatuses, int turn) {
        return turnStatuses == null || IntStream.of(turnStatuses).anyMatch(status -> status == turn);
    }

    private Match newMatch(Player creator, int variant, long mask) {
        Match m = new Match("match_" + (++matchCount), variant, mask);
        m.players[0] = creator;
        m.joined[0] = true;
        m.pending = IDS[0];
        matches.put(m.id, m);
        return m;
    }

    /**
     * Records an update by the participant in the seat, tells the other player's registered
     * listeners (on the main thread) and returns the OK outcome for the updater.
     */
    private Outcome touch(Match m, int seat) {
        m.lastUpdater = IDS[seat];
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        m.updated = lastTimestamp;
        Player other = m.players[1 - seat];
        TurnBasedMatch otherView = other == null ? null : view(m, 1 - seat);
        // Only onTurnBasedMatchReceived is sent from this class; nothing in it calls
        // onTurnBasedMatchRemoved, which the service sends when a match goes away.
        for (Map.Entry<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener> entry : listeners.entrySet()) {
            GoogleApiClient client = entry.getKey();
            OnTurnBasedMatchUpdateReceivedListener listener = entry.getValue();
            if (other != null && other.getPlayerId().equals(playerIdOf(client))) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    boolean stillRegistered;
                    synchronized (MatchServer.class) {
                        stillRegistered = listeners.get(client) == listener && client.isConnected();
                    }
                    if (stillRegistered) {
                        listener.onTurnBasedMatchReceived(otherView);
                    }
                });
            }
        }
        return new Outcome(STATUS_OK, view(m, seat), null);
    }

    /** The match as the participant in the seat sees it. */
    private static TurnBasedMatch view(Match m, int seat) {
        TurnBasedMatch v = new TurnBasedMatch();
        v.participants = new Participant[2];
        for (int i = 0; i < 2; i++) {
            v.participants[i] = m.players[i] == null ? null : new Participant(IDS[i], m.players[i]);
        }
        if (m.status == MATCH_STATUS_COMPLETE) {
            v.turnStatus = m.finished[seat] ? MATCH_TURN_STATUS_COMPLETE : MATCH_TURN_STATUS_MY_TURN;
            v.description = "Match finished";
        } else if (!m.joined[seat]) {
            v.turnStatus = MATCH_TURN_STATUS_INVITED;
            v.description = "Invitation from " + m.players[0].getDisplayName();
        } else if (IDS[seat].equals(m.pending)) {
            v.turnStatus = MATCH_TURN_STATUS_MY_TURN;
            v.description = "Your turn";
        } else {
            v.turnStatus = MATCH_TURN_STATUS_THEIR_TURN;
            v.description = m.players[1] == null ? "Waiting for an opponent" : "Their turn";
        }
        v.matchId = m.id;
        v.data = copy(m.data);
        v.variant = m.variant;
        v.status = m.status;
        v.pendingParticipantId = m.pending;
        v.descriptionParticipant = v.participants[1 - seat];
        v.lastUpdaterId = m.lastUpdater;
        v.lastUpdatedTimestamp = m.updated;
        v.canRematch = m.status == MATCH_STATUS_COMPLETE && !m.rematched;
        return v;
    }

    private static byte[] copy(byte[] data) { return data == null ? null : data.clone(); }
}
