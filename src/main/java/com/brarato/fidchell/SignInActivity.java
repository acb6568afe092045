package com.brarato.fidchell;

import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.Billing;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Base of the screens that use the Games service: builds the client, signs in and tells the
 * subclass when the sign-in state changes.
 */
public abstract class SignInActivity extends LocaleActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /** Product that removes the ad banners. */
    static final String REMOVE_ADS = "remove_ads";

    protected GoogleApiClient googleApiClient;
    /** Connect as soon as the screen starts. */
    protected boolean autoLogin;
    /** The purchase that removes the ads has been made. */
    protected boolean unlocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unlocked = Billing.isPurchased(REMOVE_ADS);
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Games.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (autoLogin && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    public boolean isSignedIn() {
        return googleApiClient != null && googleApiClient.isConnected();
    }

    @Override
    public void onConnected(Bundle bundle) {
        GameManager.getInstance(getApplicationContext()).localPlayerId =
                Games.Players.getCurrentPlayerId(googleApiClient);
        updateSignInUi();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("SignIn", "Connection failed");
        updateSignInUi();
    }

    /**
     * Shows the Games popups, such as unlocked achievements, over this screen.
     */
    public void updatePopupView() {
        Games.setViewForPopups(googleApiClient, getWindow().getDecorView());
    }

    public abstract void updateSignInUi();
}
