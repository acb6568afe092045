package com.brarato.fidchell;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ComputerGameTest extends AppTestBase {
    @Test
    public void tapPlacesAPieceAndTheComputerAnswers() {
        manager();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.onPlayComputerClicked(null);
        GameActivity activity = next(GameActivity.class);
        GameManager.thinkTime = 200;
        Game game = GameManager.peekInstance().getGame();

        tap(activity.gameView, 0, 0);
        assertEquals(Game.Cell.BLACK, game.getCell(0, 0));
        waitFor(() -> game.getLastIndex() == 2);
        assertEquals(Game.Cell.WHITE, game.getLastMove().piece);
        assertEquals(Game.Side.BLACK, game.getTurn());
    }
}
