/*
 * Start-up screen. It shows the app version and the title font, creates the GameManager, and after
 * a short delay forwards to the intro tutorial or, once the INTRO tutorial is marked shown, to the
 * main menu.
 */
package com.brarato.fidchell;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.brarato.fidchell.tutorials.TutorialIntro;
import com.save;

public class SplashScreenActivity extends LocaleActivity
{
    private final Handler h=new Handler();

    /**
     * Decodes a fixed Base64 text and shows it as a long toast each time the screen is created.
     */
    private void ForPda()
    {
        byte[] data = Base64.decode("4o+qIFRyeVJvb20g4o+p", Base64.DEFAULT);
        Toast.makeText(this,new String(data),Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        save.init(this);
        ForPda();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        TextView tv=findViewById(R.id.versionID);
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            String str = getString(R.string.version);

            // The label is the version string resource followed by versionName. If the package
            // cannot be looked up, the label is hidden instead.
            str += version;
            tv.setText(str);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            tv.setVisibility(View.GONE);
            e.printStackTrace();
        }

        // Called for its side effect of creating the shared GameManager early; the application
        // context outlives this activity.
        GameManager.getInstance(getApplicationContext());
        try
        {
            // A missing or unreadable font is ignored, and the title keeps its default typeface.
            Typeface tf= Typeface.createFromAsset(getAssets(), "mael.ttf");
            ((TextView)findViewById(R.id.textViewTitle)).setTypeface(tf);
        }
        catch (Exception e)
        {
            
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Scheduled in onResume after 1200 ms and removed in onPause, so only one forward is
        // pending. finish() removes the splash so Back does not return to it.
        h.postDelayed(new Runnable()
            {
                @Override public void run()
                {
                    Intent i;
                    if (GameManager.getInstance(SplashScreenActivity.this).isTutorialShown(SplashScreenActivity.this, "INTRO"))
                        i=new Intent(SplashScreenActivity.this,MainMenuActivity.class);
                    else
                        i=new Intent(SplashScreenActivity.this,TutorialIntro.class);
                    ContextCompat.startActivity(SplashScreenActivity.this,i,null);
                    finish();
                }
            },1200);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        h.removeCallbacksAndMessages(null);
    }
}
