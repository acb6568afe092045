/*
 * Checks the consent dialog that a main menu shows when no choice is stored, and the ad banner of
 * the game screen. The dialog is found by its fragment tag. Each choice is stored in the "ADS"
 * shared preferences and read back with ConsentDialog.getNpaValue. The banner text of a game
 * screen shows that value together with the ad unit for its kind of game, and Billing's test
 * purchase flag hides the banner.
 */
package com.brarato.fidchell;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.vending.billing.Billing;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.gdpr.ConsentDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConsentAndAdsTest extends AppTestBase {
    private MainMenuActivity menu() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // idle(0) runs what is already queued on the main looper, so work posted during setup,
        // such as showing the dialog, is done before callers look for it.
        idle(0);
        return menu;
    }

    private static ConsentDialog consent(MainMenuActivity menu) {
        // Returns null when no fragment with the tag is attached, which is how the tests tell that
        // the dialog has closed or was never shown.
        return (ConsentDialog) menu.getSupportFragmentManager().findFragmentByTag("consent");
    }

    /** Opens a game from the menu (against the computer or two players) and returns its banner texts. */
    private List<String> banner(boolean computer) {
        MainMenuActivity menu = menu();
        if (computer) menu.onPlayComputerClicked(null); else menu.onPlayLocalClicked(null);
        GameActivity game = next(GameActivity.class);
        FrameLayout ads = game.findViewById(R.id.adLayout);
        // An ad layout that is not visible counts as no banner, so a bought game yields an empty
        // list.
        return ads.getVisibility() == View.VISIBLE ? texts(ads) : Collections.emptyList();
    }

    // First menu start asks for consent; each button stores its choice and closes, and the dialog does not come back.
    @Test
    public void consentButtonsStoreTheChoiceAndTheDialogDoesNotComeBack() {
        manager();
        int[] buttons = {R.id.button_pa, R.id.button_npa};
        // Paired with the buttons by index: the first button stores "0", the second stores "1".
        String[] values = {"0", "1"};
        for (int i = 0; i < 2; i++) {
            // Clearing the preferences removes the earlier round's choice, so the new menu asks
            // again; commit writes before the menu is built.
            app.getSharedPreferences("ADS", 0).edit().clear().commit();
            MainMenuActivity menu = menu();
            ConsentDialog dialog = consent(menu);
            assertTrue(dialog.getDialog().isShowing());
            assertTrue(texts(dialog.getView()).contains(menu.getString(R.string.introduction)));
            dialog.getView().findViewById(buttons[i]).performClick();
            idle(0);
            assertEquals(values[i], ConsentDialog.getNpaValue(app));
            assertNull(consent(menu));
            // A menu built after the choice is stored shows no dialog.
            assertNull(consent(menu()));
        }
    }

    // The provider button shows and hides the list from assets/providers.txt; the purchase button says nothing was bought.
    @Test
    public void providerListTogglesAndPurchaseReportsNothingBought() {
        manager();
        MainMenuActivity menu = menu();
        View view = consent(menu).getView();
        View scroll = view.findViewById(R.id.providerScroll);
        assertEquals(View.GONE, scroll.getVisibility());
        view.findViewById(R.id.button_list_providers).performClick();
        assertEquals(View.VISIBLE, scroll.getVisibility());
        ViewGroup providers = view.findViewById(R.id.providers);
        assertEquals(1, providers.getChildCount());
        assertEquals("Google AdMob", ((TextView) providers.getChildAt(0).findViewById(R.id.titleProvider)).getText().toString());
        assertEquals("https://policies.google.com/technologies/ads",
                ((TextView) providers.getChildAt(0).findViewById(R.id.urlProvider)).getText().toString());
        view.findViewById(R.id.button_list_providers).performClick();
        assertEquals(View.GONE, scroll.getVisibility());

        view.findViewById(R.id.button_iap).performClick();
        // Billing was set to not purchased before the test, so the purchase button only reports
        // that, and the dialog stays open.
        assertEquals(menu.getString(R.string.iap_not_bought), ShadowToast.getTextOfLatestToast());
        assertTrue(consent(menu).getDialog().isShowing());
    }

    // The game screen shows a banner with the consent choice, its own unit per kind of game, and none once ads are bought.
    @Test
    public void gameScreenShowsTheBannerOfItsKindOfGameUnlessBought() {
        manager();
        consent(menu()).getView().findViewById(R.id.button_pa).performClick();
        // The computer game and the two-player game each show their own unit, both with npa=0 from
        // the first button.
        assertEquals(Arrays.asList("Ad " + AdBanners.adUnitIdA + " npa=0"), banner(true));
        assertEquals(Arrays.asList("Ad " + AdBanners.adUnitIdB + " npa=0"), banner(false));
        Billing.setPurchasedForTest(true);
        assertTrue(banner(true).isEmpty());
        assertTrue(banner(false).isEmpty());
    }
}
