/*
 * Holds shared state for the game: the current offline game and its two engines, the current
 * turn-based match, cached piece and board bitmaps, and lists of matches and invitations built
 * from Play Games buffers. getInstance creates the single instance. Its constructor reads settings
 * from the FIDCHELL preferences and decodes piece bitmaps on a background task, setting ready when
 * that task is done. Offline games are saved as Base64 move histories in FIDCHELL_OFFLINE_GAME
 * preferences, with one slot for games against the AI and one for games between humans. Finished
 * games are logged to SQLite tables as gzipped histories. Most game methods assume game was set by
 * startNewGame or loadGame, and that setPlayers or loadGame set both engines.
 */
package com.brarato.fidchell;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.zip.GZIPOutputStream;

/**
 * Singleton helper class
 */
public class GameManager {

    public static boolean soundOn = true;
    /**
     * thinkTime, volume and pieceSet start with these defaults and are overwritten from the
     * FIDCHELL preferences by the constructor. Being static, they are the same for every caller
     * regardless of instance.
     */
    public static long thinkTime = 10000;
    public static float volume = 1.0f;
    public static PieceSet pieceSet = PieceSet.PEARL;
    /**
     * Created lazily by getInstance. peekInstance returns it without creating one, so it may be
     * null.
     */
    private static GameManager instance = null;

    public TurnBasedMatch currentMatch;
    public String localPlayerId; // id of the local player
    /**
     * saved and pendingMove are both reset to false by startNewGame.
     */
    public boolean saved;
    public boolean pendingMove;
    /**
     * Each list is rebuilt from scratch by its update method (updateActiveMatches,
     * updateLastUpdatedMatches, updatePendingMatches, updateInvitations), which clears it first.
     */
    public LinkedList<PlayerInfo> activeMatches = new LinkedList<>();
    public LinkedList<PlayerInfo> lastUpdatedMatches = new LinkedList<>();
    public LinkedList<PlayerInfo> pendingMatches = new LinkedList<>();
    public LinkedList<PlayerInfo> invitations = new LinkedList<>();
    /**
     * Raw decoded history bytes of the last game restored by loadGame; the first byte is the
     * Game.Variant ordinal.
     */
    public byte[] savedGame;

    /**
     * Written by the background bitmap task and read by isReady on other threads, hence volatile.
     * It becomes true only after all six piece bitmaps are decoded.
     */
    private volatile boolean ready;

    /**
     * Piece bitmaps stay null until the loader task finishes, so getPieceBitmapFor returns null
     * while isReady is false.
     */
    private Bitmap classicWhite;
    private Bitmap classicKing;
    private Bitmap classicBlack;

    private Bitmap pearlWhite;
    private Bitmap pearlKing;
    private Bitmap pearlBlack;

    /**
     * Current offline game and its engines; set by startNewGame, setPlayers and loadGame and read
     * by the turn, save and statistics methods.
     */
    Game game;
    Engine whitePlayer;
    Engine blackPlayer;

    /**
     * Cache for getBoardBitmap: the bitmap is reused only while both the requested variant and
     * width equal boardVariant and boardSize.
     */
    Bitmap boardBitmap;
    Game.Variant boardVariant;
    int boardSize;

    /**
     * Reached only through getInstance. Preferences are read synchronously, while resource
     * decoding runs on an AsyncTask so the calling thread does not wait for it; callers check
     * isReady before drawing pieces.
     */
    GameManager(Context context) {
        // Restore preferences
        SharedPreferences settings = context.getSharedPreferences("FIDCHELL", Context.MODE_PRIVATE);
        GameManager.thinkTime = settings.getLong("THINK_TIME", 10000L);
        GameManager.volume = settings.getFloat("VOLUME", 1.0f);
        // SET is stored as a PieceSet ordinal, so a stored value outside the enum's range throws
        // ArrayIndexOutOfBoundsException here.
        setPieceSet(PieceSet.values()[settings.getInt("SET", PieceSet.PEARL.ordinal())]);
        AsyncTask<Context, Integer, Integer> load = new AsyncTask<Context, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Context... params) {
                classicWhite = BitmapFactory.decodeResource(params[0].getResources(), R.drawable.white_shield);
                classicBlack = BitmapFactory.decodeResource(params[0].getResources(), R.drawable.black_piece);
                classicKing = BitmapFactory.decodeResource(params[0].getResources(), R.drawable.white_king);
                pearlWhite = BitmapFactory.decodeResource(params[0].getResources(), R.drawable.pearl_white);
                pearlBlack = BitmapFactory.decodeResource(params[0].getResources(), R.drawable.pearl_black);
                pearlKing = BitmapFactory.decodeResource(params[0].getResources(), R.drawable.pearl_naval);
                // Set last, after every bitmap field above is assigned, so a true ready means all
                // piece bitmaps are available.
                ready = true;
                return null;
            }
        };
        load.execute(context);
    }

    /**
     * Decodes a resource and scales it to a maxWidth by maxWidth square, ignoring the source
     * aspect ratio. A width of 0 yields null instead of reaching createScaledBitmap, which rejects
     * zero sizes.
     */
    private static Bitmap loadScaledBitmap(Context context, int resId, int maxWidth) {
        if (maxWidth == 0)
            return null;
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), resId);
        Bitmap result = Bitmap.createScaledBitmap(src, maxWidth, maxWidth, true);
        if (result != src) { // Same bitmap is returned if sizes are the same
            // Only the intermediate source is freed; when it is also the result it must stay alive
            // for the caller.
            src.recycle();
        }
        return result;
    }

    /**
     * Returns the _id of the first online_players row with this name, inserting a row with an
     * empty google_id when none exists. Such rows can later receive a Google id in
     * getOrCreatePlayer, whose name lookup matches only google_id = ''. A failed insert returns
     * -1.
     */
    private long getOrCreatePlayerByName(SQLiteDatabase db, String name) {
        Cursor cursor =
                db.rawQuery("SELECT * FROM online_players WHERE name = ? LIMIT 1;",
                        new String[]{name});

        long retval;
        if (cursor.getCount() == 0) {
            ContentValues cv = new ContentValues();
            cv.put("google_id", "");
            cv.put("name", name);
            retval = db.insert("online_players", null, cv);
        } else {
            cursor.moveToFirst();
            retval = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return retval;
    }

    /**
     * Looks up a player by Google id. If no player has this id, an existing player with the
     * same name and no id gets the id, or else a new player is created.
     * Without a Google id, the player is looked up or created by name.
     * @return database id of the player
     */
    private long getOrCreatePlayer(SQLiteDatabase db, String googleId, String name) {
        if (googleId == null) {
            return getOrCreatePlayerByName(db, name);
        }
        Cursor cursor =
                db.rawQuery("SELECT * FROM online_players WHERE google_id = ? LIMIT 1;",
                        new String[]{googleId});

        long retval;
        // With an unknown id, a name-only row is claimed before a new row is made, so earlier
        // results under that name stay on one player. Example: row (5, '', 'Ann') plus id 'g1' and
        // name 'Ann' sets row 5's google_id to 'g1' and returns 5.
        if (cursor.getCount() == 0) {
            // check if the same name exists without an id
            Cursor nameCursor = db.rawQuery("SELECT * FROM online_players WHERE name = ? AND google_id = '' LIMIT 1;",
                    new String[]{name});
            if (nameCursor.getCount() == 0) {
                ContentValues cv = new ContentValues();
                cv.put("google_id", googleId);
                cv.put("name", name);
                retval = db.insert("online_players", null, cv);
            } else {
                nameCursor.moveToFirst();
                retval = nameCursor.getLong(nameCursor.getColumnIndex("_id"));
                // update player with this name
                ContentValues cv = new ContentValues();
                cv.put("google_id", googleId);
                db.update("online_players", cv, "_id = ?",
                        new String[]{String.valueOf(retval)});
            }
            nameCursor.close();
        } else {
            cursor.moveToFirst();
            retval = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return retval;
    }

    /**
     * Converts any Drawable to a Bitmap. A BitmapDrawable holding a bitmap returns that same
     * bitmap object, so recycling the result also affects the drawable. Other drawables are drawn
     * onto a new ARGB_8888 bitmap of their intrinsic size.
     */
    public static Bitmap toBitmap(Drawable d) {
        if (d instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) d;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size, such as a ColorDrawable, report -1; they are drawn
        // into a 1x1 bitmap so createBitmap never gets a zero or negative size.
        if (d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // A Drawable paints only inside its bounds, so they are set to the whole canvas before
        // drawing.
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);

        return bitmap;
    }

    /**
     * True when online_matches already has a row for this Play Games match id; saveOnlineResult
     * uses it to choose between update and insert.
     */
    private boolean matchExists(SQLiteDatabase db, String matchId) {
        Cursor cursor =
                db.rawQuery("SELECT * FROM online_matches WHERE match_id = ? LIMIT 1;",
                        new String[]{matchId});

        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    /**
     * The first call with a non-null context creates the instance; a null context before that
     * returns null. Later calls ignore the context.
     */
    public static GameManager getInstance(Context context) {
        if (instance == null && context != null)
            instance = new GameManager(context);
        return instance;
    }

    public static GameManager peekInstance() {
        return instance;
    }

    /**
     * Maps each AI opponent to its avatar drawable; an opponent not listed falls through to
     * default_avatar.
     */
    public int avatarFor(AiPlayer.Opponent opponent) {
        switch (opponent) {
            case ANSGAR:
                return R.drawable.opponent_avatar_8;
            case GUNNAR:
                return R.drawable.opponent_avatar_6;
            case KNUT:
                return R.drawable.opponent_avatar_1;
            case LEIF:
                return R.drawable.opponent_avatar_2;
            case SIGURD:
                return R.drawable.opponent_avatar_3;
            case TORSTEIN:
                return R.drawable.opponent_avatar_4;
            case ULF:
                return R.drawable.opponent_avatar_5;
            case UHTRED:
                return R.drawable.opponent_avatar_7;
        }
        return R.drawable.default_avatar;
    }

    /**
     * Returns 0, which is not a valid resource id, for any variant other than ADVANCED or SIMPLE.
     */
    public int thumbnailFor(Game.Variant variant) {
        switch (variant) {
            case ADVANCED:
                return R.drawable.thumb_board_fidchell_2;
            case SIMPLE:
                return R.drawable.thumb_board_fidchell;
        }
        return 0;
    }

    /**
     * Asks the Play Games turn-based API for the largest match data size, in bytes, accepted
     * through apiClient.
     */
    public int maxMatchDataSize(GoogleApiClient apiClient) {
        return Games.TurnBasedMultiplayer.getMaxMatchDataSize(apiClient);
    }

    /**
     * Returns a square board bitmap maxWidth pixels wide, cached until the variant or width
     * changes. Every variant uses the same board_fidchell resource, so the variant only decides
     * cache reuse. A width of 0 returns null and leaves the cache as it was.
     */
    public Bitmap getBoardBitmap(Context context, Game.Variant variant, int maxWidth) {
        if (maxWidth == 0)
            return null;
        if (variant == boardVariant &&
                maxWidth == boardSize && boardBitmap != null) {
            return boardBitmap;
        }
        // The previous bitmap is recycled before being replaced, so callers must not keep drawing
        // a bitmap from an earlier call once another size or variant is requested.
        if (boardBitmap != null)
            boardBitmap.recycle();
        boardVariant = variant;
        boardSize = maxWidth;
        boardBitmap = loadScaledBitmap(context, R.drawable.board_fidchell, maxWidth);
        return boardBitmap;
    }

    public Bitmap getPieceBitmap(Game.Cell pieceType) {
        return getPieceBitmapFor(pieceSet, pieceType);
    }

    /**
     * Picks the bitmap for a cell in the given set. NONE gives null, as does any call before the
     * loader task has filled the fields.
     */
    public Bitmap getPieceBitmapFor(PieceSet pieceSet, Game.Cell pieceType) {
        switch (pieceSet) {
            case CLASSIC:
                switch (pieceType) {
                    case NONE:
                        return null;
                    case BLACK:
                        return classicBlack;
                    case WHITE:
                        return classicWhite;
                    case KING:
                        return classicKing;
                }
                break;
            case PEARL:
                switch (pieceType) {
                    case NONE:
                        return null;
                    case BLACK:
                        return pearlBlack;
                    case WHITE:
                        return pearlWhite;
                    case KING:
                        return pearlKing;
                }
                break;
        }
        return null;
    }

    public Game getGame() {
        return game;
    }

    /**
     * Record for human statistics (vs AI)
     */
    public class AiRecord {
        /**
         * Counts seen from the human side, filled by getAiRecord.
         */
        int playerWins;
        int draws;
        int opponentWins;
    }

    /**
     * Tallies stored games in this variant where the opponent played either side. A win by the
     * side whose stored id differs from the opponent's ordinal counts as a player win. Humans are
     * stored as -1 by saveAiStatistics and so never match. Example: white_id -1, black_id 0,
     * result WHITE_WON, opponent ordinal 0 gives playerWins 1. With no rows, the cursor is already
     * after last and all counts stay 0.
     */
    AiRecord getAiRecord(Context context, Game.Variant variant, AiPlayer.Opponent opponent) {
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM ai_matches WHERE variant = " + variant.ordinal() +
                        " AND (white_id = " + opponent.ordinal() +
                        " OR black_id = " + opponent.ordinal() + ");",
                null);
        c.moveToFirst();
        AiRecord ar = new AiRecord();
        while (!c.isAfterLast()) {
            int result = c.getInt(c.getColumnIndex("result"));
            int whitePlayer = c.getInt(c.getColumnIndex("white_id"));
            int blackPlayer = c.getInt(c.getColumnIndex("black_id"));
            if (result == Game.GameStatus.WHITE_WON.ordinal()) {
                if (whitePlayer != opponent.ordinal())
                    ++ar.playerWins;
                else
                    ++ar.opponentWins;
            } else if (result == Game.GameStatus.BLACK_WON.ordinal()) {
                if (blackPlayer != opponent.ordinal())
                    ++ar.playerWins;
                else
                    ++ar.opponentWins;
            } else if (result == Game.GameStatus.DRAW.ordinal()) {
                ++ar.draws;
            }
            c.moveToNext();
        }
        c.close();
        db.close();
        return ar;
    }

    public String getVariantName(Context context, int variant) {
        // variant is an ordinal into Game.Variant; a value outside its range throws
        // ArrayIndexOutOfBoundsException.
        return getVariantLabel(context, Game.Variant.values()[variant]);
    }

    /**
     * Opponents share difficulty labels in pairs. ANSGAR and UHTRED return the literal "Beta"
     * rather than a string resource, and an unlisted opponent returns null.
     */
    String getDifficultyName(Context context, AiPlayer.Opponent opponent) {
        int textId;
        switch (opponent) {
            case ANSGAR:
            case UHTRED:
                return "Beta";
            case GUNNAR:
            case SIGURD:
                textId = R.string.difficulty_easy;
                break;
            case TORSTEIN:
            case ULF:
                textId = R.string.difficulty_medium;
                break;
            case KNUT:
            case LEIF:
                textId = R.string.difficulty_hard;
                break;
            default:
                return null;
        }
        return context.getString(textId);
    }

    /**
     * ADVANCED is labelled with the regular-variant string and SIMPLE with the simplified one;
     * anything else gets variant_unknown.
     */
    public String getVariantLabel(Context context, Game.Variant v) {
        int id;
        switch (v) {
            case ADVANCED: id = R.string.variant_regular; break;
            case SIMPLE: id = R.string.variant_simplified; break;
            default: id = R.string.variant_unknown; break;
        }
        return context.getString(id);
    }

    /**
     * Starts a fresh game from a Game.Variant ordinal and clears saved and pendingMove. The
     * engines are left as they were, so new ones need setPlayers.
     */
    public void startNewGame(int variant) {
        game = new Game(Game.Variant.values()[variant]);
        saved = false;
        pendingMove = false;
    }

    /**
     * Removes only the stored AI history, with a synchronous commit. hasSavedAiGame then returns
     * false, while the side and opponent keys stay in place.
     */
    public void clearSavedAiGame(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                "FIDCHELL_OFFLINE_GAME", Context.MODE_PRIVATE);
        settings.edit().remove("AGAINST_AI").commit();
    }

    /**
     * Record game result with computer
     */
    public void saveAiStatistics(Context context, Game state) {
        // Needs both whitePlayer and blackPlayer set. The history is gzipped before storing, turns
        // comes from getLastIndex, and date is the current wall-clock time in milliseconds.
        try {
            SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
            ContentValues cv = new ContentValues();
            // An engine that is not human is cast to AiPlayer, and a human engine is recorded
            // as -1. Ids, result and variant are stored as enum ordinals, so reordering those
            // enums changes the meaning of rows already saved.
            cv.put("white_id", whitePlayer.isHuman() ? -1 : ((AiPlayer)whitePlayer).getOpponent().ordinal());
            cv.put("black_id", blackPlayer.isHuman() ? -1 : ((AiPlayer)blackPlayer).getOpponent().ordinal());
            cv.put("result", state.getStatus().ordinal());
            cv.put("variant", state.getVariant().ordinal());
            cv.put("turns", state.getLastIndex());
            cv.put("date", System.currentTimeMillis());
            byte[] data = state.encodeHistory();
            try {
                ByteArrayOutputStream bs = new ByteArrayOutputStream(data.length);
                GZIPOutputStream gzip = new GZIPOutputStream(bs);
                gzip.write(data);
                gzip.close();
                cv.put("data", bs.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
            db.insert("ai_matches", null, cv);
            db.close();
        } catch (SQLException e) {
            // Database errors are shown to the user as a toast instead of being thrown, so the
            // caller carries on.
            Toast.makeText(context, "Failed to save statistics: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load offline game.
     * @param context
     * @param saveWithAi load the game against the AI if this boolean is true, the game of two humans otherwise
     */
    public void loadGame(Context context, boolean saveWithAi) {
        // Call only when hasSavedAiGame or hasSavedHumanGame is true for the chosen slot. An empty
        // slot decodes to zero bytes, and data[0] then throws ArrayIndexOutOfBoundsException,
        // which is not caught here.
        try {
            SharedPreferences settings = context.getSharedPreferences(
                    "FIDCHELL_OFFLINE_GAME", Context.MODE_PRIVATE);

            if (saveWithAi) {
                byte data[] = Base64.decode(
                        settings.getString("AGAINST_AI", ""), Base64.NO_WRAP);
                // The first history byte is the variant ordinal. The game is built for that
                // variant before loadHistory replays the full array.
                Game.Variant variant = Game.Variant.values()[data[0]];
                game = new Game(variant);
                game.loadHistory(data);
                // Missing keys default to opponent KNUT with the human playing black.
                AiPlayer.Opponent opponent = AiPlayer.Opponent.values()[settings.getInt(
                        "AGAINST_AI_OPPONENT", AiPlayer.Opponent.KNUT.ordinal())];
                if (settings.getBoolean("AGAINST_AI_HUMAN_IS_BLACK", true)) {
                    blackPlayer = new Player2(Game.Side.BLACK, true);
                    whitePlayer = AiFactory.create(Game.Side.WHITE, variant, opponent);
                } else {
                    blackPlayer = AiFactory.create(Game.Side.BLACK, variant, opponent);
                    whitePlayer = new Player2(Game.Side.WHITE, true);
                }
                savedGame = data;
            } else {
                byte data[] = Base64.decode(
                        settings.getString("AGAINST_HUMAN", ""), Base64.NO_WRAP);
                Game.Variant variant = Game.Variant.values()[data[0]];
                game = new Game(variant);
                game.loadHistory(data);
                whitePlayer = new Player2(Game.Side.WHITE, true);
                blackPlayer = new Player2(Game.Side.BLACK, true);
                savedGame = data;
            }

        } catch (Game.VersionMismatchException e) {
            // On a version mismatch, game has already been replaced by an empty game of the stored
            // variant. The engines and savedGame keep their previous values.
            e.printStackTrace();
        }
    }

    /**
     * Thrown by isOnlineGame when either player is unset.
     */
    public class GameException extends Throwable {

        public GameException(String s) {
        }
    }

    /**
     * Rebuilds invitations; a null buffer leaves the list empty. PlayerInfo fields carry
     * invitation data: googleId holds the localized invitation_state text, rank the invitation
     * variant and locale the invitation id.
     */
    public void updateInvitations(InvitationBuffer dataBuffer, Context context) {
        invitations.clear();
        if (dataBuffer == null)
            return;
        for (int i = 0; i < dataBuffer.getCount(); i++) {
            PlayerInfo item = new PlayerInfo();
            item.photoUri = dataBuffer.get(i).getInviter().getIconImageUri();
            item.name = dataBuffer.get(i).getInviter().getDisplayName();
            item.googleId = context.getString(R.string.invitation_state);
            item.rank = dataBuffer.get(i).getVariant();
            item.locale = dataBuffer.get(i).getInvitationId();
            invitations.add(item);
        }
    }

    public void setCurrentMatch(TurnBasedMatch match) {
        currentMatch = match;
    }

    /**
     * Rebuilds activeMatches with one entry per match showing the participant other than the local
     * player. googleId holds the match description, rank the variant and locale the match id.
     * localPlayerId must be set for the local player to be recognized.
     */
    public void updateActiveMatches(TurnBasedMatchBuffer dataBuffer) {
        activeMatches.clear();
        if (dataBuffer == null)
            return;
        for (int i = 0; i < dataBuffer.getCount(); i++) {
            PlayerInfo item = new PlayerInfo();
            TurnBasedMatch match = dataBuffer.get(i);
            Participant p1 = match.getParticipant("p_1");
            Participant p2 = null;
            // p_2 is read only when it is listed or an invitee is pending, so p2 stays null for a
            // match with a single participant and no pending player.
            if (match.getParticipantIds().contains("p_2")
                    || match.getPendingParticipantId() != null) {
                p2 = match.getParticipant("p_2");
            }
            // show the participant who is not the local player
            Participant partToShow = (p1.getPlayer() != null && p1.getPlayer().getPlayerId().equals(localPlayerId)) ? p1 : p2;
            // The two steps together choose the other side. If localPlayerId equals p1's player
            // id, partToShow goes p1 then p2; for any other id it goes p2 then p1.
            if (partToShow != p1) {
                partToShow = p1;
            } else {
                partToShow = p2;
            }
            // A null partToShow, when there is no second participant yet, leaves photo and name
            // null.
            item.photoUri = partToShow == null ?
                    null : partToShow.getIconImageUri();
            item.name = partToShow == null ?
                    null : partToShow.getDisplayName();
            item.googleId = dataBuffer.get(i).getDescription();
            item.rank = dataBuffer.get(i).getVariant();
            item.locale = dataBuffer.get(i).getMatchId();
            activeMatches.add(item);
        }
    }

    /**
     * Reads the flag written by markTutorialShown; a tutorial key never written reads as not
     * shown.
     */
    public boolean isTutorialShown(Context context, String tutorial) {
        SharedPreferences settings = context.getSharedPreferences(
                "TUTORIALS", Context.MODE_PRIVATE);
        return settings.getBoolean(tutorial, false);
    }

    /**
     * Lets the black engine and then the white engine act on the shared game with the same task,
     * skipping a null engine. Black is asked first, so white's playMove sees any change black
     * made.
     */
    public boolean playMoves(AsyncTask<Integer, Integer, Boolean> task) {
        boolean changed = false;
        if (blackPlayer != null)
            changed = blackPlayer.playMove(game, task);
        if (whitePlayer != null)
            changed |= whitePlayer.playMove(game, task);
        return changed;
    }

    /**
     * A side is local when its engine is human; with either engine unset, no side is local.
     */
    public boolean isLocalSide(Game.Side side) {
        if (whitePlayer == null || blackPlayer == null)
            return false;
        if (side == Game.Side.WHITE)
            return whitePlayer.isHuman();
        if (side == Game.Side.BLACK)
            return blackPlayer.isHuman();
        return false;
    }

    public void setPlayers(Engine black, Engine white) {
        blackPlayer = black;
        whitePlayer = white;
    }

    /**
     * Stored in preferences by ordinal, so reordering the constants changes which set a saved SET
     * value selects.
     */
    public static enum PieceSet {
        CLASSIC,
        PEARL,
    }

    /**
     * Writes the static field, so every later getPieceBitmap call uses the new set.
     */
    public void setPieceSet(GameManager.PieceSet pieceSet) {
        GameManager.pieceSet = pieceSet;
    }

    /**
     * Keeps the first byte and drops the oldest bytes after it, in steps of n - 1,
     * until the array is at most maxLen bytes long
     * @param data original byte array
     * @param n bytes are dropped in steps of n - 1
     * @param maxLen maximum length of the result
     * @return shortened array if data is not shorter than maxLen bytes
     */
    public byte[] decimate(byte[] data, int n, int maxLen) {
        // Inputs shorter than maxLen come back as the same array. An input of exactly maxLen goes
        // through the loop without a step and is returned as a copy.
        if (data.length < maxLen) {
            return data;
        }
        int idx = 0;
        int sz = data.length - 1;
        int i = n - 1;
        int max = maxLen - 1;
        // Each step drops n - 1 bytes after the first byte until at most maxLen - 1 remain; idx
        // counts the steps. Example: 10 bytes, n 3, maxLen 6: sz goes 9, 7, 5 with idx 2, giving
        // data[0] followed by data[5..9], 6 bytes.
        while (sz > max) {
            sz -= i;
            ++idx;
        }
        byte result[] = new byte[sz + 1];
        result[0] = data[0];
        // The copy starts after the idx * (n - 1) dropped bytes, so the bytes at the end of data
        // are kept.
        System.arraycopy(data, idx * i + 1, result, 1, sz);
        return result;
    }

    /**
     * Look up opponent name
     * @param context
     * @param opponent
     * @return opponent name
     */
    public String getOpponentName(Context context, AiPlayer.Opponent opponent) {
        // Starts at opponent_unknown, which stays for any opponent not in the switch.
        int resId = R.string.opponent_unknown;
        switch (opponent) {
            case KNUT: resId = R.string.opponent_knut; break;
            case LEIF: resId = R.string.opponent_leif; break;
            case SIGURD: resId = R.string.opponent_sigurd; break;
            case TORSTEIN: resId = R.string.opponent_torstein; break;
            case ULF: resId = R.string.opponent_ulf; break;
            case GUNNAR: resId = R.string.opponent_gunnar; break;
            case UHTRED: resId = R.string.opponent_uhtred; break;
            case ANSGAR: resId = R.string.opponent_ansgar; break;
        }
        return context.getString(resId);
    }

    /**
     * Records the current turn-based match in online_matches. It returns early when there is no
     * match or the match does not have exactly two participant ids. p_2 is stored as white and p_1
     * as black. Both players are looked up or created first, even when only an update follows.
     */
    public void saveOnlineResult(Context context, Game state) {
        if (currentMatch == null)
            return;
        String matchId;
        try {
            matchId = currentMatch.getMatchId();
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (currentMatch.getParticipantIds().size() != 2) {
                // Closing the helper also closes the database it opened.
                dbHelper.close();
                return;
            }
            Participant wp = currentMatch.getParticipant("p_2");
            Participant bp = currentMatch.getParticipant("p_1");
            // A participant without a Player object has no Google id, so getOrCreatePlayer falls
            // back to a lookup by display name.
            String whiteGoogleId = wp.getPlayer() != null ? wp.getPlayer().getPlayerId() : null;
            String whiteName = wp.getDisplayName();
            String blackGoogleId = bp.getPlayer() != null ? bp.getPlayer().getPlayerId() : null;
            String blackName = bp.getDisplayName();
            long whiteId = getOrCreatePlayer(db, whiteGoogleId, whiteName);
            long blackId = getOrCreatePlayer(db, blackGoogleId, blackName);
            // An existing row keeps its player ids and variant; only result, turns, date and data
            // change, so repeated saves of one match update one row.
            if (matchExists(db, matchId)) {
                ContentValues cv = new ContentValues();
                // only update result, turns, date and data values
                cv.put("result", state.getStatus().ordinal());
                cv.put("turns", state.getLastIndex());
                // The date is the match's last-update timestamp from Play Games, not the device
                // clock used by saveAiStatistics.
                cv.put("date", currentMatch.getLastUpdatedTimestamp());
                byte[] data = state.encodeHistory();
                try {
                    ByteArrayOutputStream bs = new ByteArrayOutputStream(data.length);
                    GZIPOutputStream gzip = new GZIPOutputStream(bs);
                    gzip.write(data);
                    gzip.close();
                    cv.put("data", bs.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                db.update("online_matches", cv,
                        "match_id = ?", new String[]{matchId});
            } else {
                ContentValues cv = new ContentValues();
                cv.put("match_id", matchId);
                cv.put("white_id", whiteId);
                cv.put("black_id", blackId);
                cv.put("result", state.getStatus().ordinal());
                cv.put("variant", state.getVariant().ordinal());
                cv.put("turns", state.getLastIndex());
                cv.put("date", currentMatch.getLastUpdatedTimestamp());
                byte[] data = state.encodeHistory();
                try {
                    ByteArrayOutputStream bs = new ByteArrayOutputStream(data.length);
                    GZIPOutputStream gzip = new GZIPOutputStream(bs);
                    gzip.write(data);
                    gzip.close();
                    cv.put("data", bs.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                db.insert("online_matches", null, cv);
            }
            dbHelper.close();
        } catch (SQLException e) {
            Toast.makeText(context, "Failed to save statistics: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences change at once, so
     * isTutorialShown called right after already sees true.
     */
    public void markTutorialShown(Context context, String tutorial) {
        SharedPreferences settings = context.getSharedPreferences(
                "TUTORIALS", Context.MODE_PRIVATE);
        settings.edit().putBoolean(tutorial, true).apply();
    }

    /**
     * Rebuilds lastUpdatedMatches, showing for each match the participant whose id
     * getLastUpdaterId returns. Description, variant and match id go into googleId, rank and
     * locale.
     */
    public void updateLastUpdatedMatches(TurnBasedMatchBuffer dataBuffer) {
        lastUpdatedMatches.clear();
        if (dataBuffer == null)
            return;
        for (int i = 0; i < dataBuffer.getCount(); i++) {
            PlayerInfo item = new PlayerInfo();
            item.photoUri = dataBuffer.get(i).getParticipant(
                    dataBuffer.get(i).getLastUpdaterId()).getIconImageUri();
            item.name = dataBuffer.get(i).getParticipant(
                    dataBuffer.get(i).getLastUpdaterId()).getDisplayName();
            item.googleId = dataBuffer.get(i).getDescription();
            item.rank = dataBuffer.get(i).getVariant();
            item.locale = dataBuffer.get(i).getMatchId();
            lastUpdatedMatches.add(item);
        }
    }

    /**
     * True once the background task has decoded all piece bitmaps.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * A missing key reads as an empty string, which decodes to zero bytes, so only a stored
     * history counts.
     */
    public boolean hasSavedAiGame(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                "FIDCHELL_OFFLINE_GAME", Context.MODE_PRIVATE);
        byte[] data = Base64.decode(
                settings.getString("AGAINST_AI", ""), Base64.NO_WRAP);
        return data.length != 0;
    }

    /**
     * Rebuilds pendingMatches. The photo comes from the pending participant and the name from the
     * match's description participant, and each is left null when that participant is absent.
     */
    public void updatePendingMatches(TurnBasedMatchBuffer dataBuffer) {
        pendingMatches.clear();
        if (dataBuffer == null)
            return;
        for (int i = 0; i < dataBuffer.getCount(); i++) {
            PlayerInfo item = new PlayerInfo();
            final String pendingId =
                    dataBuffer.get(i).getPendingParticipantId();
            if (pendingId == null) {
                item.photoUri = null;
            } else {
                item.photoUri = dataBuffer.get(i).getParticipant(
                        pendingId).getIconImageUri();
            }
            Participant description = dataBuffer.get(i).getDescriptionParticipant();
            if (description == null) {
                item.name = null;
            } else {
                item.name = description.getDisplayName();
            }
            item.googleId = dataBuffer.get(i).getDescription();
            item.rank = dataBuffer.get(i).getVariant();
            item.locale = dataBuffer.get(i).getMatchId();
            pendingMatches.add(item);
        }
    }

    /**
     * Both engines must be set; the result is true when either engine reports isAi.
     */
    public boolean isAiGame() {
        return blackPlayer.isAi() || whitePlayer.isAi();
    }

    /**
     * Same check as hasSavedAiGame, applied to the AGAINST_HUMAN slot.
     */
    public boolean hasSavedHumanGame(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                "FIDCHELL_OFFLINE_GAME", Context.MODE_PRIVATE);
        byte[] data = Base64.decode(
                settings.getString("AGAINST_HUMAN", ""), Base64.NO_WRAP);
        return data.length != 0;
    }

    /**
     * Picks the slot from the engines already set, so it reloads the kind of game now being
     * played; both engines must be non-null.
     */
    public void loadGameState(Context context) {
        loadGame(context, isAiGame());
    }

    /**
     * Asks the engine of the side to move; game and both engines must be set.
     */
    public boolean isAiTurn() {
        return (game.getTurn() == Game.Side.BLACK ? blackPlayer : whitePlayer).isAi();
    }

    /**
     * Each key is written through its own editor and apply call, so the AI entries are separate
     * asynchronous writes.
     */
    public void saveGameState(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                "FIDCHELL_OFFLINE_GAME", Context.MODE_PRIVATE);
        // An engine whose isAi() is true is treated as the AI side here. Its presence selects
        // the AGAINST_AI slot, and that engine's opponent is stored. Games with and without AI use
        // separate keys, so saving one does not overwrite the other.
        if (isAiGame()) {
            settings.edit().putString("AGAINST_AI",
                    Base64.encodeToString(game.encodeHistory(),
                            Base64.NO_WRAP)).apply();
            // Stores the human's side so loadGame can put the human and the AI back on the same
            // colours.
            settings.edit().putBoolean(
                    "AGAINST_AI_HUMAN_IS_BLACK",
                    !blackPlayer.isAi()).apply();
            // The AI engine is cast to AiPlayer to read its opponent, which loadGame later passes
            // to AiFactory.create.
            settings.edit().putInt("AGAINST_AI_OPPONENT",
                    ((AiPlayer) (blackPlayer.isAi() ? blackPlayer : whitePlayer)).
                            getOpponent().ordinal()).apply();
        } else {
            settings.edit().putString("AGAINST_HUMAN",
                    Base64.encodeToString(game.encodeHistory(),
                            Base64.NO_WRAP)).apply();
        }
    }

    /**
     * A null game counts as over. Otherwise only WHITE_WON and BLACK_WON count, and any other
     * status returns false.
     */
    public boolean isGameOver() {
        return game == null ||
                game.getStatus() == Game.GameStatus.WHITE_WON ||
                game.getStatus() == Game.GameStatus.BLACK_WON;
    }

    /**
     * A game counts as online when either engine's computeMove returns true; with an engine unset
     * it throws GameException instead.
     */
    public boolean isOnlineGame() throws GameException {
        if (blackPlayer == null || whitePlayer == null)
            throw new GameException("Players Not Defined");
        return blackPlayer.computeMove() || whitePlayer.computeMove();
    }

    /**
     * GameException comes through isOnlineGame, and only when game is set but an engine is not.
     */
    public boolean isMyTurn() throws GameException {
        if (game == null)
            return false;
        // Offline, the side to move decides by isHuman(). Online, the turn comes
        // from the turn-based match, and a null match gives false.
        if (!isOnlineGame())
            return (game.getTurn() == Game.Side.BLACK ?
                            blackPlayer : whitePlayer).isHuman();
        // else
        if (currentMatch == null)
            return false;
        return currentMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN;
    }

}
