package com.brarato.fidchell;

import com.brarato.fidchell.Game.Cell;
import com.brarato.fidchell.Game.GameStatus;
import com.brarato.fidchell.Game.Side;
import com.brarato.fidchell.Game.Variant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The computer player: it picks a legal move for its side within the think time and plays it on
 * the live game, and plays nothing when it is not its turn.
 */
public class AiPlayerTest extends AppTestBase {
    /** What the search may overrun the think time by: the last node and the unwinding. */
    private static final long SLACK_MILLIS = 1500;

    private long savedThinkTime;

    @Before
    public void saveThinkTime() {
        savedThinkTime = GameManager.thinkTime;
    }

    @After
    public void restoreThinkTime() {
        GameManager.thinkTime = savedThinkTime;
    }

    /** Runs the player's move on the live game; returns the milliseconds it took. */
    private static long timedPlay(AiPlayer ai, Game game, boolean expectPlayed) {
        long start = System.currentTimeMillis();
        boolean played = ai.playMove(game, null);
        long elapsed = System.currentTimeMillis() - start;
        assertEquals(expectPlayed, played);
        return elapsed;
    }

    private static void assertPlayedALegalMove(Game game, List<Move> legal, Cell piece) {
        Move move = game.getLastMove();
        assertNotNull("a move was played", move);
        assertEquals(piece, move.piece);
        assertTrue("the move was legal", legal.contains(move));
        assertEquals(piece, game.getCell(move.targetRow, move.targetColumn));
    }

    @Test
    public void blackPlaysALegalOpeningMoveWithinItsThinkTime() {
        GameManager.thinkTime = 500;
        Game game = new Game(Variant.SIMPLE);
        List<Move> legal = new ArrayList<>(game.getLegalMoves());
        AiPlayer ai = AiFactory.create(Side.BLACK, Variant.SIMPLE, AiPlayer.Opponent.KNUT);
        assertTrue(ai.isAi());

        long elapsed = timedPlay(ai, game, true);

        assertEquals("the think time is read from the settings", 500, AiPlayer.thinkTimeMillis);
        assertEquals(1, game.getLastIndex());
        assertPlayedALegalMove(game, legal, Cell.BLACK);
        assertEquals(26, game.blackInHand);
        assertEquals(Side.WHITE, game.getTurn());
        assertTrue("took " + elapsed + " ms for a think time of 500 ms",
                elapsed <= 500 + SLACK_MILLIS);
    }

    @Test
    public void theThinkTimeCutsTheSearchShortAtTheLimit() {
        // -1 switches the limit off: the whole three-ply search, timed twice so the second run
        // is not slowed by warming up
        GameManager.thinkTime = -1;
        long full = Long.MAX_VALUE;
        for (int i = 0; i < 2; i++) {
            Game game = new Game(Variant.SIMPLE);
            List<Move> legal = new ArrayList<>(game.getLegalMoves());
            full = Math.min(full, timedPlay(AiFactory.create(Side.BLACK, Variant.SIMPLE,
                    AiPlayer.Opponent.TORSTEIN), game, true));
            assertPlayedALegalMove(game, legal, Cell.BLACK);
        }

        // a limit of a quarter of that stops the search near the limit, with a legal move
        long limit = Math.max(50, full / 4);
        GameManager.thinkTime = limit;
        Game game = new Game(Variant.SIMPLE);
        List<Move> legal = new ArrayList<>(game.getLegalMoves());
        long elapsed = timedPlay(AiFactory.create(Side.BLACK, Variant.SIMPLE,
                AiPlayer.Opponent.TORSTEIN), game, true);

        assertPlayedALegalMove(game, legal, Cell.BLACK);
        String took = "took " + elapsed + " ms for a limit of " + limit + " ms (full search "
                + full + " ms)";
        assertTrue(took, elapsed >= limit - 20);
        assertTrue(took, elapsed <= limit + SLACK_MILLIS);
    }

    @Test
    public void whiteOpensTheAdvancedGame() {
        GameManager.thinkTime = 500;
        Game game = new Game(Variant.ADVANCED);
        List<Move> legal = new ArrayList<>(game.getLegalMoves());
        AiPlayer ai = AiFactory.create(Side.WHITE, Variant.ADVANCED, AiPlayer.Opponent.SIGURD);

        long elapsed = timedPlay(ai, game, true);

        assertPlayedALegalMove(game, legal, Cell.WHITE);
        assertEquals(18, game.whiteInHand);
        assertTrue("took " + elapsed + " ms", elapsed <= 500 + SLACK_MILLIS);
    }

    @Test
    public void bothSidesKeepPlayingLegalMoves() {
        GameManager.thinkTime = 200;
        Game game = new Game(Variant.SIMPLE);
        AiPlayer black = AiFactory.create(Side.BLACK, Variant.SIMPLE, AiPlayer.Opponent.ULF);
        AiPlayer white = AiFactory.create(Side.WHITE, Variant.SIMPLE, AiPlayer.Opponent.LEIF);
        for (int i = 0; i < 4; i++) {
            Side turn = game.getTurn();
            List<Move> legal = new ArrayList<>(game.getLegalMoves());
            AiPlayer ai = turn == Side.BLACK ? black : white;
            int before = game.getLastIndex();
            long elapsed = timedPlay(ai, game, true);
            assertEquals(before + 1, game.getLastIndex());
            assertPlayedALegalMove(game, legal, turn == Side.BLACK ? Cell.BLACK : Cell.WHITE);
            assertTrue("took " + elapsed + " ms", elapsed <= 200 + SLACK_MILLIS);
        }
    }

    @Test
    public void playsASlidingMoveOnceTheHandsAreEmpty() {
        GameManager.thinkTime = 500;
        Game game = GameRulesTest.cleared(Variant.SIMPLE, Side.BLACK, 0, 0);
        GameRulesTest.set(game, Cell.BLACK, 0, 0, 6, 2, 12, 4);
        GameRulesTest.set(game, Cell.WHITE, 3, 0, 9, 1, 18, 3);
        GameRulesTest.ready(game);
        List<Move> legal = new ArrayList<>(game.getLegalMoves());

        long elapsed = timedPlay(AiFactory.create(Side.BLACK, Variant.SIMPLE,
                AiPlayer.Opponent.GUNNAR), game, true);

        assertPlayedALegalMove(game, legal, Cell.BLACK);
        assertTrue(game.getLastMove().row != -1);
        assertEquals(Cell.NONE, game.getCell(game.getLastMove().row, game.getLastMove().column));
        assertTrue("took " + elapsed + " ms", elapsed <= 500 + SLACK_MILLIS);
    }

    @Test
    public void playsNothingWhenItIsNotItsTurn() {
        GameManager.thinkTime = 500;
        Game game = new Game(Variant.SIMPLE);
        byte[] before = game.encodeHistory();
        AiPlayer ai = AiFactory.create(Side.WHITE, Variant.SIMPLE, AiPlayer.Opponent.KNUT);

        long elapsed = timedPlay(ai, game, false);

        assertArrayEquals(before, game.encodeHistory());
        assertEquals(Side.BLACK, game.getTurn());
        assertTrue("returns at once, took " + elapsed + " ms", elapsed < 500);

        // in the advanced game white begins, so black waits
        Game advanced = new Game(Variant.ADVANCED);
        before = advanced.encodeHistory();
        timedPlay(AiFactory.create(Side.BLACK, Variant.ADVANCED, AiPlayer.Opponent.ANSGAR),
                advanced, false);
        assertArrayEquals(before, advanced.encodeHistory());
    }

    @Test
    public void playsNothingOnceTheGameIsOver() {
        GameManager.thinkTime = 500;
        Game game = GameRulesTest.cleared(Variant.SIMPLE, Side.WHITE, 0, 0);
        GameRulesTest.set(game, Cell.BLACK, 0, 6);
        GameRulesTest.set(game, Cell.WHITE, 6, 6, 18, 6, 0, 5, 12, 0);
        GameRulesTest.ready(game);
        GameRulesTest.play(game, 12, 0, 13, 0);
        assertEquals(GameStatus.WHITE_WON, game.getStatus());
        assertEquals(Side.BLACK, game.getTurn());
        byte[] before = game.encodeHistory();

        timedPlay(AiFactory.create(Side.BLACK, Variant.SIMPLE, AiPlayer.Opponent.UHTRED), game,
                false);
        assertArrayEquals(before, game.encodeHistory());
    }

    @Test
    public void theSearchLeavesTheLiveGameAlone() {
        GameManager.thinkTime = 300;
        Game game = new Game(Variant.SIMPLE);
        GameRulesTest.place(game, 0, 0);
        AiPlayer ai = AiFactory.create(Side.WHITE, Variant.SIMPLE, AiPlayer.Opponent.KNUT);
        Move best = ai.chooseMove(game) ? game.getLastMove() : null;
        assertNotNull(best);
        // one move was added, the earlier state is untouched
        assertEquals(2, game.getLastIndex());
        assertEquals(Cell.BLACK, game.getCell(0, 0));
        assertNotSame("the search ran on a copy", game, ai.board);
    }

    @Test
    public void theFactoryGivesEachOpponentItsOwnWeights() {
        for (AiPlayer.Opponent opponent : AiPlayer.Opponent.values()) {
            AiPlayer ai = AiFactory.create(Side.BLACK, Variant.SIMPLE, opponent);
            assertNotNull(opponent.name(), ai);
            assertEquals(opponent, ai.getOpponent());
        }
        Genome defaults = new Genome();
        Genome sigurd = AiFactory.create(Side.WHITE, Variant.SIMPLE, AiPlayer.Opponent.SIGURD)
                .searcher.genome;
        assertEquals(80.673f, sigurd.blackPieceWeight, 0f);
        assertEquals(68.286f, defaults.blackPieceWeight, 0f);
        assertEquals(68.286f, AiFactory.create(Side.WHITE, Variant.SIMPLE, AiPlayer.Opponent.KNUT)
                .searcher.genome.blackPieceWeight, 0f);
    }

    // ---- the distance heuristic the search scores positions with ----

    @Test
    public void minimumMovesCountsTheCellsMissingFromAChain() {
        MoveDistances distances = new MoveDistances(new Genome());

        // own piece on ring 6, the chain lacks only its ring 0 cell: one move
        Game game = GameRulesTest.cleared(Variant.SIMPLE, Side.BLACK, 5, 5);
        GameRulesTest.set(game, Cell.BLACK, 0, 6, 0, 5, 0, 4, 0, 3, 0, 2, 0, 1);
        assertEquals(1, distances.minimumMoves(game, Side.BLACK));

        // the chain lacks only its ring 6 cell: also one move
        game = GameRulesTest.cleared(Variant.SIMPLE, Side.BLACK, 5, 5);
        GameRulesTest.set(game, Cell.BLACK, 0, 5, 0, 4, 0, 3, 0, 2, 0, 1, 0, 0);
        assertEquals(1, distances.minimumMoves(game, Side.BLACK));

        // lacking both ends: two moves
        game = GameRulesTest.cleared(Variant.SIMPLE, Side.BLACK, 5, 5);
        GameRulesTest.set(game, Cell.BLACK, 0, 5, 0, 4, 0, 3, 0, 2, 0, 1);
        assertEquals(2, distances.minimumMoves(game, Side.BLACK));

        // an empty board needs a piece on each of the seven rings
        game = GameRulesTest.cleared(Variant.SIMPLE, Side.BLACK, 5, 5);
        assertEquals(7, distances.minimumMoves(game, Side.WHITE));

        // every ring 6 cell held by the other side: no way through
        game = GameRulesTest.cleared(Variant.SIMPLE, Side.BLACK, 5, 5);
        GameRulesTest.set(game, Cell.BLACK, 0, 6, 6, 6, 12, 6, 18, 6);
        assertEquals(20, distances.minimumMoves(game, Side.WHITE));
    }
}
