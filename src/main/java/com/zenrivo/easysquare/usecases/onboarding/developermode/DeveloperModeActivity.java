/*
 * Edits two entries in the default shared preferences: the user server string and the cache flag.
 * It loads both into the form in onCreate and writes both back on save, then reopens onboarding.
 */
package com.zenrivo.easysquare.usecases.onboarding.developermode;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenrivo.easysquare.BaseActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;

/**
 * Developer settings: the server URL ("userserver", empty = built-in server) and the use of the
 * local cache ("usecache").
 */
public class DeveloperModeActivity extends BaseActivity {
    private EditText serverInput;
    private CheckBox cacheCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer_mode);
        // Both methods use the app-wide default preferences, so other code reading "userserver"
        // and "usecache" sees these values.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        serverInput = findViewById(R.id.edittext_developer_server);
        cacheCheck = findViewById(R.id.check_developer_cache);
        // A missing key shows as an empty field, and the cache checkbox starts checked.
        serverInput.setText(preferences.getString("userserver", ""));
        cacheCheck.setChecked(preferences.getBoolean("usecache", true));
    }

    public void saveClicked(View view) {
        // The server text is trimmed, so input of only spaces is saved as an empty string. apply()
        // writes in the background without blocking.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putString("userserver", serverInput.getText().toString().trim())
                .putBoolean("usecache", cacheCheck.isChecked())
                .apply();
        // Onboarding is reopened and this screen closes instead of returning to the previous one.
        startActivityWithoutAnimation(IntentUtils.getOnBoardingActivityIntent(null));
        finish();
    }
}
