/*
 * Plays turn-based online matches between the local user, signed in from the main menu, and a
 * second GoogleApiClient on another account acting as the opponent. Both are served by the
 * MatchServer singleton, which each test resets. Local moves are taps on the game view followed by
 * the save menu item. The opponent's moves are direct Games.TurnBasedMultiplayer calls, whose
 * pending results await turns into values. Match data is the bytes of Game.encodeHistory, read
 * back with gameOf, and signIn must run before the other helpers because it fills the menu and
 * opponent fields they use.
 */
package com.brarato.fidchell;

import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OnlineGameTest extends AppTestBase {
    /**
     * Opponent client, built and connected by signIn; null before then.
     */
    private GoogleApiClient bob;
    /**
     * Main-menu controller from signIn; pausing and resuming it makes the menu reload its match
     * lists.
     */
    private ActivityController<MainMenuActivity> menu;

    // Job 1: sign in, start an auto-match game, submit a placement; the opponent joins, sees it and answers.
    @Test
    public void movesTravelBetweenThePlayers() {
        GameActivity activity = startOnlineGame();
        // startOnlineGame left black's placement in a match waiting for a second player, so the
        // opponent's auto-match joins that same match, as the ID check shows.
        TurnBasedMatch match = bobJoins();
        assertEquals(manager().currentMatch.getMatchId(), match.getMatchId());
        Game game = gameOf(match);
        assertEquals(Game.Cell.BLACK, game.getCell(0, 6));

        place(game, 12, 0);
        await(Games.TurnBasedMultiplayer.takeTurn(bob, match.getMatchId(), game.encodeHistory(), "p_1"));
        // The wait needs both white's piece and position 0, the newest state, so the tap that
        // follows plays a move rather than acting on an older step.
        waitFor(() -> manager().getGame().getCell(12, 0) == Game.Cell.WHITE && manager().getGame().getPosition() == 0);
        tap(activity.gameView, 1, 0);
        assertEquals(Game.Cell.BLACK, manager().getGame().getCell(1, 0));
    }

    // Job 1, advanced variant: white moves first, so the new match waits for an opponent who joins as white and opens.
    @Test
    public void advancedMatchIsJoinedByWhiteWhoMovesFirst() {
        GameActivity activity = openOnlineGame(Game.Variant.ADVANCED);
        // In the advanced variant white moves first, so the local match was created without a
        // move, and the opponent joins as white.
        TurnBasedMatch match = bobJoins();
        assertEquals(manager().currentMatch.getMatchId(), match.getMatchId());
        Game game = gameOf(match);
        // Plays white's first legal move, whichever it is; a lastIndex of 1 then marks it as
        // received locally.
        game.makeMove(game.getLegalMoves().get(0));
        await(Games.TurnBasedMultiplayer.takeTurn(bob, match.getMatchId(), game.encodeHistory(), "p_1"));
        waitFor(() -> manager().getGame().getLastIndex() == 1 && manager().getGame().getPosition() == 0);

        tap(activity.gameView, 2, 0);
        submit(activity);
        // Loading the match from the opponent's side shows that black's submitted placement
        // arrived.
        assertEquals(Game.Cell.BLACK, gameOf(await(Games.TurnBasedMultiplayer.loadMatch(bob,
                match.getMatchId())).getMatch()).getCell(2, 0));
    }

    // Job 2: the winner's submit finishes the match for both, stores it, and the rematch button starts one new match.
    @Test
    public void finishedMatchIsStoredAndRematchedOnce() {
        GameActivity activity = startOnlineGame();
        TurnBasedMatch match = bobJoins();
        Game game = gameOf(match);
        nearBlackWin(game);
        await(Games.TurnBasedMultiplayer.takeTurn(bob, match.getMatchId(), game.encodeHistory(), "p_1"));
        // nearBlackWin leaves black one placement short of a full spoke; waiting for 0,1, black's
        // last piece in it, shows the local game has loaded the whole turn.
        waitFor(() -> manager().getGame().getCell(0, 1) == Game.Cell.BLACK && manager().getGame().getPosition() == 0);

        // Black completes spoke 0 at 0,0 and wins; submitting that move finishes the match.
        tap(activity.gameView, 0, 0);
        submit(activity);
        waitFor(() -> manager().currentMatch.getStatus() == MATCH_STATUS_COMPLETE);
        // The opponent's finishMatch without data acknowledges the result, after which status and
        // turn status are complete on both sides.
        TurnBasedMatch seenByBob = await(Games.TurnBasedMultiplayer.finishMatch(bob, match.getMatchId())).getMatch();
        assertEquals(MATCH_STATUS_COMPLETE, seenByBob.getStatus());
        assertEquals(MATCH_TURN_STATUS_COMPLETE, seenByBob.getTurnStatus());
        assertEquals(MATCH_TURN_STATUS_COMPLETE, manager().currentMatch.getTurnStatus());
        // Stored with the opponent's account as white and the local account, named Player, as
        // black.
        assertStored(match.getMatchId(), "bob", "Player");

        View rematch = activity.findViewById(R.id.button_rematch);
        assertEquals(View.VISIBLE, rematch.getVisibility());
        rematch.performClick();
        // The second tap must produce the already-rematched toast while only one new match is
        // started.
        rematch.performClick(); // a second tap asks again for the same finished match
        waitFor(() -> !manager().currentMatch.getMatchId().equals(match.getMatchId()));
        idle(100);
        assertEquals(app.getString(R.string.already_rematched), ShadowToast.getTextOfLatestToast());
        assertEquals(0, manager().getGame().getLastIndex());
        assertEquals(View.GONE, rematch.getVisibility());
        // The rematch is active as loaded by the opponent as well.
        assertEquals(MATCH_STATUS_ACTIVE, await(Games.TurnBasedMultiplayer.loadMatch(bob,
                manager().currentMatch.getMatchId())).getMatch().getStatus());
    }

    // Job 3: an invitation is listed in the main menu and a tap accepts it and opens the game as white.
    @Test
    public void invitationIsListedAndAccepted() {
        signIn();
        // The opponent creates an advanced match that invites the local player by the ID signIn
        // waited for.
        TurnBasedMatch invite = await(Games.TurnBasedMultiplayer.createMatch(bob, TurnBasedMatchConfig.builder()
                .setVariant(Game.Variant.ADVANCED.ordinal()).addInvitedPlayer(manager().localPlayerId).build())).getMatch();
        menu.pause().resume();
        ViewGroup rows = menu.get().findViewById(R.id.layoutInvitations);
        waitFor(() -> rows.getChildCount() == 1);
        // The row shows the inviter's name, the variant and the kind of entry.
        assertEquals(List.of("bob", "Advanced", "Invitation"), texts(rows.getChildAt(0)));

        rows.getChildAt(0).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        GameActivity activity = next(GameActivity.class);
        assertEquals(invite.getMatchId(), manager().currentMatch.getMatchId());
        // Accepting makes the local player white, and the inviter is shown as black.
        assertTrue(manager().isLocalSide(Game.Side.WHITE));
        assertFalse(manager().isLocalSide(Game.Side.BLACK));
        assertEquals("bob", ((TextView) activity.findViewById(R.id.textViewBlack)).getText().toString());
    }

    // Job 2, losing side: the finished match opened from the my-turn list is acknowledged and stored as lost.
    @Test
    public void loserOpeningAFinishedMatchAcknowledgesIt() {
        signIn();
        Game game = new Game(Game.Variant.SIMPLE);
        String id = await(Games.TurnBasedMultiplayer.createMatch(bob, TurnBasedMatchConfig.builder()
                .setVariant(game.getVariant().ordinal()).addInvitedPlayer(manager().localPlayerId).build()))
                .getMatch().getMatchId();
        // The winning game is played out on a local Game: black's 0,6, the spoke, then black's
        // winning 0,0. Here the opponent created the match and is black.
        place(game, 0, 6);
        nearBlackWin(game);
        place(game, 0, 0);
        // Finishing with the winning history and a result for each participant puts the match in
        // the local player's my-turn list.
        await(Games.TurnBasedMultiplayer.finishMatch(bob, id, game.encodeHistory(),
                new ParticipantResult("p_1", ParticipantResult.MATCH_RESULT_WIN, 1),
                new ParticipantResult("p_2", ParticipantResult.MATCH_RESULT_LOSS, 2)));
        menu.pause().resume();
        ViewGroup rows = menu.get().findViewById(R.id.layoutMyTurn);
        waitFor(() -> rows.getChildCount() == 1);

        rows.getChildAt(0).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        next(GameActivity.class);
        // Opening the match is enough for the game screen to acknowledge it without any tap; it is
        // stored with the local player as white.
        waitFor(() -> manager().currentMatch.getTurnStatus() == MATCH_TURN_STATUS_COMPLETE);
        assertStored(id, "Player", "bob");
    }

    // Match data of another game version closes the game screen unplayed, and the menu does not open it.
    @Test
    public void matchOfAnotherVersionIsNotPlayed() {
        GameActivity activity = startOnlineGame();
        TurnBasedMatch match = bobJoins();
        Game game = gameOf(match);
        place(game, 12, 0);
        byte[] data = game.encodeHistory();
        // The changed first byte makes loading the history fail with a version mismatch.
        data[0] = 3; // a first byte this version does not write
        await(Games.TurnBasedMultiplayer.takeTurn(bob, match.getMatchId(), data, "p_1"));
        waitFor(activity::isFinishing);

        menu.pause().resume();
        ViewGroup rows = menu.get().findViewById(R.id.layoutMyTurn);
        waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        idle(100);
        // Tapping the row of that match starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // A failed submit shows the error and leaves the move pending, so it can be sent again.
    @Test
    public void failedSubmitShowsTheErrorAndCanBeRetried() {
        GameActivity activity = openOnlineGame(Game.Variant.SIMPLE);
        tap(activity.gameView, 0, 6);
        Menu options = optionsOf(activity);
        // The options menu is built while connected; the client is then disconnected, so the save
        // fails and its status name appears in a toast.
        activity.googleApiClient.disconnect();
        activity.onOptionsItemSelected(options.findItem(R.id.action_save));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("STATUS_CLIENT_RECONNECT_REQUIRED"));

        activity.googleApiClient.connect();
        idle(100);
        // After reconnecting, the same pending move is submitted again, and the joining opponent
        // sees it.
        submit(activity);
        assertEquals(Game.Cell.BLACK, gameOf(bobJoins()).getCell(0, 6));
    }

    // A game longer than the match data may hold is sent shortened to whole states, newest kept.
    @Test
    public void longGameIsShortenedToWholeStates() {
        GameActivity activity = openOnlineGame(Game.Variant.SIMPLE);
        Game local = manager().getGame();
        // 720 extra copies of the start state make the history longer than the match data can
        // hold.
        for (int i = 0; i < 720; i++) {
            local.history.add(local.encodeState());
        }
        tap(activity.gameView, 0, 6);
        submit(activity);
        Game game = gameOf(bobJoins());
        assertEquals(Game.Cell.BLACK, game.getCell(0, 6));
        assertEquals(Game.Side.WHITE, game.getTurn());
        // The received game still ends on black's move with white to play, but keeps fewer states.
        assertTrue(game.getLastIndex() < 720);
    }

    private void signIn() {
        manager();
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        menu.get().onSignInClicked(null);
        // Waiting for localPlayerId makes sure the local account is signed in before the opponent
        // client is built and connected.
        waitFor(() -> manager().localPlayerId != null);
        bob = new GoogleApiClient.Builder(app).setAccountName("bob").build();
        bob.connect();
    }

    /** Signs in from the main menu and starts an auto-match game of the variant: the game screen, connected. */
    private GameActivity openOnlineGame(Game.Variant variant) {
        signIn();
        menu.get().onNewOnlineClicked(null);
        idle(100);
        VariantDialog dialog = (VariantDialog) menu.get().getSupportFragmentManager().findFragmentByTag("variant_selection");
        assertTrue(texts(dialog.getDialog().getWindow().getDecorView()).contains(app.getString(R.string.variant_dialog_hint)));
        ((ViewGroup) ((ViewGroup) dialog.getView()).getChildAt(0)).getChildAt(variant.ordinal() - 1).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        GameActivity activity = next(GameActivity.class);
        idle(100);
        return activity;
    }

    /** An online game whose first move (black on the innermost ring) has been submitted. */
    private GameActivity startOnlineGame() {
        GameActivity activity = openOnlineGame(Game.Variant.SIMPLE);
        tap(activity.gameView, 0, 6);
        submit(activity);
        return activity;
    }

    /** Bob asks for an auto-match of the local game's variant. */
    private TurnBasedMatch bobJoins() {
        return await(Games.TurnBasedMultiplayer.createMatch(bob, TurnBasedMatchConfig.builder()
                .setVariant(manager().getGame().getVariant().ordinal())
                .setAutoMatchCriteria(TurnBasedMatchConfig.createAutoMatchCriteria(1, 1, 0)).build())).getMatch();
    }

    private static Menu optionsOf(GameActivity activity) {
        // A fresh menu filled by onCreateOptionsMenu reflects the activity's state at this moment.
        Menu options = new RoboMenu(activity);
        activity.onCreateOptionsMenu(options);
        return options;
    }

    private static void submit(GameActivity activity) {
        MenuItem save = optionsOf(activity).findItem(R.id.action_save);
        // Save must be shown and enabled, which means a move is waiting to be sent.
        assertTrue(save.isVisible() && save.isEnabled());
        activity.onOptionsItemSelected(save);
    }

    private static <R extends Result> R await(PendingResult<R> pending) {
        List<R> results = new ArrayList<>();
        // The callback stores the result, and waitFor runs the looper until it arrives; status
        // code 0 is success, and any other code fails the test.
        pending.setResultCallback(results::add);
        waitFor(() -> !results.isEmpty());
        assertEquals(0, results.get(0).getStatus().getStatusCode());
        return results.get(0);
    }

    private static Game gameOf(TurnBasedMatch match) {
        Game game = new Game(Game.Variant.values()[match.getVariant()]);
        try {
            game.loadHistory(match.getData());
        } catch (Game.VersionMismatchException e) {
            // A version mismatch becomes an AssertionError, so it fails the test.
            throw new AssertionError(e);
        }
        return game;
    }

    private static void place(Game game, int row, int column) {
        for (Move move : game.getLegalMoves()) {
            // Only placements have a row of -1.
            if (move.row == -1 && move.targetRow == row && move.targetColumn == column) {
                game.makeMove(move);
                return;
            }
        }
        fail("no placement at " + row + "," + column);
    }

    /** After black's (0,6): black fills the spoke x = 0 up to ring 1, white the outer ring; black to play (0,0) wins. */
    private static void nearBlackWin(Game game) {
        // Trace: i = 0 puts white at 12,0 and black at 0,5; by i = 4 black reaches 0,1; i = 5 adds
        // only white's 17,0. Black then holds 0,1 to 0,6 and is to move, and white holds 12,0 to
        // 17,0.
        for (int i = 0; i < 6; i++) {
            place(game, 12 + i, 0);
            if (i < 5) {
                place(game, 0, 5 - i);
            }
        }
    }

    /** The match is stored as won by black, with its white and black players. */
    private void assertStored(String matchId, String white, String black) {
        try (Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery("SELECT m.result, w.name, b.name"
                + " FROM online_matches m JOIN online_players w ON w._id = m.white_id"
                + " JOIN online_players b ON b._id = m.black_id WHERE m.match_id = ?", new String[]{matchId})) {
            // Exactly one row must exist for the match, and its result must be the ordinal of
            // BLACK_WON.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(Game.GameStatus.BLACK_WON.ordinal(), c.getInt(0));
            assertEquals(white, c.getString(1));
            assertEquals(black, c.getString(2));
        }
    }
}
