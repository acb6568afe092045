/*
 * Connects one board screen to a shared GameManager singleton, which holds the game, both players,
 * the current online match and the pendingMove, saved and savedGame flags that every method here
 * reads through peekInstance. GameView callbacks drive sound effects, status labels, replay
 * stepping and result storage. A new game flows from the variant dialog to startNewGame and, for
 * computer games, on through the opponent and color dialogs to onColorSelected, with the chosen
 * variant and opponent kept in fields between steps. Online play flows from onConnected or a match
 * update into applyMatch, which decodes the match data into the game. The local move goes out
 * through submitTurn, and onResult applies the match the server returns.
 */
package com.brarato.fidchell;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the UI for showing a game of Fidchell in progress.
 * Uses a {@link com.brarato.fidchell.GameView} to show the board and other UI controls.
 * The activity may be used to play a local game against the computer, or display a game
 * played over the Google Games network.
 */
public class GameActivity extends SignInActivity
        implements OnTurnBasedMatchUpdateReceivedListener, ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>,
        GameView.Listener, VariantDialog.VariantListener,
        OpponentSelectionDialog.OpponentListener, ColorSelectionDialog.ColorListener {

    /**
     * Sound ids in load order: indices 0 to 4 are moves, 5 to 8 captures, 9 the plain failure, 10
     * the plain victory, 11 and 12 voiced victories, and 13 and 14 voiced failures; the random
     * picks below depend on this layout.
     */
    int[] soundIds;
    /**
     * Parallel to soundIds: slot i holds the stream id returned by the most recent play of sound
     * i, and the array is handed to the volume key handler.
     */
    private int[] streamIds;
    SoundPool soundPool;
    /**
     * Id returned by AdBanners.addBanner, or -1 when the ad layout is hidden; the same value is
     * passed back on pause, resume and destroy.
     */
    int adBannerId;

    /**
     * When true, onResume reloads the board bitmaps once and then clears the flag.
     */
    private boolean needsBoardRedraw = false;

    /**
     * Variant picked in the variant dialog, kept until the color dialog finishes; stored by
     * ordinal across activity recreation.
     */
    Game.Variant selectedNewVariant;
    /**
     * Opponent picked in the opponent dialog, read by onColorSelected to build the computer
     * player; also stored by ordinal across recreation.
     */
    AiPlayer.Opponent selectedOpponent;
    GameView gameView;
    /**
     * Once true, updateStatusViews stops rewriting the player names and avatars; it is reset
     * whenever a new or reloaded game needs them filled again.
     */
    boolean playerInfoShown;

    /**
     * Handles the volume keys and is given the sound pool and stream ids on each key press.
     */
    VolumeOverlay keyHandler;

    Toolbar toolbar;

    ImageManager imageManager;
    /**
     * Holds a strong reference to each pending image listener until its own callback removes it,
     * so a listener stays reachable while its load is in flight.
     */
    List<ImageManager.OnImageLoadedListener> imageLoadListeners = new ArrayList<ImageManager.OnImageLoadedListener>();

    /**
     * Unlocks achievements for the current position; a no-op when signed out. The win checks need
     * a finished game, while the challenge and capture checks also run during play, so it is
     * called after every submitted move.
     */
    private void unlockAchievements() {
        if (!isSignedIn()) {
            return;
        }

        GameManager manager = GameManager.peekInstance();
        Game game = manager.getGame();

        // True only when a last move exists and its piece color belongs to a human player, so
        // captures made by the computer or by the remote side do not count.
        boolean lastMovedByHuman;
        if (game.getLastMove() != null
                && ((game.getLastMove().piece == Game.Cell.BLACK && manager.blackPlayer.isHuman())
                || (game.getLastMove().piece == Game.Cell.WHITE && manager.whitePlayer.isHuman()))) {
            lastMovedByHuman = true;
        } else {
            lastMovedByHuman = false;
        }

        // The win achievements need a decided game with the human on the winning side; the variant
        // and color decide which ones apply.
        if (game.getStatus() == Game.GameStatus.WHITE_WON || game.getStatus() == Game.GameStatus.BLACK_WON) {
            // Check who won
            boolean humanWon = (game.getStatus() == Game.GameStatus.WHITE_WON && manager.whitePlayer.isHuman())
                    || (game.getStatus() == Game.GameStatus.BLACK_WON && manager.blackPlayer.isHuman());
            // Achievement: Winning a game in the simple variant.
            if (game.getVariant() == Game.Variant.SIMPLE && humanWon) {
                Games.Achievements.unlock(googleApiClient, getString(R.string.achievement_first_time));
            }
            // Achievement: Winning a game as white in the advanced variant.
            if (game.getVariant() == Game.Variant.ADVANCED && game.getStatus() == Game.GameStatus.WHITE_WON && humanWon) {
                Games.Achievements.unlock(googleApiClient, getString(R.string.achievement_white_wins));
            }
            // Achievement: Winning a game as black in the advanced variant.
            if (game.getVariant() == Game.Variant.ADVANCED && game.getStatus() == Game.GameStatus.BLACK_WON && humanWon) {
                Games.Achievements.unlock(googleApiClient, getString(R.string.achievement_black_wins));
            }
            // Achievement: Winning as black in the advanced variant after a challenge
            if (game.getVariant() == Game.Variant.ADVANCED && humanWon && game.getStatus() == Game.GameStatus.BLACK_WON && game.isPreviousChallenge()) {
                Games.Achievements.unlock(googleApiClient, getString(R.string.achievement_challenged));
            }
        }

        // Achievement: Playing on as white in the advanced variant after a challenge
        if (game.getVariant() == Game.Variant.ADVANCED && manager.whitePlayer.isHuman() && game.getStatus() == Game.GameStatus.PLAYING && game.isPreviousChallenge()) {
            Games.Achievements.unlock(googleApiClient, getString(R.string.achievement_disgraced));
        }
        // Achievement: Capturing an opponent's piece while holding a piece in hand
        if (game.countCaptures() > 0 && lastMovedByHuman
                && ((game.whiteInHand > 0 && manager.whitePlayer.isHuman()) || (game.blackInHand > 0 && manager.blackPlayer.isHuman()))) {
            // countCaptures is read together with lastMovedByHuman, so only captures made by the
            // local human's own move unlock these.
            Games.Achievements.unlock(googleApiClient, getString(R.string.achievement_surprise_attack));
        }
        // Achievement: Capture at least 2 pieces with a single move
        if (game.countCaptures() >= 2 && lastMovedByHuman) {
            Games.Achievements.unlock(googleApiClient, getString(R.string.achievement_two_with_one_stone));
        }
        // Achievement: Capture at least 3 pieces with a single move
        if (game.countCaptures() >= 3 && lastMovedByHuman) {
            Games.Achievements.unlock(googleApiClient, getString(R.string.achievement_three_with_one_stone));
        }
    }

    /**
     * Builds the sound pool and loads every effect once; the order of the load calls fixes the
     * indices used by the play methods and onBoardChanged.
     */
    private void initSounds() {
        // AudioAttributes and SoundPool.Builder exist only from Lollipop on; older devices use the
        // deprecated constructor with the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_UNKNOWN)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            soundPool = new SoundPool.Builder()
                    .setMaxStreams(10)
                    .setAudioAttributes(audioAttributes)
                    .build();

        } else {
            // Up to 10 effects can overlap in either branch; the last argument is the source
            // quality, which the constructor ignores.
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }

        // Lets the hardware volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        soundIds = new int[] {
                soundPool.load(this, R.raw.move_1, 1),
                soundPool.load(this, R.raw.move_2, 1),
                soundPool.load(this, R.raw.move_3, 1),
                soundPool.load(this, R.raw.move_4, 1),
                soundPool.load(this, R.raw.move_5, 1),

                soundPool.load(this, R.raw.capture_1, 1),
                soundPool.load(this, R.raw.capture_2, 1),
                soundPool.load(this, R.raw.capture_3, 1),
                soundPool.load(this, R.raw.capture_4, 1),

                soundPool.load(this, R.raw.fail, 1),
                soundPool.load(this, R.raw.victory, 1),

                soundPool.load(this, R.raw.victory_v_1, 1),
                soundPool.load(this, R.raw.victory_v_2, 1),
                soundPool.load(this, R.raw.fail_v_1, 1),
                soundPool.load(this, R.raw.fail_v_2, 1),
        };

        // One stream slot per loaded sound, all zero until a sound first plays.
        streamIds = new int[soundIds.length];
    }

    /**
     * Skips silently when the pool has been released in onDestroy or not yet created.
     */
    private void playCaptureSound() {
        if (streamIds == null || soundPool == null || soundIds == null) return;
        // Math.random is in [0, 1), so times 4 plus 5 lies in [5, 9) and the cast gives 5, 6, 7 or
        // 8, one of the four capture sounds.
        int i = (int) ((Math.random() * 4) + 5);
        streamIds[i] = soundPool.play(soundIds[i],
                GameManager.volume, GameManager.volume,
                1, 0, 1.0f);
    }

    private void playMoveSound() {
        if (streamIds == null || soundPool == null || soundIds == null) return;
        // Picks index 0 to 4, one of the five move sounds; both channels use the shared
        // GameManager volume.
        int i = (int) (Math.random() * 5);
        streamIds[i] = soundPool.play(soundIds[i],
                GameManager.volume, GameManager.volume,
                1, 0, 1.0f);
    }

    /**
     * Reached both from the menu and after the abort confirmation; the tag lets onCreate find the
     * dialog again after recreation.
     */
    private void showVariantSelection() {
        VariantDialog dlg = new VariantDialog();
        dlg.setListener(this);
        dlg.show(getSupportFragmentManager(), "variant_selection");
    }

    /**
     * Loads a drawable resource through the ImageManager and shows it cropped to a circle in the
     * given view.
     */
    private void loadAvatarResource(final ImageView view, int resource) {
        ImageManager.OnImageLoadedListener listener = new ImageManager.OnImageLoadedListener() {
            @Override
            public void onImageLoaded(Uri uri, Drawable drawable, boolean b) {
                Resources res = GameActivity.this.getResources();
                RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(res, GameManager.toBitmap(drawable));
                dr.setCircular(true);
                view.setImageDrawable(dr);
                // Drops the strong reference now that the load has finished.
                imageLoadListeners.remove(this);
            }
        };
        imageLoadListeners.add(listener);
        // With a null Uri the manager falls back to the given resource, so the resource itself
        // becomes the image.
        imageManager.loadImage(listener, (Uri) null, resource);
    }
    /**
     * Same as loadAvatarResource but for a remote image; the default avatar is shown if the Uri
     * cannot be loaded.
     */
    private void loadAvatarUri(final ImageView view, Uri imageUrl) {
        ImageManager.OnImageLoadedListener listener = new ImageManager.OnImageLoadedListener() {
            @Override
            public void onImageLoaded(Uri uri, Drawable drawable, boolean b) {
                Resources res = GameActivity.this.getResources();
                RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(res, GameManager.toBitmap(drawable));
                dr.setCircular(true);
                view.setImageDrawable(dr);
                imageLoadListeners.remove(this);
            }
        };
        imageLoadListeners.add(listener);
        imageManager.loadImage(listener, imageUrl, R.drawable.default_avatar);
    }

    /**
     * Loads and displays a multiplayer match, animating its last move.
     *
     * @param match The match to be loaded
     */
    private void loadMatch(TurnBasedMatch match) {
        applyMatch(match, true);
    }

    /**
     * Applies the game state from a multiplayer match. If the match does not contain data,
     * a new game of the match's variant is started.
     *
     * @see #loadMatch(com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch)
     *
     * @param match A multiplayer match, received from the Games API
     * @param animate If true, the last move is animated.
     */
    private void applyMatch(TurnBasedMatch match, boolean animate) {
        // Encoded move history of the match; null when the match has not stored any data yet.
        byte[] savedMatch = match.getData();

        if (savedMatch == null) {
            // New Match! Start a new game with the variant of the match.
            GameManager.peekInstance().startNewGame(match.getVariant());
            savedMatch = GameManager.peekInstance().getGame().encodeHistory();
        }

        // The match must be current before the history is loaded, since later steps read players
        // and turn information from the manager.
        GameManager.peekInstance().setCurrentMatch(match);
        // Makes the view step forward through moves rewound below instead of jumping straight to
        // the latest position.
        gameView.setAutoProgressMoves(true);

        try {
            GameManager.peekInstance().getGame().loadHistory(savedMatch);
        } catch (Game.VersionMismatchException e) {
            // Match data of another game version cannot be shown or played on, so the activity
            // closes without storing anything.
            e.printStackTrace();
            finish();
            return;
        }
        // Runs on every match load, including games that are still in progress, and before the
        // rewind below, so the latest state's result is stored.
        GameManager.peekInstance().saveOnlineResult(this, GameManager.peekInstance().getGame());
        // Steps back to the last position where the opponent was to move: a human black player
        // rewinds to white's turn and otherwise to black's turn, so the remote move can then be
        // replayed.
        GameManager.peekInstance().getGame().rewindToTurn(GameManager.peekInstance().blackPlayer.isHuman() ? Game.Side.WHITE : Game.Side.BLACK);

        // Keeps the raw match bytes as the saved baseline for later comparisons and resets.
        GameManager.peekInstance().savedGame = savedMatch;
        if (GameManager.peekInstance().savedGame == null) {
            GameManager.peekInstance().savedGame = GameManager.peekInstance().getGame().encodeHistory();
        }

        // A freshly loaded match has no local unsent move, so the save menu item stays disabled
        // until a new move is made.
        GameManager.peekInstance().pendingMove = false;
        GameManager.peekInstance().saved = false;

        // Rebuilds the view from the loaded game before any animation, so the animation starts
        // from the rewound position.
        gameView.newGame();
        if (animate) {
            gameView.animateMove();
        }
        updateStatusViews();
        updateRematchButton();
    }

    /**
     * Starts a new game of the provided variant. For games against the computer,
     * an opponent selection dialog is shown instead.
     *
     * @param selectedVariant The variant of the game that should be created
     */
    private void startNewGame(final Game.Variant selectedVariant) {
        // Reloads board images first, in case the new variant draws differently.
        gameView.reloadBitmaps();

        // For local two-player and online games the game starts right away; computer games first
        // need an opponent and a color.
        if (!GameManager.peekInstance().isAiGame()) {
            GameManager.peekInstance().startNewGame(selectedVariant.ordinal());
            try {
                // Online games are stored on the server, so only local games are written to device
                // storage here.
                if (!GameManager.peekInstance().isOnlineGame()) {
                    GameManager.peekInstance().saveGameState(this);
                }
            } catch (GameManager.GameException e) {
                e.printStackTrace();
            }
            // Cleared so the next status update writes the player names and avatars for the new
            // game.
            playerInfoShown = false;
            updateStatusViews();
            updateRematchButton();
            gameView.newGame();
        } else {
            OpponentSelectionDialog dialog = new OpponentSelectionDialog();

            Bundle args = new Bundle();
            // The variant travels as its ordinal in the dialog arguments so it survives the dialog
            // being recreated.
            args.putInt("variant", selectedVariant.ordinal());
            dialog.setArguments(args);

            dialog.setListener(GameActivity.this);
            dialog.show(getSupportFragmentManager(), "ai_selection");
        }
    }

    /**
     * Checks whether the game is at its latest position and the local player is signed in.
     */
    private void tryResumeGame() {
        GameManager manager = GameManager.peekInstance();
        if (manager == null)
            return;
        Game game = manager.getGame();
        if (game == null)
            return;
        // If the current state of the game is _not_ the latest one, nothing to do
        if (game.getPosition() != 0)
            return;
        if (!isSignedIn())
            return;
    }

    /**
     * Maps p_1 to black and p_2 to white. Returns the placeholder opponent name while no opponent
     * has joined, an error name when the match or participant is missing, and otherwise the
     * participant's display name.
     */
    public String getParticipantName(String id) {
        TurnBasedMatch match = GameManager.peekInstance().currentMatch;
        if (match == null)
            return getString(R.string.name_error);
        // No participant info loaded
        if (id.equals("p_2") && match.getDescriptionParticipant() == null) {
            return getString(R.string.opponent_name);
        }
        // Challenge to unspecified player
        else if (match.getStatus() == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING && id.equals("p_2")) {
            return getString(R.string.opponent_name);
        }
        // Info for participant should be loaded
        else if (match.getParticipant(id) == null) {
            return getString(R.string.name_error);
        }
        // Reached only after the null check above, so getParticipant is known to return a
        // participant here.
        return match.getParticipant(id).getDisplayName();
    }

    /**
     * Uses the same cases as getParticipantName: any case without a loaded participant shows the
     * default avatar for that side, black for p_1 and the plain one otherwise.
     */
    public void loadParticipantAvatar(final ImageView view, String id) {
        int resource;
        if (id.equals("p_1")) {
            resource = R.drawable.default_avatar_black;
        } else {
            resource = R.drawable.default_avatar;
        }

        TurnBasedMatch match = GameManager.peekInstance().currentMatch;
        // No participant info loaded
        if (match == null
                || (id.equals("p_2") && match.getDescriptionParticipant() == null)
                // Challenge to unspecified player
                || (match.getStatus() == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING && id.equals("p_2"))
                // Info for participant should be loaded
                || match.getParticipant(id) == null) {
            loadAvatarResource(view, resource);
            return;
        }
        // Remote avatar; a missing or failing icon Uri falls back to the default avatar inside
        // loadAvatarUri.
        loadAvatarUri(view, match.getParticipant(id).getIconImageUri());
    }

    /*
     * OpponentSelectionDialog.OpponentListener
     */

    @Override
    public void onOpponentSelected(final AiPlayer.Opponent selectedOpponent) {
        // Kept in a field because the color dialog comes next and onColorSelected needs both
        // choices.
        this.selectedOpponent = selectedOpponent;

        // Let the player select a color.
        ColorSelectionDialog dlg = new ColorSelectionDialog();
        dlg.setListener(this);
        dlg.show(getSupportFragmentManager(), "color_selection");
    }

    /*
     * ColorSelectionDialog.ColorListener
     */

    @Override
    public void onColorSelected(Game.Side color) {
        // Starts the game with the variant chosen earlier; selectedNewVariant must already be set
        // by onVariantSelected or restored in onCreate.
        GameManager.peekInstance().startNewGame(selectedNewVariant.ordinal());
        // The human takes the chosen color and the computer, built for that variant and opponent,
        // takes the other.
        if (color == Game.Side.BLACK) {
            GameManager.peekInstance().setPlayers(
                    new Player2(Game.Side.BLACK, true),
                    AiFactory.create(Game.Side.WHITE, selectedNewVariant, selectedOpponent)
            );
        } else {
            GameManager.peekInstance().setPlayers(
                    AiFactory.create(Game.Side.BLACK, selectedNewVariant, selectedOpponent),
                    new Player2(Game.Side.WHITE, true)
            );
        }
        // Saved immediately so the new setup persists even if the activity is left before the
        // first move.
        GameManager.peekInstance().saveGameState(this);

        playerInfoShown = false;
        updateStatusViews();
        updateRematchButton();
        gameView.newGame();
        // Clears the stored-result flag so storeAiGameIfNeeded will record this new game once it
        // ends; commit writes it synchronously.
        getSharedPreferences("Database", MODE_PRIVATE).edit().putBoolean("STORED_AI_GAME", false).commit();
    }

    /*
     * VariantDialog.VariantListener
     */

    @Override
    public void onVariantSelected(Game.Variant variant) {
        // Stored before startNewGame, because the computer path finishes later in onColorSelected
        // and reads this field there.
        selectedNewVariant = variant;
        startNewGame(variant);
    }

    /*
     * ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>
     */

    @Override
    public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
        // A deferred network operation is handled like success: the move is applied locally and
        // the Snackbar is shown.
        if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK
                || result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED) {
            // Check if an animation should play
            int index = GameManager.peekInstance().getGame().getLastIndex();
            TurnBasedMatch match = result.getMatch();
            if (match.getStatus() == TurnBasedMatch.MATCH_STATUS_COMPLETE) {
                // Recording runs before applyMatch, while the game still holds the finished local
                // state.
                storeAiGameIfNeeded();
            }
            // applyMatch runs without its own animation; the game's last index, taken just before
            // it, is compared after it so a move is animated only when the returned match added
            // one.
            applyMatch(match, false);
            if (index != GameManager.peekInstance().getGame().getLastIndex()) {
                gameView.animateMove();
            }

            // Unlock achievements earned by the submitted move.
            unlockAchievements();

            if (match.getStatus() == TurnBasedMatch.MATCH_STATUS_COMPLETE) {
                View layout = findViewById(R.id.main_content);
                Snackbar.make(layout, R.string.snack_successful_submit_finished, Snackbar.LENGTH_LONG).show();
            } else {
                View layout = findViewById(R.id.main_content);
                Snackbar.make(layout, R.string.snack_successful_submit, Snackbar.LENGTH_LONG).show();
            }
        } else {
            // The move was not sent: it stays pending, so it can be submitted again.
            GameManager.peekInstance().saved = false;
            // Refreshes the menu so the save item becomes enabled again.
            invalidateOptionsMenu();
            Toast.makeText(GameActivity.this, "Error updating game (Code "
                            + result.getStatus().getStatusCode() + " - "
                            + GamesStatusCodes.getStatusString(result.getStatus().getStatusCode())
                            + ") :"
                            + result.getStatus().getStatusMessage()
                    , Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Methods called by child views to trigger sound effects.
     */

    /**
     * Called by the {@link GameView} to notify the activity that a sound effect for a piece move
     * should be triggered.
     *
     * @see #playMoveSound()
     */
    @Override
    public void onMoveStart() {
        playMoveSound();
    }

    /**
     * Steps one move forward after a short delay and updates the move counters and other
     * indicators.
     *
     * @see #updateStatusViews()
     */
    @Override
    public void onAutoMove() {
        // The Handler posts to the thread that called this method, so the step runs on the UI
        // thread after 250 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Positions count steps back from the latest state, so subtracting one moves a
                // step forward; from position 3 the game goes to position 2.
                GameManager.peekInstance().getGame().goToState(GameManager.peekInstance().getGame().getPosition() - 1);
                updateStatusViews();
                GameActivity.this.gameView.animateMove();
                GameActivity.this.gameView.invalidate();
                updateRematchButton();
            }
        }, 250);
    }

    /*
     * Methods called by child views to notify the activity of game events.
     */

    /**
     * Called by the {@link GameView} to notify the activity that a piece has moved. Updates
     * indications of state in the activity. If the game has ended, an appropriate sound is played
     * and, in games against the computer, the result is stored.
     *
     * @see #updateRematchButton()
     * @see #updateStatusViews()
     * @see #tryResumeGame()
     * @see #storeAiGameIfNeeded()
     */
    @Override
    public void onBoardChanged() {
        // The rematch refresh also invalidates the options menu, which recomputes the turn counter
        // and the enabled items.
        updateRematchButton();
        updateStatusViews();
        tryResumeGame();

        // Update sound effects
        Game game = GameManager.peekInstance().getGame();
        // Sounds and result storage happen only once the game is no longer active.
        if (!game.isActive()) {
            // Game over
            if ((game.getStatus() == Game.GameStatus.BLACK_WON && GameManager.peekInstance().blackPlayer.isHuman())
                    || (game.getStatus() == Game.GameStatus.WHITE_WON && GameManager.peekInstance().whitePlayer.isHuman())) {
                // Victory sound :-)
                int i = (int) (Math.random() * 3) + 10;
                // The random pick is 0, 1 or 2 plus 10, giving index 10, 11 or 12: the plain
                // victory or one of the two voiced ones.
                streamIds[i] = soundPool.play(soundIds[i],
                        GameManager.volume, GameManager.volume,
                        1, 0, 1.0f);
            } else {
                // The pick is 9, 10 or 11; values above 9 gain 3, so the result is 9, 13 or 14:
                // the plain failure or one of the two voiced failures, skipping the victory
                // sounds.
                int i = (int) (Math.random() * 3) + 9;
                if (i > 9)
                    i += 3;
                // Failure sound :-(
                streamIds[i] = soundPool.play(soundIds[i],
                        GameManager.volume, GameManager.volume,
                        1, 0, 1.0f);
            }

            // Online results are recorded elsewhere; this path records only computer games.
            if (GameManager.peekInstance().isAiGame()) {
                storeAiGameIfNeeded();
            }
        }
    }

    /**
     * Called by the {@link GameView} to notify the activity that a search has started and the
     * activity should update its UI indicating that the computer player is now thinking.
     */
    @Override
    public void onSearchStarted() {
        updateStatusViews();
    }

    /**
     * Called by the {@link GameView} to notify the activity that a piece has been captured
     * and should trigger a sound effect.
     *
     * @see #playCaptureSound()
     */
    @Override
    public void onPieceRemoved() {
        playCaptureSound();
    }

    /*
     * Lifecycle management methods
     */

    @Override
    public void onBackPressed() {
        try {
            // Only an online move made locally but not yet submitted is at risk, so only that case
            // asks before leaving.
            if (GameManager.peekInstance().isOnlineGame() && GameManager.peekInstance().pendingMove && !GameManager.peekInstance().saved) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this, R.style.AlertDialogTheme);
                builder.setMessage(R.string.online_abort_move_message);
                builder.setTitle(R.string.online_abort_move_title);
                builder.setPositiveButton(getString(R.string.abort_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both calls run only after the player confirms; choosing no keeps the
                        // activity open.
                        GameActivity.this.finish();
                        GameActivity.super.onBackPressed();
                    }
                });
                builder.setNegativeButton(getString(R.string.abort_no), null);
                builder.show();
                return;
            }
        } catch (GameManager.GameException e) {
            e.printStackTrace();
        }
        // Local games are saved in onPause during finish, so leaving needs no prompt.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onConnected(Bundle bundle) {
        super.onConnected(bundle);

        // Connection changes whether the rematch button is enabled.
        updateRematchButton();

        try {
            // Nothing below applies to local or computer games.
            if (!GameManager.peekInstance().isOnlineGame()) {
                return;
            }
        } catch (GameManager.GameException e) {
            e.printStackTrace();
        }

        // A match marked complete whose turn is still with this player must be finished from this
        // side before the Games API closes it; the result comes back through onResult.
        if (googleApiClient.isConnected()
                && GameManager.peekInstance().currentMatch != null
                && GameManager.peekInstance().currentMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_COMPLETE
                && GameManager.peekInstance().currentMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
            // If the match is complete and it is the local player's turn, we need to finish the match.
            PendingResult<TurnBasedMultiplayer.UpdateMatchResult> result = Games.TurnBasedMultiplayer.finishMatch(
                    googleApiClient, GameManager.peekInstance().currentMatch.getMatchId());
            result.setResultCallback(this);
        }

        // Registered on every connection; onPause unregisters it and onResume registers it again.
        Games.TurnBasedMultiplayer.registerMatchUpdateListener(googleApiClient, this);

        // Without a current match there is nothing to show online, so the screen closes.
        if (GameManager.peekInstance().currentMatch == null) {
            finish();
            return;
        }

        Games.TurnBasedMultiplayer.loadMatch(googleApiClient, GameManager.peekInstance().currentMatch.getMatchId()).setResultCallback(
                new ResultCallback<TurnBasedMultiplayer.LoadMatchResult>() {
                    @Override
                    public void onResult(TurnBasedMultiplayer.LoadMatchResult result) {
                        if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                            // Only load it if there's actually a new update
                            TurnBasedMatch foundMatch = result.getMatch();
                            // Compares the update times so a match that has not changed since it
                            // was loaded is not reloaded and re-animated.
                            if (foundMatch.getLastUpdatedTimestamp()
                                    != GameManager.peekInstance().currentMatch.getLastUpdatedTimestamp()) {
                                loadMatch(foundMatch);
                            }
                        }
                    }
                });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called with the application context before super.onCreate, ahead of every peekInstance
        // call in this activity.
        GameManager.getInstance(getApplicationContext());

        super.onCreate(savedInstanceState);

        updatePopupView();
        boolean online = false;
        try {
            if (GameManager.peekInstance().isOnlineGame()) {
                // Online games need a signed-in client, so sign-in starts automatically.
                autoLogin = true;
                online = true;
            }
        } catch (GameManager.GameException e) {
            e.printStackTrace();
            // Without a valid game state there is nothing to show, so the activity closes before
            // building its views.
            finish();
            return;
        }

        // Created before any avatar load, which happens through updateStatusViews later in this
        // method.
        imageManager = ImageManager.create(this);
        setContentView(R.layout.activity_game);


        gameView = findViewById(R.id.view);
        gameView.setListener(this);

        if (online) {
            // When a loaded online game is not at its latest position, the view replays the
            // remaining moves.
            if (GameManager.peekInstance().getGame().getPosition() > 0)
                gameView.setAutoProgressMoves(true);
        }

        gameView.newGame();

        // Binds the volume overlay views once; onKeyDown delegates volume keys to it.
        keyHandler = new VolumeOverlay(this);
        keyHandler.bindViews(this);

        // Ad banner
        if (unlocked) {
            // Unlocked players get no banner, and -1 marks that for the later AdBanners calls.
            adBannerId = -1;
            findViewById(R.id.adLayout).setVisibility(View.GONE);
        } else {
            FrameLayout l;
            String id;
            if (online) {
                l = findViewById(R.id.adLayout);
                id = AdBanners.adUnitIdC;
            } else if(GameManager.peekInstance().isAiGame()) {
                l = findViewById(R.id.adLayout);
                id = AdBanners.adUnitIdA;
            } else {
                l = findViewById(R.id.adLayout);
                id = AdBanners.adUnitIdB;
            }
            // Each mode, online, computer or local, uses its own ad unit in the same layout.
            adBannerId = AdBanners.addBanner(this, l, id);
        }

        // Load sounds
        initSounds();

        // Status views and the menu both need the toolbar set as the action bar before the first
        // update.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        updateStatusViews();

        // Restores state only after recreation, such as a rotation, that happened mid-dialog.
        if(savedInstanceState != null) {
            // Restore variant and opponent selection
            int var = savedInstanceState.getInt("selectedNewVariant", -1);
            if(var != -1) {
                // Ordinals were stored by onSaveInstanceState; -1 means no choice had been made
                // yet.
                selectedNewVariant = Game.Variant.values()[var];
            }
            int opp = savedInstanceState.getInt("selectedOpponent", -1);
            if(opp != -1) {
                selectedOpponent = AiPlayer.Opponent.values()[opp];
            }

            // Restore pending DialogFragments
            VariantDialog dlg2 = (VariantDialog)getSupportFragmentManager().findFragmentByTag("variant_selection");
            // A dialog restored by the fragment manager is a new instance, so its listener is set
            // again to this activity; otherwise its choice would reach no one.
            if(dlg2 != null) {
                dlg2.setListener(this);
            }

            OpponentSelectionDialog dlg3 = (OpponentSelectionDialog)getSupportFragmentManager().findFragmentByTag("ai_selection");
            if(dlg3 != null) {
                dlg3.setListener(this);
            }

            ColorSelectionDialog dlg4 = (ColorSelectionDialog)getSupportFragmentManager().findFragmentByTag("color_selection");
            if(dlg4 != null) {
                dlg4.setListener(this);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_game, menu);

        try {
            // Saving needs a connected client, this player's turn, an unsent move and the latest
            // position; e.g. while replaying with position 2 the item stays disabled.
            menu.findItem(R.id.action_save).setEnabled(this.googleApiClient.isConnected() && GameManager.peekInstance().isMyTurn() && GameManager.peekInstance().pendingMove && !GameManager.peekInstance().saved && GameManager.peekInstance().getGame().getPosition() == 0);
            menu.findItem(R.id.action_save).setVisible(GameManager.peekInstance().isOnlineGame());
            if(GameManager.peekInstance().isOnlineGame()) {
                // Online, undo applies only to the unsent local move at the latest position.
                menu.findItem(R.id.action_reset).setEnabled(GameManager.peekInstance().isMyTurn() && GameManager.peekInstance().pendingMove && !GameManager.peekInstance().saved && GameManager.peekInstance().getGame().getPosition() == 0);
            } else {
                // Locally, undo needs at least one move played and the latest position shown.
                menu.findItem(R.id.action_reset).setEnabled(GameManager.peekInstance().getGame().getLastIndex() > 0 && GameManager.peekInstance().getGame().getPosition() == 0);
            }

            // Only the black side can start a challenge, on its own turn and before its move has
            // been submitted.
            boolean challengeable = GameManager.peekInstance().isLocalSide(Game.Side.BLACK) && GameManager.peekInstance().getGame().canStartChallenge() && GameManager.peekInstance().isMyTurn() && !GameManager.peekInstance().saved;
            menu.findItem(R.id.action_challenge).setEnabled(challengeable);
            menu.findItem(R.id.action_challenge).setVisible(GameManager.peekInstance().getGame().getVariant() == Game.Variant.ADVANCED);

            // lastIndex is the total number of moves and position the steps back, so the shown
            // turn is their difference; with 12 moves and position 3 it reads turn 9.
            int turns = GameManager.peekInstance().getGame().getLastIndex();
            String movesText = getString(R.string.turn_display) + (turns - GameManager.peekInstance().getGame().getPosition());
            // The start label replaces the counter when no moves exist or the view is at the first
            // state.
            if(turns == 0 || turns - GameManager.peekInstance().getGame().getPosition() == 0) {
                movesText = getString(R.string.turn_start);
            }
            // Forward is possible unless already at the latest state; back is possible unless
            // already at the first one.
            menu.findItem(R.id.action_next_turn).setEnabled(GameManager.peekInstance().getGame().getPosition() != 0);
            menu.findItem(R.id.action_prev_turn).setEnabled(GameManager.peekInstance().getGame().getPosition() != turns);
            menu.findItem(R.id.action_new).setVisible(!GameManager.peekInstance().isOnlineGame());

            DisplayMetrics metrics = new DisplayMetrics();
            final Display display = getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);
            float logicalDensity = metrics.density;
            int  width = display.getWidth();
            // Converts the display width to density-independent pixels, e.g. 1080 px at density
            // 3.0 gives 360 dp.
            double dpWidth  = width / logicalDensity;

            // Adds 0.5 before the cast to round to the nearest dp, so 359.6 becomes 360.
            int rounded = (int)(0.5 + dpWidth);

            // Narrow screens only show the number of the turn
            String title = rounded <= 360 && turns - GameManager.peekInstance().getGame().getPosition() > 0
                    ? String.valueOf(turns - GameManager.peekInstance().getGame().getPosition())
                    : movesText;

            // The turn label is added as an extra menu item that always sits in the action bar.
            menu.add(Menu.NONE, 345402, 15, title).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } catch (GameManager.GameException e) {
            e.printStackTrace();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unloads each loaded sound before releasing the pool; nulling the field makes the play
        // methods skip.
        if(soundPool != null) {
            for(int i : soundIds) {
                if(i != -1) {
                    soundPool.unload(i);
                }
            }
            soundPool.release();
            soundPool = null;
        }
        if(gameView != null) {
            // Stops any computer search still running for this view.
            gameView.cancelSearch();
        }
        AdBanners.destroyBanner(adBannerId);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed by the overlay when it handles them; other keys go to the
        // default handling.
        if(keyHandler.handleVolumeKey(this, streamIds, soundPool, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_new:
                // A running game asks before being replaced; a finished game goes straight to the
                // variant dialog.
                if(GameManager.peekInstance().getGame().isActive()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                    builder.setMessage(R.string.abort_message).setTitle(R.string.abort_title);
                    builder.setPositiveButton(getString(R.string.abort_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showVariantSelection();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.abort_no), null);
                    builder.show();
                } else {
                    showVariantSelection();
                }
                return true;
            case R.id.action_next_turn:
                // Forward uses the same delayed step as automatic replay.
                onAutoMove();
                return true;
            case R.id.action_prev_turn:
                rewindTurn();
                return true;
            case R.id.action_reset:
                // The view argument is unused by onResetClicked, so null is passed.
                onResetClicked(null);
                return true;
            case R.id.action_challenge:
                // Updates labels and the menu, since a challenge changes the status text and which
                // items are enabled.
                GameManager.peekInstance().getGame().startChallenge();
                updateStatusViews();
                updateRematchButton();
                return true;
            case R.id.action_save:
                onSaveClicked(null);
                return true;
            // Do nothing
            case R.id.action_danger:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Pauses the banner, stops match update callbacks while hidden, and saves local games so
        // onResume can reload them.
        AdBanners.pauseBanner(adBannerId);
        if (googleApiClient.isConnected()) {
            Games.TurnBasedMultiplayer.unregisterMatchUpdateListener(googleApiClient);
        }
        try {
            if (!GameManager.peekInstance().isOnlineGame()) {
                GameManager.peekInstance().saveGameState(this);
            }
        } catch (GameManager.GameException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    public void onRematchClicked(View view) {
        // Asks the Games API for a rematch of the current match; currentMatch must be set.
        Games.TurnBasedMultiplayer.rematch(googleApiClient, GameManager.peekInstance().currentMatch.getMatchId()).setResultCallback(
                new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
                    @Override
                    public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
                        // A match that was already rematched only shows a notice.
                        if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_MATCH_ERROR_ALREADY_REMATCHED) {
                            Toast.makeText(GameActivity.this, R.string.already_rematched, Toast.LENGTH_LONG).show();
                        } else if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                            TurnBasedMatch match = result.getMatch();
                            GameManager.peekInstance().setCurrentMatch(match);
                            // Clears the baseline of the previous match before the new one starts.
                            GameManager.peekInstance().savedGame = null;
                            GameManager.getInstance(getApplicationContext()).startNewGame(match.getVariant());
                            GameManager.peekInstance().pendingMove = false;
                            GameManager.peekInstance().saved = false;
                            // Sends the fresh game's encoded history right away, handing the turn
                            // to the participant whose color moves first: black is p_1, white is
                            // p_2.
                            Games.TurnBasedMultiplayer.takeTurn(googleApiClient, match.getMatchId(), GameManager.peekInstance().getGame().encodeHistory(), GameManager.peekInstance().getGame().getInitialTurn() == Game.Side.BLACK ? "p_1" : "p_2");
                            gameView.newGame();
                            // Loading the new match refreshes the board, the status views and the
                            // rematch button.
                            loadMatch(match);
                        } else {
                            Toast.makeText(GameActivity.this, "Error (" + result.getStatus().getStatusCode() + "): " + result.getStatus().getStatusMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
    }

    public void onResetClicked(View view) {
        // A computer still thinking is stopped first so it cannot play onto the undone position.
        if(GameManager.peekInstance().isAiTurn()) {
            gameView.cancelSearch();
        }
        // One undo removes the last move; if that leaves the computer to move, a second undo also
        // removes the human move before it. E.g. human moves, computer replies: two undos restore
        // the human's turn.
        GameManager.peekInstance().getGame().undo();
        if(GameManager.peekInstance().isAiTurn()) {
            GameManager.peekInstance().getGame().undo();
        }
        // Animates the reverse of the undone move, then redraws the board.
        gameView.animateReply();
        gameView.invalidate();
        // Nothing unsent remains after an undo, so the online save item is disabled.
        GameManager.peekInstance().pendingMove = false;
        updateRematchButton();
        updateStatusViews();
    }

    @Override
    protected void onResume() {
        AdBanners.resumeBanner(adBannerId);
        // Keeps the screen on only while the game manager reports it is ready.
        if (GameManager.peekInstance().isReady()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Pairs with the unregister in onPause; when not yet connected, onConnected registers
        // instead.
        if (googleApiClient.isConnected()) {
            Games.TurnBasedMultiplayer.registerMatchUpdateListener(googleApiClient, this);
        }
        try {
            // Local games are reloaded from storage on every resume and the player info is
            // redrawn.
            if (!GameManager.peekInstance().isOnlineGame()) {
                GameManager.peekInstance().loadGameState(this);
                playerInfoShown = false;
                gameView.newGame();
                updateStatusViews();
            }
        } catch (GameManager.GameException e) {
            e.printStackTrace();
            finish();
            return;
        }

        if(needsBoardRedraw) {
            gameView.reloadBitmaps();
            needsBoardRedraw = false;
        }

        // Resumes replay animation for a game still stepping toward its latest position.
        if(gameView.getAutoProgressMoves()) {
            gameView.animateMove();
        }
        super.onResume();
    }

    public void onSaveClicked(View view) {
        // submitTurn marks the move as saved; the result callback clears that flag again on
        // failure.
        PendingResult<TurnBasedMultiplayer.UpdateMatchResult> result = submitTurn();
        result.setResultCallback(this);
        updateRematchButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the dialog choices by ordinal; null choices are left out, and onCreate reads -1
        // in their place.
        super.onSaveInstanceState(outState);
        // Save variant selection
        if(selectedNewVariant != null) {
            outState.putInt("selectedNewVariant", selectedNewVariant.ordinal());
        }
        // Save opponent selection
        if(selectedOpponent != null) {
            outState.putInt("selectedOpponent", selectedOpponent.ordinal());
        }
    }

    @Override
    public void onTurnBasedMatchReceived(TurnBasedMatch turnBasedMatch) {
        // Updates for other matches are ignored; this requires a current match to be set.
        if (!(turnBasedMatch.getMatchId().equals(GameManager.peekInstance().currentMatch.getMatchId()))) {
            return;
        }

        // Loading animates the remote move and refreshes all status views.
        loadMatch(turnBasedMatch);

        // Check if the game completed due to the last move
        if (turnBasedMatch.getStatus() != TurnBasedMatch.MATCH_STATUS_COMPLETE
                && (GameManager.peekInstance().getGame().getStatus() == Game.GameStatus.BLACK_WON
                || GameManager.peekInstance().getGame().getStatus() == Game.GameStatus.WHITE_WON))
        {
            // A game the local copy sees as won while the server still has the match open is
            // submitted, which takes the finishMatch path in submitTurn.
            submitTurn().setResultCallback(this);
        }
    }

    @Override
    public void onTurnBasedMatchRemoved(String matchId) {
        // Closes the screen when the match being shown was removed; other matches are ignored.
        if (GameManager.peekInstance().currentMatch.getMatchId().equals(matchId)) {
            Toast.makeText(GameActivity.this, R.string.error_match_was_deleted, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Replays the last move's animation without changing the game state.
     */
    public void showLastMove(View v) {
        gameView.animateMove();
    }

    @Override
    public void updateSignInUi() {

    }

    public void rewindTurn() {
        // Adding one to the position goes one step back; from position 0 it shows the state before
        // the latest move.
        GameManager.peekInstance().getGame().goToState(GameManager.peekInstance().getGame().getPosition() + 1);
        updateStatusViews();
        gameView.animateReply();
        gameView.invalidate();
        updateRematchButton();
    }

    public void updateRematchButton() {
        // Rematch needs the Games API, so the button is enabled only while connected.
        findViewById(R.id.button_rematch).setEnabled(googleApiClient.isConnected());

        GameManager manager = GameManager.peekInstance();
        try {
            // In local games the visibility is left unchanged; online it shows only for a finished
            // match that allows a rematch.
            if (manager.isOnlineGame()) {
                // Show the rematch button only when the game is over
                if (manager.isGameOver()) {
                    findViewById(R.id.button_rematch).setVisibility(GameManager.peekInstance().currentMatch != null && GameManager.peekInstance().currentMatch.canRematch() ? View.VISIBLE : View.GONE);
                } else {
                    findViewById(R.id.button_rematch).setVisibility(View.GONE);
                }
            }

        } catch (GameManager.GameException e) {
            e.printStackTrace();
            findViewById(R.id.button_rematch).setVisibility(View.GONE);
        }

        // Recomputes the options menu; most state changes reach the menu through this call.
        invalidateOptionsMenu();

    }

    /**
     * Sends the current game to the match, either as a normal turn or, once a side has won, as a
     * finished match with results.
     */
    public PendingResult<TurnBasedMultiplayer.UpdateMatchResult> submitTurn() {

        // Marked saved before sending so the save item cannot submit twice; onResult resets it on
        // failure.
        GameManager.peekInstance().saved = true;
        GameManager manager = GameManager.peekInstance();
        Game game = manager.getGame();
        TurnBasedMatch match = manager.currentMatch;
        // The next participant is the side to move: black is p_1, white is p_2.
        String pdesc = game.getTurn() == Game.Side.BLACK ? "p_1" : "p_2";

        // While no opponent has joined, p_2 has no participant yet, so no next participant is
        // named; this branch is checked first, so such a game is always sent as a normal turn.
        if(match.getDescriptionParticipant() == null && pdesc.equals("p_2")) {
            pdesc = null;
        }
        else if (game.getStatus() == Game.GameStatus.WHITE_WON) {

            // White won: p_2 gets the win and placing 1, p_1 the loss and placing 2.
            ParticipantResult p2Result =
                    new ParticipantResult("p_2",
                            ParticipantResult.MATCH_RESULT_WIN,
                            1);

            ParticipantResult p1Result =
                    new ParticipantResult("p_1",
                            ParticipantResult.MATCH_RESULT_LOSS,
                            2);

            // The history passes through decimate with the state length plus one and the API's
            // maximum match data size before it is sent.
            return Games.TurnBasedMultiplayer.finishMatch(googleApiClient,
                    match.getMatchId(),
                    manager.decimate(game.encodeHistory(), game.getStateLength() + 1, manager.maxMatchDataSize(googleApiClient)),
                    p1Result,
                    p2Result);
        }
        else if (game.getStatus() == Game.GameStatus.BLACK_WON) {

            // Black won: the mirror case, with p_1 first and p_2 second.
            ParticipantResult p1Result =
                    new ParticipantResult("p_1",
                            ParticipantResult.MATCH_RESULT_WIN,
                            1);

            ParticipantResult p2Result =
                    new ParticipantResult("p_2",
                            ParticipantResult.MATCH_RESULT_LOSS,
                            2);

            return Games.TurnBasedMultiplayer.finishMatch(googleApiClient,
                    match.getMatchId(),
                    manager.decimate(game.encodeHistory(), game.getStateLength() + 1, manager.maxMatchDataSize(googleApiClient)),
                    p1Result,
                    p2Result);
        }

        // Game still running: a normal turn to the participant chosen above.
        return Games.TurnBasedMultiplayer.takeTurn(this.googleApiClient,
                match.getMatchId(),
                manager.decimate(game.encodeHistory(), game.getStateLength() + 1, manager.maxMatchDataSize(googleApiClient)),
                pdesc);
    }

    /**
     * Records the result of a finished game once: online results go to saveOnlineResult, computer
     * results to the statistics.
     */
    void storeAiGameIfNeeded() {
        // Local two-player games reach neither store; only online ones are recorded here.
        if (!GameManager.peekInstance().isAiGame()) {
            try {
                if (GameManager.peekInstance().isOnlineGame()) {
                    GameManager.peekInstance().saveOnlineResult(this, GameManager.peekInstance().getGame());
                }
            } catch (GameManager.GameException e) {
                e.printStackTrace();
            }
            return;
        }

        SharedPreferences settings = getSharedPreferences("Database", MODE_PRIVATE);
        // The flag blocks a second count, since the end of a game can be reported more than once;
        // onColorSelected clears it for each new computer game.
        if (settings.getBoolean("STORED_AI_GAME", false))
            return;

        GameManager.peekInstance().saveAiStatistics(this, GameManager.peekInstance().getGame());

        // Set right after the statistics are saved so a repeat call returns early.
        settings.edit().putBoolean("STORED_AI_GAME", true).apply();
    }

    /**
     * Refreshes the side-to-move highlight, the last-move or thinking label, the challenge
     * counters and, once per game, the player names and avatars.
     */
    public void updateStatusViews() {
        TextView b = findViewById(R.id.textViewBlack);
        TextView w = findViewById(R.id.textViewWhite);
        // The side to move is shown in bold italic and the other side's label goes back to normal
        // style.
        if(GameManager.peekInstance().getGame().getTurn() == Game.Side.BLACK) {
            b.setTypeface(b.getTypeface(), Typeface.BOLD_ITALIC);
            w.setTypeface(Typeface.create(w.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
        } else {
            b.setTypeface(Typeface.create(b.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            w.setTypeface(w.getTypeface(), Typeface.BOLD_ITALIC);
        }

        String strMoveText = getString(R.string.show_last_move);
        TextView moveText = findViewById(R.id.textViewLastMove);
        // Hidden until a move exists, so a fresh game shows no last-move link.
        if(GameManager.peekInstance().getGame().getLastMove() == null)
            moveText.setVisibility(View.INVISIBLE);
        else
            moveText.setVisibility(View.VISIBLE);

        // The thinking text shows only at the latest position, not while the player replays
        // earlier moves.
        if (GameManager.peekInstance().isAiGame() && GameManager.peekInstance().isAiTurn() && GameManager.peekInstance().getGame().getPosition() == 0) {
            strMoveText = getString(R.string.computer_is_thinking);
            moveText.setVisibility(View.VISIBLE);
        }
        // A win overrides both the last-move and the thinking text.
        if (GameManager.peekInstance().getGame().getStatus() == Game.GameStatus.WHITE_WON) {
            strMoveText = getString(R.string.state_white_won);
        }
        if (GameManager.peekInstance().getGame().getStatus() == Game.GameStatus.BLACK_WON) {
            strMoveText = getString(R.string.state_black_won);
        }
        moveText.setText(strMoveText);

        // Challenge
        TextView ch = findViewById(R.id.textViewChallenge);
        Game game = GameManager.peekInstance().getGame();
        // The challenge line is shown only during a challenge.
        ch.setVisibility(game.getStatus() == Game.GameStatus.CHALLENGE ? View.VISIBLE : View.GONE);
        if (game.getStatus() == Game.GameStatus.CHALLENGE) {
            String str = "";
            int moves = game.getChallengeRemaining();
            // Zero moves still produce a message through the plural resource; only negative counts
            // are left out.
            if(moves >= 0)
                str += getResources().getQuantityString(R.plurals.movesLeft, moves, moves);

            // The piece count is appended only while pieces still have to be removed.
            int stones = game.getExtraChallengeRemaining();
            if(stones > 0) {
                str += " " + getResources().getQuantityString(R.plurals.piecesToRemove, stones, stones);
            }

            ch.setText(str);
        }

        // Guard for the work below, which loads images and runs only once until playerInfoShown is
        // cleared.
        if(playerInfoShown) {
            return;
        } else {
            playerInfoShown = true;
        }

        try {
            // Online names and avatars come from the match participants, p_1 for black and p_2 for
            // white.
            if (GameManager.peekInstance().isOnlineGame()) {
                ((TextView) findViewById(R.id.textViewBlack)).setText(getParticipantName("p_1"));
                ((TextView) findViewById(R.id.textViewWhite)).setText(getParticipantName("p_2"));

                loadParticipantAvatar(findViewById(R.id.imageViewBlack), "p_1");
                loadParticipantAvatar(findViewById(R.id.imageViewWhite), "p_2");

            } else {
                ((TextView) findViewById(R.id.textViewBlack)).setText(GameManager.peekInstance().blackPlayer.isAi() ? GameManager.peekInstance().getOpponentName(this, ((AiPlayer) GameManager.peekInstance().blackPlayer).getOpponent()) : getString(R.string.name_human));
                ((TextView) findViewById(R.id.textViewWhite)).setText(GameManager.peekInstance().whitePlayer.isAi() ? GameManager.peekInstance().getOpponentName(this, ((AiPlayer) GameManager.peekInstance().whitePlayer).getOpponent()) : getString(R.string.name_human));

                if (GameManager.peekInstance().blackPlayer.isAi()) {
                    loadAvatarResource(findViewById(R.id.imageViewBlack), GameManager.peekInstance().avatarFor(((AiPlayer) GameManager.peekInstance().blackPlayer).getOpponent()));
                    // The black computer's avatar is mirrored horizontally, and the scale is reset
                    // to 1 for a human so a reused view is not left mirrored.
                    findViewById(R.id.imageViewBlack).setScaleX(-1);
                } else {
                    loadAvatarResource(findViewById(R.id.imageViewBlack), R.drawable.default_avatar_black);
                    findViewById(R.id.imageViewBlack).setScaleX(1);
                }
                if (GameManager.peekInstance().whitePlayer.isAi()) {
                    loadAvatarResource(findViewById(R.id.imageViewWhite), GameManager.peekInstance().avatarFor(((AiPlayer) GameManager.peekInstance().whitePlayer).getOpponent()));
                } else {
                    loadAvatarResource(findViewById(R.id.imageViewWhite), R.drawable.default_avatar);
                }
            }
        } catch (GameManager.GameException e) {
            e.printStackTrace();
        }
    }
}
