package com.brarato.fidchell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

/**
 * Helper class for update application context to new languages.
 */

class LocaleHelper {

    /**
     * saves selected language to shared preferences.
     * @param code    language code
     */
    @SuppressLint("ApplySharedPref")
    public static void saveLanguage(Context context, String code) {
        SharedPreferences prefs = context.getSharedPreferences("LOCALE", Context.MODE_PRIVATE);
        // commit() writes before returning rather than in the background, hence the suppressed
        // lint hint.
        prefs.edit().putString("LOCALE", code).commit();
    }

    /**
     * gets saved language from shared preferences.
     * @return  language if set previously, default language otherwise
     */
    public static String getSavedLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("LOCALE", Context.MODE_PRIVATE);
        // Falls back to the device locale's language, e.g. "de", when nothing was saved.
        return prefs.getString("LOCALE", Locale.getDefault().getLanguage());
    }

    /**
     * loads saved language and applies them to context.
     * @param context   context to update
     * @return          updated context
     */
    public static Context applySavedLanguage(Context context) {
        String code = getSavedLanguage(context);
        Log.d("LANGUAGE", "Default code is supposed to be: " + code);
        return applyLanguage(context, code);
    }

    /**
     * saves the given language and applies it to the context.
     * @param context   context to update
     * @param code      language code
     * @return          updated context
     */
    public static Context applyLanguage(Context context, String code) {
        // Saved before parsing, so a code with more than two parts is stored yet leaves the
        // context unchanged.
        saveLanguage(context, code);

        Locale l;
        String[] parts = code.split("-");
        if (parts.length == 1) {
            l = new Locale(code);
        } else if (parts.length == 2) {
            l = new Locale(parts[0], parts[1]);
        } else {
            return context;
        }
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = new Configuration(resources.getConfiguration());
        // From API 17 a new context is returned and callers must use it; older versions update the
        // shared Resources in place and return the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(l);
            context = context.createConfigurationContext(conf);
        } else {
            // before API 17
            conf.locale = l;
            resources.updateConfiguration(conf, dm);
        }

        return context;
    }
}
