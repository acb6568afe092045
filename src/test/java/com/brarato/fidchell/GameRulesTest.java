package com.brarato.fidchell;

import com.brarato.fidchell.Game.Cell;
import com.brarato.fidchell.Game.GameStatus;
import com.brarato.fidchell.Game.Side;
import com.brarato.fidchell.Game.Variant;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules of the game as Game and Move carry them out. Cells are board[x][y]: x runs round a
 * ring (0..23), y is the ring (0..6). A Move's row/column are that x/y of its source, -1/-1 for a
 * piece from the hand.
 */
public class GameRulesTest extends AppTestBase {

    // ---- helpers ----

    /** The legal move from (x, y) to (tx, ty), or null. */
    static Move find(Game game, int x, int y, int tx, int ty) {
        for (Move m : game.getLegalMoves()) {
            if (m.row == x && m.column == y && m.targetRow == tx && m.targetColumn == ty) {
                return m;
            }
        }
        return null;
    }

    /** Plays the legal move from (x, y) to (tx, ty), failing if it is not legal. */
    static Move play(Game game, int x, int y, int tx, int ty) {
        Move m = find(game, x, y, tx, ty);
        assertNotNull("not a legal move: " + x + "," + y + " -> " + tx + "," + ty
                + " for " + game.getTurn(), m);
        game.makeMove(m);
        return m;
    }

    /** Places a piece of the side to move from its hand onto (x, y). */
    static Move place(Game game, int x, int y) {
        return play(game, -1, -1, x, y);
    }

    /** Removes the black piece on (x, y) in a challenge's extra turn. */
    static Move remove(Game game, int x, int y) {
        return play(game, x, y, x, y);
    }

    /**
     * A game of the variant with every playable cell emptied, the given hands and side to move;
     * pieces are then set with {@link #set} and {@link #ready} makes the state the game's first.
     */
    static Game cleared(Variant variant, Side turn, int blackInHand, int whiteInHand) {
        Game game = new Game(variant);
        for (int x = 0; x < game.width; x++) {
            for (int y = 0; y < game.height; y++) {
                if (game.board[x][y] != Cell.INVALID) {
                    game.board[x][y] = Cell.NONE;
                }
            }
        }
        game.turn = turn;
        game.blackInHand = blackInHand;
        game.whiteInHand = whiteInHand;
        return game;
    }

    static void set(Game game, Cell cell, int... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            assertEquals("set onto a playable cell", Cell.NONE, game.board[xy[i]][xy[i + 1]]);
            game.board[xy[i]][xy[i + 1]] = cell;
        }
    }

    /** Regenerates the moves and makes the written position the game's only history entry. */
    static Game ready(Game game) {
        game.generateMoves();
        game.history.clear();
        game.history.add(game.encodeState());
        return game;
    }

    static Set<String> targetsFrom(Game game, int x, int y) {
        Set<String> result = new HashSet<>();
        for (Move m : game.getLegalMoves()) {
            if (m.row == x && m.column == y) {
                result.add(m.targetRow + "," + m.targetColumn);
            }
        }
        return result;
    }

    static Set<String> cells(String... cells) {
        return new HashSet<>(Arrays.asList(cells));
    }

    static int countCells(Game game, Cell cell) {
        int n = 0;
        for (int x = 0; x < game.width; x++) {
            for (int y = 0; y < game.height; y++) {
                if (game.board[x][y] == cell) {
                    n++;
                }
            }
        }
        return n;
    }

    // ---- board and placement ----

    @Test
    public void boardHas108PlayableCellsOnSevenRings() {
        Game game = new Game(Variant.SIMPLE);
        assertEquals(24, game.getWidth());
        assertEquals(7, game.getHeight());
        assertEquals(108, countCells(game, Cell.NONE));
        assertEquals(24 * 7 - 108, countCells(game, Cell.INVALID));
        // rings 0 and 1 are whole; ring 2 loses x%6 of 1 and 5, ring 4 also 3, ring 6 keeps x%6 == 0
        assertEquals(Cell.NONE, game.getCell(1, 1));
        assertEquals(Cell.INVALID, game.getCell(1, 2));
        assertEquals(Cell.NONE, game.getCell(3, 3));
        assertEquals(Cell.INVALID, game.getCell(3, 4));
        assertEquals(Cell.NONE, game.getCell(2, 5));
        assertEquals(Cell.INVALID, game.getCell(2, 6));
        assertEquals(Cell.NONE, game.getCell(18, 6));
    }

    @Test
    public void simpleStartsWithBlackToPlaceOntoAnEmptyBoard() {
        Game game = new Game(Variant.SIMPLE);
        assertEquals(Variant.SIMPLE, game.getVariant());
        assertEquals(GameStatus.PLAYING, game.getStatus());
        assertEquals(Side.BLACK, game.getTurn());
        assertEquals(Side.BLACK, game.getInitialTurn());
        assertEquals(27, game.blackInHand);
        assertEquals(27, game.whiteInHand);
        assertEquals(0, game.countPieces(Side.BLACK));
        assertEquals(0, game.countPieces(Side.WHITE));
        assertTrue(game.hasPiecesInHand());
        assertNull(game.getLastMove());

        List<Move> moves = game.getLegalMoves();
        assertEquals(108, moves.size());
        for (Move m : moves) {
            assertEquals(-1, m.row);
            assertEquals(-1, m.column);
            assertEquals(Cell.BLACK, m.piece);
            assertEquals(Cell.NONE, game.getCell(m.targetRow, m.targetColumn));
        }
    }

    @Test
    public void advancedStartsWithWhiteAndEightPiecesEachOnTheBoard() {
        Game game = new Game(Variant.ADVANCED);
        assertEquals(Side.WHITE, game.getTurn());
        assertEquals(Side.WHITE, game.getInitialTurn());
        assertEquals(19, game.blackInHand);
        assertEquals(19, game.whiteInHand);
        assertEquals(8, game.countPieces(Side.BLACK));
        assertEquals(8, game.countPieces(Side.WHITE));
        assertEquals(27, game.getScore(Side.BLACK));
        assertEquals(27, game.getScore(Side.WHITE));
        for (int x = 0; x < 24; x += 6) {
            assertEquals(Cell.BLACK, game.getCell(x, 0));
            assertEquals(Cell.BLACK, game.getCell(x + 3, 3));
            assertEquals(Cell.WHITE, game.getCell(x + 3, 0));
            assertEquals(Cell.WHITE, game.getCell(x, 6));
        }

        List<Move> moves = game.getLegalMoves();
        assertEquals(108 - 16, moves.size());
        for (Move m : moves) {
            assertEquals(-1, m.row);
            assertEquals(Cell.WHITE, m.piece);
            assertEquals(Cell.NONE, game.getCell(m.targetRow, m.targetColumn));
        }
    }

    @Test
    public void placementTakesFromTheHandOntoAnEmptyCellAndPassesTheTurn() {
        Game game = new Game(Variant.SIMPLE);
        place(game, 4, 2);
        assertEquals(Cell.BLACK, game.getCell(4, 2));
        assertEquals(26, game.blackInHand);
        assertEquals(27, game.whiteInHand);
        assertEquals(Side.WHITE, game.getTurn());
        assertEquals(107, game.getLegalMoves().size());
        assertNull("an occupied cell takes no piece", find(game, -1, -1, 4, 2));
        assertNull("a cut-out cell takes no piece", find(game, -1, -1, 5, 2));
        for (Move m : game.getLegalMoves()) {
            assertEquals(Cell.WHITE, m.piece);
        }

        place(game, 10, 3);
        assertEquals(Cell.WHITE, game.getCell(10, 3));
        assertEquals(26, game.blackInHand);
        assertEquals(26, game.whiteInHand);
        assertEquals(Side.BLACK, game.getTurn());
        assertEquals(106, game.getLegalMoves().size());
        assertNull(find(game, -1, -1, 10, 3));
        assertEquals(27, game.getScore(Side.BLACK));
        assertEquals(27, game.getScore(Side.WHITE));
    }

    @Test
    public void advancedPlacementsSkipTheStartingPieces() {
        Game game = new Game(Variant.ADVANCED);
        assertNull(find(game, -1, -1, 0, 0));
        assertNull(find(game, -1, -1, 3, 0));
        assertNull(find(game, -1, -1, 0, 6));
        place(game, 1, 1);
        assertEquals(Cell.WHITE, game.getCell(1, 1));
        assertEquals(18, game.whiteInHand);
        assertEquals(Side.BLACK, game.getTurn());
        assertNull(find(game, -1, -1, 3, 3));
        place(game, 2, 2);
        assertEquals(Cell.BLACK, game.getCell(2, 2));
        assertEquals(18, game.blackInHand);
        assertEquals(Side.WHITE, game.getTurn());
    }

    @Test
    public void aSideWithAnEmptyHandSlidesWhileTheOtherStillPlaces() {
        Game game = cleared(Variant.SIMPLE, Side.BLACK, 0, 3);
        set(game, Cell.BLACK, 0, 0);
        ready(game);
        for (Move m : game.getLegalMoves()) {
            assertEquals("black has no hand left, so it only slides", 0, m.row);
            assertEquals(0, m.column);
        }
        assertFalse(game.hasPiecesInHand());
        play(game, 0, 0, 1, 0);
        assertEquals(Side.WHITE, game.getTurn());
        assertTrue(game.hasPiecesInHand());
        assertEquals(108 - 1, game.getLegalMoves().size());
        for (Move m : game.getLegalMoves()) {
            assertEquals(-1, m.row);
        }
    }

    // ---- captures ----

    @Test
    public void sandwichAlongARingCapturesAndGivesTheSameSideAnotherMove() {
        Game game = new Game(Variant.SIMPLE);
        place(game, 0, 0);   // black
        place(game, 1, 0);   // white
        Move capture = place(game, 2, 0);   // black closes the sandwich

        assertEquals(Cell.NONE, game.getCell(1, 0));
        assertEquals(Cell.BLACK, game.getCell(0, 0));
        assertEquals(Cell.BLACK, game.getCell(2, 0));
        assertEquals(Cell.WHITE, capture.downMove);
        assertTrue(capture.hasMove());
        assertEquals(1, game.countCaptures());
        assertEquals(0, game.countPieces(Side.WHITE));
        assertEquals(26, game.whiteInHand);
        assertEquals(25, game.blackInHand);
        assertEquals("a capture gives another move", Side.BLACK, game.getTurn());

        place(game, 12, 3);
        assertEquals(Side.WHITE, game.getTurn());
    }

    @Test
    public void sandwichAlongARingWorksTowardsLowerXToo() {
        Game game = new Game(Variant.SIMPLE);
        place(game, 7, 1);   // black
        place(game, 6, 1);   // white
        Move capture = place(game, 5, 1);
        assertEquals(Cell.WHITE, capture.upMove);
        assertEquals(Cell.NONE, game.getCell(6, 1));
        assertEquals(Side.BLACK, game.getTurn());
    }

    @Test
    public void sandwichAlongARingWrapsAroundTheEnd() {
        Game game = new Game(Variant.SIMPLE);
        place(game, 23, 0);  // black
        place(game, 0, 0);   // white
        place(game, 1, 0);   // black
        assertEquals(Cell.NONE, game.getCell(0, 0));
        assertEquals(Side.BLACK, game.getTurn());

        game = new Game(Variant.SIMPLE);
        place(game, 1, 1);   // black
        place(game, 0, 1);   // white
        place(game, 23, 1);  // black
        assertEquals(Cell.NONE, game.getCell(0, 1));
    }

    @Test
    public void sandwichAlongARingSkipsTheCutOutCells() {
        Game game = new Game(Variant.SIMPLE);
        place(game, 4, 2);   // black
        place(game, 6, 2);   // white; 5 is cut out
        place(game, 8, 2);   // black; 7 is cut out
        assertEquals(Cell.NONE, game.getCell(6, 2));
        assertEquals(Side.BLACK, game.getTurn());

        // ring 6 has four cells, 0, 6, 12 and 18, and wraps
        game = new Game(Variant.SIMPLE);
        place(game, 18, 6);  // black
        place(game, 0, 6);   // white
        place(game, 6, 6);   // black
        assertEquals(Cell.NONE, game.getCell(0, 6));
        assertEquals(Side.BLACK, game.getTurn());
    }

    @Test
    public void sandwichAcrossNeighbouringRings() {
        Game game = new Game(Variant.SIMPLE);
        place(game, 0, 0);   // black
        place(game, 0, 1);   // white
        Move inward = place(game, 0, 2);   // black, outer partner on the lower ring
        assertEquals(Cell.WHITE, inward.leftMove);
        assertEquals(Cell.NONE, game.getCell(0, 1));
        assertEquals(Side.BLACK, game.getTurn());

        game = new Game(Variant.SIMPLE);
        place(game, 6, 4);   // black
        place(game, 6, 3);   // white
        Move outward = place(game, 6, 2);  // black, partner on the higher ring
        assertEquals(Cell.WHITE, outward.rightMove);
        assertEquals(Cell.NONE, game.getCell(6, 3));

        // ring 4 - 5 - 6: the outermost sandwich
        game = new Game(Variant.SIMPLE);
        place(game, 12, 6);  // black
        place(game, 12, 5);  // white
        place(game, 12, 4);  // black
        assertEquals(Cell.NONE, game.getCell(12, 5));
        assertEquals(Side.BLACK, game.getTurn());
    }

    @Test
    public void noCaptureWithoutAPartnerOrOfTwoInARow() {
        Game game = new Game(Variant.SIMPLE);
        place(game, 0, 0);   // black
        place(game, 1, 0);   // white
        Move m = place(game, 3, 0);        // black, a gap between
        assertFalse(m.hasMove());
        assertEquals(Cell.WHITE, game.getCell(1, 0));
        assertEquals(Side.WHITE, game.getTurn());

        // moving in between two enemy pieces is safe
        game = new Game(Variant.SIMPLE);
        place(game, 0, 0);   // black
        place(game, 5, 0);   // white
        place(game, 2, 0);   // black
        m = place(game, 1, 0);              // white, between the two blacks
        assertFalse(m.hasMove());
        assertEquals(Cell.WHITE, game.getCell(1, 0));
        assertEquals(Side.BLACK, game.getTurn());

        // two white pieces in a row are not taken by one sandwich
        game = new Game(Variant.SIMPLE);
        place(game, 10, 1);  // black
        place(game, 11, 1);  // white
        place(game, 20, 1);  // black elsewhere
        place(game, 12, 1);  // white
        m = place(game, 13, 1);             // black
        assertFalse(m.hasMove());
        assertEquals(Cell.WHITE, game.getCell(11, 1));
        assertEquals(Cell.WHITE, game.getCell(12, 1));
        assertEquals(Side.WHITE, game.getTurn());
    }

    @Test
    public void oneMoveCanCaptureInSeveralDirections() {
        Game game = new Game(Variant.SIMPLE);
        place(game, 2, 0);   // black
        place(game, 3, 0);   // white
        place(game, 6, 0);   // black
        place(game, 5, 0);   // white
        place(game, 4, 2);   // black
        place(game, 4, 1);   // white
        Move m = place(game, 4, 0);        // black: down, up and across
        assertEquals(Cell.WHITE, m.downMove);
        assertEquals(Cell.WHITE, m.upMove);
        assertEquals(Cell.WHITE, m.rightMove);
        assertEquals(3, game.countCaptures());
        assertEquals(0, game.countPieces(Side.WHITE));
        assertEquals(Side.BLACK, game.getTurn());
    }

    @Test
    public void hasNoReserveFollowsTheHandOfTheSideToMove() {
        Game simple = new Game(Variant.SIMPLE);
        assertFalse(simple.hasNoReserve());
        simple.blackInHand = 0;
        assertTrue(simple.hasNoReserve());
        simple.turn = Side.WHITE;
        assertFalse(simple.hasNoReserve());

        Game advanced = new Game(Variant.ADVANCED);
        assertTrue("white's turn in ADVANCED, whatever its hand", advanced.hasNoReserve());
        advanced.turn = Side.BLACK;
        assertFalse(advanced.hasNoReserve());
        advanced.blackInHand = 0;
        assertTrue(advanced.hasNoReserve());
    }

    @Test
    public void placingOnRingFiveDoesNotTakeTheRingSixPieceWhileTheHandIsFull() {
        Game game = new Game(Variant.SIMPLE);
        place(game, 10, 0);  // black
        place(game, 0, 6);   // white
        Move m = place(game, 0, 5);        // black from the hand
        assertFalse(m.hasMove());
        assertEquals(Cell.WHITE, game.getCell(0, 6));
        assertEquals(Side.WHITE, game.getTurn());
    }

    @Test
    public void slidingOntoRingFiveTakesTheRingSixPieceOnceTheHandIsEmpty() {
        Game game = cleared(Variant.SIMPLE, Side.BLACK, 0, 0);
        set(game, Cell.WHITE, 0, 6, 12, 0);
        set(game, Cell.BLACK, 0, 4);
        ready(game);

        Move m = play(game, 0, 4, 0, 5);
        assertEquals(Cell.WHITE, m.rightMove);
        assertEquals(Cell.NONE, game.getCell(0, 6));
        assertEquals(Cell.BLACK, game.getCell(0, 5));
        assertEquals(Side.BLACK, game.getTurn());
        assertEquals(GameStatus.PLAYING, game.getStatus());
    }

    @Test
    public void advancedWhiteTakesOnRingSixEvenWithPiecesInHand() {
        Game game = new Game(Variant.ADVANCED);
        game.board[0][6] = Cell.BLACK;
        ready(game);
        assertEquals(19, game.whiteInHand);

        Move m = place(game, 0, 5);
        assertEquals(Cell.BLACK, m.rightMove);
        assertEquals(Cell.NONE, game.getCell(0, 6));
        assertEquals(18, game.whiteInHand);
        assertEquals(Side.WHITE, game.getTurn());
    }

    @Test
    public void advancedBlackTakesTheRingSixPieceOnlyOnceItsHandIsEmpty() {
        Game game = new Game(Variant.ADVANCED);
        place(game, 8, 1);   // white
        Move m = place(game, 0, 5);        // black, 18 left in hand
        assertFalse(m.hasMove());
        assertEquals(Cell.WHITE, game.getCell(0, 6));
        assertEquals(Side.WHITE, game.getTurn());

        game = cleared(Variant.ADVANCED, Side.BLACK, 0, 5);
        set(game, Cell.WHITE, 0, 6, 6, 6, 12, 6, 18, 6);
        set(game, Cell.BLACK, 0, 4, 10, 0);
        ready(game);
        m = play(game, 0, 4, 0, 5);
        assertEquals(Cell.WHITE, m.rightMove);
        assertEquals(Cell.NONE, game.getCell(0, 6));
        assertEquals(Side.BLACK, game.getTurn());
        assertEquals(GameStatus.PLAYING, game.getStatus());
    }

    // ---- sliding ----

    @Test
    public void slidesAlongTheRingBothWaysWrappingUntilBlocked() {
        Game game = cleared(Variant.SIMPLE, Side.BLACK, 0, 0);
        set(game, Cell.BLACK, 0, 0);
        set(game, Cell.WHITE, 3, 0, 20, 0);
        ready(game);

        assertEquals(cells("1,0", "2,0", "23,0", "22,0", "21,0",
                "0,1", "0,2", "0,3", "0,4", "0,5", "0,6"), targetsFrom(game, 0, 0));
        assertEquals(11, game.getLegalMoves().size());
        for (Move m : game.getLegalMoves()) {
            assertEquals("only black pieces move on black's turn", Cell.BLACK, m.piece);
        }

        play(game, 0, 0, 22, 0);
        assertEquals(Cell.NONE, game.getCell(0, 0));
        assertEquals(Cell.BLACK, game.getCell(22, 0));
        assertEquals(Side.WHITE, game.getTurn());
        assertEquals(0, game.blackInHand);
        // white on 20 goes up to 21 (22 is black now) and down to 4 (3 is white); white on 3
        // goes up to 19 and down through 0 round to 23
        Set<String> white20 = new HashSet<>(cells("21,0"));
        Set<String> white3 = new HashSet<>(cells("2,0", "1,0", "0,0", "23,0"));
        for (int x = 4; x <= 19; x++) {
            white20.add(x + ",0");
            white3.add(x + ",0");
        }
        white20.addAll(cells("20,1", "20,2", "20,3", "20,4", "20,5"));
        white3.addAll(cells("3,1", "3,2", "3,3"));
        assertEquals(white20, targetsFrom(game, 20, 0));
        assertEquals(white3, targetsFrom(game, 3, 0));
    }

    @Test
    public void slidesAlongARingPassOverItsCutOutCells() {
        Game game = cleared(Variant.SIMPLE, Side.BLACK, 0, 0);
        set(game, Cell.BLACK, 0, 2);
        set(game, Cell.WHITE, 4, 2, 20, 2);
        ready(game);

        assertEquals(cells("2,2", "3,2", "22,2", "21,2",
                "0,3", "0,4", "0,5", "0,6", "0,1", "0,0"), targetsFrom(game, 0, 2));

        // on ring 6 the four cells are next to each other
        game = cleared(Variant.SIMPLE, Side.BLACK, 0, 0);
        set(game, Cell.BLACK, 0, 6);
        set(game, Cell.WHITE, 12, 6, 0, 4);
        ready(game);
        assertEquals(cells("6,6", "18,6", "0,5"), targetsFrom(game, 0, 6));
    }

    @Test
    public void slidesAcrossRingsStopAtPiecesAndAtCutOutCells() {
        Game game = cleared(Variant.SIMPLE, Side.BLACK, 0, 0);
        set(game, Cell.BLACK, 2, 3, 9, 1, 12, 0);
        set(game, Cell.WHITE, 12, 3);
        ready(game);

        assertEquals("x=2 has no ring 6 cell", cells("2,4", "2,5", "2,2", "2,1", "2,0"),
                radialTargets(game, 2, 3));
        assertEquals("x=9 has no ring 4 cell", cells("9,2", "9,3", "9,0"),
                radialTargets(game, 9, 1));
        assertEquals("blocked by the white piece on ring 3", cells("12,1", "12,2"),
                radialTargets(game, 12, 0));
    }

    static Set<String> radialTargets(Game game, int x, int y) {
        Set<String> result = new HashSet<>();
        for (String t : targetsFrom(game, x, y)) {
            if (t.startsWith(x + ",")) {
                result.add(t);
            }
        }
        return result;
    }

    @Test
    public void aSlideCanCapture() {
        Game game = cleared(Variant.SIMPLE, Side.BLACK, 0, 0);
        set(game, Cell.BLACK, 0, 0, 2, 1);
        set(game, Cell.WHITE, 1, 0, 12, 0);
        ready(game);

        Move m = play(game, 2, 1, 2, 0);
        assertEquals(Cell.WHITE, m.downMove);
        assertEquals(Cell.NONE, game.getCell(1, 0));
        assertEquals(Cell.NONE, game.getCell(2, 1));
        assertEquals(Side.BLACK, game.getTurn());
    }

    @Test
    public void theSlidingPieceIsNotItsOwnSandwichPartner() {
        // Ring 6 has four cells: going 0 -> 18 -> 12, the cell two behind 12 is 0, where the
        // piece came from and which it leaves empty.
        Game game = cleared(Variant.SIMPLE, Side.BLACK, 0, 0);
        set(game, Cell.BLACK, 0, 6);
        set(game, Cell.WHITE, 6, 6, 12, 0);
        ready(game);

        Move m = play(game, 0, 6, 12, 6);
        assertFalse(m.hasMove());
        assertEquals(Cell.WHITE, game.getCell(6, 6));
        assertEquals(Side.WHITE, game.getTurn());
    }

    // ---- winning ----

    @Test
    public void aBlackChainFromRingSixToRingZeroWinsTheSimpleGame() {
        Game game = new Game(Variant.SIMPLE);
        int[] whites = {8, 10, 12, 14, 16, 18};
        for (int y = 0; y < 6; y++) {
            place(game, 0, y);
            place(game, whites[y], 0);
            assertEquals(GameStatus.PLAYING, game.getStatus());
        }
        place(game, 0, 6);
        assertEquals(GameStatus.BLACK_WON, game.getStatus());
        assertFalse(game.isActive());
        assertTrue(game.getLegalMoves().isEmpty());
    }

    @Test
    public void undoOfAChainWinGivesBackTheMovesOfTheSideThatWon() {
        Game game = new Game(Variant.SIMPLE);
        int[] whites = {8, 10, 12, 14, 16, 18};
        for (int y = 0; y < 6; y++) {
            place(game, 0, y);
            place(game, whites[y], 0);
        }
        List<Move> beforeWin = new ArrayList<>(game.getLegalMoves());
        place(game, 0, 6);
        assertEquals(GameStatus.BLACK_WON, game.getStatus());
        assertNull("no placement onto the cell just taken", find(game, -1, -1, 0, 6));

        game.undo();
        assertEquals(GameStatus.PLAYING, game.getStatus());
        assertEquals(Side.BLACK, game.getTurn());
        for (Move m : game.getLegalMoves()) {
            assertEquals(Cell.BLACK, m.piece);
            assertEquals(Cell.NONE, game.getCell(m.targetRow, m.targetColumn));
        }
        assertEquals(beforeWin.size(), game.getLegalMoves().size());
        assertTrue(game.getLegalMoves().containsAll(beforeWin));
        assertNotNull(find(game, -1, -1, 0, 6));
    }

    @Test
    public void aChainMayTurnAlongARing() {
        // white: 6,6 - 6,5 - 6,4 - 4,4 (ring neighbour over the cut-out 5) - 4,3 - 4,2 - 4,1 - 4,0
        Game game = cleared(Variant.SIMPLE, Side.WHITE, 5, 5);
        set(game, Cell.WHITE, 6, 6, 6, 5, 6, 4, 4, 4, 4, 3, 4, 2, 4, 1);
        set(game, Cell.BLACK, 20, 0);
        ready(game);
        place(game, 4, 0);
        assertEquals(GameStatus.WHITE_WON, game.getStatus());

        // the same without the ring step is no chain
        game = cleared(Variant.SIMPLE, Side.WHITE, 5, 5);
        set(game, Cell.WHITE, 6, 6, 6, 5, 6, 4, 4, 3, 4, 2, 4, 1);
        set(game, Cell.BLACK, 20, 0);
        ready(game);
        place(game, 4, 0);
        assertEquals(GameStatus.PLAYING, game.getStatus());
    }

    @Test
    public void aChainThatDoesNotReachRingSixDoesNotWin() {
        Game game = cleared(Variant.SIMPLE, Side.BLACK, 5, 5);
        set(game, Cell.BLACK, 2, 0, 2, 1, 2, 2, 2, 3, 2, 4);
        set(game, Cell.WHITE, 20, 0);
        ready(game);
        place(game, 2, 5);   // x=2 has no ring 6 cell
        assertEquals(GameStatus.PLAYING, game.getStatus());
    }

    @Test
    public void inTheAdvancedGameOnlyWhiteWinsByAChain() {
        Game game = cleared(Variant.ADVANCED, Side.BLACK, 5, 5);
        set(game, Cell.BLACK, 0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5);
        set(game, Cell.WHITE, 12, 0, 12, 1, 12, 2, 12, 3, 12, 4, 12, 5, 20, 1, 22, 1);
        ready(game);
        place(game, 0, 6);   // black completes its chain
        assertEquals(GameStatus.PLAYING, game.getStatus());
        assertEquals(Side.WHITE, game.getTurn());
        place(game, 12, 6);  // white completes its chain
        assertEquals(GameStatus.WHITE_WON, game.getStatus());
        assertFalse(game.isActive());
    }

    @Test
    public void advancedBlackWinsWhenWhiteDropsBelowSevenPieces() {
        // 8 white in all: one capture leaves 7, still playing
        Game game = cleared(Variant.ADVANCED, Side.BLACK, 5, 1);
        set(game, Cell.WHITE, 1, 0, 5, 0, 4, 1, 8, 1, 12, 1, 16, 1, 20, 1);
        set(game, Cell.BLACK, 0, 0, 4, 0);
        ready(game);
        assertEquals(8, game.getScore(Side.WHITE));
        place(game, 2, 0);
        assertEquals(Cell.NONE, game.getCell(1, 0));
        assertEquals(7, game.getScore(Side.WHITE));
        assertEquals(GameStatus.PLAYING, game.getStatus());
        assertEquals(Side.BLACK, game.getTurn());

        // the next capture leaves 6: black wins
        place(game, 6, 0);
        assertEquals(Cell.NONE, game.getCell(5, 0));
        assertEquals(6, game.getScore(Side.WHITE));
        assertEquals(GameStatus.BLACK_WON, game.getStatus());
        assertTrue(game.getLegalMoves().isEmpty());
    }

    @Test
    public void inTheSimpleGameFewWhitePiecesDoNotLose() {
        Game game = cleared(Variant.SIMPLE, Side.BLACK, 5, 0);
        set(game, Cell.WHITE, 1, 0, 12, 1);
        set(game, Cell.BLACK, 0, 0);
        ready(game);
        place(game, 2, 0);
        assertEquals(1, game.getScore(Side.WHITE));
        assertEquals(GameStatus.PLAYING, game.getStatus());
    }

    @Test
    public void aSideLeftWithoutALegalMoveLoses() {
        // black's only piece on 0,6 is shut in by white on 6,6, 18,6 and 0,5
        Game game = cleared(Variant.SIMPLE, Side.WHITE, 0, 0);
        set(game, Cell.BLACK, 0, 6);
        set(game, Cell.WHITE, 6, 6, 18, 6, 0, 5, 12, 0);
        ready(game);
        play(game, 12, 0, 13, 0);
        assertEquals(Side.BLACK, game.getTurn());
        assertEquals(GameStatus.WHITE_WON, game.getStatus());

        // and white, shut in the same way, loses to black
        game = cleared(Variant.SIMPLE, Side.BLACK, 0, 0);
        set(game, Cell.WHITE, 0, 6);
        set(game, Cell.BLACK, 6, 6, 18, 6, 0, 5, 12, 0);
        ready(game);
        play(game, 12, 0, 13, 0);
        assertEquals(GameStatus.BLACK_WON, game.getStatus());
    }

    @Test
    public void aSideWithPiecesInHandAlwaysHasAMove() {
        Game game = cleared(Variant.SIMPLE, Side.WHITE, 1, 0);
        set(game, Cell.BLACK, 0, 6);
        set(game, Cell.WHITE, 6, 6, 18, 6, 0, 5, 12, 0);
        ready(game);
        play(game, 12, 0, 13, 0);
        assertEquals(GameStatus.PLAYING, game.getStatus());
        assertTrue(game.getLegalMoves().size() > 0);
    }

    // ---- the challenge (ADVANCED) ----

    @Test
    public void aChallengeCanStartOnlyInTheAdvancedGameOnceAllPiecesArePlaced() {
        Game game = new Game(Variant.ADVANCED);
        assertFalse(game.canStartChallenge());
        game.startChallenge();
        assertEquals(GameStatus.PLAYING, game.getStatus());

        game.whiteInHand = 0;
        assertFalse("black still has pieces in hand", game.canStartChallenge());
        game.blackInHand = 0;
        game.whiteInHand = 1;
        assertFalse("white still has pieces in hand", game.canStartChallenge());
        game.whiteInHand = 0;
        assertTrue(game.canStartChallenge());

        Game simple = new Game(Variant.SIMPLE);
        simple.blackInHand = 0;
        simple.whiteInHand = 0;
        assertFalse(simple.canStartChallenge());
        simple.startChallenge();
        assertEquals(GameStatus.PLAYING, simple.getStatus());

        Game won = new Game(Variant.ADVANCED);
        won.blackInHand = 0;
        won.whiteInHand = 0;
        won.status = GameStatus.WHITE_WON;
        assertFalse(won.canStartChallenge());
    }

    /** 8 white and 4 black pieces, hands empty, black to move; 12,0 -> 11,0 captures 10,0. */
    static Game challengeBoard() {
        Game game = cleared(Variant.ADVANCED, Side.BLACK, 0, 0);
        set(game, Cell.WHITE, 9, 0, 12, 0, 0, 6, 6, 6, 12, 6, 18, 6, 20, 1, 4, 1);
        set(game, Cell.BLACK, 10, 0, 0, 3, 6, 3, 16, 2);
        return ready(game);
    }

    @Test
    public void startingAChallengeGivesWhiteFiveMoves() {
        Game game = challengeBoard();
        assertTrue(game.canStartChallenge());
        assertEquals(-1, game.getChallengeRemaining());
        game.startChallenge();
        assertEquals(GameStatus.CHALLENGE, game.getStatus());
        assertTrue(game.isActive());
        assertEquals(0, game.challengeCount);
        assertEquals(5, game.getChallengeRemaining());
        assertEquals(-1, game.getExtraChallengeRemaining());
        assertFalse("no second challenge while one runs", game.canStartChallenge());
    }

    @Test
    public void whiteLosesTheChallengeAfterFiveMovesWithoutACapture() {
        Game game = challengeBoard();
        game.startChallenge();
        for (int i = 1; i <= 5; i++) {
            // black's moves do not count
            if (i % 2 == 1) {
                play(game, 0, 3, 2, 3);
            } else {
                play(game, 2, 3, 0, 3);
            }
            assertEquals(GameStatus.CHALLENGE, game.getStatus());
            assertEquals(6 - i, game.getChallengeRemaining());
            assertEquals(Side.WHITE, game.getTurn());

            if (i % 2 == 1) {
                play(game, 20, 1, 21, 1);
            } else {
                play(game, 21, 1, 20, 1);
            }
            if (i < 5) {
                assertEquals(GameStatus.CHALLENGE, game.getStatus());
                assertEquals(5 - i, game.getChallengeRemaining());
                assertEquals(Side.BLACK, game.getTurn());
            }
        }
        assertEquals(GameStatus.BLACK_WON, game.getStatus());
        assertFalse(game.isActive());
        assertTrue(game.isPreviousChallenge());
        assertTrue(game.getLegalMoves().isEmpty());
    }

    @Test
    public void aCaptureInTheChallengeGivesWhiteTwoRemovalsAndPlayGoesOn() {
        Game game = challengeBoard();
        game.startChallenge();
        play(game, 0, 3, 2, 3);      // black
        play(game, 20, 1, 21, 1);    // white, move 1
        assertEquals(4, game.getChallengeRemaining());
        play(game, 2, 3, 0, 3);      // black
        Move capture = play(game, 12, 0, 11, 0);   // white, move 2, takes 10,0
        assertEquals(Cell.BLACK, capture.downMove);
        assertEquals(Cell.NONE, game.getCell(10, 0));

        // the extra turns: white removes two black pieces of its choice
        assertEquals(GameStatus.CHALLENGE, game.getStatus());
        assertEquals(5, game.challengeCount);
        assertEquals(Side.WHITE, game.getTurn());
        assertEquals(-1, game.getChallengeRemaining());
        assertEquals(2, game.getExtraChallengeRemaining());
        assertEquals(cells("0,3", "6,3", "16,2"), removalTargets(game));

        remove(game, 6, 3);
        assertEquals(Cell.NONE, game.getCell(6, 3));
        assertEquals(GameStatus.CHALLENGE, game.getStatus());
        assertEquals(Side.WHITE, game.getTurn());
        assertEquals(1, game.getExtraChallengeRemaining());
        assertEquals(cells("0,3", "16,2"), removalTargets(game));

        remove(game, 16, 2);
        assertEquals(Cell.NONE, game.getCell(16, 2));
        assertEquals(1, game.countPieces(Side.BLACK));
        assertEquals(8, game.countPieces(Side.WHITE));

        // The challenge is over and play goes on. The code leaves the turn with white (the
        // capture's extra move, which the removals came in between), and a new challenge may be
        // started later.
        assertEquals(GameStatus.PLAYING, game.getStatus());
        assertEquals(7, game.challengeCount);
        assertEquals(-1, game.getChallengeRemaining());
        assertEquals(-1, game.getExtraChallengeRemaining());
        assertEquals(Side.WHITE, game.getTurn());
        assertTrue(game.isPreviousChallenge());
        assertTrue(game.canStartChallenge());
        assertFalse(game.getLegalMoves().isEmpty());
        for (Move m : game.getLegalMoves()) {
            assertEquals(Cell.WHITE, m.piece);
            assertFalse("no more removals", m.row == m.targetRow && m.column == m.targetColumn);
        }

        play(game, 21, 1, 22, 1);
        assertEquals(GameStatus.PLAYING, game.getStatus());
        assertEquals(Side.BLACK, game.getTurn());
        assertFalse(targetsFrom(game, 0, 3).isEmpty());
    }

    @Test
    public void aCaptureWithTheFifthChallengeMoveStillCounts() {
        Game game = challengeBoard();
        game.startChallenge();
        for (int i = 1; i <= 4; i++) {
            if (i % 2 == 1) {
                play(game, 0, 3, 2, 3);
                play(game, 20, 1, 21, 1);
            } else {
                play(game, 2, 3, 0, 3);
                play(game, 21, 1, 20, 1);
            }
        }
        assertEquals(1, game.getChallengeRemaining());
        play(game, 0, 3, 2, 3);
        play(game, 12, 0, 11, 0);    // the fifth white move captures
        assertEquals(GameStatus.CHALLENGE, game.getStatus());
        assertEquals(Side.WHITE, game.getTurn());
        assertEquals(2, game.getExtraChallengeRemaining());
    }

    static Set<String> removalTargets(Game game) {
        Set<String> result = new HashSet<>();
        for (Move m : game.getLegalMoves()) {
            assertEquals(m.row, m.targetRow);
            assertEquals(m.column, m.targetColumn);
            assertEquals(Cell.BLACK, m.piece);
            result.add(m.row + "," + m.column);
        }
        return result;
    }

    @Test
    public void blackMovesDoNotCountAgainstTheChallenge() {
        Game game = challengeBoard();
        game.startChallenge();
        play(game, 0, 3, 2, 3);
        assertEquals(5, game.getChallengeRemaining());
        assertEquals(GameStatus.CHALLENGE, game.getStatus());
    }

    // ---- undo and stepping through the history ----

    @Test
    public void undoTakesBackTheLastMoveAndKeepsItAsRedoMove() {
        Game game = new Game(Variant.SIMPLE);
        Move first = place(game, 0, 0);
        List<Move> beforeSecond = new ArrayList<>(game.getLegalMoves());
        Move second = place(game, 5, 0);
        assertEquals(2, game.getLastIndex());

        game.undo();
        assertEquals(1, game.getLastIndex());
        assertEquals(Cell.NONE, game.getCell(5, 0));
        assertEquals(Cell.BLACK, game.getCell(0, 0));
        assertEquals(Side.WHITE, game.getTurn());
        assertEquals(27, game.whiteInHand);
        assertEquals(26, game.blackInHand);
        assertEquals(second, game.getRedoMove());
        assertEquals(first, game.getLastMove());
        assertEquals(beforeSecond, game.getLegalMoves());

        game.undo();
        assertEquals(0, game.getLastIndex());
        assertEquals(Cell.NONE, game.getCell(0, 0));
        assertEquals(Side.BLACK, game.getTurn());
        assertEquals(27, game.blackInHand);
        assertNull(game.getLastMove());
        assertEquals(first, game.getRedoMove());
        assertEquals(108, game.getLegalMoves().size());

        // nothing left to undo
        game.undo();
        assertEquals(0, game.getLastIndex());
        assertEquals(first, game.getRedoMove());

        // and the game plays on from there
        place(game, 3, 3);
        assertEquals(Cell.BLACK, game.getCell(3, 3));
        assertEquals(Side.WHITE, game.getTurn());
    }

    @Test
    public void undoOfACaptureRestoresTheCapturedPiece() {
        Game game = new Game(Variant.SIMPLE);
        place(game, 0, 0);
        place(game, 1, 0);
        Move capture = place(game, 2, 0);
        game.undo();
        assertEquals(Cell.WHITE, game.getCell(1, 0));
        assertEquals(Cell.NONE, game.getCell(2, 0));
        assertEquals(Side.BLACK, game.getTurn());
        assertEquals(26, game.blackInHand);
        assertEquals(26, game.whiteInHand);
        assertEquals(capture, game.getRedoMove());
        assertNotNull(find(game, -1, -1, 2, 0));
        assertEquals(GameStatus.PLAYING, game.getStatus());
    }

    @Test
    public void undoOfAWinningMoveReopensTheGame() {
        Game game = cleared(Variant.SIMPLE, Side.WHITE, 0, 0);
        set(game, Cell.BLACK, 0, 6);
        set(game, Cell.WHITE, 6, 6, 18, 6, 0, 5, 12, 0);
        ready(game);
        play(game, 12, 0, 13, 0);
        assertEquals(GameStatus.WHITE_WON, game.getStatus());
        game.undo();
        assertEquals(GameStatus.PLAYING, game.getStatus());
        assertEquals(Side.WHITE, game.getTurn());
        assertEquals(Cell.WHITE, game.getCell(12, 0));
        assertNotNull(find(game, 12, 0, 13, 0));
    }

    @Test
    public void goToStateStepsBackAndForwardWithoutChangingTheHistory() {
        Game game = new Game(Variant.SIMPLE);
        Move m1 = place(game, 0, 0);
        Move m2 = place(game, 5, 0);
        Move m3 = place(game, 9, 1);
        assertEquals(3, game.getLastIndex());
        assertEquals(0, game.getPosition());

        game.goToState(1);              // one back: the state before m3
        assertEquals(1, game.getPosition());
        assertEquals(Cell.NONE, game.getCell(9, 1));
        assertEquals(Cell.WHITE, game.getCell(5, 0));
        assertEquals(Side.BLACK, game.getTurn());
        assertEquals(m2, game.getLastMove());
        assertEquals(m3, game.getRedoMove());

        game.goToState(2);              // another step back
        assertEquals(Cell.NONE, game.getCell(5, 0));
        assertEquals(Cell.BLACK, game.getCell(0, 0));
        assertEquals(Side.WHITE, game.getTurn());
        assertEquals(m1, game.getLastMove());
        assertEquals(m2, game.getRedoMove());

        game.goToState(3);              // the start
        assertEquals(Cell.NONE, game.getCell(0, 0));
        assertNull(game.getLastMove());
        assertEquals(m1, game.getRedoMove());
        assertEquals(108, game.getLegalMoves().size());

        game.goToState(4);              // past the start: ignored
        game.goToState(-1);
        assertEquals(3, game.getPosition());

        game.goToState(2);              // forward again
        assertEquals(2, game.getPosition());
        assertEquals(Cell.BLACK, game.getCell(0, 0));
        assertNull("only a single step back keeps a redo move", game.getRedoMove());

        game.goToState(0);              // the latest
        assertEquals(0, game.getPosition());
        assertEquals(Cell.BLACK, game.getCell(9, 1));
        assertEquals(Side.WHITE, game.getTurn());
        assertEquals(m3, game.getLastMove());
        assertEquals(3, game.getLastIndex());

        // jumping further than one step clears the redo move
        game.goToState(2);
        assertNull(game.getRedoMove());
        game.goToState(0);
    }

    // ---- saving and loading ----

    @Test
    public void encodeHistoryAndLoadHistoryRoundTrip() throws Throwable {
        Game game = new Game(Variant.SIMPLE);
        place(game, 0, 0);
        place(game, 1, 0);
        place(game, 2, 0);      // capture, black again
        place(game, 12, 6);
        place(game, 6, 3);
        byte[] bytes = game.encodeHistory();
        assertEquals(game.getStateLength() * 6 + 1, bytes.length);
        assertEquals(183, game.getStateLength());
        assertEquals(Variant.SIMPLE.ordinal(), bytes[0]);

        Game loaded = new Game(Variant.SIMPLE);
        loaded.loadHistory(bytes);
        assertSameGame(game, loaded);
        assertArrayEquals(bytes, loaded.encodeHistory());

        // the loaded game undoes like the original
        loaded.undo();
        assertEquals(Cell.NONE, loaded.getCell(6, 3));
        assertEquals(Side.WHITE, loaded.getTurn());
        assertEquals(game.getLastMove(), loaded.getRedoMove());
    }

    @Test
    public void advancedHistoryRoundTripKeepsTheChallenge() throws Throwable {
        Game game = challengeBoard();
        game.startChallenge();
        play(game, 0, 3, 2, 3);
        play(game, 20, 1, 21, 1);
        play(game, 2, 3, 0, 3);
        play(game, 12, 0, 11, 0);
        remove(game, 6, 3);

        Game loaded = new Game(Variant.ADVANCED);
        loaded.loadHistory(game.encodeHistory());
        assertSameGame(game, loaded);
        assertEquals(GameStatus.CHALLENGE, loaded.getStatus());
        assertEquals(6, loaded.challengeCount);
        assertEquals(1, loaded.getExtraChallengeRemaining());

        remove(loaded, 16, 2);
        assertEquals(GameStatus.PLAYING, loaded.getStatus());
    }

    @Test
    public void loadingAHistoryOfTheOtherVariantFails() {
        Game simple = new Game(Variant.SIMPLE);
        place(simple, 0, 0);
        byte[] bytes = simple.encodeHistory();

        Game advanced = new Game(Variant.ADVANCED);
        byte[] before = advanced.encodeHistory();
        try {
            advanced.loadHistory(bytes);
            fail("a SIMPLE history loaded into an ADVANCED game");
        } catch (Game.VersionMismatchException expected) {
            // expected
        }
        assertArrayEquals("the game is left as it was", before, advanced.encodeHistory());
        assertEquals(Side.WHITE, advanced.getTurn());
    }

    @Test
    public void loadingNothingChangesNothing() throws Throwable {
        Game game = new Game(Variant.SIMPLE);
        place(game, 0, 0);
        byte[] before = game.encodeHistory();
        game.loadHistory(null);
        game.loadHistory(new byte[0]);
        assertArrayEquals(before, game.encodeHistory());
    }

    static void assertSameGame(Game expected, Game actual) {
        assertEquals(expected.getVariant(), actual.getVariant());
        assertEquals(expected.getLastIndex(), actual.getLastIndex());
        for (int i = 0; i < expected.history.size(); i++) {
            assertArrayEquals("state " + i, expected.history.get(i), actual.history.get(i));
        }
        assertEquals(expected.getTurn(), actual.getTurn());
        assertEquals(expected.getStatus(), actual.getStatus());
        assertEquals(expected.blackInHand, actual.blackInHand);
        assertEquals(expected.whiteInHand, actual.whiteInHand);
        assertEquals(expected.challengeCount, actual.challengeCount);
        assertEquals(expected.getLastMove(), actual.getLastMove());
        for (int x = 0; x < expected.width; x++) {
            for (int y = 0; y < expected.height; y++) {
                assertEquals(x + "," + y, expected.getCell(x, y), actual.getCell(x, y));
            }
        }
        assertEquals(expected.getLegalMoves().size(), actual.getLegalMoves().size());
        for (Move m : expected.getLegalMoves()) {
            assertNotNull(find(actual, m.row, m.column, m.targetRow, m.targetColumn));
        }
    }
}
