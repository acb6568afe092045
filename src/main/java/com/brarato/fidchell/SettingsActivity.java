/*
 * Settings screen for search time, sound volume, piece set and language. Each row opens a dialog
 * whose listener writes the choice into GameManager, redraws the labels and stores the choice in
 * the private FIDCHELL preferences. refreshLabels reads back the current GameManager state to fill
 * the texts and piece images, and closes the screen if no piece bitmap is available. Volume keys
 * go through VolumeOverlay, and the sound label is refreshed when the overlay handles one.
 */
package com.brarato.fidchell;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

public class SettingsActivity extends LocaleActivity
{
    /**
     * Created in onCreate and used by onKeyDown to take volume key presses.
     */
    private VolumeOverlay keyHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar set just above, so it is available here.
        getSupportActionBar().setTitle(getString(R.string.settings_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        keyHandler=new VolumeOverlay(this);
        keyHandler.bindViews(this);

        (findViewById(R.id.viewAIThinkingTime)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ThinkTimeDialog dialog=new ThinkTimeDialog();
                dialog.setListener(new ThinkTimeDialog.ThinkTimeListener()
                {
                    @Override
                    public void onTimeSelected(long time)
                    {
                        // thinkTime is in milliseconds, with -1 meaning unlimited, as
                        // refreshLabels shows. AiPlayer copies it at the start of each search.
                        GameManager.thinkTime=time;
                        refreshLabels();
                        SharedPreferences prefs=getSharedPreferences("FIDCHELL",MODE_PRIVATE);
                        // commit writes the change before returning, so the write happens on the
                        // UI thread.
                        prefs.edit().putLong("THINK_TIME",time).commit();
                    }
                });
                dialog.show(getSupportFragmentManager(),"think_time_selection");
            }
        });

        (findViewById(R.id.viewSound)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                VolumeDialog dialog=new VolumeDialog();
                dialog.setListener(new VolumeDialog.VolumeListener()
                {
                    @Override
                    public void onVolumeChanged(float vol)
                    {
                        GameManager.volume=vol;
                        refreshLabels();
                        SharedPreferences prefs=getSharedPreferences("FIDCHELL",MODE_PRIVATE);
                        prefs.edit().putFloat("VOLUME",vol).commit();
                    }
                });
                dialog.show(getSupportFragmentManager(),"volume_selection");
            }
        });

        (findViewById(R.id.viewPieces)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                PieceSetDialog dialog=new PieceSetDialog();
                dialog.setListener(new PieceSetDialog.PieceSetListener()
                {
                    @Override
                    public void onSetSelected(GameManager.PieceSet set)
                    {
                        GameManager.peekInstance().setPieceSet(set);
                        refreshLabels();
                        SharedPreferences prefs=getSharedPreferences("FIDCHELL",MODE_PRIVATE);
                        // The set is stored by its enum ordinal, so reordering
                        // GameManager.PieceSet would change which set a saved value selects.
                        prefs.edit().putInt("SET",set.ordinal()).commit();
                    }
                });
                dialog.show(getSupportFragmentManager(),"pieces_selection");
            }
        });

        View languageButton = findViewById(R.id.viewLanguage);
        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                LanguageDialog dialog = new LanguageDialog();
                dialog.setListener(new LanguageDialog.LanguageListener() {
                    @Override
                    public void onLanguageSelected(String code)
                    {
                        // Relaunches this screen with its own intent. FLAG_ACTIVITY_CLEAR_TOP
                        // removes the activities above it so the settings screen is created again
                        // under the new language.
                        LocaleHelper.applyLanguage(SettingsActivity.this, code);

                        Intent intent = getIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        Log.d("Language", "Switching to locale " + code);

                    }
                });
                dialog.show(getSupportFragmentManager(), "language_selection");
            }
        });

        refreshLabels();
    }

    private void refreshLabels()
    {
        Bitmap blackPiece=GameManager.peekInstance().getPieceBitmap(Game.Cell.BLACK);

        // Without a bitmap for the current set the piece images cannot be shown, so the screen
        // closes instead.
        if (blackPiece == null)
        {
            finish();
            return;
        }

        // Volume is a fraction and is rounded to whole percent, as float steps such as 0.53f or
        // 1 - 0.1 - 0.1 fall just below it. Anything below 0.005 becomes 0 and shows the mute text.
        int volumeIndicator=Math.round(GameManager.volume*100);
        String volume;
        if (volumeIndicator == 0)
        {
            volume = getString(R.string.volume_mute);
        }
        else
        {
            volume = volumeIndicator + "%";
        }

        ((TextView)findViewById(R.id.textViewSoundSetting)).setText(volume);

        String tt;
        if (GameManager.thinkTime == -1)
        {
            tt = getString(R.string.settings_time_to_think_unlimited);
        }
        else
        {
            // Milliseconds become whole seconds by integer division, so 8000 gives 8 and 1500
            // gives 1. The same count picks the plural form.
            tt = getResources().getQuantityString(
                    R.plurals.think_time_seconds,
                    (int) (GameManager.thinkTime / 1000),
                    (int) (GameManager.thinkTime / 1000)
            );
        }

        ((TextView)findViewById(R.id.textViewAILimit)).setText(tt);

        ImageView ib=findViewById(R.id.imageViewPiecesBlack);
        ib.setImageBitmap(GameManager.peekInstance().getPieceBitmap(Game.Cell.BLACK));

        ib=findViewById(R.id.imageViewPiecesWhiteKing);
        // The white side uses two images, one for KING and one for WHITE cells.
        ib.setImageBitmap(GameManager.peekInstance().getPieceBitmap(Game.Cell.KING));

        ib=findViewById(R.id.imageViewPiecesWhiteShield);
        ib.setImageBitmap(GameManager.peekInstance().getPieceBitmap(Game.Cell.WHITE));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up arrow returns to the parent activity declared for this screen.
            NavUtils.navigateUpFromSameTask(SettingsActivity.this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // handleVolumeKey gets null for both view arguments here. When it reports the key as
        // handled, the sound label is refreshed and the key is consumed so the system does not
        // also act on it.
        if (keyHandler.handleVolumeKey(this, null, null, keyCode, event)) {
            refreshLabels();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
