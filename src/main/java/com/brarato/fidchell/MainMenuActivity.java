/*
 * Runs the main menu, which starts or resumes a game against the computer or a game on this
 * device, and, once signed in to the Games service, creates, lists and opens turn-based online
 * matches. Every path that opens a game first prepares the shared GameManager (variant, history,
 * players) and then starts GameActivity. The online lists come from loadMatches, which runs on
 * resume and on every sign-in state change, stores the four match groups in the manager and
 * redraws their rows. Matches that are created, accepted or loaded all pass through openMatch,
 * which uses participant p_1 to decide which side is local.
 */
package com.brarato.fidchell;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.Billing;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import java.util.List;

import app.gdpr.ConsentDialog;

/**
 * Main menu: games against the computer and on this device, settings, rules, and the online
 * games of the signed-in player.
 */
public class MainMenuActivity extends SignInActivity
        implements ConsentDialog.PurchaseListener, VariantDialog.VariantListener {

    /**
     * Loads participant avatars for the match rows; it is created once per activity in onCreate.
     */
    ImageManager imageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the shared manager with the application context, so the handlers below can use
        // peekInstance, which takes no context.
        GameManager.getInstance(getApplicationContext());
        setContentView(R.layout.activity_main_menu);
        imageManager = ImageManager.create(this);

        // A dialog found by tag was restored along with a re-created activity. A new one is shown
        // only when none exists and hasNpaSetting reports no stored choice.
        ConsentDialog consent = (ConsentDialog) getSupportFragmentManager().findFragmentByTag("consent");
        if (consent == null && !ConsentDialog.hasNpaSetting(this)) {
            consent = new ConsentDialog();
            consent.show(getSupportFragmentManager(), "consent");
        }
        // Both a new dialog and a restored one get this instance as listener, because a restored
        // dialog outlives the activity instance that set it before.
        if (consent != null) {
            consent.setListener(this);
        }
        // A variant dialog left open across re-creation is reconnected the same way; a fresh one
        // is only made in onNewOnlineClicked.
        VariantDialog variantDialog = (VariantDialog) getSupportFragmentManager().findFragmentByTag("variant_selection");
        if (variantDialog != null) {
            variantDialog.setListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the online lists whenever this screen returns to the front, so they reflect
        // changes made while another screen was showing.
        if (isSignedIn()) {
            loadMatches();
        }
    }

    @Override
    public void onIapRequested() {
        // unlocked is set only when requestPurchase reports success; otherwise a long toast says
        // the purchase was not made.
        if (Billing.requestPurchase(this, REMOVE_ADS)) {
            unlocked = true;
        } else {
            Toast.makeText(this, R.string.iap_not_bought, Toast.LENGTH_LONG).show();
        }
    }

    public void onPlayComputerClicked(View view) {
        GameManager manager = GameManager.peekInstance();
        // A saved computer game is resumed, with true selecting that save. Otherwise a new SIMPLE
        // game starts with the human as black, flagged true as in openMatch, against KNUT as
        // white, and is saved at once.
        if (manager.hasSavedAiGame(this)) {
            manager.loadGame(this, true);
        } else {
            manager.startNewGame(Game.Variant.SIMPLE.ordinal());
            manager.setPlayers(new Player2(Game.Side.BLACK, true),
                    AiFactory.create(Game.Side.WHITE, Game.Variant.SIMPLE, AiPlayer.Opponent.KNUT));
            manager.saveGameState(this);
        }
        startActivity(new Intent(this, GameActivity.class));
    }

    public void onPlayLocalClicked(View view) {
        GameManager manager = GameManager.peekInstance();
        // Same flow for two players on this device: both sides are flagged true, and false selects
        // the two-player save.
        if (manager.hasSavedHumanGame(this)) {
            manager.loadGame(this, false);
        } else {
            manager.startNewGame(Game.Variant.SIMPLE.ordinal());
            manager.setPlayers(new Player2(Game.Side.BLACK, true), new Player2(Game.Side.WHITE, true));
            manager.saveGameState(this);
        }
        startActivity(new Intent(this, GameActivity.class));
    }

    public void onSettingsClicked(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void onRulesClicked(View view) {
        RulesDialog.newInstance().show(getSupportFragmentManager(), "rules");
    }

    public void onSignInClicked(View view) {
        // The connection reports back through onConnected or onConnectionFailed, and both of them
        // call updateSignInUi.
        googleApiClient.connect();
    }

    public void onNewOnlineClicked(View view) {
        // The listener is set before the dialog is shown; onVariantSelected then creates the
        // match.
        VariantDialog dlg = new VariantDialog();
        dlg.setListener(this);
        dlg.show(getSupportFragmentManager(), "variant_selection");
    }

    @Override
    public void onVariantSelected(Game.Variant variant) {
        // Auto-match criteria of (1, 1, 0) ask for exactly one random opponent with no
        // exclusive-role bitmask. The variant ordinal is stored in the match and read back by
        // openMatch through getVariant.
        TurnBasedMatchConfig config = TurnBasedMatchConfig.builder()
                .setVariant(variant.ordinal())
                .setAutoMatchCriteria(TurnBasedMatchConfig.createAutoMatchCriteria(1, 1, 0))
                .build();
        Games.TurnBasedMultiplayer.createMatch(googleApiClient, config).setResultCallback(openMatchCallback);
    }

    @Override
    public void updateSignInUi() {
        // When signed out, only the sign-in button is visible; when signed in, only the online
        // section is visible, and its lists are then loaded.
        boolean signedIn = isSignedIn();
        findViewById(R.id.buttonSignIn).setVisibility(signedIn ? View.GONE : View.VISIBLE);
        findViewById(R.id.layoutOnline).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        if (signedIn) {
            loadMatches();
        }
    }

    /**
     * Shared by match creation and invitation acceptance; a result with any status other than
     * STATUS_OK opens nothing.
     */
    private final ResultCallback<TurnBasedMultiplayer.InitiateMatchResult> openMatchCallback =
            new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
                @Override
                public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
                    if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                        openMatch(result.getMatch());
                    }
                }
            };

    /**
     * Opens a match in the game screen: the local participant's side is played here, the other
     * side comes through the match (p_1 plays black).
     */
    void openMatch(TurnBasedMatch match) {
        GameManager manager = GameManager.peekInstance();
        // The game is rebuilt from the match's variant before any stored history is loaded into
        // it.
        manager.startNewGame(match.getVariant());
        if (match.getData() != null) {
            try {
                manager.getGame().loadHistory(match.getData());
            } catch (Game.VersionMismatchException e) {
                // Match data of another game version is not opened.
                e.printStackTrace();
                // Returns before setCurrentMatch and the screen start, so a match whose data fails
                // to load is neither made current nor shown.
                return;
            }
        } else if (match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
            // A fresh match is handed to the side that moves first, with the new game's history.
            Games.TurnBasedMultiplayer.takeTurn(googleApiClient, match.getMatchId(), manager.getGame().encodeHistory(),
                    manager.getGame().getInitialTurn() == Game.Side.BLACK ? "p_1" : "p_2");
        }
        manager.setCurrentMatch(match);
        // p_1 plays black. If the local player id, set on connect, is p_1's, this device plays
        // black, otherwise white; for a local p_2 the flags become black false and white true.
        boolean localIsBlack = match.getParticipant("p_1").getPlayer().getPlayerId().equals(manager.localPlayerId);
        manager.setPlayers(new Player2(Game.Side.BLACK, localIsBlack), new Player2(Game.Side.WHITE, !localIsBlack));
        startActivity(new Intent(this, GameActivity.class));
    }

    void loadMatches() {
        // Requests four turn statuses in one call; the response sorts the matches into invitation,
        // my-turn, their-turn and completed groups.
        Games.TurnBasedMultiplayer.loadMatchesByStatus(googleApiClient, new int[]{
                TurnBasedMatch.MATCH_TURN_STATUS_INVITED, TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN,
                TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN, TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE
        }).setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchesResult>() {
            @Override
            public void onResult(TurnBasedMultiplayer.LoadMatchesResult result) {
                // On failure, the rows already on screen stay as they are.
                if (result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) {
                    return;
                }
                GameManager manager = GameManager.peekInstance();
                LoadMatchesResponse matches = result.getMatches();
                // Each group is stored in the manager and then drawn into its own layout; only
                // invitation rows are accepted before they open.
                manager.updateInvitations(matches.getInvitations(), MainMenuActivity.this);
                manager.updateActiveMatches(matches.getMyTurnMatches());
                manager.updatePendingMatches(matches.getTheirTurnMatches());
                manager.updateLastUpdatedMatches(matches.getCompletedMatches());
                showMatches(R.id.layoutInvitations, manager.invitations, true);
                showMatches(R.id.layoutMyTurn, manager.activeMatches, false);
                showMatches(R.id.layoutTheirTurn, manager.pendingMatches, false);
                showMatches(R.id.layoutCompleted, manager.lastUpdatedMatches, false);
            }
        });
    }

    /**
     * Lists matches as rows of name, variant, status text and avatar. A tap opens the match,
     * accepting an invitation first.
     */
    private void showMatches(int layoutId, List<PlayerInfo> items, final boolean invitations) {
        LinearLayout layout = findViewById(layoutId);
        // Rows are cleared first, because this runs on every refresh (on resume and on each
        // sign-in update) and would otherwise stack duplicate rows.
        layout.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (final PlayerInfo item : items) {
            // Inflated without attaching, so the row gets the parent's layout params; it is added
            // at the end of the loop.
            View row = inflater.inflate(R.layout.match_item, layout, false);
            ((TextView) row.findViewById(R.id.textViewName)).setText(
                    item.name != null ? item.name : getString(R.string.opponent_name));
            ((TextView) row.findViewById(R.id.textViewVariant)).setText(
                    GameManager.peekInstance().getVariantName(this, item.rank));
            ((TextView) row.findViewById(R.id.textViewStatus)).setText(item.googleId);
            // The avatar arrives asynchronously; the default avatar drawable is passed as the
            // placeholder to show until then.
            final ImageView avatar = row.findViewById(R.id.imageViewAvatar);
            imageManager.loadImage(new ImageManager.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(Uri uri, Drawable drawable, boolean b) {
                    avatar.setImageDrawable(drawable);
                }
            }, item.photoUri, R.drawable.default_avatar);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An invitation is accepted using the item's locale value as its id and is
                    // then opened through openMatchCallback. Other rows load the match by that
                    // same value and open it only on STATUS_OK.
                    if (invitations) {
                        Games.TurnBasedMultiplayer.acceptInvitation(googleApiClient, item.locale)
                                .setResultCallback(openMatchCallback);
                    } else {
                        Games.TurnBasedMultiplayer.loadMatch(googleApiClient, item.locale)
                                .setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchResult>() {
                                    @Override
                                    public void onResult(TurnBasedMultiplayer.LoadMatchResult result) {
                                        if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                                            openMatch(result.getMatch());
                                        }
                                    }
                                });
                    }
                }
            });
            layout.addView(row);
        }
    }
}
