package com.brarato.fidchell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

/**
 * dialog for setting sound volume.
 */
public class VolumeDialog extends DialogFragment {
    public interface VolumeListener {
        void onVolumeChanged(float value);
    }
    VolumeListener listener;

    void setListener(VolumeListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View v = inflater.inflate(R.layout.volume_dialog, container, false);
        getDialog().setTitle(R.string.volume_dialog_title);
        v.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Picker shows game volume as 0 to 100, rounded to the nearest whole percent.
        NumberPicker volumePicker = v.findViewById(R.id.numberPickerSeconds);
        volumePicker.setMinValue(0);
        volumePicker.setMaxValue(100);
        volumePicker.setValue(Math.round(GameManager.volume * 100f));
        volumePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                // The new value in percent, e.g. 35 becomes 0.35; reported on every step and
                // requires setListener first. The dialog does not set GameManager.volume itself.
                listener.onVolumeChanged(newValue / 100f);
            }
        });

        return v;
    }
}
