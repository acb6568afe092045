/*
 * Shows one row per piece set, CLASSIC then PEARL, each previewing its black, white and king
 * bitmaps taken from the GameManager instance. Tapping a row reports that set to the listener, if
 * one was set, and closes the dialog; the choice is not stored here.
 */
package com.brarato.fidchell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog for selecting the piece set.
 */

public class PieceSetDialog extends DialogFragment {
    public interface PieceSetListener {
        void onSetSelected(GameManager.PieceSet set);
    }

    PieceSetListener listener;

    void setListener(PieceSetListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        LinearLayout v;
        LinearLayout innerLayout;
        ImageView iv;
        LinearLayout llayout;

        getDialog().setTitle(R.string.select_set_title);

        v = (LinearLayout) inflater.inflate(R.layout.set_dialog, container, false);
        innerLayout = v.findViewById(R.id.layoutSets);


        // Each row is inflated from set_layout with innerLayout as parent but not attached, then
        // added explicitly at the end of its block.
        llayout = (LinearLayout) inflater.inflate(R.layout.set_layout, innerLayout, false);
        iv = llayout.findViewById(R.id.imageViewBlack);
        // peekInstance must already hold a GameManager when the dialog is created, since every
        // preview bitmap comes from it.
        iv.setImageBitmap(GameManager.peekInstance().getPieceBitmapFor(GameManager.PieceSet.CLASSIC, Game.Cell.BLACK));
        iv = llayout.findViewById(R.id.imageViewWhite);
        iv.setImageBitmap(GameManager.peekInstance().getPieceBitmapFor(GameManager.PieceSet.CLASSIC, Game.Cell.WHITE));
        iv = llayout.findViewById(R.id.imageViewKing);
        iv.setImageBitmap(GameManager.peekInstance().getPieceBitmapFor(GameManager.PieceSet.CLASSIC, Game.Cell.KING));
        llayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener only skips the report; the dialog still closes.
                if (listener != null) {
                    listener.onSetSelected(GameManager.PieceSet.CLASSIC);
                }
                dismiss();
            }
        });
        innerLayout.addView(llayout);

        // Same steps as the classic row; another set would need its own copy of this block with
        // its own PieceSet value.
        llayout = (LinearLayout) inflater.inflate(R.layout.set_layout, innerLayout, false);
        iv = llayout.findViewById(R.id.imageViewBlack);
        iv.setImageBitmap(GameManager.peekInstance().getPieceBitmapFor(GameManager.PieceSet.PEARL, Game.Cell.BLACK));
        iv = llayout.findViewById(R.id.imageViewWhite);
        iv.setImageBitmap(GameManager.peekInstance().getPieceBitmapFor(GameManager.PieceSet.PEARL, Game.Cell.WHITE));
        iv = llayout.findViewById(R.id.imageViewKing);
        iv.setImageBitmap(GameManager.peekInstance().getPieceBitmapFor(GameManager.PieceSet.PEARL, Game.Cell.KING));
        llayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSetSelected(GameManager.PieceSet.PEARL);
                }
                dismiss();
            }
        });
        innerLayout.addView(llayout);

        return v;
    }

}
