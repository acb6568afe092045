package com.brarato.fidchell;

import com.brarato.fidchell.Game.Cell;
import com.brarato.fidchell.Game.GameStatus;
import com.brarato.fidchell.Game.Side;
import com.brarato.fidchell.Game.Variant;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;

/** The rules as Game carries them out; cells are x,y with x round a ring and y the ring (0..6). */
public class GameRulesTest extends AppTestBase {
    private static final String CHAIN = "B6,6 B6,5 B6,4 B4,4 B4,3 B4,2 B4,1"; // 4,0 completes it

    /** A game with only the given pieces ("B1,2 W3,4"), hands and side to move. */
    static Game game(Variant variant, Side turn, int blackInHand, int whiteInHand, String pieces) {
        Game g = new Game(variant);
        for (Cell[] line : g.board) {
            for (int y = 0; y < line.length; y++) {
                line[y] = line[y] == Cell.INVALID ? Cell.INVALID : Cell.NONE;
            }
        }
        for (String p : pieces.split(" ")) {
            String[] xy = p.substring(1).split(",");
            g.board[Integer.parseInt(xy[0])][Integer.parseInt(xy[1])] =
                    p.charAt(0) == 'B' ? Cell.BLACK : Cell.WHITE;
        }
        g.turn = turn;
        g.blackInHand = blackInHand;
        g.whiteInHand = whiteInHand;
        g.generateMoves();
        g.history.set(0, g.encodeState());
        return g;
    }

    static Move play(Game g, int x, int y, int tx, int ty) {
        for (Move m : g.getLegalMoves()) {
            if (m.row == x && m.column == y && m.targetRow == tx && m.targetColumn == ty) {
                g.makeMove(m);
                return m;
            }
        }
        throw new AssertionError("not legal: " + x + "," + y + " -> " + tx + "," + ty);
    }

    static Move place(Game g, int x, int y) {
        return play(g, -1, -1, x, y);
    }

    static Set<String> targets(Game g, int x, int y) {
        Set<String> result = new HashSet<>();
        for (Move m : g.getLegalMoves()) {
            if (m.row == x && m.column == y) {
                result.add(m.targetRow + "," + m.targetColumn);
            }
        }
        return result;
    }

    static Set<String> cells(String cells) {
        return new HashSet<>(List.of(cells.split(" ")));
    }

    /** Simple: black first, 27 each onto 108 cells; advanced: white first, 8 set and 19 each. */
    @Test
    public void placementFromTheHandOntoEmptyCellsInTurn() {
        Game g = new Game(Variant.SIMPLE);
        assertEquals(108, targets(g, -1, -1).size());
        place(g, 4, 2);
        assertEquals(Cell.BLACK, g.getCell(4, 2));
        assertEquals(26, g.blackInHand);
        assertEquals(27, g.whiteInHand);
        assertEquals(Side.WHITE, g.getTurn());
        assertEquals(107, g.getLegalMoves().size());
        assertFalse(targets(g, -1, -1).contains("4,2"));
        assertEquals(Cell.WHITE, g.getLegalMoves().get(0).piece);

        Game a = new Game(Variant.ADVANCED);
        assertEquals(Side.WHITE, a.getTurn());
        assertEquals(19, a.blackInHand);
        assertEquals(19, a.whiteInHand);
        assertEquals(8, a.countPieces(Side.BLACK));
        assertEquals(8, a.countPieces(Side.WHITE));
        assertEquals(92, targets(a, -1, -1).size());
    }

    /** Sandwiches along a ring and across rings; ring 5 takes ring 6 only without a reserve. */
    @Test
    public void capturesAndTheExtraMoveTheyGive() {
        Game g = new Game(Variant.SIMPLE);
        place(g, 4, 2);
        assertFalse(place(g, 6, 2).hasMove());  // no partner beyond 4,2
        assertEquals(Cell.WHITE, place(g, 8, 2).downMove);  // 7,2 and 5,2 are cut out
        assertEquals(Cell.NONE, g.getCell(6, 2));
        assertEquals(Side.BLACK, g.getTurn());
        place(g, 1, 1);
        place(g, 0, 1);
        assertEquals(Cell.WHITE, place(g, 23, 1).upMove);  // wraps round to 1,1
        assertEquals(Cell.NONE, g.getCell(0, 1));
        place(g, 12, 0);
        place(g, 12, 1);
        place(g, 12, 4);
        place(g, 12, 3);
        place(g, 12, 2);  // takes 12,1 and 12,3
        assertEquals(2, g.countCaptures());
        assertEquals(0, g.countPieces(Side.WHITE));
        assertEquals(Side.BLACK, g.getTurn());
        place(g, 20, 0);
        assertEquals(Side.WHITE, g.getTurn());

        g = game(Variant.SIMPLE, Side.BLACK, 1, 1, "W0,6 W6,6");
        assertFalse(place(g, 0, 5).hasMove());  // black still had a reserve
        place(g, 20, 0);
        assertEquals(Cell.WHITE, play(g, 0, 5, 6, 5).rightMove);
        assertEquals(Cell.NONE, g.getCell(6, 6));
        assertEquals(Side.BLACK, g.getTurn());
    }

    /** Slides along a ring both ways, wrapping, over gaps, and across rings, up to a piece. */
    @Test
    public void slidingOnceTheHandIsEmpty() {
        Game g = game(Variant.SIMPLE, Side.BLACK, 0, 1,
                "B0,6 W6,6 W0,3 B9,2 W14,2 W6,2 B22,0 W1,0 W20,0 W22,1");
        assertEquals(cells("18,6 12,6 0,5 0,4"), targets(g, 0, 6));
        assertEquals(cells("10,2 12,2 8,2 9,3 9,1 9,0"), targets(g, 9, 2));  // 9,4 is off the board
        assertEquals(cells("23,0 0,0 21,0"), targets(g, 22, 0));
        assertEquals(13, g.getLegalMoves().size());  // black's only, no placements
        assertFalse(play(g, 0, 6, 12, 6).hasMove());  // 0,6 left is no partner for 6,6
        assertEquals(Cell.WHITE, g.getCell(6, 6));
        assertEquals(Side.WHITE, g.getTurn());
    }

    /** A chain wins (in advanced only white's); advanced white below 7, or no move, loses. */
    @Test
    public void winCheck() {
        String whiteChain = " W12,0 W12,1 W12,2 W12,3 W12,4 W12,5";
        Game g = game(Variant.SIMPLE, Side.BLACK, 5, 5, CHAIN + whiteChain);
        place(g, 4, 0);
        assertEquals(GameStatus.BLACK_WON, g.getStatus());
        g = game(Variant.ADVANCED, Side.BLACK, 5, 5, CHAIN + whiteChain);
        place(g, 4, 0);
        assertEquals(GameStatus.PLAYING, g.getStatus());
        place(g, 12, 6);
        assertEquals(GameStatus.WHITE_WON, g.getStatus());

        g = game(Variant.ADVANCED, Side.BLACK, 5, 1,
                "W1,0 W5,0 W4,1 W8,1 W12,1 W16,1 W20,1 B0,0 B4,0");
        place(g, 2, 0);
        assertEquals(7, g.getScore(Side.WHITE));
        assertEquals(GameStatus.PLAYING, g.getStatus());
        place(g, 6, 0);
        assertEquals(GameStatus.BLACK_WON, g.getStatus());

        g = game(Variant.SIMPLE, Side.WHITE, 0, 0, "B0,6 W6,6 W18,6 W0,5 W12,0");
        play(g, 12, 0, 13, 0);
        assertEquals(GameStatus.WHITE_WON, g.getStatus());
        g = game(Variant.SIMPLE, Side.BLACK, 0, 0, "W0,6 B6,6 B18,6 B0,5 B12,0");
        play(g, 12, 0, 13, 0);
        assertEquals(GameStatus.BLACK_WON, g.getStatus());
    }

    /** Advanced, both hands empty, black to move; white 12,0 -> 11,0 takes 10,0. */
    static Game challengeBoard() {
        Game g = game(Variant.ADVANCED, Side.BLACK, 0, 0,
                "W9,0 W12,0 W0,6 W6,6 W12,6 W18,6 W20,1 W4,1 B10,0 B0,3 B6,3 B16,2");
        g.startChallenge();
        return g;
    }

    /** Round i of the challenge: black shuffles 0,3/2,3, white shuffles 20,1/21,1 or captures. */
    static void round(Game g, int i, boolean capture) {
        play(g, 2 * (i % 2), 3, 2 - 2 * (i % 2), 3);
        assertEquals(5 - i, g.getChallengeRemaining());  // black's moves do not count
        if (capture) {
            play(g, 12, 0, 11, 0);
        } else {
            play(g, 20 + i % 2, 1, 21 - i % 2, 1);
        }
    }

    /** Advanced, hands empty; 5 white moves without capture lose; a capture gives 2 removals. */
    @Test
    public void challenge() {
        Game a = new Game(Variant.ADVANCED);
        a.whiteInHand = 0;
        assertFalse(a.canStartChallenge());
        a.blackInHand = 0;
        a.whiteInHand = 1;
        assertFalse(a.canStartChallenge());
        assertFalse(game(Variant.SIMPLE, Side.BLACK, 0, 0, "B0,0").canStartChallenge());

        Game g = challengeBoard();
        assertEquals(GameStatus.CHALLENGE, g.getStatus());
        for (int i = 0; i < 5; i++) {
            round(g, i, false);
        }
        assertEquals(GameStatus.BLACK_WON, g.getStatus());

        for (int n : new int[] {2, 5}) {  // capture with white's 2nd or 5th move
            g = challengeBoard();
            for (int i = 0; i < n; i++) {
                round(g, i, i == n - 1);
            }
            assertEquals(Cell.NONE, g.getCell(10, 0));
            assertEquals(Side.WHITE, g.getTurn());
            assertEquals(2, g.getExtraChallengeRemaining());
        }
        assertEquals(3, g.getLegalMoves().size());  // one removal per black piece
        play(g, 6, 3, 6, 3);
        assertEquals(GameStatus.CHALLENGE, g.getStatus());
        play(g, 16, 2, 16, 2);
        assertEquals(GameStatus.PLAYING, g.getStatus());
        assertEquals(1, g.countPieces(Side.BLACK));
        assertEquals(Side.WHITE, g.getTurn());
        for (Move m : g.getLegalMoves()) {
            assertEquals(Cell.WHITE, m.piece);
        }
    }

    /** Undo takes back a move, a win too, and keeps it as redoMove; goToState only steps. */
    @Test
    public void undoAndStepping() {
        Game g = game(Variant.SIMPLE, Side.WHITE, 5, 5, CHAIN);
        Move white = place(g, 20, 0);
        List<Move> before = new ArrayList<>(g.getLegalMoves());
        Move win = place(g, 4, 0);
        assertTrue(g.getLegalMoves().isEmpty());

        g.goToState(1);  // one back: the win is the redo move
        assertEquals(Cell.NONE, g.getCell(4, 0));
        assertEquals(win, g.getRedoMove());
        g.goToState(3);  // past the start: ignored
        g.goToState(0);
        g.goToState(2);  // a jump of two: no redo move
        assertNull(g.getRedoMove());
        assertEquals(Cell.NONE, g.getCell(20, 0));
        g.goToState(0);
        assertEquals(GameStatus.BLACK_WON, g.getStatus());
        assertEquals(2, g.getLastIndex());

        g.undo();
        assertEquals(GameStatus.PLAYING, g.getStatus());
        assertEquals(Cell.NONE, g.getCell(4, 0));
        assertEquals(5, g.blackInHand);
        assertEquals(Side.BLACK, g.getTurn());
        assertEquals(win, g.getRedoMove());
        assertEquals(white, g.getLastMove());
        assertEquals(before, g.getLegalMoves());
        g.undo();
        g.undo();  // nothing left to undo
        assertEquals(0, g.getLastIndex());
        assertEquals(Cell.NONE, g.getCell(20, 0));
        assertEquals(Side.WHITE, g.getTurn());
        assertEquals(white, g.getRedoMove());
    }

    /** encodeHistory and loadHistory give back the game; another variant's is refused. */
    @Test
    public void historyRoundTrip() throws Throwable {
        Game g = new Game(Variant.SIMPLE);
        place(g, 0, 0);
        place(g, 1, 0);
        place(g, 2, 0);
        byte[] bytes = g.encodeHistory();
        Game loaded = new Game(Variant.SIMPLE);
        loaded.loadHistory(bytes);
        assertArrayEquals(bytes, loaded.encodeHistory());
        assertArrayEquals(g.encodeState(), loaded.encodeState());
        assertEquals(g.getLegalMoves(), loaded.getLegalMoves());
        loaded.undo();
        assertEquals(Cell.WHITE, loaded.getCell(1, 0));

        Game advanced = new Game(Variant.ADVANCED);
        assertThrows(Game.VersionMismatchException.class, () -> advanced.loadHistory(bytes));
        assertEquals(1, advanced.history.size());
    }

    /** The search heuristic: a chain linked from an empty start, a frontier step, no way. */
    @Test
    public void minimumMoves() {
        MoveDistances d = new MoveDistances(new Genome());
        String chain = "B0,5 B0,4 B0,3 B0,2 B0,1";
        Game linked = game(Variant.SIMPLE, Side.BLACK, 0, 0, chain + " B0,0");  // 0,6 empty
        assertEquals(1, d.minimumMoves(linked, Side.BLACK));
        assertEquals(2, d.minimumMoves(game(Variant.SIMPLE, Side.BLACK, 0, 0, chain), Side.BLACK));
        Game held = game(Variant.SIMPLE, Side.BLACK, 0, 0, "B0,6 B6,6 B12,6 B18,6");
        assertEquals(20, d.minimumMoves(held, Side.WHITE));
    }
}
