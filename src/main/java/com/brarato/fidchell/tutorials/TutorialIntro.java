/*
 * Shows the first-start introduction; its button records the INTRO tutorial as shown, opens the
 * main menu and closes this screen.
 */
package com.brarato.fidchell.tutorials;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brarato.fidchell.GameManager;
import com.brarato.fidchell.LocaleActivity;
import com.brarato.fidchell.MainMenuActivity;
import com.brarato.fidchell.R;

/**
 * Introduction shown on the first start, until its button records it as shown.
 */
public class TutorialIntro extends LocaleActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_intro);
    }

    public void onDoneClicked(View view) {
        GameManager.getInstance(getApplicationContext()).markTutorialShown(this, "INTRO");
        // The tutorial is marked before leaving, and finish removes this screen so Back from the
        // menu does not return here.
        startActivity(new Intent(this, MainMenuActivity.class));
        finish();
    }
}
