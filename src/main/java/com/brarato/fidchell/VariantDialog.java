/*
 * Lists the SIMPLE and ADVANCED game variants, each with a label and thumbnail from the
 * GameManager instance, inside a scrolling vertical layout. Tapping an entry reports its variant
 * to the listener, if one was set, and closes the dialog.
 */
package com.brarato.fidchell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog for choosing the game variant.
 * There are presently the simple and advanced game variants.
 */

public class VariantDialog extends DialogFragment {
    public interface VariantListener {
        void onVariantSelected(Game.Variant variant);
    }

    VariantListener listener;

    /**
     * Builds one tappable row; variant is final so that the click listener reports the variant
     * this row was built for.
     */
    private View createVariantView(ViewGroup parent, LayoutInflater inflater, final Game.Variant variant) {
        View llayout;
        llayout = inflater.inflate(R.layout.variant_item, parent, false);
        TextView tv = llayout.findViewById(R.id.textViewVariant);
        tv.setText(GameManager.peekInstance().getVariantLabel(getContext(), variant));
        ImageView iv = llayout.findViewById(R.id.imageViewVariant);
        iv.setImageResource(GameManager.peekInstance().thumbnailFor(variant));
        llayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onVariantSelected(variant);
                }
                dismiss();
            }
        });
        return llayout;
    }

    void setListener(VariantListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        getDialog().setTitle(R.string.variant_dialog_hint);

        // The layout is built in code and wrapped in a ScrollView so that the rows stay reachable
        // on short screens.
        ScrollView sv = new ScrollView(getContext());
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Rows appear in the order they are added here, and each additional variant needs its own
        // line.
        layout.addView(createVariantView(layout, inflater, Game.Variant.SIMPLE));
        layout.addView(createVariantView(layout, inflater, Game.Variant.ADVANCED));
        sv.addView(layout);
        return sv;
    }
}
