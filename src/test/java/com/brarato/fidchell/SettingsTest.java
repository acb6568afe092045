/*
 * Drives the settings screen through Robolectric and checks three things: that each setting's
 * dialog changes the value and the settings row shows it; that a simulated restart reads the saved
 * values back; and that volume keys step the game volume. The helpers open a row's dialog by its
 * fragment tag and read row texts and piece bitmaps, so the assertions compare what is on screen
 * with GameManager's statics and the saved preferences. The tests share the process-wide
 * GameManager state through the AppTestBase helpers.
 */
package com.brarato.fidchell;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {
    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps a settings row and returns the view of the dialog it opens. */
    private static View open(SettingsActivity activity, int rowId, String tag) {
        // The dialog fragment is only in the fragment manager after the queued work runs, so
        // idle(0) comes before the lookup by tag.
        activity.findViewById(rowId).performClick();
        idle(0);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag, dialog.getDialog().isShowing());
        return dialog.getView();
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Object picture(SettingsActivity activity, int id) {
        // Returns the Bitmap rather than the drawable, so that assertSame can check that the row
        // reuses the manager's own piece bitmap.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    // Think time, sound and pieces: each row's dialog changes the value, the row shows it, and a restart keeps it.
    @Test
    public void thinkTimeSoundAndPiecesChangeShowAndSurviveARestart() throws Exception {
        GameManager manager = manager();
        SettingsActivity activity = settings();
        assertTrue(texts(activity.getWindow().getDecorView()).containsAll(Arrays.asList(
                "Computer's time to think", "10 seconds", "Sound volume", "100%", "Pieces", "Language")));
        // Before any change, the white king row shows the PEARL set's bitmap.
        assertSame(manager.getPieceBitmapFor(GameManager.PieceSet.PEARL, Game.Cell.KING), picture(activity, R.id.imageViewPiecesWhiteKing));

        // Choosing the 30-second radio button must update the row text at once, with no further
        // idling.
        open(activity, R.id.viewAIThinkingTime, "think_time_selection").findViewById(R.id.radioButton30Seconds).performClick();
        assertEquals("30 seconds", text(activity, R.id.textViewAILimit));

        NumberPicker picker = open(activity, R.id.viewSound, "volume_selection").findViewById(R.id.numberPickerSeconds);
        assertEquals(100, picker.getValue());
        // Robolectric's NumberPicker does not fire its listener when the value is set, so the test
        // calls the stored listener directly, as a move from 100 to 53.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 100, 53);
        assertEquals("53%", text(activity, R.id.textViewSoundSetting));

        ViewGroup sets = open(activity, R.id.viewPieces, "pieces_selection").findViewById(R.id.layoutSets);
        // The pieces dialog lists exactly two sets, and the first is CLASSIC, as the black piece
        // bitmap then shows.
        assertEquals(2, sets.getChildCount());
        sets.getChildAt(0).performClick();
        assertSame(manager.getPieceBitmapFor(GameManager.PieceSet.CLASSIC, Game.Cell.BLACK), picture(activity, R.id.imageViewPiecesBlack));

        // A restart: the statics go back to their defaults and a new manager reads the preferences.
        setStatic(GameManager.class, "instance", null);
        // Puts the think time back to its 10-second default by hand, so the later 30000 can only
        // have come from the saved preferences.
        GameManager.thinkTime = 10000;
        resetApp();
        manager();
        assertEquals(30000, GameManager.thinkTime);
        assertEquals(GameManager.PieceSet.CLASSIC, GameManager.pieceSet);
        SettingsActivity restarted = settings();
        assertEquals("30 seconds", text(restarted, R.id.textViewAILimit));
        assertEquals("53%", text(restarted, R.id.textViewSoundSetting));
        // Reopening the dialog checks that the picker starts from the stored 53, not from 100.
        NumberPicker reopened = open(restarted, R.id.viewSound, "volume_selection").findViewById(R.id.numberPickerSeconds);
        assertEquals(53, reopened.getValue());
    }

    // Language: the choice is saved, settings relaunches itself, and screens created afterwards use that locale.
    @Test
    public void languageChoiceIsSavedAndAppliedToNewScreens() {
        manager();
        SettingsActivity activity = settings();
        ViewGroup languages = open(activity, R.id.viewLanguage, "language_selection").findViewById(R.id.layoutLanguages);
        // Seven language rows; index 2 must be German, so reordering the list breaks this test.
        assertEquals(7, languages.getChildCount());
        TextView german = languages.getChildAt(2).findViewById(R.id.textViewLanguageName);
        assertEquals("Deutsch", german.getText().toString());
        german.performClick();

        assertEquals("de", LocaleHelper.getSavedLanguage(app));
        // The relaunch uses FLAG_ACTIVITY_CLEAR_TOP, so the new settings screen replaces the old
        // one instead of stacking on it.
        assertTrue((shadowOf(activity).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // next consumes that started intent; the new screen's configuration must carry the saved
        // "de" locale.
        assertEquals("de", next(SettingsActivity.class).getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    // Volume keys on the game and settings screens change and store the volume and show the overlay for 3 s.
    @Test
    public void volumeKeysChangeStoreAndShowTheVolume() {
        manager();
        Robolectric.buildActivity(MainMenuActivity.class).setup().get().onPlayLocalClicked(null);
        GameActivity game = next(GameActivity.class);
        View overlay = game.findViewById(R.id.volumeLayout);
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        // Each key press moves the volume by 0.1: the default 1.0 drops to 0.9, and the new value
        // is stored under VOLUME in the FIDCHELL preferences.
        assertEquals(0.9f, GameManager.volume, 0.001f);
        assertEquals(0.9f, app.getSharedPreferences("FIDCHELL", 0).getFloat("VOLUME", -1), 0.001f);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay is expected to stay visible until 3000 ms have passed.
        idle(3000);
        assertEquals(View.GONE, overlay.getVisibility());

        SettingsActivity settings = settings();
        View settingsOverlay = settings.findViewById(R.id.volumeLayout);
        assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        // The settings screen starts from the stored 0.9, so one press down shows 80%.
        assertEquals("80%", text(settings, R.id.textViewSoundSetting));
        assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals(0.9f, app.getSharedPreferences("FIDCHELL", 0).getFloat("VOLUME", -1), 0.001f);
        assertEquals(View.VISIBLE, settingsOverlay.getVisibility());
        idle(3000);
        assertEquals(View.GONE, settingsOverlay.getVisibility());
        // Only at full game volume does the key raise the device's music stream; at 0 the row shows mute.
        AudioManager audio = (AudioManager) settings.getSystemService(Context.AUDIO_SERVICE);
        int device = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Up from 0.9 only brings the game volume to 1.0; the device stream stays unchanged.
        settings.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(device, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A second up at 1.0 leaves the game volume at 1 and raises the device music stream by one
        // step.
        settings.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(1f, GameManager.volume, 0f);
        assertEquals(device + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // From 1.0, ten presses reach 0; the eleventh checks that the volume does not go below
        // zero, and the row then shows "Muted".
        for (int i = 0; i < 11; i++) settings.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        assertEquals("Muted", text(settings, R.id.textViewSoundSetting));
    }
}
