/*
 * Models a two-player board game on a 24-by-7 grid whose first index (x) wraps around like a ring.
 * It holds the board, the pieces in hand, the turn, the status and a challenge counter. makeMove
 * edits the board, then advanceState settles wins and challenge progress and regenerates the legal
 * moves, and encodeState packs the whole position into a byte array appended to history. Undo,
 * replay and saved games all decode an earlier history entry through loadState. The neighbor
 * tables from initNeighbors let movement and win detection step past INVALID cells along x.
 */
package com.brarato.fidchell;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Game {
    private final Variant variant;
    /**
     * width is the ring length along the first index and height the number of rings along the
     * second; the board is always indexed board[x][y].
     */
    final int width, height;
    enum GameStatus {
        PLAYING, WHITE_WON, BLACK_WON, CHALLENGE, DRAW
    }

    enum Side {
        WHITE, BLACK
    }

    enum Cell {
        NONE, BLACK, WHITE, KING, INVALID
    }

    enum Variant {
        INVALID, SIMPLE, ADVANCED
    }
    /**
     * makeMove decrements the mover's count for a placement and clamps it at zero; generateMoves
     * offers placements while the side to move has any left.
     */
    int blackInHand;
    int whiteInHand;

    GameStatus status;
    Cell[][] board;
    Side turn;
    /**
     * Per-cell tables built by initNeighbors: nextRow and prevRow give the nearest non-INVALID x
     * in the same y going up or down with wraparound, and twoAhead and twoBehind apply that step
     * twice.
     */
    int[][] nextRow, prevRow,twoAhead,twoBehind;
    /**
     * Rebuilt by generateMoves after each move and on load; savedMoves keeps the list from before
     * the latest move so that undo can restore it without regenerating.
     */
    private List<Move> legalMoves;
    Move lastMove, redoMove;  // redoMove is the move that was stepped back over
    private List<Move> savedMoves;
    /**
     * One encodeState array per position, oldest first; index 0 is the starting position, which
     * undo never removes.
     */
    List<byte[]> history;

    /**
     * Ordinal-to-Cell table used when decoding bytes.
     */
    final Cell[] cellValues = Cell.values();
    /**
     * Counts white moves in a challenge: below 5 are the regular turns (getChallengeRemaining
     * reports 5 minus it), 5 and 6 are the extra turns (getExtraChallengeRemaining reports 7 minus
     * it), and advanceState returns to PLAYING when it reaches 7.
     */
    public int challengeCount;

    // flood-fill buffer used for win detection
    int[][] flood;
    /**
     * How many states back from the latest the shown position is; 0 is the latest, and goToState
     * sets it.
     */
    private int position;

    public Game(Variant variant) {
        this.variant = variant;

        width = 24;
        height = 7;

        blackInHand = 27;
        whiteInHand = 27;

        board = new Cell[width][height];

        // set up the layout
        for(int x = 0; x < width; x++)
            for(int y = 0; y < height; y++) {
                // Every cell starts NONE and is then marked INVALID by y: rows 0-1 keep all 24
                // cells, rows 2-3 lose x%6 of 1 and 5, rows 4-5 also lose x%6 of 3, and row 6
                // keeps only x = 0, 6, 12, 18.
                board[x][y] = Cell.NONE;
                if (y < 2)
                    continue;

                if (x % 6 == 1 || x % 6 == 5)
                    board[x][y] = Cell.INVALID;
                if (y < 4)
                    continue;

                if (x % 6 == 3)
                    board[x][y] = Cell.INVALID;
                if (y < 6)
                    continue;

                if (x % 6 == 0)
                    continue;

                board[x][y] = Cell.INVALID;
            }

        // The advanced variant starts with four pieces per side on the board and 19 each in hand
        // instead of 27; white moves first there (getInitialTurn).
        if(variant == Variant.ADVANCED) {
            board[0][0] = Cell.BLACK;
            board[6][0] = Cell.BLACK;
            board[12][0] = Cell.BLACK;
            board[18][0] = Cell.BLACK;

            board[3][3] = Cell.BLACK;
            board[9][3] = Cell.BLACK;
            board[15][3] = Cell.BLACK;
            board[21][3] = Cell.BLACK;

            board[3][0] = Cell.WHITE;
            board[9][0] = Cell.WHITE;
            board[15][0] = Cell.WHITE;
            board[21][0] = Cell.WHITE;

            board[0][6] = Cell.WHITE;
            board[6][6] = Cell.WHITE;
            board[12][6] = Cell.WHITE;
            board[18][6] = Cell.WHITE;

            blackInHand = 19;
            whiteInHand = 19;
        }

        // Must run after the layout is final, because the tables skip INVALID cells.
        initNeighbors();

        turn = getInitialTurn();

        history = new ArrayList<>();
        status = GameStatus.PLAYING;
        // The starting position becomes history[0], whose length fixes the state length used by
        // loadHistory and encodeHistory.
        history.add(encodeState());
    }

    public Side getInitialTurn() {
        if(variant == Variant.ADVANCED)
            return Side.WHITE;
        else
            return Side.BLACK;
    }

    public GameStatus getStatus() {
        return status;
    }

    public Variant getVariant() {
        return variant;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Looks only at the side to move.
     */
    public boolean hasPiecesInHand() {
        if( turn == Side.WHITE && whiteInHand > 0)
            return true;
        if( turn == Side.BLACK && blackInHand > 0)
            return true;

        return false;
    }

    public boolean isActive() {
        if (status == GameStatus.PLAYING)
            return true;
        if (status == GameStatus.CHALLENGE)
            return true;
        return false;
    }

    /**
     * Acts only from PLAYING, with empty hands and the advanced variant (canStartChallenge);
     * challengeCount restarts at 0.
     */
    public void startChallenge() {
        if (!canStartChallenge())
            return;

        if (getStatus() == GameStatus.PLAYING) {
            status = GameStatus.CHALLENGE;
            challengeCount = 0;
            Log.d("CHALLENGE", "Updated state and reset challenge state");
        }
    }

    /**
     * In the advanced variant this is true whenever white is to move, otherwise only when black's
     * hand is empty; in the simple variant it tests the hand of the side to move.
     */
    public boolean hasNoReserve() {
        if (variant == Variant.ADVANCED)
            return turn == Side.WHITE || blackInHand == 0;
        else if (turn == Side.BLACK)
            return blackInHand == 0;
        else
            return whiteInHand == 0;
    }


    /**
     * A side reaches when a connected group of its pieces links the bottom row (y = height-1) to
     * row 0. Bottom-row pieces are marked 1 for black and 2 for white, empty and invalid cells -1,
     * and fillGroup spreads the marks. Black's reach counts only in SIMPLE; when both reach,
     * white's check runs last and decides.
     */
    private void updateWinState() {
        // Allocated once and zeroed on later calls, because fillGroup treats 0 as unvisited.
        if(flood == null) {
            flood = new int[width][height];
        } else {
            for (int[] floodRow : flood)
                Arrays.fill(floodRow, 0);
        }

        int bottom_row = height-1;
        // seed the flood fill from the bottom row
        for(int x = 0; x < width; x++) {
            if (board[x][bottom_row] == Cell.INVALID)
                flood[x][bottom_row] = -1;
            else if (board[x][bottom_row] == Cell.NONE)
                flood[x][bottom_row] = -1;
            else if (board[x][bottom_row] == Cell.BLACK)
                flood[x][bottom_row] = 1;
            else if (board[x][bottom_row] == Cell.WHITE)
                flood[x][bottom_row] = 2;
        }

        for(int x = 0; x < width; x++) {
            if (flood[x][bottom_row] > 0)
                fillGroup(flood, x, bottom_row);
        }

        boolean black_reach = false;
        boolean white_reach = false;
        for(int x = 0; x < width; x++) {
            if(flood[x][0] == 1)
                black_reach = true;
            if(flood[x][0] == 2)
                white_reach = true;
        }

        if (black_reach && variant == Variant.SIMPLE)
            status = GameStatus.BLACK_WON;

        if(white_reach) // Always white win even on advanced game
            status = GameStatus.WHITE_WON;
    }

    /**
     * For every cell, walks x forward and backward modulo width until a non-INVALID cell in the
     * same y. Example: row 6 has only x = 0, 6, 12, 18, so nextRow[18][6] wraps to 0,
     * prevRow[0][6] is 18 and twoAhead[0][6] is 12. The do-while needs a valid cell in each row,
     * which the layout gives.
     */
    private void initNeighbors() {
        nextRow = new int[width][height];
        prevRow = new int[width][height];
        twoAhead = new int[width][height];
        twoBehind = new int[width][height];

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int x_set;
                x_set = x;
                do {
                    x_set++;
                    x_set %= width;
                } while (board[x_set][y] == Cell.INVALID);
                nextRow[x][y] = x_set;

                x_set = x;
                do {
                    x_set--;
                    if(x_set < 0) x_set += width;
                } while (board[x_set][y] == Cell.INVALID);
                prevRow[x][y] = x_set;
            }
        }

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                twoAhead[x][y] = nextRow[nextRow[x][y]][y];
                twoBehind[x][y] = prevRow[prevRow[x][y]][y];
            }
        }

    }

    private void restoreLatest() {
        loadLatest(false);
    }

    private void popState() {
        history.remove(history.size()-1);
    }

    /**
     * Row by row in y: cell (x,y) goes to index y*width + x, the order decodeBoard reads.
     */
    private byte[] encodeBoard() {
        byte [] buf = new byte[width*height];
        int buf_i=0;

        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
                buf[buf_i++] = (byte)board[x][y].ordinal();

        return buf;
    }

    private void switchTurn() {
        turn = turn == Side.WHITE ? Side.BLACK : Side.WHITE;
    }

    /**
     * Runs after each move. Status is reset to PLAYING so that updateWinState and the challenge
     * rules start fresh, while prevStatus remembers whether a challenge was under way.
     */
    private void advanceState() {
        GameStatus prevStatus = status;

        status = GameStatus.PLAYING;

        updateWinState();

        // A won game skips the challenge logic but still goes on to the bookkeeping below: the
        // list before the move is kept for undo, and the won game gets its (empty) list of moves.
        // game logic for the challenge
        if(isActive() && variant == Variant.ADVANCED) {
            // In the advanced game, white's pieces on the board plus in hand must stay at 7 or
            // more, otherwise black wins at once, challenge or not.
            if(getScore(Side.WHITE) < 7) {
                status = GameStatus.BLACK_WON;
            }
            else if(prevStatus == GameStatus.CHALLENGE) {
                // A white move in the regular turns adds one, e.g. 2 becomes 3 and the challenge
                // goes on; at 4, black wins if lastMove.hasMove() is false, otherwise the count
                // jumps to 5 and white moves again.
                if (lastMove.piece == Cell.WHITE) {
                    if (challengeCount < 4) {
                        challengeCount += 1;
                        status = prevStatus;
                    }
                    else if (challengeCount == 4) {
                        if (!lastMove.hasMove())
                            status = GameStatus.BLACK_WON;
                        else if (lastMove.piece == Cell.WHITE) {
                            challengeCount = 5;
                            turn = Side.WHITE;
                            status = prevStatus;
                        }
                    }

                    // Example: at count 3 a white move with hasMove true is raised to 4 above and
                    // then to 5 here, so it goes straight to the extra turns.
                    if (challengeCount < 5 && lastMove.hasMove() && lastMove.piece == Cell.WHITE) {
                        challengeCount = 5;
                        turn = Side.WHITE;
                        status = prevStatus;
                    }
                } else {
                    // During the extra turns each black move advances 5, 6, 7, and at 7 the status
                    // drops back to PLAYING; below 5 the challenge simply continues.
                    if (challengeCount >= 5) {
                        challengeCount += 1;
                        if (challengeCount == 7)
                            prevStatus = GameStatus.PLAYING;
                    }
                    status = prevStatus;
                }
            }
        }

        // The list that was legal before this move, kept for undo and revertState.
        savedMoves = legalMoves;
        // generate legal moves for the current state; a side without any loses
        generateMoves();

        // A side left with no legal moves in an active game loses.
        if(isActive() && legalMoves.size() == 0) {
            if(turn == Side.BLACK)
                status = GameStatus.WHITE_WON;
            if(turn == Side.WHITE)
                status = GameStatus.BLACK_WON;
        }
    }

    /**
     * With true, the latest state reuses savedMoves instead of regenerating; a
     * StateLengthException is printed and not rethrown.
     */
    private void loadLatest(boolean savedMoves) {
        try {
            loadState(history.get(history.size() - 1), savedMoves);
        } catch (StateLengthException e) {
            e.printStackTrace();
        }
    }

    // n: offset of the board data in buf
    private void decodeBoard(byte [] buf, int n) throws StateLengthException {
        // The expected length is n plus width*height, e.g. 15 + 168 = 183 for a full state.
        if(buf.length != (width*height+n))
            throw new StateLengthException(buf.length, width*height+n);

        for(int y=0; y < height; y++)
            for(int x=0; x < width; x++)
                board[x][y] = cellValues[ (int)buf[(y*width+x)+n] ];
    }

    /**
     * Recursive fill on the int grid (the parameter hides the field; this.board is the cell grid).
     * A cell marked 1 or 2 passes its mark to each neighbor that holds the same colour and is
     * still 0: next and previous along x by the neighbor tables, and y±1 when in range. Empty and
     * invalid neighbors become -1 so they are not visited again.
     */
    private void fillGroup(int [][] board,int x, int y) {
        if(board[x][y] <= 0)
            return;

        int val = board[x][y];

        // Mark 1 follows black pieces, any other mark white.
        Cell winningColor = Cell.WHITE;
        if(board[x][y] == 1)
            winningColor = Cell.BLACK;

        int xx = getNextRow(x, y);
        if(this.board[xx][y] == Cell.NONE)
            board[xx][y] = -1;
        if(this.board[xx][y] == Cell.INVALID)
            board[xx][y] = -1;
        if(board[xx][y] == 0 && this.board[xx][y]  == winningColor) {
            board[xx][y] = val;
            fillGroup(board, xx, y);
        }

        xx = getPrevRow(x, y);
        if(this.board[xx][y] == Cell.NONE)
            board[xx][y] = -1;
        if(this.board[xx][y] == Cell.INVALID)
            board[xx][y] = -1;
        if(board[xx][y] == 0 && this.board[xx][y] == winningColor) {
            board[xx][y] = val;
            fillGroup(board, xx, y);
        }

        if(y+1 < height) {
            if(this.board[x][y+1] == Cell.NONE)
                board[x][y+1] = -1;
            if(this.board[x][y+1] == Cell.INVALID)
                board[x][y+1] = -1;
            if(board[x][y+1] == 0 && this.board[x][y+1] == winningColor) {
                board[x][y+1] = val;
                fillGroup(board, x, y + 1);
            }
        }

        if(y-1 >= 0) {
            if(this.board[x][y-1] == Cell.NONE)
                board[x][y-1] = -1;
            if(this.board[x][y-1] == Cell.INVALID)
                board[x][y-1] = -1;
            if(board[x][y-1] == 0 && this.board[x][y-1] == winningColor) {
                board[x][y - 1] = val;
                fillGroup(board, x, y - 1);
            }
        }
    }

    /**
     * Counts cells equal to the side's colour; KING cells are counted for neither side.
     */
    public int countPieces(Side color) {
        int retval = 0;
        for(int x=0; x < width; x++)
            for(int y=0; y < height; y++)
                if(board[x][y] == (color == Side.WHITE ? Cell.WHITE : Cell.BLACK))
                    retval++;

        return retval;
    }

    /**
     * The first argument is the x index and the second the y index.
     */
    public Cell getCell(int row, int col) {
        return board[row][col];
    }

    public int getPosition() {
        return position;
    }

    // i counts states back from the latest one
    public void goToState(int i) {
        if (i < 0) return;
        if (i > getLastIndex()) return;
        if (i == position+1) {
            redoMove = lastMove;
        } else {
            redoMove = null;
        }
        position = i;
        try {
            loadStateOnly(history.get(history.size() - 1 - i));
        } catch (StateLengthException e) {
            e.printStackTrace();
            position = 0;
        }
    }

    /*
     * For a move, s, this physically causes the move to happen on the board. There
     * is no error checking because the move is assumed to be valid.
     */
    void makeMove(Move s)
    {
        // A source equal to the target is a challenge removal: the cell is emptied, nothing is
        // placed and the turn is not switched.
        if (s.row == s.targetRow && s.column == s.targetColumn)
        { // challenge move
            this.board[s.row][s.column] = Cell.NONE;
            lastMove = s;
        }
        else
        {
            // remove the piece from the inHand array or the original spot on the board
            if (s.row != -1)
                this.board[s.row][s.column] = Cell.NONE;
            else if (s.piece == Cell.BLACK)
                blackInHand--;
            else
                whiteInHand--;

            // keep the number of pieces in hand from going negative
            if (blackInHand < 0)
                blackInHand = 0;
            if (whiteInHand < 0)
                whiteInHand = 0;

            // move the piece to its target location
            this.board[s.targetRow][s.targetColumn] = s.piece;

            // for each of the captured pieces, remove them
            if (s.upMove != Cell.NONE)
                this.board[getNextRow(s.targetRow, s.targetColumn)][s.targetColumn] = Cell.NONE;
            if (s.downMove != Cell.NONE)
                this.board[getPrevRow(s.targetRow, s.targetColumn)][s.targetColumn] = Cell.NONE;
            if (s.leftMove != Cell.NONE)
                this.board[s.targetRow][s.targetColumn - 1] = Cell.NONE;
            if (s.rightMove != Cell.NONE)
                this.board[s.targetRow][s.targetColumn + 1] = Cell.NONE;

            lastMove = s;
            // if there are more moves available, don't switch turns
            if (!s.hasMove())
                switchTurn();
        }
        // advanceState must run before encodeState so the stored state holds the new status, turn
        // and challenge count.
        advanceState();
        history.add(encodeState());
    }

    /**
     * Drops the latest state and reloads the one before; a non-null list passed in becomes the
     * legal moves instead of regenerating. With only the starting position left it does nothing.
     */
    void undoMove(List<Move> savedMoves) {
        if (history.size() == 1) return;
        redoMove = lastMove;
        this.savedMoves = savedMoves;
        popState();
        loadLatest(true);
    }

    /**
     * Expects the layout from encodeHistory: one variant byte, then whole states. Example: three
     * states of 183 bytes make 550 bytes; 550 / 183 = 3, and state i is copied from offset 1 +
     * i*183. A different variant byte throws before history is touched, and null or empty input is
     * ignored.
     */
    public void loadHistory(byte[] bytes) throws VersionMismatchException {
        if (bytes == null || bytes.length == 0) return;
        if (bytes[0] != (byte) variant.ordinal()) throw new VersionMismatchException(bytes[0], variant.ordinal());
        int stateLength = history.get(0).length;
        history.clear();
        int numStates = bytes.length / stateLength;
        for (int i = 0; i < numStates; i++) {
            byte[] state = Arrays.copyOfRange(bytes, i*stateLength+1, (i+1)*stateLength+1);
            history.add(state);
        }
        restoreLatest();
    }

    /**
     * Reads the fields in encodeState's order, ten move bytes and then the board at offset 15.
     * Bytes are signed, so a placement's row and column of -1 come back as -1.
     */
    public void loadState(byte[] state, boolean savedMoves) throws StateLengthException {
        int n = 0;
        turn = Side.values()[state[n++]];
        status = GameStatus.values()[state[n++]];
        blackInHand = state[n++];
        whiteInHand = state[n++];
        challengeCount = state[n++];

        if(blackInHand < 0) blackInHand = 0;
        if(whiteInHand < 0) whiteInHand = 0;

        lastMove = null;
        // Four zero bytes with no piece are read as no last move, matching what encodeState writes
        // when lastMove is null; a challenge removal at (0,0) keeps its piece.
        if (!(state[n] == 0 && state[n+1] == 0 && state[n+2] == 0 && state[n+3] == 0 && state[n+9] == 0)) {
            lastMove = new Move(this, state[n++], state[n++], state[n++], state[n++]);
            lastMove.leftMove = cellValues[state[n++]];
            lastMove.upMove = cellValues[state[n++]];
            lastMove.rightMove = cellValues[state[n++]];
            lastMove.downMove = cellValues[state[n++]];
            lastMove.backward = state[n++] == 1;
            lastMove.piece = cellValues[state[n++]];
        }

        // the board always starts after the 5 status bytes and the 10 move bytes
        decodeBoard(state, 15);

        // savedMoves is used only once, so a second undo in a row regenerates the moves.
        if (savedMoves && this.savedMoves != null){
            legalMoves = this.savedMoves;
            this.savedMoves = null;
        } else {
            generateMoves();
        }
    }

    public boolean canStartChallenge() {
        if( status != GameStatus.PLAYING)
            return false;
        if( blackInHand > 0)
            return false;
        if( whiteInHand > 0)
            return false;
        return variant == Variant.ADVANCED;
    }

    /**
     * Between 0 and 4, one for each capture direction recorded in the last move.
     */
    public int countCaptures() {
        if (lastMove == null) return 0;
        int retval = 0;
        if (lastMove.leftMove != Cell.NONE)
            retval += 1;
        if(lastMove.rightMove != Cell.NONE)
            retval += 1;
        if(lastMove.downMove != Cell.NONE)
            retval += 1;
        if(lastMove.upMove != Cell.NONE)
            retval += 1;
        return retval;
    }

    public int getTwoBehind(int x, int y) {
        return twoBehind[x][y];
    }

    /**
     * Walks back from the second-latest state while the stored turn byte equals the given side,
     * then shows the earliest state of that run. Example: turn bytes B, W, W, W, W with side W
     * match at 3, 2 and 1, sameTurns ends at 4, and goToState(3) shows history[1]. With two or
     * fewer states it shows the latest.
     */
    public void rewindToTurn(Side turn) {
        Log.d("OFFSET", "Set Offset to first of moves called, other player: " + turn);
        if (history.size() <= 2) {
            goToState(0);
            return;
        }
        Log.d("OFFSET", "States size = " + history.size());

        int sameTurns = 1;
        for (int i = history.size()-2; i >= 0; i--) {
            Log.d("OFFSET", "Current num found: " + sameTurns + "  and n is " + i);
            if (history.get(i)[0] != turn.ordinal()) break;
            sameTurns++;
        }

        if (sameTurns == 0) {
            goToState(0);
        } else {
            goToState(sameTurns - 1);
        }
    }

    /**
     * Loads the previous state, taking the legal moves from savedMoves when set.
     */
    void revertState(Move s) {
        // remove the latest state from the history and load the one before it
        popState();
        loadLatest(true);
    }

    public void loadStateOnly(byte[] state) throws Game.StateLengthException {
        loadState(state, false);
    }

    public int getTwoAhead(int x, int y) {
        return twoAhead[x][y];
    }

    /**
     * Thrown by decodeBoard when a state's length is not its offset plus width*height.
     */
    public class StateLengthException extends Throwable {
        public StateLengthException(int length, int expected) {
        }
    }

    /**
     * Pieces on the board plus pieces in hand; advanceState ends the advanced game when white's
     * falls below 7.
     */
    public int getScore(Side side) {
        if(side == Side.BLACK)
            return countPieces(side) + blackInHand;
        else
            return countPieces(side) + whiteInHand;
    }

    /*
     * Determines all legal moves from this current board state. Takes in variant to
     * determine different rule situations
     */
    void generateMoves() {
        // Three exclusive cases in order: challenge extra turns, placements while the mover has
        // pieces in hand, otherwise slides of the mover's pieces.
        legalMoves = new ArrayList<>();

        // no moves once the game is over
        if(!isActive())
            return;

        // in the extra challenge turns white may remove any black piece
        if (status == GameStatus.CHALLENGE && turn == Side.WHITE && challengeCount >= 5) {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    if (this.board[x][y] == Cell.BLACK) {
                        // Source and target are the same cell, which makeMove handles as a
                        // removal.
                        legalMoves.add(new Move(this, x, y, x, y));
                    }
                }
            }
        }
        // generate all valid placements for the current turn
        else if ((turn == Side.BLACK && blackInHand > 0) || (turn == Side.WHITE && whiteInHand > 0)) {
            // every empty cell is a possible placement
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (this.board[x][y] == Cell.NONE) {
                            legalMoves.add(new Move(this, -1, -1, x, y));
                    }
                }
            }
        } // generate all movement moves for the board
        else {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    Cell cellPerspective = this.board[x][y];

                    if (cellPerspective == Cell.NONE || cellPerspective == Cell.INVALID)
                        continue;

                    // White moves every non-BLACK piece, so KING cells are moved on white's turn.
                    if (cellPerspective == Cell.BLACK && turn != Side.BLACK)
                        continue; // skip pieces of the other side
                    if (cellPerspective != Cell.BLACK && turn == Side.BLACK)
                        continue; // skip pieces of the other side

                    // Slides along the ring step x up, then down, modulo width, pass over INVALID
                    // cells and stop before the first piece or after a full lap. Example: in row 6
                    // a piece at 0 with 6 empty and 12 occupied gets one forward move, to 6.
                    int upscan, downscan;
                    if (x >= width - 1) {
                        upscan = 0;
                    } else {
                        upscan = x + 1;
                    }
                    while (upscan != x) {
                        if (this.board[upscan][y] != Cell.NONE && this.board[upscan][y] != Cell.INVALID)
                            break; // don't store a move if you reach an obstacle
                        // store all the moves which are unobstructed forward along the ring, skipping invalid cells
                        if (this.board[upscan][y] == Cell.INVALID) {
                            upscan += 1;
                            upscan %= width;
                            continue;
                        }

                        Move s = new Move(this, x, y, upscan, y);
                        s.backward = false;
                        legalMoves.add(s);
                        upscan += 1;
                        upscan %= width;
                    }

                    if (x <= 0) {
                        downscan = width-1;
                    } else {
                        downscan = x - 1;
                    }
                    // store all the valid moves which are unobstructed backward along the ring
                    while (downscan != x) {
                        if (downscan < 0) {
                            downscan += width;
                        }

                        if (this.board[downscan][y] != Cell.NONE && this.board[downscan][y] != Cell.INVALID)
                            break; // don't store a move if you reach an obstacle
                        if (this.board[downscan][y] == Cell.INVALID) {
                            downscan -= 1;
                            continue;
                        }

                        Move s = new Move(this, x, y, downscan, y);
                        s.backward = true;
                        legalMoves.add(s);
                        downscan -= 1;
                    }

                    // store all the valid moves which are unobstructed towards higher rings
                    for (int i = y + 1; i < height; i++) {
                        if (this.board[x][i] != Cell.NONE)
                            break; // don't store a move if you reach an obstacle

                        Move s = new Move(this, x, y, x, i);
                        legalMoves.add(s);
                    }

                    // store all the valid moves which are unobstructed towards lower rings
                    for (int i = y - 1; i >= 0; i--) {
                        if (this.board[x][i] != Cell.NONE)
                            break; // don't store a move if you reach an obstacle

                        Move s = new Move(this, x, y, x, i);
                        legalMoves.add(s);

                    }
                }
            }
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Builds a new game of the same variant, copies each history array and loads the latest;
        // position, redoMove and savedMoves are not copied and keep the new game's values.
        Game retval = new Game(variant);

        retval.history.clear();
        for (byte[] state : history) {
            retval.history.add(Arrays.copyOf(state, state.length));
        }

        retval.restoreLatest();

        return retval;
    }

    public int getPrevRow(int x, int y) {
        return prevRow[x][y];
    }

    public Side getTurn() {
        return turn;
    }

    /**
     * For example, after two white challenge moves it returns 3; it returns -1 outside a challenge
     * and during the extra turns.
     */
    public int getChallengeRemaining() {
        if( status != GameStatus.CHALLENGE)
            return -1;
        if( challengeCount >= 5 )
            return -1;  // already in the extra turns
        return 5 - challengeCount;
    }
    public int getNextRow(int x, int y) {
        return nextRow[x][y];
    }

    /**
     * For example, 2 at count 5 and 1 at count 6.
     */
    public int getExtraChallengeRemaining() {
        if( status != GameStatus.CHALLENGE)
            return -1;
        if( challengeCount < 5 )
            return -1;
        return 7 - challengeCount;
    }

    /**
     * Null only before the first generation.
     */
    public List<Move> getLegalMoves() {
        if (legalMoves == null)
            generateMoves();
        return legalMoves;
    }

    public int getHeight() {
        return height;
    }

    public Move getLastMove() {
        return lastMove;
    }

    public Move getRedoMove() {
        return redoMove;
    }


    /*
     * Returns false if the latest board already occurred earlier in the history
     * with the same turn and status.
     */
    public boolean isUniquePosition() {
        byte[] state = history.get(history.size()-1);
        for (int i = history.size()-2; i >= 0; i--) {
            byte[] current_state = history.get(i);
            if (state[0] == current_state[0] && state[1] == current_state[1]) {
                boolean all_matched = true;
                for (int j = 15; j < current_state.length ; j++) {
                    if (state[j] != current_state[j]) {
                        all_matched = false;
                        break;
                    }
                }
                if (all_matched) return false;
            }
        }
     return true;
    }

    public int getStateLength() {
        return history.get(0).length;
    }

    public int getLastIndex() {
        return history.size()-1;
    }

    /**
     * Reads the status byte of the second-latest state.
     */
    public boolean isPreviousChallenge() {
        if (history.size() < 2) return false;
        return history.get(history.size()-2)[1] == GameStatus.CHALLENGE.ordinal();
    }

    /**
     * Relies on the savedMoves left by advanceState for the move being undone.
     */
    void undo() {
        if (history.size() == 1) return;
        redoMove = lastMove;
        revertState(redoMove);
    }

    /**
     * 1 + states*stateLength bytes: the variant ordinal, then each state in order, the layout
     * loadHistory reads.
     */
    public byte[] encodeHistory() {
        int n = 0;
        int stateLength = getStateLength();
        byte[] buf = new byte[history.size() * stateLength + 1];

        buf[n++] = (byte)variant.ordinal();
        for (int i = 0; i < history.size(); i++)
            for (int j = 0; j < history.get(i).length; j++)
                buf[i * stateLength + j + 1] = history.get(i)[j];

        return buf;
    }

    /**
     * Layout: turn, status, blackInHand, whiteInHand, challengeCount; then row, column, targetRow,
     * targetColumn, the four capture cells, the backward flag and the piece; then the board. All
     * ten move bytes stay 0 when lastMove is null, and a 24x7 board gives 183 bytes.
     */
    public byte [] encodeState() {
        byte [] move_buf = new byte[10];

        Move sp = getLastMove();

        if(sp != null) {
            move_buf[0] = (byte) sp.row;
            move_buf[1] = (byte) sp.column;
            move_buf[2] = (byte) sp.targetRow;
            move_buf[3] = (byte) sp.targetColumn;
            move_buf[4] = (byte) sp.leftMove.ordinal();
            move_buf[5] = (byte) sp.upMove.ordinal();
            move_buf[6] = (byte) sp.rightMove.ordinal();
            move_buf[7] = (byte) sp.downMove.ordinal();
            move_buf[8] = (byte) (sp.backward ? 1 : 0);
            move_buf[9] = (byte) sp.piece.ordinal();
        }

        byte[] board_buf = encodeBoard();

        byte[] state_buf = new byte[]{
                (byte) turn.ordinal(),
                (byte) status.ordinal(),
                (byte) blackInHand,
                (byte) whiteInHand,
                (byte) challengeCount};

        byte[] buf = new byte[state_buf.length + move_buf.length + board_buf.length];
        System.arraycopy(state_buf, 0, buf, 0, state_buf.length);
        System.arraycopy(move_buf, 0, buf, state_buf.length, move_buf.length);
        for (int i = 0; i < board_buf.length; i++)
            buf[state_buf.length + move_buf.length + i] = board_buf[i];

        return buf;
    }

    /**
     * Thrown by loadHistory when the leading byte of saved data is not this game's variant
     * ordinal.
     */
    public class VersionMismatchException extends Throwable {
        public VersionMismatchException(int found, int expected) {

        }
    }
}
