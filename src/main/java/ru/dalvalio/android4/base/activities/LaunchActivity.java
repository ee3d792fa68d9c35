/*
 * Acts as the entry screen that decides where the app opens. It goes to the login/registration
 * pager when either the stored login or the stored password is empty, and to the hero pager
 * otherwise. Any launch extras are forwarded, and the entry activity then finishes so it does not
 * remain on the back stack.
 */
package ru.dalvalio.android4.base.activities;

import app.achievements.DalvalioApp;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class LaunchActivity extends AppCompatActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchIntent = getIntent();

        // When the task is only being brought to the front, the existing screens are already
        // there, so this launcher closes without starting another one.
        if(launchIntent != null && (launchIntent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish(); return;
        }

        DalvalioApp app = (DalvalioApp) DalvalioApp.getContext();
        final Class activity;

        if(app.preferences.getLogin().isEmpty() || app.preferences.getPassword().isEmpty()) {
            activity = LoginTabsPager.class;
        } else activity = HeroTabsPager.class;

        Intent intent = new Intent(this, activity);

        if(launchIntent != null) {
            Bundle extras = launchIntent.getExtras();
            if(extras != null) intent.putExtras(extras);
        }

        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target at the top of the
        // task and removes any activities above it, instead of stacking a duplicate.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent); finish();
    }
}
