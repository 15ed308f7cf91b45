/*
 * Base for the app's non-MVP activities, sharing a MainViewModel that holds connectivity, the
 * entry URI and the account manager. While the activity is resumed, a receiver listens for
 * connectivity broadcasts and calls connectionChanged only when the connected state flips. onPause
 * clears the entry URI and unregisters the receiver. A back press from the task root needs a
 * double tap to exit. Otherwise it follows a backjump link from the entry URI when one is present,
 * or goes back with a slide-right animation. An unsupported device language is replaced in the
 * same way as in MVPBaseActivity.
 */
package com.zenrivo.easysquare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.snackbar.Snackbar;
import com.zenrivo.easysquare.usecases.common.DialogManager;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.ConnectivityUtil;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.NetworkChangeReceiver;
import com.zenrivo.easysquare.viewmodel.MainViewModel;
import com.zenrivo.easysquare.viewmodel.PermissionsViewModel;

import java.util.Locale;

public abstract class MainActivity extends AppCompatActivity {
    /**
     * backPressCount and timeStamp drive the double-press exit in exitAppTask; timeStamp is the
     * epoch time in milliseconds when the close toast was last shown.
     */
    private int backPressCount = 0;
    private long timeStamp;
    public MainViewModel mainViewModel;
    protected Snackbar snackbar;
    /**
     * Registered in onResume and unregistered in onPause, so connectivity updates only arrive
     * while this activity is resumed.
     */
    BroadcastReceiver broadcastReceiver = new NetworkChangeReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            // The previous state is read first so that connectionChanged fires only on a real
            // transition, not on every broadcast.
            boolean oldConnected = mainViewModel.hasConnectivity();
            mainViewModel.setHasConnectivity(ConnectivityUtil.isConnectedToNetwork(context));
            if (mainViewModel.hasConnectivity() != oldConnected) {
                connectionChanged();
            }
        }
    };

    /**
     * Empty hook that subclasses override; the receiver calls it whenever the connected state
     * changes.
     */
    protected void connectionChanged() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same resource sets isTablet in EasysquareApplication, so a device that counts as a
        // phone is locked to portrait here.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Activity-scoped, so the view model survives rotation, but the entry URI is still read
        // again from the intent on each onCreate.
        mainViewModel = ViewModelProviders.of(this).get(MainViewModel.class);
        // Save the entry uri, used eg. for going back.
        mainViewModel.setEntryUri(getIntent().getData());
        mainViewModel.setAccountManager(ESQAccountManager.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        initDeviceLanguage();
        addReceiver();
        // Clears the navigating flag each time the activity returns to the foreground.
        mainViewModel.setNavigating(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With the entry URI cleared, a back press after this pause takes the plain back path
        // instead of a backjump, unless onCreate runs again.
        mainViewModel.setEntryUri(null);
        removeReceiver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            return;
        }

        PermissionsViewModel viewModel = ViewModelProviders.of(this).get(PermissionsViewModel.class);
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                viewModel.addPermissions(permissions[i]);
            }
        }
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void addReceiver() {
        if (broadcastReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            // Listens both to the system connectivity action and to an app-specific action string.
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction("promos.easysquare.CONNECTION_CHANGE");
            this.registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    private void removeReceiver() {
        if (this.broadcastReceiver != null) {
            // Must stay paired with registerReceiver in onResume, because Android throws
            // IllegalArgumentException when unregistering a receiver that is not registered.
            this.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Updates connectivity in the view model directly, so connectionChanged is not called from
     * here.
     */
    protected void checkConnectivity(View view) {
        mainViewModel.setHasConnectivity(ConnectivityUtil.isConnectedToNetwork(this));
    }

    private void initDeviceLanguage() {
        if (!isDeviceLanguageSupported()) {
            String language = BuildConfig.allowedLanguages[0];
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    private boolean isDeviceLanguageSupported() {
        String deviceLang = Locale.getDefault().getLanguage();

        for (int i = 0; i < BuildConfig.allowedLanguages.length; i++) {
            if (BuildConfig.allowedLanguages[i].equals(deviceLang)) {
                return true;
            }
        }

        return false;
    }

    public void showBasicDialog(DialogInterface.OnClickListener okClickedListener, int message) {
        DialogManager.showBasicDialog(this, okClickedListener, message);
    }

    public void showBasicDialog(DialogInterface.OnClickListener okClickedListener, String message) {
        DialogManager.showBasicDialog(this, okClickedListener, message);
    }

    public void startActivityForwardAnimation(Intent intent) {
        startActivity(intent);
        // A forward transition slides the new screen in from the right; the back variant below
        // mirrors it.
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    public void startActivityBackAnimation(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    public void startActivityWithoutAnimation(Intent intent) {
        startActivity(intent);
        // Passing 0 for both animations turns off the transition for this start.
        overridePendingTransition(0, 0);
    }

    /**
     * When the activity is not the task root: an entry URI with a backjump parameter goes to its
     * URL, or falls back to a plain back if no URL can be read from it; without such a parameter
     * it is a plain back with the slide-right animation.
     */
    @Override
    public void onBackPressed() {
        // If activity is from task, close task or show message
        if (this.isTaskRoot()) {
            exitAppTask();
        } else {
            if (mainViewModel.getEntryUri() != null) {
                boolean hasBackjumpLink = ESQLinkUtil.hasEntryUriBackjumpParameter(mainViewModel.getEntryUri());

                if (hasBackjumpLink) {
                    String url = ESQLinkUtil.getBackJumpUrlString(mainViewModel.getEntryUri());
                    if (url != null) {
                        // This activity is not finished here, so it stays in the back stack under
                        // the started one.
                        startActivity(ESQLinkUtil.getNavigationIntent(url, null));
                    } else {
                        super.onBackPressed();
                        this.overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                    }
                    return;
                }
            }
            super.onBackPressed();
            this.overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        }
    }

    /**
     * Example: the first press at t=0 raises the count to 1 (more than 2000 ms since timeStamp),
     * shows the toast and sets timeStamp to 0; a second press at t=1500 gives 2 and closes via
     * super.onBackPressed; a second press at t=2500 instead resets the count to 1 and shows the
     * toast again.
     */
    protected void exitAppTask() {
        backPressCount++;
        if (System.currentTimeMillis() - timeStamp > 2000) {
            backPressCount = 1;
        }

        switch (backPressCount) {
            case 0:
                break;
            case 1:
                timeStamp = System.currentTimeMillis();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.general_closeapp), Toast.LENGTH_SHORT).show();
                break;
            default:
                super.onBackPressed();
        }
    }
}
