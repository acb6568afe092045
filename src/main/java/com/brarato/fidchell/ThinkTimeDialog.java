/*
 * Lets the user pick the AI's maximum thinking time from five radio buttons and reports the choice
 * in milliseconds to a listener, with -1 for unlimited. The button matching GameManager.thinkTime
 * is checked when the view is built. Each click goes through onThinkTimeChecked, which reports at
 * once, and the close button only dismisses.
 */
package com.brarato.fidchell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog for selecting maximum thinking time of AI within a time limited game.
 */
public class ThinkTimeDialog extends DialogFragment {
    public interface ThinkTimeListener {
        void onTimeSelected(long time);
    }

    ThinkTimeListener listener;

    /**
     * Maps the clicked button to its time: 5000, 10000, 30000 or 60000 ms, or -1 for unlimited.
     * Nothing is reported for an unchecked button or an unknown id, and the listener must be set
     * first because it is not null-checked.
     */
    public void onThinkTimeChecked(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        switch (view.getId()) {
            case R.id.radioButton30Seconds:
                if (checked)
                    listener.onTimeSelected(30000);
                break;
            case R.id.radioButton60Seconds:
                if (checked)
                    listener.onTimeSelected(60000);
                break;
            case R.id.radioButtonUnlimited:
                if (checked)
                    listener.onTimeSelected(-1);
                break;
            case R.id.radioButton5Seconds:
                if (checked)
                    listener.onTimeSelected(5000);
                break;
            case R.id.radioButton10Seconds:
                if (checked)
                    listener.onTimeSelected(10000);
                break;

        }
    }


    void setListener(ThinkTimeListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View v;

        v = inflater.inflate(R.layout.think_time_dialog, container, false);
        getDialog().setTitle(R.string.thinking_time_dialog_hint);
        // Closing neither reports nor changes the time, because each click has already been
        // reported.
        v.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // These are click listeners rather than check-change listeners, so the setChecked calls
        // below report nothing while the view is built.
        v.findViewById(R.id.radioButton10Seconds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onThinkTimeChecked(view);
            }
        });

        v.findViewById(R.id.radioButton5Seconds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onThinkTimeChecked(view);
            }
        });

        v.findViewById(R.id.radioButton30Seconds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onThinkTimeChecked(view);
            }
        });

        v.findViewById(R.id.radioButton60Seconds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onThinkTimeChecked(view);
            }
        });


        v.findViewById(R.id.radioButtonUnlimited).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onThinkTimeChecked(view);
            }
        });

        // Preselects the stored time; a value other than the five listed leaves every button
        // unchecked.
        if (GameManager.thinkTime == -1) {
            ((RadioButton) v.findViewById(R.id.radioButtonUnlimited)).setChecked(true);
        }

        if (GameManager.thinkTime == 5000) {
            ((RadioButton) v.findViewById(R.id.radioButton5Seconds)).setChecked(true);
        }

        if (GameManager.thinkTime == 10000) {
            ((RadioButton) v.findViewById(R.id.radioButton10Seconds)).setChecked(true);
        }

        if (GameManager.thinkTime == 30000) {
            ((RadioButton) v.findViewById(R.id.radioButton30Seconds)).setChecked(true);
        }

        if (GameManager.thinkTime == 60000) {
            ((RadioButton) v.findViewById(R.id.radioButton60Seconds)).setChecked(true);
        }


        return v;
    }
}
