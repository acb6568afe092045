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
        NumberPicker numberPickerSeconds = (NumberPicker) v.findViewById(R.id.numberPickerSeconds);
        numberPickerSeconds.setMinValue(0);
        numberPickerSeconds.setMaxValue(100);
        numberPickerSeconds.setValue(Math.round(GameManager.volume * 100f));
        numberPickerSeconds.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                // i1 is the new value, e.g. 35 becomes 0.35; reported on every step and requires
                // setListener first. The dialog does not set GameManager.volume itself.
                listener.onVolumeChanged((float) i1 / 100f);
            }
        });

        return v;
    }
}
