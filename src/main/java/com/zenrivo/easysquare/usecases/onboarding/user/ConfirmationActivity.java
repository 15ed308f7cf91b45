/*
 * Shows the title, text and icon passed as extras. OK and Back both lead to a fresh onboarding
 * screen and close this one.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenrivo.easysquare.BaseActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.widget.IconTextView;

/**
 * Shows a result message: title, text and icon from the extras. OK leads back to onboarding.
 */
public class ConfirmationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation);
        String title = getIntent().getStringExtra(AppConstants.EXTRA_CONFIRMATION_TITLE);
        String text = getIntent().getStringExtra(AppConstants.EXTRA_CONFIRMATION_TEXT);
        String icon = getIntent().getStringExtra(AppConstants.EXTRA_CONFIRMATION_ICON);
        TextView titleView = findViewById(R.id.confirmation_title);
        titleView.setText(title);
        // A null or empty title removes the title view from the layout instead of leaving a blank
        // line.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.confirmation_text)).setText(text);
        IconTextView iconView = findViewById(R.id.confirmation_icon);
        // Without an icon extra, the icon from the layout stays.
        if (icon != null) {
            iconView.setIcon(icon);
        }
    }

    /**
     * The view argument is not used, which lets onBackPressed pass null.
     */
    public void okClicked(View view) {
        startActivityBackAnimation(IntentUtils.getOnBoardingActivityIntent(null));
        finish();
    }

    /**
     * Back never returns to the screen that opened the confirmation.
     */
    @Override
    public void onBackPressed() {
        okClicked(null);
    }
}
