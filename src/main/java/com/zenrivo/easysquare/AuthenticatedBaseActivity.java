package com.zenrivo.easysquare;

import android.os.Bundle;

import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;

/**
 * Drawer activity that needs a logged-in account; without one it goes back to onboarding.
 */
public abstract class AuthenticatedBaseActivity extends DrawerActivity {
    protected ESQAccount account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = ESQAccountManager.getInstance().getCurrentAccount();
        if (account == null) {
            startActivity(IntentUtils.getOnBoardingActivityIntent(null));
            finish();
        }
    }
}
