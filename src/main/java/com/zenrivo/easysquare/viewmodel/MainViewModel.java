/*
 * Keeps plain mutable state for the main screen in a ViewModel, so it outlives configuration
 * changes of the activity that owns it. Each field has only a getter and a setter, with no checks
 * and no change notification, so callers read and write the values directly.
 */
package com.zenrivo.easysquare.viewmodel;

import android.net.Uri;

import androidx.lifecycle.ViewModel;

import com.zenrivo.easysquare.user.ESQAccountManager;

/**
 * State shared by every MainActivity: the entry link, the connectivity flag, the account manager
 * and whether a navigation is under way.
 */
public class MainViewModel extends ViewModel {
    private Uri entryUri;
    private ESQAccountManager accountManager;
    /**
     * Starts true, so the screen counts as online until a caller reports otherwise through
     * setHasConnectivity.
     */
    private boolean hasConnectivity = true;
    private boolean navigating;

    public Uri getEntryUri() {
        return entryUri;
    }

    public void setEntryUri(Uri entryUri) {
        this.entryUri = entryUri;
    }

    public ESQAccountManager getAccountManager() {
        return accountManager;
    }

    public void setAccountManager(ESQAccountManager accountManager) {
        this.accountManager = accountManager;
    }

    public boolean hasConnectivity() {
        return hasConnectivity;
    }

    public void setHasConnectivity(boolean hasConnectivity) {
        this.hasConnectivity = hasConnectivity;
    }

    public boolean isNavigating() {
        return navigating;
    }

    public void setNavigating(boolean navigating) {
        this.navigating = navigating;
    }
}
