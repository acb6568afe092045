package com.brarato.fidchell;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * class responsible for handling volume up and down.
 * displays the volume level for a short time.
 */
public class VolumeOverlay {
    /**
     * view showing device volume and game volume.
     */
    VolumeView volumeView;
    /**
     * text label showing volume.
     */
    TextView volumeText;
    /**
     * layout containing the volume display.
     */
    LinearLayout volumeLayout;

    /**
     * runnable hiding the volume display again.
     */
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (volumeLayout != null) {
                volumeLayout.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Created without a Looper argument, so it binds to the constructing thread, which must have
     * one.
     */
    Handler handler = new Handler();

    /**
     * created via parent activity.
     *
     * @param activity parent activity
     */
    public VolumeOverlay(AppCompatActivity activity) {
        // Hardware volume keys then act on the music stream while this activity is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public void updateVolumeDisplay(Context context) {
        // No-op until bindViews has found the views.
        if (volumeLayout != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            float devicevolume =
                    (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) /
                            (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeView.setLevels(devicevolume, GameManager.volume);
            volumeLayout.setVisibility(View.VISIBLE);
            // Shown percent multiplies device and game volume: stream 6 of 15 is 0.4, times 0.5
            // gives 20%; the cast truncates.
            volumeText.setText((int) (devicevolume * GameManager.volume * 100f) + "%");
            // Removing first restarts the 3-second timer, so the overlay stays until 3 s after the
            // last press.
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, 3000);
        }
    }

    public void bindViews(AppCompatActivity activity) {
        volumeView = activity.findViewById(R.id.volumeDisplay);
        volumeText = activity.findViewById(R.id.textVolume);
        volumeLayout = activity.findViewById(R.id.volumeLayout);
    }

    /**
     * handles volume key events
     * @param keyCode   key code
     */
    public boolean handleVolumeKey(Context context, int[] sounds, SoundPool soundPool, int keyCode, KeyEvent event) {
        int i;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Game volume moves in steps of 0.1, counted in whole percent so that float steps do
            // not drift (1 - 0.1 - 0.1 would be 0.79999995), clamped to 0..1.
            GameManager.volume = Math.round(GameManager.volume * 100f - 10f) / 100f;
            if (GameManager.volume < 0) {
                GameManager.volume = 0f;
            }
            context.getSharedPreferences("FIDCHELL", Context.MODE_PRIVATE).edit().putFloat("VOLUME", GameManager.volume).commit();
            if (sounds != null && soundPool != null) {
                for (i = 0; i < sounds.length; i++) {
                    soundPool.setVolume(sounds[i], GameManager.volume, GameManager.volume);
                }
            }
            updateVolumeDisplay(context);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Only once game volume is already at full does the device music stream rise, by a
            // tenth of its maximum but at least one step: max 15, current 6 gives 7.5, truncated
            // to 7.
            GameManager.volume = Math.round(GameManager.volume * 100f + 10f) / 100f;
            if (GameManager.volume > 1f) {
                GameManager.volume = 1f;
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (currentVolume < maxVolume) {
                    float increment = Math.max(1f, (float) maxVolume / 10f);
                    int next = (int) (currentVolume + increment);
                    if (next > maxVolume) next = maxVolume;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0);
                }
            }
            context.getSharedPreferences("FIDCHELL", Context.MODE_PRIVATE).edit().putFloat("VOLUME", GameManager.volume).commit();
            if (sounds != null && soundPool != null) {
                for (i = 0; i < sounds.length; i++) {
                    soundPool.setVolume(sounds[i], GameManager.volume, GameManager.volume);
                }
            }
            updateVolumeDisplay(context);
            return true;
        }
        // Other keys are left for the caller.
        return false;
    }
}
