package com.android.vending.billing;

import android.app.Activity;

/**
 * Stand-in for the store's billing service. There is no store here: it answers unpaid, and only a
 * test's own call to setPurchasedForTest may change that.
 */
public final class Billing {
    private static boolean purchased;

    private Billing() {
    }

    /** Whether the product was bought. */
    public static boolean isPurchased(String productId) {
        return purchased;
    }

    /** Asks the store to buy the product; true when it is bought. Nothing is sold here. */
    public static boolean requestPurchase(Activity activity, String productId) {
        return purchased;
    }

    /** For tests only. */
    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }
}
