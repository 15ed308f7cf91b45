/*
 * Wraps one platform account of a fixed type and reads and writes its per-account values
 * (password, client, registration id, language, full name, Facebook flag, server URL) through the
 * shared AccountManager. Building an instance with a server URL registers the account, stores that
 * URL with it, and replaces all scheduled WorkManager work with one periodic SyncDataWorker for
 * this account. Server URLs come first from the user-server preference and otherwise from the
 * stored value, and the derived base URLs are cached per instance. Services and the profile live
 * only in memory on the object. updateAccountValues renames the account and keeps the stored
 * current-account preference in step.
 */
package com.zenrivo.easysquare.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.data.onboarding.Profile;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.workers.SyncDataWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ESQAccount {
    //Keys
    private static final String REG_ID = "REG_ID";
    /**
     * Each key names a user-data entry kept with the platform account, so two ESQAccount objects
     * for the same name see the same values.
     */
    private static final String IS_FACEBOOK_USER = "IS_FACEBOOK_USER";
    private static final String CLIENT = "CLIENT";
    private static final String SERVER_URL = "SERVER_URL";
    private static final String LANGUAGE_CODE = "LANGUAGE_CODE";
    private static final String FULL_NAME = "FULL_NAME";

    /**
     * One AccountManager shared by all instances, obtained from the application object when the
     * class is loaded.
     */
    private static final AccountManager accountManager =
            AccountManager.get(EasysquareApplication.getInstance());
    /**
     * Not final because updateAccountValues swaps it for an account with the new name.
     */
    private Account account;
    private List<EsqService> esqServices;
    private Profile profile;
    private String baseUrl;
    private String baseUrlWithAlias;

    private boolean mustChangePassword;

    /**
     * The name is lowercased with Locale.ROOT, so "User@X" and "user@x" map to the same platform
     * account. With a null baseServerUrl no work is scheduled and no server URL is stored.
     */
    public ESQAccount(final String accountId, String baseServerUrl) {
        this.account = new Account(accountId.toLowerCase(Locale.ROOT), "com.easysquare.live.immosupport");

        Bundle bundle = null;
        if (baseServerUrl != null) {

            // Cancels every WorkManager job in the app, not only this account's, before the new
            // periodic sync is queued.
            WorkManager.getInstance().cancelAllWork();

            bundle = new Bundle();
            bundle.putString(SERVER_URL, baseServerUrl);

            Constraints constraints =
                    new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

            Data inputData = new Data.Builder().putString(
                    SyncDataWorker.KEY_RESOURCE_URI, accountId).build();

            // Fifteen minutes is the shortest period WorkManager accepts for periodic work. The
            // tag and the unique work name are both the accountId as passed, which is what logout
            // cancels by.
            PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(SyncDataWorker.class, 15,
                    TimeUnit.MINUTES).setConstraints(constraints).setInputData(inputData).addTag(accountId).build();

            Timber.e("enqueueUniquePeriodicWork");
            WorkManager.getInstance().enqueueUniquePeriodicWork(accountId, ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest);
        }

        // When an account of this name and type already exists, the platform leaves it and its
        // stored data unchanged.
        accountManager.addAccountExplicitly(account, null, bundle);
    }

    static ESQAccount fromAccountID(String accountId) {
        return new ESQAccount(accountId, APIConstants.currentEasysquareServerUrl());
    }

    public String getUsername() {
        return account.name;
    }

    public void setPassword(String password) {
        accountManager.setPassword(account, password);
    }

    public String getClient() {
        return accountManager.getUserData(account, CLIENT);
    }

    public void setClient(String client) {
        accountManager.setUserData(account, CLIENT, client);
    }

    public String getAccountId() {
        return account.name;
    }

    /**
     * The user server from the preferences if set, otherwise the server url stored with the account
     *
     * @return url of server
     */
    public String getAuthenticationServerUrl() {

        final Context appContext = EasysquareApplication.getInstance().getBaseContext();

        String userServer = PreferenceManager.getDefaultSharedPreferences(appContext).getString
                (AppConstants.PREFERENCES_USERSERVER, null);

        return ((!TextUtils.isEmpty(userServer)) ? userServer : accountManager.getUserData(account,
                SERVER_URL));
    }

    /**
     * Extracts scheme, host and port of the authentication server url
     *
     * @return socket of server
     */
    public String getBaseServerUrl() {
        // Computed once per instance, so a later change to the user-server preference is not
        // picked up by this object. Uri.getPort returns -1 when the URL names no port, so only an
        // explicit port such as 8443 adds ":8443".
        if (baseUrl == null) {
            final String authenticationServerUrl = getAuthenticationServerUrl();
            Uri uri = Uri.parse(authenticationServerUrl);
            baseUrl = uri.getScheme() + "://" + uri.getHost();
            if (uri.getPort() != -1) {
                baseUrl = baseUrl + ":" + Uri.parse(authenticationServerUrl).getPort();
            }
        }
        return baseUrl;
    }

    public void setIsFacebookUser(boolean isFacebookUser) {
        accountManager.setUserData(account, IS_FACEBOOK_USER, String.valueOf(isFacebookUser));
    }

    public boolean isFacebookUser() {
        return Boolean.parseBoolean(accountManager.getUserData(account, IS_FACEBOOK_USER));
    }

    /**
     * Same as getBaseServerUrl but also keeps the first path segment: a path of "/x/y" adds "/x",
     * and an empty path adds nothing.
     */
    public String getBaseServerUrlWithAlias() {
        if (baseUrlWithAlias == null) {
            final String authenticationServerUrl = getAuthenticationServerUrl();
            Uri uri = Uri.parse(authenticationServerUrl);
            baseUrlWithAlias = uri.getScheme() + "://" + uri.getHost();
            if (uri.getPort() != -1) {
                baseUrlWithAlias = baseUrlWithAlias + ":" + Uri.parse(authenticationServerUrl).getPort();
            }

            if (uri.getPathSegments().size() > 0)
                baseUrlWithAlias = baseUrlWithAlias + "/" + uri.getPathSegments().get(0);
        }
        return baseUrlWithAlias;
    }

    public String getOnlinePassword() {
        return accountManager.getPassword(account);
    }

    /**
     * A stored password of null gives false; a null argument throws instead.
     */
    public boolean isPasswordValid(String password) {
        return password.equals(accountManager.getPassword(account));
    }

    public String getRegId() {
        return accountManager.getUserData(account, REG_ID);
    }

    public void setRegId(String regId) {
        accountManager.setUserData(account, REG_ID, regId);
    }

    /**
     * Created lazily and the same list is always returned, so callers fill and change it in place.
     */
    @NonNull
    public List<EsqService> getEsqServices() {
        if (esqServices == null) {
            esqServices = new ArrayList<>();
        }
        return esqServices;
    }

    /**
     * Returns the id of the first service whose XU class matches, or null if none does.
     */
    public String getServiceIdForXUClassId(@NonNull String xuid) {
        for (EsqService service : getEsqServices()) {
            if (Objects.equals(xuid, service.getXuClass())) {
                return service.getServiceId();
            }
        }
        return null;
    }

    /**
     * Looks up a service of this account by its id
     *
     * @param serviceId given service id
     * @return the matching service, or null
     */
    public EsqService getService(String serviceId) {
        for (EsqService esqService : getEsqServices()) {
            if (Objects.equals(esqService.getServiceId(), serviceId)) {
                return esqService;
            }
        }

        return null;
    }

    /**
     * Kept only in memory on this object, not in the AccountManager.
     */
    public void setMustChangePassword(boolean mustChangePassword) {
        this.mustChangePassword = mustChangePassword;
    }

    public Profile getProfile() {
        // When no profile is set, a new empty Profile is returned on every call and not stored, so
        // edits to it are lost.
        return profile == null ? new Profile() : profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public String getFullName() {
        String savedFullName = accountManager.getUserData(account,FULL_NAME);
        // A missing entry reads as an empty string, never null.
        return savedFullName != null ? savedFullName : "";
    }

    public void setFullName(String fullName){
        accountManager.setUserData(account, FULL_NAME, fullName);
    }

    public boolean isDemoAccount() {
        // The match ignores case, and an empty name on either side never counts as the demo user.
        return Utils.areBothStringsNotEmptyAndEqualIgnoreCase(account.name, EasysquareApplication.getInstance().getString(R.string.demoUser));
    }

    public String getLanguageCode() {
        return accountManager.getUserData(account, LANGUAGE_CODE);
    }

    public void setLanguageCode(String languageCode) {
        accountManager.setUserData(account, LANGUAGE_CODE, languageCode);
    }

    /**
     * renameAccount runs asynchronously. The preference check must use the old name, so it comes
     * before the account field is replaced. The onlinePassword argument is not used here.
     */
    public void updateAccountValues(String mail, String onlinePassword) {
        accountManager.renameAccount(account, mail.toLowerCase(Locale.ROOT), null, null);
        // the renamed account is used from now on, also as the stored current account
        android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(EasysquareApplication.getInstance());
        if (account.name.equals(preferences.getString(AppConstants.PREFERENCES_CURRENT_ACCOUNT, null))) {
            preferences.edit().putString(AppConstants.PREFERENCES_CURRENT_ACCOUNT, mail.toLowerCase(Locale.ROOT)).apply();
        }
        account = new Account(mail.toLowerCase(Locale.ROOT), account.type);
    }
}
