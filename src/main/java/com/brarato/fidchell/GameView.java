/*
 * Draws a round board on which each row is a 15-degree angle step around the centre and each
 * column a ring radius, and turns taps into moves. onDraw paints the board bitmap, the king, the
 * board pieces and the pieces in hand. It also animates the game's last move with moveAnimator and
 * its redo move with replyAnimator, and it records each cell's screen position in boardPoints.
 * onTouchEvent reads those positions to map an ACTION_UP to the nearest cell, so taps only resolve
 * after a draw. When a move animation ends, an AI search runs on an AsyncTask through GameManager.
 * A successful search animates the next move, and that end runs the search again. Listener
 * callbacks report each stage.
 */
package com.brarato.fidchell;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.List;

/**
 * This view shows the game board and makes moves.
 */
public class GameView extends View {
    /**
     * Callbacks fired from the animator listeners, the search task's onPostExecute and
     * onTouchEvent. They are registered through setListener.
     */
    public interface Listener {

        /**
         * A move started animating.
         */
        void onMoveStart();

        /**
         * Called once for every piece removed by the move that just finished animating.
         */
        void onPieceRemoved();

        /**
         * The AI started calculation
         */
        void onSearchStarted();

        /**
         * The board changed, either by a player's move or by a finished AI search.
         */
        void onBoardChanged();

        /**
         * Requests the next move while moves progress automatically.
         */
        void onAutoMove();
    }

    /**
     * The game being drawn and played. init and newGame take it from GameManager, but in edit mode
     * init creates a SIMPLE game locally.
     */
    Game game;

    /**
     * onDraw recomputes these offsets to centre a square of side cellSize * (2 * height + 1).
     * Example: a 1080x1920 view with height 4 gives cellSize 120, a square side of 1080, offsetX 0
     * and offsetY 420.
     */
    float offsetX;
    float offsetY;
    /**
     * Pixel distance between rings, fitted so that 2 * height + 1 cells span the shorter side.
     * Before layout getWidth and getHeight are 0, so it is 0 and scaleBitmaps skips scaling.
     */
    float cellSize;
    /**
     * The tapped cell, or -1 in both fields when nothing is selected. The row indexes the angular
     * axis (game width) and the column indexes the radial axis (game height).
     */
    int selectedRow;
    int selectedCol;
    /**
     * Board image from GameManager, sized to the shorter view side. onDraw fetches it again on
     * every frame.
     */
    Bitmap boardBitmap;
    private Bitmap blackBitmap;
    private Bitmap whiteBitmap;
    private Bitmap kingBitmap;
    /**
     * The last move whose animation moveAnimator started. animateMove compares against it to avoid
     * replaying a move, and onAnimationEnd clears it.
     */
    public Move playerMove;
    /**
     * The redo move most recently handed to replyAnimator. animateReply compares it by reference,
     * and it is never cleared in this view.
     */
    public Move replyMove;

    /**
     * bitmapPaint draws the board and pieces with antialiasing, filtering and dither.
     * selectionPaint is a translucent red fill used for highlights.
     */
    Paint bitmapPaint;
    Paint strokePaint;
    Paint whitePaint;
    Paint blackStrokePaint;
    Paint blackPaint;
    Paint whiteFillPaint;
    Paint selectionPaint;

    /**
     * boardPoints[row][col] holds the absolute view coordinates of each cell centre. onDraw writes
     * them and onTouchEvent reads them, and they stay (0, 0) until first written.
     */
    PointF boardPoints[][];
    /**
     * Rest spots for pieces in hand. Slot i is used for the i-th remaining piece, so each hand
     * count must stay within the 27 slots.
     */
    PointF blackRestPoints[];
    PointF whiteRestPoints[];

    // animate the last move and the redo move from 0.0 to 1.0
    ValueAnimator moveAnimator;
    /**
     * Both animators run a linear 0 to 1 value over one second. Drawing code reads
     * getAnimatedValue as the progress t.
     */
    ValueAnimator replyAnimator;

    Listener listener;

    /**
     * Whether moves automatically progress without human interaction
     */
    private boolean autoProgressMoves;

    /**
     * The running AI search, or null once its onPostExecute has run.
     */
    private AsyncTask<Integer, Integer, Boolean> searchTask;

    /**
     * Every constructor defers to init, which onSizeChanged also runs again once the real size is
     * known.
     */
    public GameView(Context context) {
        super(context);
        init();
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Produces the position for a cell.
     *
     * @param row    Row to draw
     * @param column Column to draw
     * @return the position to draw the cell in
     */
    private PointF positionOf(int row, int column) {
        // The row is wrapped once into 0..width-1 so that a neighbour of the first or last row can
        // be requested. With width w, row -1 becomes w-1 and row w becomes 0; offsets beyond one
        // full width are not wrapped.
        if (row < 0) {
            row += game.width;
        }
        if (row >= game.width) {
            row -= game.width;
        }

        // Column 0 lies height cells out and column height lies at the centre. x uses sin and y
        // uses cos, so angle 0 points down and increasing angles go toward the right. Example: row
        // 6, column 1, height 4 and cellSize 100 give angle 90 and radius 300, so the point is
        // (300, 0). The result is relative to the board centre.
        float angle = row * 15f;
        float radius = (game.getHeight() - column) * cellSize;
        return new PointF((float) (Math.sin(Math.toRadians(angle)) * radius),
                (float) (Math.cos(Math.toRadians(angle)) * radius));
    }

    /**
     * Draws the pieces still in hand. While the redo move animates, its piece moves from the board
     * back to the hand.
     *
     * @param canvas Canvas to draw on.
     */
    private void drawPieces(Canvas canvas) {
        // The redo move is read once so that both loops test the same move.
        Move redo = game.getRedoMove();

        // Only while replyAnimator runs does the topmost hand piece of the redo's colour fly in
        // from the board.
        boolean animatingRedo = redo != null && replyAnimator.isRunning();
        boolean animatingBlack = animatingRedo && redo.piece == Game.Cell.BLACK;

        // Pieces are drawn at rest slots 0..whiteInHand-1. When the count drops, the highest slot
        // simply stops being drawn.
        for (int i = 0; i < game.whiteInHand; i++) {
            canvas.save();
            canvas.translate(whiteRestPoints[i].x, whiteRestPoints[i].y);
            // draw any pieces left in hand
            if (animatingRedo && !animatingBlack && i == game
                    .whiteInHand - 1) { // draw a white piece as it was picked up

                // The redo's target cell is where this hand piece starts its flight.
                float angle = redo.targetRow * 15f;
                float radius = (game.getHeight() - redo.targetColumn) * cellSize;

                // delta is the then-to-now difference
                float dx = whiteRestPoints[i].x - (float) (Math.sin(Math.toRadians(angle)) * radius);
                float dy = whiteRestPoints[i].y - (float) (Math.cos(Math.toRadians(angle)) * radius);
                // The offset is -delta * (1 - t): at t = 0 the piece sits on the target cell and
                // at t = 1 on its rest spot. Example: rest (600, 600) and target (0, 300) give
                // delta (600, 300); at t = 0.5 the shift is (-300, -150), so the piece is drawn at
                // (300, 450).
                canvas.translate(-dx * (1f - (float) replyAnimator.getAnimatedValue()),
                        -dy * (1f - (float) replyAnimator.getAnimatedValue()));
            }

            drawPiece(canvas, Game.Cell.WHITE);
            canvas.restore();
        }
        // Mirrors the white loop, using the black rest spots and the black in-hand count.
        for (int i = 0; i < game.blackInHand; i++) {
            canvas.save();
            canvas.translate(blackRestPoints[i].x, blackRestPoints[i].y);

            // draw any pieces left in hand
            if (animatingRedo && animatingBlack && i == game
                    .blackInHand - 1) { // draw a black piece as it was picked up

                // Same flight as for white: start at the redo target cell and end at rest slot
                // blackInHand-1.
                float angle = redo.targetRow * 15f;
                float radius = (game.getHeight() - redo.targetColumn) * cellSize;

                // delta is the then-to-now difference
                float dx = blackRestPoints[i].x - (float) (Math.sin(Math.toRadians(angle)) * radius);
                float dy = blackRestPoints[i].y - (float) (Math.cos(Math.toRadians(angle)) * radius);
                canvas.translate(-dx * (1f - (float) replyAnimator.getAnimatedValue()),
                        -dy * (1f - (float) replyAnimator.getAnimatedValue()));
            }

            drawPiece(canvas, Game.Cell.BLACK);
            canvas.restore();
        }
    }

    /**
     * Draws the bitmap for a cell type centred on the canvas's current origin, so callers
     * translate first. Types without a case here, such as NONE or INVALID, draw nothing, and so
     * does a bitmap that is not yet loaded.
     */
    private void drawPiece(Canvas canvas, Game.Cell type) {
        float xshift;
        float yshift;

        Bitmap bmp;
        switch (type) {
            case WHITE:
                if (whiteBitmap == null) {
                    return;
                }
                // The halving is integer division done before the float conversion, so an odd size
                // rounds toward zero; width 101 gives -50.
                xshift = -whiteBitmap.getWidth() / 2;
                yshift = -whiteBitmap.getHeight() / 2;
                bmp = whiteBitmap;
                break;
            case BLACK:
                if (blackBitmap == null) {
                    return;
                }
                xshift = -blackBitmap.getWidth() / 2;
                yshift = -blackBitmap.getHeight() / 2;
                bmp = blackBitmap;
                break;
            case KING:
                if (kingBitmap == null) {
                    return;
                }
                xshift = -kingBitmap.getWidth() / 2;
                yshift = -kingBitmap.getHeight() / 2;
                bmp = kingBitmap;
                break;
            default:
                return;
        }

        canvas.drawBitmap(bmp, xshift, yshift, bitmapPaint);
    }

    /**
     * While moveAnimator runs, this draws the four neighbour pieces the move records in its up,
     * right, down and left fields. Those pieces stay visible during the animation, and
     * onAnimationEnd reports each one through onPieceRemoved.
     */
    private void drawMove(Canvas canvas, Move most_recent_move) {
        // only draw while the move animates
        if (moveAnimator.isRunning() && most_recent_move != null) {
            if (most_recent_move.upMove != Game.Cell.NONE) {
                canvas.save();
                // The rows above and below come from game.getNextRow and getPrevRow, which take
                // the column as well; positionOf still wraps the result.
                PointF upPoint = positionOf(game.getNextRow(most_recent_move.targetRow, most_recent_move.targetColumn), most_recent_move.targetColumn);
                canvas.translate(upPoint.x, upPoint.y);
                drawPiece(canvas, most_recent_move.upMove);
                canvas.restore();
            }
            if (most_recent_move.rightMove != Game.Cell.NONE) {
                canvas.save();
                // Left and right step the column by one directly, and positionOf turns that into a
                // ring radius without wrapping.
                PointF rightPoint = positionOf(most_recent_move.targetRow, most_recent_move.targetColumn + 1);
                canvas.translate(rightPoint.x, rightPoint.y);
                drawPiece(canvas, most_recent_move.rightMove);
                canvas.restore();
            }
            if (most_recent_move.downMove != Game.Cell.NONE) {
                canvas.save();
                PointF downPoint = positionOf(game.getPrevRow(most_recent_move.targetRow, most_recent_move.targetColumn), most_recent_move.targetColumn);
                canvas.translate(downPoint.x, downPoint.y);
                drawPiece(canvas, most_recent_move.downMove);
                canvas.restore();
            }
            if (most_recent_move.leftMove != Game.Cell.NONE) {
                canvas.save();
                PointF leftPoint = positionOf(most_recent_move.targetRow, most_recent_move.targetColumn - 1);
                canvas.translate(leftPoint.x, leftPoint.y);
                drawPiece(canvas, most_recent_move.leftMove);
                canvas.restore();
            }
        }
    }

    /**
     * Draws a red circle on every cell the selected piece can move to.
     *
     * @param canvas Canvas to draw on
     */
    private void drawSelection(Canvas canvas) {
        // Every legal move is scanned on each draw, and the target of each move starting at the
        // selected cell gets a circle of radius cellSize / 3.
        if (selectedRow != -1 && selectedCol != -1) {
            List<Move> allMoves = game.getLegalMoves();
            for (Move move : allMoves) {
                if (move.row == selectedRow && move.column == selectedCol) {
                    canvas.save();
                    PointF pos = positionOf(move.targetRow, move.targetColumn);
                    canvas.translate(pos.x, pos.y);
                    canvas.drawCircle(0, 0, cellSize / 3, selectionPaint);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Runs the AI on an AsyncTask, but only at position 0 with an active game; otherwise it
     * returns at once. The task passes itself to GameManager.playMoves. On the UI thread, a true
     * result notifies onBoardChanged and animates the new last move. That animation's end calls
     * startSearch again, so searches chain while those conditions hold.
     */
    private void startSearch() {
        // Start a new AI calculation
        if (game.getPosition() != 0) {
            return;
        }
        if (!game.isActive()) {
            return;
        }

        // A running search is cancelled before being replaced, so at most one task belongs to this
        // view at a time.
        if (searchTask != null) {
            cancelSearch();
        }

        searchTask = new AsyncTask<Integer, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Integer... params) {
                return GameManager.getInstance(null).playMoves(this);
            }

            @Override
            protected void onPostExecute(Boolean moved) {
                // The field is cleared first so that a later startSearch or cancelSearch does not
                // act on a finished task.
                searchTask = null;

                if (moved) {
                    if (listener != null) {
                        listener.onBoardChanged();
                    }

                    animateMove();
                }
            }
        };

        // doInBackground ignores the parameters, so execute is passed nulls.
        searchTask.execute(null, null);

        // onSearchStarted fires after the task has been queued, not when it begins running.
        if (listener != null) {
            listener.onSearchStarted();
        }
    }

    /**
     * Builds all drawing state from the current view size and game. Constructors run it while the
     * size is still 0, and onSizeChanged runs it again with the real size. Each run creates new
     * animators and new rest spots, then starts a search.
     */
    private void init() {
        // The layout editor has no running GameManager game, so a SIMPLE game is created locally
        // there.
        if (isInEditMode()) {
            GameManager.getInstance(getContext());
            game = new Game(Game.Variant.SIMPLE);
        } else {
            game = GameManager.getInstance(null).getGame();
        }

        // 3 + 8 + 16 = 27 slots, fixed whatever the variant. onDraw also reads the slot at index
        // equal to the hand count, so that count must stay below 27 there.
        whiteRestPoints = new PointF[3 + 8 + 16];
        blackRestPoints = new PointF[whiteRestPoints.length];
        // Sized width by height for the game at this moment; onDraw fills in the real positions.
        boardPoints = new PointF[game.getWidth()][game.getHeight()];
        for (int i = 0; i < game.getWidth(); i++) {
            for (int j = 0; j < game.getHeight(); j++) {
                boardPoints[i][j] = new PointF(0, 0);
            }
        }

        // Example: in a 900x1600 view with height 4, the formula gives min(100, 177.7) = 100.
        cellSize = Math.min(getWidth() / (game.getHeight() * 2f + 1f), getHeight() / (game.getHeight() * 2f + 1f));

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1f);
        strokePaint.setColor(Color.BLACK);

        whitePaint = new Paint();
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(Color.WHITE);
        blackStrokePaint = new Paint();
        blackStrokePaint.setStyle(Paint.Style.STROKE);
        blackStrokePaint.setColor(Color.BLACK);
        blackStrokePaint.setStrokeWidth(1f);
        blackPaint = new Paint();
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(Color.BLACK);
        whiteFillPaint = new Paint();
        whiteFillPaint.setStyle(Paint.Style.FILL);
        whiteFillPaint.setColor(Color.WHITE);

        selectionPaint = new Paint();
        selectionPaint.setStyle(Paint.Style.FILL);
        selectionPaint.setStrokeWidth(1f);
        selectionPaint.setColor(Color.argb(100, 255, 0, 0));

        // -1 in both fields means no selection.
        selectedRow = -1;
        selectedCol = -1;

        // this must be called after game is set.
        boardBitmap = GameManager.getInstance(getContext()).getBoardBitmap(getContext(), game.getVariant(), Math.min(getWidth(), getHeight()));

        // Every frame invalidates the view so that onDraw reads the new animated value.
        moveAnimator = new ValueAnimator();
        moveAnimator.setDuration(1_000);
        moveAnimator.setInterpolator(new LinearInterpolator());
        moveAnimator.setFloatValues(0f, 1f);
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        moveAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // onMoveStart is guarded by playerMove, which animateMove sets just before it
                // starts this animator.
                if (playerMove != null) {
                    if (listener != null) {
                        listener.onMoveStart();
                    }
                }

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Searching begins only after the move has been shown, so the AI reply follows the
                // animation. startSearch returns at once when not at position 0 or when the game
                // is inactive.
                startSearch();

                // One onPieceRemoved is sent per non-NONE neighbour field, so a move reports up to
                // four removals.
                if (playerMove != null) {
                    if (playerMove.leftMove != Game.Cell.NONE) {
                        listener.onPieceRemoved();
                    }
                    if (playerMove.rightMove != Game.Cell.NONE) {
                        listener.onPieceRemoved();
                    }
                    if (playerMove.downMove != Game.Cell.NONE) {
                        listener.onPieceRemoved();
                    }
                    if (playerMove.upMove != Game.Cell.NONE) {
                        listener.onPieceRemoved();
                    }
                }

                // With playerMove cleared, animateMove's repeat check no longer blocks, and a
                // later call would replay the same last move.
                playerMove = null;

                // Auto-progress continues only while the position is above 0. Otherwise the flag
                // resets, so it must be set again to resume.
                if (autoProgressMoves && game.getPosition() > 0) {
                    listener.onAutoMove();
                } else {
                    autoProgressMoves = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Same timing as moveAnimator, but its end does nothing, so no search, removal report or
        // auto move follows a reply animation.
        replyAnimator = new ValueAnimator();
        replyAnimator.setDuration(1_000);
        replyAnimator.setInterpolator(new LinearInterpolator());
        replyAnimator.setFloatValues(0f, 1f);
        replyAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        replyAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // A reply animation also counts as a move start for the listener.
                if (replyMove != null) {
                    listener.onMoveStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // The spots are jittered randomly inside a 1.5-cell square, white to the right and black
        // to the left, both below the centre. Example: cellSize 100 puts white x and y in [550,
        // 700) and black x in (-700, -550].
        for (int i = 0; i < whiteRestPoints.length; i++) {
            whiteRestPoints[i] = new PointF((5.5f + (float) Math.random() * 1.5f) * cellSize,
                    (5.5f + (float) Math.random() * 1.5f) * cellSize);
            blackRestPoints[i] = new PointF((-5.5f - (float) Math.random() * 1.5f) * cellSize,
                    (5.5f + (float) Math.random() * 1.5f) * cellSize);
        }

        // The bitmaps load after cellSize is computed so that scaleBitmaps uses the new size.
        loadBitmaps();

        // animate the last move, if there is one
        animateMove();

        // Because init runs on every size change, a resize cancels any running search and starts a
        // new one.
        startSearch();
    }

    /**
     * Loads black, white and king bitmaps
     */
    private void loadBitmaps() {
        // peekInstance is used here, so the GameManager instance must already exist, which init
        // guarantees by calling getInstance first.
        blackBitmap = GameManager.peekInstance().getPieceBitmap(Game.Cell.BLACK);
        whiteBitmap = GameManager.peekInstance().getPieceBitmap(Game.Cell.WHITE);
        kingBitmap = GameManager.peekInstance().getPieceBitmap(Game.Cell.KING);
        scaleBitmaps();
    }

    /**
     * Checks if the user can play.
     *
     * @return whether the human player may make a move now
     */
    private boolean canPlay() {
        // Input is allowed only at position 0 and on a human side's turn. If isOnlineGame throws
        // GameException, input is refused.
        GameManager instance = GameManager.peekInstance();
        // Input is refused unless GameManager's game is at position 0. The turn, however, is read
        // from this view's game field.
        if (instance.getGame().getPosition() != 0)
            return false;

        // isLocalSide decides whether the side to move is played on this device.
        boolean is_human_turn = instance.isLocalSide(game.turn);
        try {
            // in an online game, either flag blocks input
            if (instance.isOnlineGame()) {
                if (instance.pendingMove) {
                    return false;
                }
                if (instance.saved) {
                    return false;
                }
            }
        } catch (GameManager.GameException e) {
            e.printStackTrace();
            return false;
        }

        // Example: an offline game at position 0 whose side to move is local returns true.
        return is_human_turn;
    }

    /**
     * Scales black, white and king bitmaps to match current cell size
     */
    private void scaleBitmaps() {
        // Scaling needs all three bitmaps and a positive cellSize; otherwise the bitmaps stay as
        // they are.
        if (blackBitmap == null) {
            return;
        }
        if (whiteBitmap == null) {
            return;
        }
        if (kingBitmap == null) {
            return;
        }

        if (cellSize <= 0) {
            return;
        }
        int bitmap_width = blackBitmap.getWidth();
        int bitmap_height = blackBitmap.getHeight();

        // The ratio comes from the black bitmap and is applied to all three heights, so they share
        // black's aspect. Example: black 200x240 with cellSize 100 gives ratio 0.5, and each
        // bitmap becomes 100x120.
        double ratio = cellSize / bitmap_width;

        // The sizes were read from the current bitmaps before refetching. Each rescale therefore
        // starts from what GameManager returns, and only the aspect ratio carries over from the
        // previous copy.
        if (cellSize != blackBitmap.getWidth()) {
            blackBitmap = GameManager.peekInstance().getPieceBitmap(Game.Cell.BLACK);
            whiteBitmap = GameManager.peekInstance().getPieceBitmap(Game.Cell.WHITE);
            kingBitmap = GameManager.peekInstance().getPieceBitmap(Game.Cell.KING);

            // The casts truncate: a cellSize of 100.7 gives bitmaps 100 pixels wide.
            blackBitmap = Bitmap.createScaledBitmap(blackBitmap, (int) cellSize, (int) (bitmap_height * ratio), true);
            whiteBitmap = Bitmap.createScaledBitmap(whiteBitmap, (int) cellSize, (int) (bitmap_height * ratio), true);
            kingBitmap = Bitmap.createScaledBitmap(kingBitmap, (int) cellSize, (int) (bitmap_height * ratio), true);
        }
    }

    /**
     * Starts animating the game's last move, unless that move was already animated or an
     * animation is still running.
     */
    public void animateMove() {
        // Nothing happens when the last move equals playerMove, when there is no last move, or
        // while the animator runs. In the last case the newer move is not queued for later.
        if (playerMove == null || !playerMove.equals(game.getLastMove())) {
            if (game.getLastMove() != null) {
                if (!moveAnimator.isRunning()) {
                    playerMove = game.getLastMove();

                    // The play time is reset so that the animation starts from value 0.
                    moveAnimator.setCurrentPlayTime(0);
                    moveAnimator.start();
                    invalidate();
                }
            }
        }
    }

    /**
     * Unlike animateMove, this compares by reference. Since replyMove is never cleared, a given
     * redo object animates once, and a running animation blocks a newer one.
     */
    public void animateReply() {
        if (replyMove != game.getRedoMove()) {
            if (game.getRedoMove() != null) {
                if (!replyAnimator.isRunning()) {
                    replyMove = game.getRedoMove();

                    replyAnimator.setCurrentPlayTime(0);
                    replyAnimator.start();
                    invalidate();
                }
            }
        }
    }

    public void cancelSearch() {
        if (searchTask != null) {
            // cancel(true) may interrupt the background thread. searchTask keeps its reference
            // until startSearch replaces it.
            searchTask.cancel(true);
        }
    }

    /**
     * Reloads the piece bitmaps.
     */
    public void reloadBitmaps() {
        // Fetches the bitmaps again and scales them to the current cellSize.
        loadBitmaps();
    }

    /**
     * Takes over the current game of the GameManager
     */
    public void newGame() {
        // Only cellSize, the bitmap scale and the search are refreshed. boardPoints, the rest
        // spots and the animators keep what the last init built.
        game = GameManager.peekInstance().getGame();
        cellSize = Math.min(getWidth() / (game.getHeight() * 2f + 1f), getHeight() / (game.getHeight() * 2f + 1f));
        scaleBitmaps();
        startSearch();
        invalidate();
    }

    /**
     * When set, each move animation's end asks the listener for onAutoMove while the position is
     * above 0.
     */
    public boolean getAutoProgressMoves() {
        return autoProgressMoves;
    }

    public void setAutoProgressMoves(boolean autoProgress) {
        autoProgressMoves = autoProgress;
    }

    /**
     * Several callbacks, including onPieceRemoved, onAutoMove and the reply's onMoveStart, are
     * invoked without a null check.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Draws in layers: board, king, board pieces, pieces in hand, the moving piece, the removed
     * neighbours and the selection markers, with later layers on top. Along the way it refreshes
     * boardPoints for touch handling.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Bitmaps are drawn at their pixel size with no density scaling.
        canvas.setDensity(Bitmap.DENSITY_NONE);

        // The board bitmap is requested from GameManager on every frame at the shorter view side.
        boardBitmap = GameManager.getInstance(getContext()).getBoardBitmap(getContext(), game.getVariant(), Math.min(getWidth(), getHeight()));

        offsetX = (getWidth() - cellSize * (game.getHeight() * 2 + 1)) / 2f;
        offsetY = (getHeight() - cellSize * (game.getHeight() * 2 + 1)) / 2f;
        canvas.translate(offsetX, offsetY);
        if (boardBitmap != null && boardBitmap.getWidth() > 0) {
            canvas.drawBitmap(boardBitmap, 0, 0, bitmapPaint);
        }
        // Together with the first translate, this puts the origin at the view centre (offset +
        // (w/2 - offset) = w/2), the frame that positionOf coordinates assume.
        canvas.translate(getWidth() / 2 - offsetX, getHeight() / 2 - offsetY);

        // The last and redo moves are read once so that the whole frame uses the same pair.
        Move cachedMove = game.getLastMove();
        Move cachedRedo = game.getRedoMove();

        // The king bitmap is drawn at the centre on every frame, whatever the board cells hold.
        drawPiece(canvas, Game.Cell.KING);

        // draw the pieces on the board
        for (int i = 0; i < game.getWidth(); i++) {
            for (int j = 0; j < game.getHeight(); j++) {
                Game.Cell piece = game.getCell(i, j);
                if (piece == Game.Cell.INVALID) {
                    continue;
                }
                // don't draw animating pieces.
                if (cachedMove != null && moveAnimator
                        .isRunning() && cachedMove.targetRow == i && cachedMove.targetColumn == j) {
                    // The running move's target cell is drawn later, at its in-flight position.
                    continue;
                }

                // Same polar formula as positionOf, without the row wrap.
                canvas.save();
                float angle = i * 15f;
                float radius = (game.getHeight() - j) * cellSize;
                float dx = (float) (Math.sin(Math.toRadians(angle)) * radius);
                float dy = (float) (Math.cos(Math.toRadians(angle)) * radius);
                canvas.translate(dx, dy);

                // Stores the unanimated absolute position. Cells skipped above (INVALID cells and
                // the animating target) keep whatever value was last stored, which is (0, 0) right
                // after init.
                boardPoints[i][j].set(getWidth() / 2 + dx, getHeight() / 2 + dy);

                // if this is actually the selected piece, draw a red highlight
                if (i == selectedRow && j == selectedCol) {
                    /*this diameter should be the exact output of cellSize*/
                    canvas.drawCircle(0f, 0f, cellSize / 2, selectionPaint);
                }
                // animate the tile from wherever it used to be
                if (cachedRedo != null && replyAnimator.isRunning() && cachedRedo.row == i && cachedRedo.column == j && cachedRedo.row != -1) {

                    // A redo animates the piece standing at its row and column, which starts from
                    // the redo's target cell, so the angle and radius are recomputed for that
                    // target.
                    angle = cachedRedo.targetRow * 15f;
                    radius = (game.getHeight() - cachedRedo.targetColumn) * cellSize;

                    // A move within one ring rotates around the centre at the target's radius
                    // instead of cutting across.
                    if (cachedRedo.column == cachedRedo.targetColumn) {
                        // moves along the same circle rotate around the centre
                        float start = angle;
                        // Example: target row 2 (30 degrees) and cell row 22 (330 degrees) give
                        // delta 300. Not backward turns it into -60, while backward keeps 300.
                        // These sign rules are the reverse of those for the last move because the
                        // redo runs from target to source.
                        float end = i * 15f;
                        float delta = end - start;

                        // the move's flag decides the direction of the rotation
                        if (cachedRedo.backward && delta < 0) {
                            delta += 360f;
                        }
                        if (!cachedRedo.backward && delta > 0) {
                            delta -= 360f;
                        }

                        angle += delta * (float) replyAnimator.getAnimatedValue();

                        float animX = (float) (Math.sin(Math.toRadians(angle)) * radius);
                        float animY = (float) (Math.cos(Math.toRadians(angle)) * radius);
                        // The canvas is already at the cell, so only the difference to the
                        // animated point is applied.
                        canvas.translate(animX - dx, animY - dy);
                    } else {
                        // otherwise slide in a straight line from the other cell
                        float fromX = (float) (Math.sin(Math.toRadians(angle)) * radius);
                        float fromY = (float) (Math.cos(Math.toRadians(angle)) * radius);
                        // The straight slide shrinks the cell-to-target offset linearly to zero as
                        // t goes to 1.
                        canvas.translate(-(dx - fromX) * (1f - (float) replyAnimator.getAnimatedValue()),
                                -(dy - fromY) * (1f - (float) replyAnimator.getAnimatedValue()));
                    }
                }

                drawPiece(canvas, piece);
                canvas.restore();
            }
        }

        // Pieces in hand are drawn after the board so that they stay on top of it.
        drawPieces(canvas);

        // move the recently moved piece from its original location to its destination
        if (cachedMove != null && moveAnimator.isRunning()) {
            // The moving piece is placed at its target, then shifted back toward its source by a
            // factor of (1 - t).
            canvas.save();
            float angle = cachedMove.targetRow * 15f;
            float radius = (game.getHeight() - cachedMove.targetColumn) * cellSize;
            float dx = (float) (Math.sin(Math.toRadians(angle)) * radius);
            float dy = (float) (Math.cos(Math.toRadians(angle)) * radius);
            canvas.translate(dx, dy);
            // A row of -1 marks a placement from hand, the same encoding that onTouchEvent
            // matches.
            if (cachedMove.row != -1) {
                if (cachedMove.column == cachedMove.targetColumn) {
                    // moves along the same circle rotate around the centre
                    float start = cachedMove.row * 15f;
                    // The rotation runs from the source row's angle to the target angle. Not
                    // backward forces a positive delta and backward a negative one. Example: row
                    // 22 (330 degrees) to row 2 (30 degrees) gives -300; not backward adds 360,
                    // making it +60.
                    float end = angle;
                    float delta = end - start;

                    // the move's flag decides the direction of the rotation
                    if (!cachedMove.backward && delta < 0) {
                        delta += 360f;
                    }
                    if (cachedMove.backward && delta > 0) {
                        delta -= 360f;
                    }

                    // At t = 0 the angle equals the source angle and at t = 1 the target angle.
                    angle = start + delta * (float) moveAnimator.getAnimatedValue();

                    float animX = (float) (Math.sin(Math.toRadians(angle)) * radius);
                    float animY = (float) (Math.cos(Math.toRadians(angle)) * radius);
                    canvas.translate(animX - dx, animY - dy);
                } else {
                    // otherwise slide in a straight line from the original cell
                    angle = cachedMove.row * 15f;
                    // The source radius comes from the source column, because a slide changes
                    // ring.
                    float startRadius = (game.getHeight() - cachedMove.column) * cellSize;
                    float fromX = (float) (Math.sin(Math.toRadians(angle)) * startRadius);
                    float fromY = (float) (Math.cos(Math.toRadians(angle)) * startRadius);
                    canvas.translate(-(dx - fromX) * (1f - (float) moveAnimator.getAnimatedValue()),
                            -(dy - fromY) * (1f - (float) moveAnimator.getAnimatedValue()));
                }
            } else { // this is a new piece on the board
                // The slot at index equal to the hand count is the first one drawPieces no longer
                // draws, so the placed piece starts just past the remaining hand pieces.
                float x;
                float y;
                if (cachedMove.piece == Game.Cell.BLACK) {
                    x = blackRestPoints[game.blackInHand].x;
                    y = blackRestPoints[game.blackInHand].y;
                } else {
                    x = whiteRestPoints[game.whiteInHand].x;
                    y = whiteRestPoints[game.whiteInHand].y;
                }
                // At t = 0 the piece sits on that rest spot, and at t = 1 on the target cell.
                canvas.translate((x - dx) * (1f - (float) moveAnimator.getAnimatedValue()),
                        (y - dy) * (1f - (float) moveAnimator.getAnimatedValue()));
            }
            // The piece type is read from the board's target cell, so the drawing matches what now
            // stands there.
            drawPiece(canvas, game.getCell(cachedMove.targetRow, cachedMove.targetColumn));
            canvas.restore();
        }

        // Removed neighbours and selection markers are drawn last, over everything else.
        drawMove(canvas, cachedMove);
        drawSelection(canvas);
    }

    /**
     * The new size invalidates cellSize, the rest spots, the bitmap scale and the board bitmap
     * size, so init rebuilds them all.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // rebuild everything for the new size
        init();
    }

    /**
     * Handles a tap on the board. The tap goes to the nearest cell and will either:
     * -	place a piece from hand (game.hasPiecesInHand() == true)
     * -	select a piece of the side to move
     * -	move the selected piece to the tapped cell
     * -	in advanced challenge games, remove a black piece
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int m_x = -1;
        int m_y = -1;
        float distance = -1f;

        // Only ACTION_UP acts. Every event returns true so that the view keeps receiving the
        // gesture.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true; // eat the touch event
        }

        if (!canPlay()) {
            return true;
        }

        // find the nearest board point
        for (int i = 0; i < boardPoints.length; i++) {
            for (int j = 0; j < boardPoints[i].length; j++) {
                // Squared distances are compared, so no square root is needed; a distance of -1
                // means no candidate yet.
                float dx = boardPoints[i][j].x - x;
                float dy = boardPoints[i][j].y - y;
                float point_distance = dx * dx + dy * dy;
                if (point_distance < distance || distance < 0) {
                    m_x = i;
                    m_y = j;
                    distance = point_distance;
                }
            }
        }
        // ignore taps too far away from any cell
        if (distance > 2 * cellSize * cellSize) {
            // The limit is a squared distance, 2 * cellSize squared, which is a radius of about
            // 1.41 cells. Example: cellSize 100 allows 20000, roughly 141 pixels.
            selectedRow = -1;
            selectedCol = -1;
            invalidate();
            return true;
        }

        // m_x can stay -1 only when boardPoints is empty.
        if (m_x == -1) {
            return true;
        }

        Game.Cell piece = game.getCell(m_x, m_y);
        // While pieces remain in hand, a tap on an occupied cell only clears the selection.
        if (game.hasPiecesInHand() && piece != Game.Cell.NONE) {
            selectedRow = -1;
            selectedCol = -1;
            invalidate();
            return true;
        }

        // With a selection, the tap names a destination. A matching legal move from the selected
        // cell is played; otherwise the tap only clears the selection and selects nothing new.
        if (selectedRow != -1) {
            // there's a piece involved
            List<Move> move_list = game.getLegalMoves();

            // find the move the player clicked
            for (Move m : move_list) {
                if (m.column == selectedCol && m.row == selectedRow && m.targetRow == m_x && m.targetColumn == m_y) {
                    // The move is applied before animateMove, which animates game.getLastMove.
                    game.makeMove(m);
                    animateMove();
                    selectedRow = -1;
                    selectedCol = -1;
                    // In an online game, canPlay refuses input while pendingMove is set. After each
                    // human move, taps are therefore refused for as long as this flag stays set.
                    GameManager.peekInstance().pendingMove = true;

                    if (listener != null) {
                        listener.onBoardChanged();
                    }

                    invalidate();
                    return true;
                }
            }
            selectedRow = -1;
            selectedCol = -1;
            invalidate();
            return true;
        }

        // With pieces in hand and no selection, the tapped empty cell is tried as a placement
        // target.
        if (game.hasPiecesInHand()) {
            // no selection, so deploy a piece
            List<Move> move_list = game.getLegalMoves();
            for (Move m : move_list) {
                // Placement moves carry -1 as their source row and column.
                if (m.column == -1 && m.row == -1 && m.targetRow == m_x && m.targetColumn == m_y) {
                    game.makeMove(m);
                    animateMove();
                    selectedRow = -1;
                    selectedCol = -1;
                    // Like a board move, a placement blocks further taps in an online game while
                    // pendingMove stays set.
                    GameManager.peekInstance().pendingMove = true;

                    if (listener != null) {
                        listener.onBoardChanged();
                    }

                    invalidate();
                    return true;
                }
            }
            selectedRow = -1;
            selectedCol = -1;
            invalidate();
            return true;
        }

        // An empty cell without pieces in hand neither selects nor moves.
        if (piece == Game.Cell.NONE) {
            return true; // empty space is not selectable
        }

        // in challenge mode on advanced difficulty, the player may remove a black piece
        if (game.getVariant() == Game.Variant.ADVANCED && game.getStatus() == Game.GameStatus.CHALLENGE && piece == Game.Cell.BLACK && game.getExtraChallengeRemaining() > 0) {
            // A removal is encoded as a move whose source and target are both the tapped cell.
            // After it is played, control falls through to the selection check below rather than
            // returning.
            List<Move> move_list = game.getLegalMoves();
            for (Move m : move_list) {
                if (m.column == m_y && m.row == m_x && m.targetRow == m_x && m.targetColumn == m_y) {
                    game.makeMove(m);
                    selectedRow = -1;
                    selectedCol = -1;
                    GameManager.peekInstance().pendingMove = true;

                    if (listener != null) {
                        listener.onBoardChanged();
                    }

                    invalidate();
                    break;
                }
            }
        }

        // Only a piece of the side to move becomes selected; drawSelection then marks its legal
        // targets.
        if ((piece == Game.Cell.WHITE && game.getTurn() == Game.Side.WHITE) || (piece == Game.Cell.BLACK && game.getTurn() == Game.Side.BLACK)) {
            selectedCol = m_y;
            selectedRow = m_x;
            invalidate();
        } else { // the piece does not belong to the side to move
            selectedRow = -1;
            selectedCol = -1;
            invalidate();
            return true; // eat the event
        }

        return true;
    }
}
