/*
 * Describes one move from a source cell to a target cell on a Game board and, when it is built,
 * works out which neighbouring pieces the move would capture in each of four directions. A capture
 * needs a real neighbouring piece that differs from the moving one, with the moving piece on the
 * far side; hasMove reads these results, and equals compares only coordinates and piece.
 */
package com.brarato.fidchell;

/**
 * Class for containing information about a move
 */
public class Move {
    Game.Cell piece;
    int row;
    int column;
    int targetRow;
    int targetColumn;

    /**
     * Each field holds the cell type captured in that direction, or NONE when nothing is captured
     * there.
     */
    Game.Cell upMove;
    Game.Cell downMove;
    Game.Cell leftMove;
    Game.Cell rightMove;

    public boolean backward;

    Move(Game game, int row, int column, int targetRow, int targetColumn) {
        upMove = Game.Cell.NONE;
        downMove = Game.Cell.NONE;
        leftMove = Game.Cell.NONE;
        rightMove = Game.Cell.NONE;

        this.row = row;
        this.column = column;
        this.targetRow = targetRow;
        this.targetColumn = targetColumn;
        // A source row of -1 means the piece is not read from the board; it takes the colour of
        // the side whose turn it is.
        if (row == -1) {
            piece = game.turn == Game.Side.BLACK ? Game.Cell.BLACK : Game.Cell.WHITE;
        } else {
            piece = game.board[row][column];

        }
        // Captures are checked only when source and target differ; a move onto its own cell keeps
        // all four directions NONE.
        if (row != targetRow || column != targetColumn) {
            // is the move to the right possible
            if (targetColumn + 2 == game.height && game.hasNoReserve()) {
                Game.Cell cell = game.board[targetRow][targetColumn + 1];
                if (canCapture(piece, cell)) {
                    if (cell != Game.Cell.INVALID) {
                        rightMove = cell;
                    }
                }
            }
            // is the move to the right possible
            if (targetColumn + 2 < game.height) {
                // Example: a WHITE piece moving to column 3 with BLACK in column 4 and WHITE in
                // column 5 sets rightMove to BLACK. This runs after the edge check above and
                // overwrites its result when both match.
                Game.Cell middle = game.board[targetRow][targetColumn + 1];
                if (middle != Game.Cell.NONE && middle != Game.Cell.INVALID && game.board[targetRow][targetColumn + 2] == piece) {
                    if (canCapture(piece, middle)) {
                        rightMove = middle;
                    }
                }
            }
            // is the move to the left possible
            if (targetColumn - 2 >= 0) {
                Game.Cell middle = game.board[targetRow][targetColumn - 1];
                if (game.board[targetRow][targetColumn - 2] == piece) {
                    if (canCapture(piece, middle)) {
                        leftMove = middle;
                    }
                }
            }
            int upRow = game.getNextRow(targetRow, targetColumn);
            int upRowUpRow = game.getTwoAhead(targetRow, targetColumn);
            Game.Cell upRowPiece = game.board[upRow][targetColumn];
            Game.Cell upRowUpRowPiece = game.board[upRowUpRow][targetColumn];
            // The far cell must not lie in the source row; only rows are compared here, while the
            // left and right checks do not look at the source.
            if (upRowUpRow != row && upRowUpRowPiece == piece) {
                if (canCapture(piece, upRowPiece)) {
                    upMove = upRowPiece;
                }
            }
            int downRow = game.getPrevRow(targetRow, targetColumn);
            int downRowDownRow = game.getTwoBehind(targetRow, targetColumn);
            Game.Cell downRowPiece = game.board[downRow][targetColumn];
            Game.Cell downRowDownRowPiece = game.board[downRowDownRow][targetColumn];
            if (downRowDownRow != row && downRowDownRowPiece == piece) {
                if (canCapture(piece, downRowPiece)) {
                    downMove = downRowPiece;
                }
            }
        }
    }

    /**
     * True only when both cells are real pieces, neither NONE nor INVALID, and differ, for example
     * WHITE against BLACK.
     */
    private boolean canCapture(Game.Cell a, Game.Cell b) {
        if (a != b) {
            if (b != Game.Cell.INVALID && b != Game.Cell.NONE && a != Game.Cell.INVALID && a != Game.Cell.NONE) {
                return true;
            }
        }
        return false;
    }

    /**
     * A move whose source equals its target counts as playable; any other move needs at least one
     * recorded capture.
     */
    public boolean hasMove() {
        if (row == targetRow && column == targetColumn) {
            return true;
        }
        return !(rightMove == Game.Cell.NONE && downMove == Game.Cell.NONE && upMove == Game.Cell.NONE && leftMove == Game.Cell.NONE);

    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!obj.getClass().equals(Move.class)) {
            return false;
        }
        // The capture fields and backward play no part in equality.
        Move o = ((Move) obj);
        if (row != o.row) {
            return false;
        }
        if (column != o.column) {
            return false;
        }
        if (targetRow != o.targetRow) {
            return false;
        }
        if (targetColumn != o.targetColumn) {
            return false;
        }
        if (piece != o.piece) {
            return false;
        }
        return true;
    }
}
