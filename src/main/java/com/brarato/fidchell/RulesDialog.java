/*
 * Shows the game rules from the dialog_rules layout in an AlertDialog with a single close button.
 */
package com.brarato.fidchell;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class RulesDialog extends DialogFragment {
    /**
     * Factory that attaches an empty argument bundle; the dialog reads no arguments.
     */
    public static RulesDialog newInstance() {
        Bundle args = new Bundle();
        RulesDialog fragment = new RulesDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        // Inflated with a null root because AlertDialog supplies the container for a custom view.
        builder.setView((getActivity()).getLayoutInflater().inflate(R.layout.dialog_rules, null));
        builder.setPositiveButton(getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the default state is saved; the dialog holds no fields of its own.
        super.onSaveInstanceState(savedInstanceState);
    }
}
