/*
 * Base for Mosby MVP activities. It forces the first language in BuildConfig.allowedLanguages
 * whenever the device language is not in that list, and it records granted runtime permissions in
 * an activity-scoped PermissionsViewModel. The language check runs on every onResume, so a device
 * language change made while the app was in the background takes effect when the activity returns.
 */
package com.zenrivo.easysquare;

import android.content.pm.PackageManager;
import android.content.res.Configuration;

import androidx.lifecycle.ViewModelProviders;

import com.hannesdorfmann.mosby3.mvp.MvpActivity;
import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.viewmodel.PermissionsViewModel;

import java.util.Locale;

public abstract class MVPBaseActivity<V extends MvpView, P extends MvpPresenter<V>> extends MvpActivity<V, P> {

    @Override
    protected void onResume() {
        super.onResume();
        if (!isDeviceLanguageSupported()) {
            // Index 0 is the fallback language, so allowedLanguages must not be empty: an empty
            // array makes every language unsupported, and this index would then throw.
            String language = BuildConfig.allowedLanguages[0];
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty results array means the request was interrupted, so nothing is recorded.
        if (grantResults.length == 0) {
            return;
        }

        // Only granted permissions are added; a denial leaves the view model unchanged.
        PermissionsViewModel viewModel = ViewModelProviders.of(this).get(PermissionsViewModel.class);
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                viewModel.addPermissions(permissions[i]);
            }
        }
    }

    private boolean isDeviceLanguageSupported() {
        // Only the language code is compared, so de_DE and de_AT both match "de".
        String deviceLang = Locale.getDefault().getLanguage();

        for (int i = 0; i < BuildConfig.allowedLanguages.length; i++) {
            if (BuildConfig.allowedLanguages[i].equals(deviceLang)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts onboarding only when there is no current account; the method returns false either
     * way.
     */
    protected boolean fallBackToLandingActivityOnIllegalState() {
        if (ESQAccountManager.getInstance().getCurrentAccount() == null) {
            startActivity(IntentUtils.getOnBoardingActivityIntent(null));
        }

        return false;
    }
}
