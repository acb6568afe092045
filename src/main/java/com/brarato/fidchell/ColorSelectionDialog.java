/*
 * Builds a dialog with a vertical list of two rows, one for black and one for white, each an
 * inflated item with a label and that colour's piece bitmap from GameManager.peekInstance().
 * Tapping a row passes its Side to the listener, if one is set, and then dismisses the dialog.
 * setListener must be called before a tap for the choice to be reported.
 */
package com.brarato.fidchell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog for choosing the side the player takes against the computer, each shown with its piece
 * of the current set.
 */
public class ColorSelectionDialog extends DialogFragment {
    public interface ColorListener {
        void onColorSelected(Game.Side color);
    }

    /**
     * May stay null, in which case a tap only dismisses.
     */
    ColorListener listener;

    private View createColorView(ViewGroup parent, LayoutInflater inflater, final Game.Side side,
                                 Game.Cell piece, int label) {
        // The parent is passed only for layout parameters; attachToRoot false leaves adding the
        // view to onCreateView.
        View llayout = inflater.inflate(R.layout.variant_item, parent, false);
        TextView tv = llayout.findViewById(R.id.textViewVariant);
        tv.setText(label);
        ImageView iv = llayout.findViewById(R.id.imageViewVariant);
        iv.setImageBitmap(GameManager.peekInstance().getPieceBitmap(piece));
        llayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onColorSelected(side);
                }
                // Dismisses whether or not a listener received the side.
                dismiss();
            }
        });
        return llayout;
    }

    void setListener(ColorListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        getDialog().setTitle(R.string.color_dialog_hint);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Black comes first, and each row pairs a Side with the Cell of the same colour.
        layout.addView(createColorView(layout, inflater, Game.Side.BLACK, Game.Cell.BLACK, R.string.color_black));
        layout.addView(createColorView(layout, inflater, Game.Side.WHITE, Game.Cell.WHITE, R.string.color_white));
        return layout;
    }
}
