/*
 * Walks the app's main flows through Robolectric: the splash screen leading to the intro or the
 * menu, a game against the computer that survives a restart, local two-player play with a capture,
 * the new-game dialog chain, and the rules dialog. Most steps start an activity, consume the
 * started intent with next, and then act on the returned screen while reading the game from
 * GameManager.peekInstance(). The row helper finds a dialog fragment by tag and returns one row of
 * its list. That is how the chained variant, opponent and colour dialogs are driven in order.
 */
package com.brarato.fidchell;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brarato.fidchell.tutorials.TutorialIntro;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartAndMenuTest extends AppTestBase {
    private static MainMenuActivity menu() {
        return Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    }

    private static String text(GameActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Row i of the shown dialog fragment's list. */
    private static View row(GameActivity activity, String tag, int i) {
        idle(0);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag, dialog.getDialog().isShowing());
        // Some dialogs wrap their list in a ScrollView; in that case the rows are children of the
        // scroll view's only child, not of the dialog view itself.
        View list = dialog.getView() instanceof ScrollView ? ((ViewGroup) dialog.getView()).getChildAt(0) : dialog.getView();
        return ((ViewGroup) list).getChildAt(i);
    }

    // First start: splash (title, version) -> intro -> its button opens the menu; a later start (paused once) opens one menu.
    @Test
    public void firstStartShowsIntroThenMenuAndLaterStartsGoStraightToMenu() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(texts(splash.getWindow().getDecorView()).containsAll(Arrays.asList("Fidchell", "Version 1.0")));
        // The splash screen waits before moving on, and the test idles 1200 ms for that.
        idle(1200);
        TutorialIntro intro = next(TutorialIntro.class);
        assertTrue(splash.isFinishing());
        // The intro's leave button is found as a touchable Button, and each such button on the
        // screen is clicked.
        for (View v : intro.findViewById(android.R.id.content).getTouchables()) {
            if (v instanceof Button) v.performClick();
        }
        next(MainMenuActivity.class);
        assertTrue(intro.isFinishing());

        // Pausing and resuming the splash screen must not schedule a second move to the menu; the
        // null check after next proves that only one menu was started.
        Robolectric.buildActivity(SplashScreenActivity.class).setup().pause().resume();
        idle(1200);
        next(MainMenuActivity.class);
        assertNull("one menu only", shadowOf(app).getNextStartedActivity());
    }

    // Against the computer: the game screen shows board, names and avatars; the game is saved and continues after a restart.
    @Test
    public void computerGameContinuesAfterLeavingAndComingBack() throws Exception {
        manager();
        menu().onPlayComputerClicked(null);
        ActivityController<GameActivity> controller =
                Robolectric.buildActivity(GameActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        GameActivity activity = controller.get();
        // Set after setup so that the computer's reply to the first move takes 200 ms instead of
        // the default think time.
        GameManager.thinkTime = 200;
        idle(0);
        assertNotNull(activity.gameView.boardBitmap);
        assertEquals("Player", text(activity, R.id.textViewBlack));
        assertEquals("Knut", text(activity, R.id.textViewWhite));
        assertNotNull(((ImageView) activity.findViewById(R.id.imageViewBlack)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.imageViewWhite)).getDrawable());

        tap(activity.gameView, 0, 0);
        Game game = GameManager.peekInstance().getGame();
        // A fresh game's last index is 0, so a value of 2 means the player's tap and the
        // computer's answer have both been placed.
        waitFor(() -> game.getLastIndex() == 2);
        // Destroying the screen and clearing the manager instance stands in for leaving the app;
        // the next manager must load the saved game.
        controller.pause().stop().destroy();

        setStatic(GameManager.class, "instance", null);
        manager();
        menu().onPlayComputerClicked(null);
        next(GameActivity.class);
        Game continued = GameManager.peekInstance().getGame();
        assertEquals(2, continued.getLastIndex());
        assertEquals(Game.Cell.BLACK, continued.getCell(0, 0));
        assertTrue(GameManager.peekInstance().isAiGame());
    }

    // Two players on one device: pieces go down by turns, and a sandwich captures and gives another move.
    @Test
    public void twoPlayersPlaceByTurnsAndASandwichCaptures() {
        manager();
        menu().onPlayLocalClicked(null);
        GameActivity activity = next(GameActivity.class);
        Game game = GameManager.peekInstance().getGame();
        tap(activity.gameView, 0, 0);
        tap(activity.gameView, 1, 0);
        assertEquals(Game.Cell.WHITE, game.getCell(1, 0));
        // Black at (2,0) traps the white piece at (1,0) against black at (0,0) and removes it.
        // Black keeps the turn, so the tap at (10,0) is black's bonus move, and only after that
        // does the turn pass to white.
        tap(activity.gameView, 2, 0);
        assertEquals(Game.Cell.NONE, game.getCell(1, 0));
        assertEquals(Game.Side.BLACK, game.getTurn());
        tap(activity.gameView, 10, 0);
        assertEquals(Game.Cell.BLACK, game.getCell(10, 0));
        assertEquals(Game.Side.WHITE, game.getTurn());
    }

    // New game from the game screen: confirm, variant, opponent (showing its record), colour -> that game.
    @Test
    public void newGameGoesThroughVariantOpponentAndColour() {
        GameManager manager = manager();
        // Records one finished ADVANCED game against Leif as won by the human black player, so
        // that Leif's row can show "Won 1".
        manager.startNewGame(Game.Variant.ADVANCED.ordinal());
        manager.setPlayers(new Player2(Game.Side.BLACK, true),
                AiFactory.create(Game.Side.WHITE, Game.Variant.ADVANCED, AiPlayer.Opponent.LEIF));
        manager.getGame().status = Game.GameStatus.BLACK_WON;
        manager.saveAiStatistics(app, manager.getGame());

        menu().onPlayComputerClicked(null);
        GameActivity activity = next(GameActivity.class);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Row 1 of the variant list is ADVANCED, as the later variant assertion confirms.
        row(activity, "variant_selection", 1).performClick();
        // The opponent rows follow the Opponent enum order, so LEIF's ordinal is also its row
        // index.
        View leif = row(activity, "ai_selection", AiPlayer.Opponent.LEIF.ordinal());
        assertTrue(texts(leif).containsAll(Arrays.asList("Leif", "Hard", "Won 1, drawn 0, lost 0")));
        assertTrue(texts(row(activity, "ai_selection", 0)).contains("Won 0, drawn 0, lost 0"));
        leif.performClick();
        // Colour row 1 gives the human white, which puts Leif on black and his name on the black
        // label.
        row(activity, "color_selection", 1).performClick();

        assertEquals(Game.Variant.ADVANCED, manager.getGame().getVariant());
        assertEquals(0, manager.getGame().getLastIndex());
        assertEquals(AiPlayer.Opponent.LEIF, ((AiPlayer) manager.blackPlayer).getOpponent());
        assertTrue(manager.whitePlayer.isHuman());
        assertEquals("Leif", text(activity, R.id.textViewBlack));
    }

    // The rules open from the menu and show the rules text.
    @Test
    public void rulesOpenFromTheMenu() {
        manager();
        MainMenuActivity menu = menu();
        menu.onRulesClicked(null);
        idle(0);
        DialogFragment rules = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("rules");
        assertTrue(rules.getDialog().isShowing());
        // Matches the whole rules_text string against one text view in the dialog window.
        assertTrue(texts(rules.getDialog().getWindow().getDecorView()).contains(menu.getString(R.string.rules_text)));
    }
}
