package com.brarato.fidchell;

import android.app.Activity;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.gdpr.ConsentDialog;

/**
 * Stand-in for the ad service's banners. No ad is fetched: a banner is a plain placeholder in the
 * given layout that shows its unit id and whether the request is non-personalised.
 */
public final class AdBanners {
    public static final String adUnitIdA = "banner-against-computer";
    public static final String adUnitIdB = "banner-two-players";
    public static final String adUnitIdC = "banner-online";

    private static final SparseArray<TextView> banners = new SparseArray<>();
    private static int nextId = 0;

    private AdBanners() {
    }

    /** Shows a banner of the unit in the layout and returns its id. */
    public static int addBanner(Activity activity, FrameLayout layout, String unitId) {
        TextView banner = new TextView(activity);
        banner.setText("Ad " + unitId + " npa=" + ConsentDialog.getNpaValue(activity));
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setTextColor(Color.BLACK);
        layout.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        int id = nextId++;
        banners.put(id, banner);
        return id;
    }

    /** A placeholder has nothing to pause; -1 stands for no banner. */
    public static void pauseBanner(int id) {
    }

    /** A placeholder has nothing to resume; -1 stands for no banner. */
    public static void resumeBanner(int id) {
    }

    /** Removes the banner from its layout; -1 stands for no banner. */
    public static void destroyBanner(int id) {
        TextView banner = banners.get(id);
        if (banner != null && banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        banners.remove(id);
    }
}
