/*
 * Drives games against the computer through the real screens and checks the Game held by the
 * GameManager singleton. openComputerGame and then placeAndWaitForAnswer give a game where black
 * has placed at 0,0 and the computer has replied. The other tests rig a position by writing the
 * board, hands and history directly. They then call saveGameState before building GameActivity, so
 * the screen loads that position. The static think time is set after the activity opens, so each
 * computer reply searches for about 200 ms.
 */
package com.brarato.fidchell;

import android.database.DatabaseUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ComputerGameTest extends AppTestBase {
    /**
     * Waits for the manager to be ready, then clicks the computer button on a new main menu;
     * next() opens the activity that click started and fails if it is not GameActivity.
     */
    private GameActivity openComputerGame() {
        manager();
        Robolectric.buildActivity(MainMenuActivity.class).setup().get().onPlayComputerClicked(null);
        GameActivity activity = next(GameActivity.class);
        GameManager.thinkTime = 200;
        return activity;
    }

    /** Places black's piece and lets the computer answer. */
    private Game placeAndWaitForAnswer(GameActivity activity) {
        Game game = GameManager.peekInstance().getGame();
        tap(activity.gameView, 0, 0);
        // getLastIndex counts moves after the start state, so 2 means black's placement and the
        // computer's reply are both recorded.
        waitFor(() -> game.getLastIndex() == 2);
        return game;
    }

    // Reset after a move against the computer takes back its reply and the human's move.
    @Test
    public void resetTakesBackTheReplyAndTheMove() {
        GameActivity activity = openComputerGame();
        Game game = placeAndWaitForAnswer(activity);
        // Against the computer a reset takes back two moves, so the game returns to its start:
        // index 0, the cell empty, black to move, and the placed piece back in a hand of 27.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_reset));
        assertEquals(0, game.getLastIndex());
        assertEquals(Game.Cell.NONE, game.getCell(0, 0));
        assertEquals(Game.Side.BLACK, game.getTurn());
        assertEquals(27, game.blackInHand);
    }

    // The turn buttons step back through the moves and forward again.
    @Test
    public void turnButtonsStepBackAndForward() {
        GameActivity activity = openComputerGame();
        Game game = placeAndWaitForAnswer(activity);
        Move reply = game.getLastMove();
        // getPosition counts steps back from the newest state, so one step back hides the reply's
        // piece and keeps black's.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_prev_turn));
        assertEquals(1, game.getPosition());
        assertEquals(Game.Cell.NONE, game.getCell(reply.targetRow, reply.targetColumn));
        assertEquals(Game.Cell.BLACK, game.getCell(0, 0));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_next_turn));
        // The main looper runs for 300 ms, so whatever the forward step posts has run before
        // position 0 and the white reply are checked.
        idle(300);
        assertEquals(0, game.getPosition());
        assertEquals(Game.Cell.WHITE, game.getCell(reply.targetRow, reply.targetColumn));
    }

    // A won game against the computer is stored once, and counts in the record.
    @Test
    public void finishedGameIsStoredOnce() {
        GameManager manager = manager();
        manager.startNewGame(Game.Variant.SIMPLE.ordinal());
        manager.setPlayers(new Player2(Game.Side.BLACK, true),
                AiFactory.create(Game.Side.WHITE, Game.Variant.SIMPLE, AiPlayer.Opponent.ULF));
        Game game = manager.getGame();
        // Black fills rings 1 to 6 of spoke 0 and white fills rings 1 to 6 of spoke 12. Each hand
        // loses the six pieces now on the board, and black's placement at 0,0 then completes a
        // chain across all rings.
        for (int ring = 1; ring < 7; ring++) {
            game.board[0][ring] = Game.Cell.BLACK;
            game.board[12][ring] = Game.Cell.WHITE;
        }
        game.blackInHand -= 6;
        game.whiteInHand -= 6;
        // The history is reduced to the rigged state alone, so the loaded game starts from it.
        game.history.clear();
        game.history.add(game.encodeState());
        manager.saveGameState(app);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        GameManager.thinkTime = 200;

        tap(activity.gameView, 0, 0);
        assertEquals(Game.GameStatus.BLACK_WON, GameManager.peekInstance().getGame().getStatus());
        // The board-changed hook is called once more by hand; the single ai_matches row shows that
        // the finished game is not stored a second time.
        activity.onBoardChanged();
        long rows = DatabaseUtils.queryNumEntries(new DatabaseHelper(app).getReadableDatabase(), "ai_matches");
        assertEquals(1, rows);
        GameManager.AiRecord record = GameManager.peekInstance().getAiRecord(app, Game.Variant.SIMPLE, AiPlayer.Opponent.ULF);
        assertEquals(1, record.playerWins);
        assertEquals(0, record.opponentWins);
        assertEquals(getString(R.string.state_black_won), ((TextView) activity.findViewById(R.id.textViewLastMove)).getText());
    }

    // Black starts a challenge from the game screen's menu in the advanced variant.
    @Test
    public void blackStartsAChallengeFromTheMenu() {
        GameManager manager = manager();
        manager.startNewGame(Game.Variant.ADVANCED.ordinal());
        manager.setPlayers(new Player2(Game.Side.BLACK, true), new Player2(Game.Side.WHITE, true));
        Game game = manager.getGame();
        // In the advanced variant, both hands empty with black to move is a position from which a
        // challenge can be started.
        game.blackInHand = 0;
        game.whiteInHand = 0;
        game.turn = Game.Side.BLACK;
        game.history.clear();
        game.history.add(game.encodeState());
        manager.saveGameState(app);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle(100);

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_challenge).isVisible());
        assertTrue(menu.findItem(R.id.action_challenge).isEnabled());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_challenge));
        assertEquals(Game.GameStatus.CHALLENGE, GameManager.peekInstance().getGame().getStatus());
        TextView challenge = activity.findViewById(R.id.textViewChallenge);
        assertEquals(View.VISIBLE, challenge.getVisibility());
        assertEquals(app.getResources().getQuantityString(R.plurals.movesLeft, 5, 5), challenge.getText().toString());
        // Once the looper runs again, the refreshed menu no longer offers a second challenge while
        // this one is on.
        idle(100);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_challenge).isEnabled());
    }

    private String getString(int id) {
        return app.getString(id);
    }
}
