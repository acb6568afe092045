/*
 * Builds a tappable list of languages from the R.array.languages labels and reports the chosen
 * language code to the listener set through setListener. Labels and codes are paired by index, and
 * the dialog itself stores nothing and does not close on a tap.
 */
package com.brarato.fidchell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog for selecting language.
 */
public class LanguageDialog extends DialogFragment {
    public interface LanguageListener {
        void onLanguageSelected(String code);
    }

    LanguageListener listener;

    void setListener(LanguageListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        LinearLayout v;
        LinearLayout innerLayout;
        CharSequence[] languages;
        String[] languageCodes;
        TextView tv;

        getDialog().setTitle(R.string.select_language_title);

        v = (LinearLayout) inflater.inflate(R.layout.language_dialog, container, false);
        innerLayout = v.findViewById(R.id.layoutLanguages);

        languages = getResources().getTextArray(R.array.languages);
        // Code i belongs to label i, so this order must match the order of the entries in
        // R.array.languages.
        languageCodes = new String[]{"en", "fr", "de", "it", "pl", "ru", "es"};

        for (int i = 0; i < languages.length; i++) {
            // A final copy per row lets each click listener report its own code.
            final String language = languageCodes[i];
            LinearLayout llayout = (LinearLayout) inflater.inflate(R.layout.language_item, innerLayout, false);
            tv = llayout.findViewById(R.id.textViewLanguageName);
            tv.setText(languages[i]);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No null check here, so setListener must be called before the user taps a
                    // row.
                    listener.onLanguageSelected(language);
                }
            });
            innerLayout.addView(llayout);
        }
        return v;
    }
}
