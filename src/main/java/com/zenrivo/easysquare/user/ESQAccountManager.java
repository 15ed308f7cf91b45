/*
 * Keeps a single current ESQAccount for the app, saves its id in shared preferences, and restores
 * it when the singleton is first created. Login calls authenticate against the account's server
 * through Retrofit. On success they mark the account current, and each result goes to an
 * ESQCallback. Several flows also post an AuthenticationFinishedMessage on the EventBus. Switching
 * accounts clears the old account's language and Facebook flag before the new one is made current.
 * Logout also cancels its notifications and sync work and empties cookies and the HTTP cache. A
 * 401 that asks the user to accept privacy or terms is passed back as a response, not as a
 * failure.
 */
package com.zenrivo.easysquare.user;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.WorkManager;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.OkSingleton;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.data.onboarding.Profile;
import com.zenrivo.easysquare.data.onboarding.VerifyInformation;
import com.zenrivo.easysquare.editsession.exceptions.InvalidModelStateException;
import com.zenrivo.easysquare.service.ESQFirebaseMessagingService;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.service.EsqServiceListManager;
import com.zenrivo.easysquare.util.AppConstants;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Locale;

import okhttp3.Cache;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

import timber.log.Timber;

public class ESQAccountManager {

    /**
     * Created lazily inside the synchronized getInstance, so two threads never build two managers.
     */
    private static ESQAccountManager instance;
    private final EasysquareApi api = RestClient.getInstance().getApi();
    private final SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(EasysquareApplication.getInstance());
    private final EsqServiceListManager esqServiceListManager = EsqServiceListManager.getInstance();
    /**
     * Null when nobody is logged in; every method that uses it checks for null first.
     */
    @Nullable
    private ESQAccount currentAccount;
    private final OkSingleton okSingleton = OkSingleton.getInstance();

    private ESQAccountManager() {
        //empty constructor for singleton pattern
    }

    /**
     * On first use the saved account id is turned into an ESQAccount. When the current server URL
     * is not null, that constructor cancels all work and schedules the sync again.
     */
    public synchronized static ESQAccountManager getInstance() {
        if (instance == null) {
            instance = new ESQAccountManager();
            // the account that was current before a restart is current again
            String accountId = instance.sharedPreferences.getString(AppConstants.PREFERENCES_CURRENT_ACCOUNT, null);
            if (accountId != null) {
                // setNewAccount writes the same id back to the preferences it was read from.
                instance.setNewAccount(instance.accountWithId(accountId));
            }
        }

        return instance;
    }

    /**
     * The current active account
     *
     * @return current user account
     */
    @Nullable
    public ESQAccount getCurrentAccount() {
        return currentAccount;
    }

    /**
     * Switch account
     *
     * @param account the selected account
     */
    public void setCurrentAccount(ESQAccount account) {
        // Compares object identity, not names. A new ESQAccount for the already current name still
        // goes through removeCurrentAccount. Because user data belongs to the platform account,
        // that clears the language code and Facebook flag for that same name. Passing null clears
        // the current account, and setNewAccount then does nothing, so nobody is current.
        if (currentAccount == account) {
            return;
        }

        removeCurrentAccount();
        setNewAccount(account);
    }

    /**
     * Looks up a service of the current account by its id
     *
     * @param serviceId given service id
     * @return the matching service, or null if there is none or no current account
     */
    public EsqService getService(final String serviceId) {
        // Gives null both when no account is current and when the current account has no service
        // with that id.
        if (getCurrentAccount() != null) {
            return getCurrentAccount().getService(serviceId);
        }
        return null;
    }

    /**
     * Sets the active session to the new account and saves the account in the local storage
     *
     * @param account the account to set active
     */
    private void setNewAccount(ESQAccount account) {
        // A null account leaves the current account as it is, which after removeCurrentAccount
        // means none.
        if (account == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();

        currentAccount = account;
        // The service list manager is switched before the preference is written. apply writes that
        // preference in the background.
        esqServiceListManager.setAccount(account);

        editor.putString(AppConstants.PREFERENCES_CURRENT_ACCOUNT, account.getAccountId());
        editor.apply();
    }

    /**
     * Makes the account current after the server accepted its login
     *
     * @param account  the authenticated account
     * @param response the server's answer to the login
     * @param password the password the login used
     */
    public void login(ESQAccount account, AuthenticationResponse response, String password) {
        // A null response counts as no password change required.
        account.setMustChangePassword(response != null && response.isPasswordChangeRequired());
        account.setPassword(password);
        setCurrentAccount(account);
    }

    /**
     * Removes the currently active account from the local storage
     */
    private void removeCurrentAccount() {
        // Only acts when an account is current. Setting the language code to null removes that
        // entry, and the Facebook flag is stored as "false".
        if (currentAccount != null) {
            Timber.d("LogOut User");
            currentAccount.setLanguageCode(null);
            currentAccount.setIsFacebookUser(false);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            currentAccount = null;
            editor.remove(AppConstants.PREFERENCES_CURRENT_ACCOUNT);
            editor.apply();
        }
    }

    /**
     * Logs out the currently active account, cancels its local notifications and sync work.
     * Cookies and cache are deleted
     */
    public void logoutCurrentAccount() {
        // Notifications and sync work are cancelled only when an account is current. Cookies and
        // cache are cleared in every case.
        if (currentAccount != null){
            ESQFirebaseMessagingService firebaseMessagingService = new ESQFirebaseMessagingService();
            firebaseMessagingService.cancelAll();
            // Matches the tag the ESQAccount constructor adds, which is the account id.
            WorkManager.getInstance().cancelAllWorkByTag(currentAccount.getAccountId());
        }
        removeCurrentAccount();
        okSingleton.clearCookies();
        clearCache();
    }

    /**
     * Empties the HTTP client's cache, which stays open for later requests
     */
    public void clearCache() {
        // The client may have been built without a cache, so null is allowed. An IOException while
        // evicting is swallowed, leaving the cache as it is.
        Cache cache = okSingleton.getOkHttpClient().cache();
        if (cache != null) {
            try {
                cache.evictAll();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Create or get the EasySquare secured account
     *
     * @param username  the username of the account
     * @param serverUrl the path of the server
     * @return account
     */
    public ESQAccount accountWithUsername(@NonNull String username, String serverUrl) {
        // TextUtils.isEmpty treats null and "" alike, and @NonNull is not checked at run time, so
        // this is the guard that throws InvalidModelStateException. A null serverUrl falls back to
        // the current server URL.
        if (TextUtils.isEmpty(username)) {
            throw new InvalidModelStateException("A valid email address must be passed");
        }
        if (serverUrl == null) {
            serverUrl = APIConstants.currentEasysquareServerUrl();
        }
        return new ESQAccount(username.toLowerCase(Locale.ROOT), serverUrl);
    }

    /**
     * @param accountId the String from current account
     * @return account
     */
    public ESQAccount accountWithId(String accountId) {
        // Builds a new object on every call. With a non-null current server URL, each call
        // reschedules the sync work.
        return ESQAccount.fromAccountID(accountId);
    }

    /**
     * Fetches the profile from the authentication server URL plus the profile path, with the
     * builder's default parameters and the username. Network errors reach the callback with the
     * throwable's message, which may be null.
     */
    public void requestProfile(final ESQAccount account, final ESQCallback<ESQAccount> callback) {

        String url = account.getAuthenticationServerUrl() + APIConstants.GET_PROFILE;

        LinkedHashMap<String, String> params = new EasySquareCallBuilder().build();

        params.put(APIConstants.GETParameter.USERNAME.toString(), account.getUsername());


        api.getProfile(url, params, EasySquareCallBuilder.getUTCHeader()).enqueue(new Callback<Profile>() {
            @Override
            public void onResponse(Call<Profile> call, Response<Profile> response) {
                // On 200 the body, possibly null, becomes the account's profile. The checks below
                // then skip, so the callback fires once.
                if (response.code() == 200) {
                    account.setProfile(response.body());

                    if (callback != null)
                        callback.onResponse(account);
                }


                // A 401 whose status message equals this constant is reported with that constant
                // itself. Every other non-200 code gets the generic login error.
                if (response.code() == 401 && response.message().equals(APIConstants.CHANGE_RESPONSE_CODE_FROM_500_TO_401)) {
                    if (callback != null)
                        callback.onFailure(APIConstants.CHANGE_RESPONSE_CODE_FROM_500_TO_401);
                } else if (response.code() != 200 && callback != null) {
                    callback.onFailure(EasysquareApplication.getInstance().getString(R.string.login_error2));
                }
            }

            @Override
            public void onFailure(Call<Profile> call, Throwable t) {
                if (callback != null)
                    callback.onFailure(t.getMessage());
            }
        });
    }

    /**
     * synchronized covers only building and enqueuing the request; responses arrive later on
     * Retrofit's callback thread. Cookies are cleared first so the request does not carry the old
     * session. Unlike authenticateUser, this sets neither password nor current account and posts
     * no AuthenticationFinishedMessage.
     */
    public synchronized void reAuthenticateUser(final ESQAccount account, final String password, ESQCallback<AuthenticationResponse> callback) {
        okSingleton.clearCookies();

        String url = account.getAuthenticationServerUrl() + APIConstants.AUTHENTICATE_PATH_SEGMENT;
        LinkedHashMap<String, String> params = new EasySquareCallBuilder().addFcmToken().build();
        params.put(APIConstants.GETParameter.USERNAME.toString(), account.getUsername());
        params.put(APIConstants.GETParameter.PASSWORD.toString(), password);
        params.put(APIConstants.GETParameter.API_VERSION.toString(), "6.116");


        api.authenticate(url, params, EasySquareCallBuilder.getUTCHeader()).enqueue(new Callback<AuthenticationResponse>() {
            @Override
            public void onResponse(Call<AuthenticationResponse> call, Response<AuthenticationResponse> response) {
                final AuthenticationResponse authenticationResponse = response.body();
                // A 200 with a callback passes the body on, even when it is null. A 200 without a
                // callback matches none of the branches below, so nothing happens.
                if (response.code() == 200) {
                    if (callback != null) {
                        callback.onResponse(authenticationResponse);
                        return;
                    }
                }

                if (response.code() == 401) {
                    // When the server asks for privacy or terms acceptance, the parsed error
                    // result goes to onResponse. With no callback the current account is logged
                    // out. Any other 401 is a generic failure.
                    AuthenticationResponse errorResult = convertErrorBodyToAuthenticateResponse(response.errorBody());
                    if (errorResult != null && (errorResult.shouldShowAcceptPrivacy() || errorResult.shouldShowAcceptTerms())) {
                        if (callback != null)
                            callback.onResponse(errorResult);
                        else
                            logoutCurrentAccount();
                    } else {
                        if (callback != null)
                            callback.onFailure(EasysquareApplication.getInstance().getString(R.string.login_error2));
                    }
                } else if (response.code() != 200 && callback != null) {
                    callback.onFailure(EasysquareApplication.getInstance().getString(R.string.login_error2));
                }
            }

            @Override
            public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                Timber.e("Error on reAuthenticateUser: %s", t.getMessage());
                if (callback != null) {
                    callback.onFailure(t.getMessage());
                }
            }
        });
    }

    /**
     * Tries to authenticate the user on the device with the server
     *
     * @param username The account username
     * @param password The account password
     * @param callback Handles server messages
     */
    public void authenticateUser(String username, final String password, final ESQCallback<AuthenticationResponse>
            callback) {
        // accountWithUsername throws on an empty username before any request is sent.
        authenticateUser(accountWithUsername(username, null), password, callback);
    }

    /**
     * Tries to authenticate the user on the device with the server
     *
     * @param account The account
     * @param password The account password
     * @param callback Handles server messages
     */
    public void authenticateUser(final ESQAccount account, final String password, final ESQCallback<AuthenticationResponse>
            callback) {

        String url = account.getAuthenticationServerUrl() + APIConstants.AUTHENTICATE_PATH_SEGMENT;
        LinkedHashMap<String, String> params = new EasySquareCallBuilder().addFcmToken().build();
        params.put(APIConstants.GETParameter.USERNAME.toString(), account.getUsername());
        params.put(APIConstants.GETParameter.PASSWORD.toString(), password);

        api.authenticate(url, params, EasySquareCallBuilder.getUTCHeader()).enqueue(new Callback<AuthenticationResponse>() {
            @Override
            public void onResponse(Call<AuthenticationResponse> call, Response<AuthenticationResponse> response) {
                final AuthenticationResponse authenticationResponse = response.body();
                // Only a 200 with a body logs in: it stores the must-change flag and the password,
                // then makes the account current before the callback runs. A 200 with a null body
                // falls through to the generic failure at the end.
                if (response.code() == 200 && authenticationResponse != null) {
                    account.setMustChangePassword(authenticationResponse.isPasswordChangeRequired());
                    account.setPassword(password);
                    setCurrentAccount(account);
                    if (callback != null)
                        callback.onResponse(authenticationResponse);
                } else if (response.code() == 401) {
                    AuthenticationResponse errorResult = convertErrorBodyToAuthenticateResponse(response.errorBody());
                    if (errorResult != null && (errorResult.shouldShowAcceptPrivacy() || errorResult.shouldShowAcceptTerms())) {
                        if (callback != null)
                            callback.onResponse(errorResult);
                        else
                            logoutCurrentAccount();
                    } else {
                        // Uses the server's message text from the 401 body when it has one, else
                        // the generic login error.
                        if (callback != null)
                            callback.onFailure(errorResult != null && errorResult.getMessageText() != null ? errorResult.getMessageText() : EasysquareApplication.getInstance().getString(R.string.login_error2));
                    }
                } else if (callback != null) {
                    callback.onFailure(EasysquareApplication.getInstance().getString(R.string.login_error2));
                }

                // Posted after every response and every network failure, whether or not a callback
                // is given, so listeners hear once per request.
                EventBus.getDefault().post(new AuthenticationFinishedMessage());
            }

            @Override
            public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                Timber.e("Error on authenticateUser: %s", t.getMessage());
                if (callback != null) {
                    // An unknown host means no connection, so the connection-error text is shown
                    // instead of the exception message.
                    if (t instanceof UnknownHostException)
                        callback.onFailure(EasysquareApplication.getInstance().getString(R.string.confirmation_errorconnection));
                    else
                        callback.onFailure(t.getMessage());
                }

                EventBus.getDefault().post(new AuthenticationFinishedMessage());
            }
        });
    }


    /**
     * Uses Retrofit's converter registered for AuthenticationResponse. Gives null for a null body
     * or any conversion error, which is only logged.
     */
    public AuthenticationResponse convertErrorBodyToAuthenticateResponse(ResponseBody errorBody) {
        if (errorBody == null)
            return null;

        Converter<ResponseBody, AuthenticationResponse> errorConverter = RestClient.getInstance()
                .getRetrofit().responseBodyConverter(AuthenticationResponse.class, new Annotation[0]);
        try {
            return errorConverter.convert(errorBody);
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * Sends only the Facebook token and API version, without the builder's default parameters or
     * FCM token, to "/fbauth". It neither stores a password nor makes the account current. The
     * callback is used without a null check, so callers must pass one.
     */
    public void authenticateFacebookUser(final ESQAccount account, final String fbToken, final ESQCallback<AuthenticationResponse>
            callback) {
        String url = account.getAuthenticationServerUrl() + "/fbauth";

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put(APIConstants.FB_AUTH_TOKEN, fbToken);
        params.put(APIConstants.GETParameter.API_VERSION.toString(), "6.116");

        api.authenticate(url, params, EasySquareCallBuilder.getUTCHeader()).enqueue(new Callback<AuthenticationResponse>() {
            @Override
            public void onResponse(Call<AuthenticationResponse> call, Response<AuthenticationResponse> response) {
                // Both 200 and 401 go to onResponse. For a 401 Retrofit's body() is null, so
                // without an error body null is passed on.
                if (response.code() == 200 || response.code() == 401) {
                    AuthenticationResponse authResponse = response.body();

                    if (response.code() == 401 && response.errorBody() != null) {
                        Serializer serializer = new Persister();
                        try {
                            // The 401 body is read as XML with a Simple Persister, not through
                            // Retrofit's converter. On a parse error the method returns before
                            // posting AuthenticationFinishedMessage.
                            authResponse = serializer.read(AuthenticationResponse.class, response.errorBody().byteStream());
                        }catch (Exception e){
                            callback.onFailure("Could not parse server response.");
                            return;
                        }
                    }
                    callback.onResponse(authResponse);
                } else {
                    callback.onFailure(EasysquareApplication.getInstance().getString(R.string.login_error2));
                }
                EventBus.getDefault().post(new AuthenticationFinishedMessage());
            }

            @Override
            public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                Timber.e("Error on authentication: %s", t.getMessage());
                callback.onFailure(t.getMessage());
                EventBus.getDefault().post(new AuthenticationFinishedMessage());
            }
        });
    }

    /**
     * Tries to authenticate the user on the device with the server
     *
     * @param account The account of the user
     * @param regId   The registration id of the account
     * @param callback Handles server messages
     */
    private void authenticateUserWithRegID(final ESQAccount account, String regId,
                                           final ESQCallback<AuthenticationResponse> callback) {

        // Authenticates with the registration id in place of a password. Any code other than 200
        // gives the generic login error, and only 200 makes the account current.
        String url = account.getAuthenticationServerUrl() + APIConstants.AUTHENTICATE_PATH_SEGMENT;
        LinkedHashMap<String, String> params = new EasySquareCallBuilder().addFcmToken().build();
        params.put(APIConstants.GETParameter.USERNAME.toString(), account.getUsername());
        params.put(APIConstants.GETParameter.REG_ID.toString(), regId);

        api.authenticate(url, params, EasySquareCallBuilder.getUTCHeader()).enqueue(new Callback<AuthenticationResponse>() {
            @Override
            public void onResponse(Call<AuthenticationResponse> call, Response<AuthenticationResponse> response) {
                if (response.code() == 200) {
                    setCurrentAccount(account);
                    if (callback != null) {
                        callback.onResponse(response.body());
                    }
                } else if (callback != null) {
                    callback.onFailure(EasysquareApplication.getInstance().getString(R.string.login_error2));
                }
                EventBus.getDefault().post(new AuthenticationFinishedMessage());
            }

            @Override
            public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                Timber.e("Error on authentication");
                if (callback != null) {
                    callback.onFailure(t.getMessage());
                }
                EventBus.getDefault().post(new AuthenticationFinishedMessage());
            }
        });
    }

    /**
     * Copies the activation link's query parameters, which are null when absent, and always
     * validates them before authenticating.
     */
    public void activateAccountWithOldActivationURL(Uri uri, final ESQCallback<AuthenticationResponse>
            callback) {
        VerifyInformation info = new VerifyInformation();
        info.user = uri.getQueryParameter("user");
        info.validuntil = uri.getQueryParameter("validuntil");
        info.type = uri.getQueryParameter("type");
        info.regid = uri.getQueryParameter("regid");
        info.serverurl = uri.getQueryParameter("serverurl");
        info.email = uri.getQueryParameter("email");
        verifyAccount(info, true, callback);
    }

    /**
     * Depending on the activation URL the related account become active/verified
     *
     * @param info      Data from the activation link
     * @param parseURL  whether the info is validated before authenticating
     * @param callback  Handles server messages
     */
    public void verifyAccount(VerifyInformation info, boolean parseURL, final ESQCallback<AuthenticationResponse>
            callback) {

        // With parseURL false none of these checks run. An empty user then reaches
        // accountWithUsername and throws.
        if (parseURL) {
            if (!info.isValid()) {
                callback.onFailure("Corrupt query string for account activation.");
                return;
            }

            if (!info.isTypeValid()) {
                callback.onFailure("Bad type in activation URL");
                return;
            }
            if (!info.isDateValid()) {
                callback.onFailure("Validation date ran out.");
                return;
            }
        }

        // The registration id is stored with the platform account first and read back for the
        // request, so it stays saved even if authentication fails.
        final ESQAccount account = accountWithUsername(info.user, info.serverurl);
        account.setRegId(info.regid);

        authenticateUserWithRegID(account, account.getRegId(), new ESQCallback<AuthenticationResponse>() {

            @Override
            public void onResponse(AuthenticationResponse result) {
                // authenticateUserWithRegID has already made this same object current, so this
                // call returns at the identity check without any change. The outer callback is
                // used without a null check, so it must not be null.
                setCurrentAccount(account);
                callback.onResponse(result);
            }

            @Override
            public void onFailure(String errorMessage) {
                callback.onFailure(errorMessage);
            }
        });
    }
}
