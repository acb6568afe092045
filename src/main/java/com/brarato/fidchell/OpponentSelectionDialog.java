/*
 * Shows a scrolling list with one row per computer opponent, in enum order, for the variant passed
 * as the int argument "variant". Each row takes its avatar, name, difficulty and win, draw and
 * loss counts from GameManager. A tap tells the listener, if one is set, and closes the dialog.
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
 * Dialog for choosing the computer opponent of a new game.
 * Each row shows the opponent's avatar, name, difficulty and the player's record against it in
 * the variant given by the "variant" argument.
 */
public class OpponentSelectionDialog extends DialogFragment {
    /**
     * Receives the opponent whose row was tapped.
     */
    public interface OpponentListener {
        void onOpponentSelected(AiPlayer.Opponent opponent);
    }

    OpponentListener listener;

    private View createOpponentView(ViewGroup parent, LayoutInflater inflater, Game.Variant variant,
                                    final AiPlayer.Opponent opponent) {
        GameManager manager = GameManager.peekInstance();
        View llayout = inflater.inflate(R.layout.opponent_item, parent, false);
        ImageView iv = llayout.findViewById(R.id.imageViewOpponent);
        iv.setImageResource(manager.avatarFor(opponent));
        TextView tv = llayout.findViewById(R.id.textViewOpponentName);
        tv.setText(manager.getOpponentName(getContext(), opponent));
        tv = llayout.findViewById(R.id.textViewDifficulty);
        tv.setText(manager.getDifficultyName(getContext(), opponent));
        // Builds the record for this variant and opponent in the order player wins, draws,
        // opponent wins, which is the order record_format consumes them.
        GameManager.AiRecord record = manager.getAiRecord(getContext(), variant, opponent);
        tv = llayout.findViewById(R.id.textViewRecord);
        tv.setText(getString(R.string.record_format, record.playerWins, record.draws, record.opponentWins));
        llayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, a tap only closes the dialog.
                if (listener != null) {
                    listener.onOpponentSelected(opponent);
                }
                dismiss();
            }
        });
        return llayout;
    }

    void setListener(OpponentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        getDialog().setTitle(R.string.opponent_dialog_hint);
        // The argument holds the variant's ordinal. getInt gives 0 for an absent key, which
        // selects the first variant, but the arguments bundle itself must exist.
        Game.Variant variant = Game.Variant.values()[getArguments().getInt("variant")];

        // A ScrollView holds a single vertical LinearLayout, so every opponent row stays reachable
        // when the list is taller than the dialog.
        ScrollView sv = new ScrollView(getContext());
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (AiPlayer.Opponent opponent : AiPlayer.Opponent.values()) {
            layout.addView(createOpponentView(layout, inflater, variant, opponent));
        }
        sv.addView(layout);
        return sv;
    }
}
