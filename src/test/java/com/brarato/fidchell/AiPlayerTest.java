package com.brarato.fidchell;

import com.brarato.fidchell.Game.Side;
import com.brarato.fidchell.Game.Variant;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** The computer player: a legal move for its side within its think time, else nothing. */
public class AiPlayerTest extends AppTestBase {
    /** Plays black's opening on a new simple game; returns the milliseconds it took. */
    private static long timedOpening() {
        Game g = new Game(Variant.SIMPLE);
        List<Move> legal = new ArrayList<>(g.getLegalMoves());
        long start = System.currentTimeMillis();
        assertTrue(AiFactory.create(Side.BLACK, Variant.SIMPLE, AiPlayer.Opponent.TORSTEIN)
                .playMove(g, null));
        long took = System.currentTimeMillis() - start;
        assertTrue(legal.contains(g.getLastMove()));  // equal moves have the same piece
        assertEquals(Side.WHITE, g.getTurn());
        return took;
    }

    /** Self-calibrating: a limit of a quarter of this machine's full search stops it there. */
    @Test
    public void playsALegalMoveWithinItsThinkTime() {
        long saved = GameManager.thinkTime;
        try {
            GameManager.thinkTime = -1;  // no limit; best of two, warmed up
            long full = Math.min(timedOpening(), timedOpening());
            long limit = full / 4;
            GameManager.thinkTime = limit;
            long took = timedOpening();
            String msg = took + " ms for a limit of " + limit + " ms, full search " + full + " ms";
            assertTrue(msg, took >= limit - 20 && took < (limit + full) / 2);
        } finally {
            GameManager.thinkTime = saved;
        }
    }

    /** On the other side's turn it plays nothing and leaves the game as it was. */
    @Test
    public void playsNothingWhenItIsNotItsTurn() {
        Game g = new Game(Variant.ADVANCED);  // white begins
        byte[] before = g.encodeHistory();
        assertFalse(AiFactory.create(Side.BLACK, Variant.ADVANCED, AiPlayer.Opponent.KNUT)
                .playMove(g, null));
        assertArrayEquals(before, g.encodeHistory());
    }
}
