/*
 * Has no form of its own: a dialog asks for confirmation. Confirming logs out the current account
 * and reopens onboarding; any other way of closing the dialog just finishes the activity.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.zenrivo.easysquare.BaseActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;

/**
 * Asks for confirmation, logs the current account out and returns to onboarding.
 */
public class LogoutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);
        // Cancelling with Back or a tap outside finishes the activity, just like the negative
        // button, so the empty screen never stays open.
        new AlertDialog.Builder(this)
                .setMessage(R.string.logout_question)
                .setPositiveButton(R.string.logout_label, (dialog, which) -> logout())
                .setNegativeButton(R.string.logout_cancel, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    /**
     * The logout comes before the new screen, so onboarding starts with no current account.
     */
    void logout() {
        mainViewModel.getAccountManager().logoutCurrentAccount();
        startActivityWithoutAnimation(IntentUtils.getOnBoardingActivityIntent(null));
        finish();
    }
}
