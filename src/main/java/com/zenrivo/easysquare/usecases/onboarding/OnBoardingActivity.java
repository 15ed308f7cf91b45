/*
 * Decides where the app goes at launch. Once service data arrives, it handles an incoming link
 * URI, silently signs in a stored account again, or shows an intro pager that ends in a main page.
 * Each link type goes to its own method. These methods call the server through Retrofit or a
 * shared OkHttp client, then start the next screen or a confirmation screen. Most failure paths
 * fall back to initView(null), which builds the pager the first time and afterwards only refreshes
 * the main page. The adapter, page count and current page are kept in OnBoardingViewModel, which
 * onCreate creates and initView relies on.
 */
package com.zenrivo.easysquare.usecases.onboarding;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.zenrivo.easysquare.BuildConfig;
import com.zenrivo.easysquare.DrawerActivity;
import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.OkSingleton;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.data.onboarding.BrandSettings;
import com.zenrivo.easysquare.data.onboarding.VerifyInformation;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.onboarding.developermode.DeveloperModeActivity;
import com.zenrivo.easysquare.usecases.onboarding.viewmodel.OnBoardingViewModel;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.ESQLinkUtil.LinkEntryType;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.ServerBrandConfig;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import me.relex.circleindicator.CircleIndicator;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * mainViewModel, progressBar and drawer are not declared here and come from DrawerActivity. Every
 * routing decision reads the entry URI and the current account through mainViewModel.
 */
public class OnBoardingActivity extends DrawerActivity {

    /**
     * Scoped to this activity, so the pager's adapter, page count and saved position outlive a
     * configuration change of the activity.
     */
    public OnBoardingViewModel onBoardingViewModel;
    private ViewPager introViewPager;
    /**
     * Only assigned when there is more than one page, so it stays null when there are no intro
     * pages; the drawer listener checks for null before using it.
     */
    CircleIndicator indicator;
    /**
     * Holds the intro fragments in order, followed by exactly one OnBoardingMainFragment as the
     * last item.
     */
    public ArrayList<Fragment> fragments;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        // Assigns the inherited progressBar field from this layout, so the later null checks refer
        // to this view.
        progressBar = this.findViewById(R.id.progress_bar);

        // The spinner is hidden up front only when there is no entry link and an account is
        // stored, which is the case that updateServiceData hands to reAuthenticateAndProceed.
        // Otherwise it stays until initView hides it or another screen starts.
        if (mainViewModel.getEntryUri() == null && mainViewModel.getAccountManager().getCurrentAccount() != null && progressBar !=null) {
            progressBar.setVisibility(View.GONE);
        }

        onBoardingViewModel = ViewModelProviders.of(OnBoardingActivity.this).get(OnBoardingViewModel.class) ;
    }

    @Override
    protected void updateServiceData(ServiceListData servicesData) {
        super.updateServiceData(servicesData);
        // Priority order: an entry link wins over a stored account, which wins over the intro. For
        // example, a signed-in user who opens a verifi link takes the link path and is not signed
        // in again here.
        if(mainViewModel.getEntryUri() != null) {
            startFromLinkEntry();
        } else if (mainViewModel.getAccountManager().getCurrentAccount() != null) {
            reAuthenticateAndProceed(mainViewModel.getAccountManager().getCurrentAccount());
        } else {
            initView(null);
        }
    }

    @Override
    protected void initView(View view) {
        // The view argument is ignored; the pager is looked up in this activity's content view
        // each time.
        introViewPager  = this.findViewById(R.id.pager);
        if (introViewPager != null) {
            // A null adapter means the pager has not been built in this activity instance.
            // Otherwise only the main fragment is refreshed. It sits at index pageCount-1, so with
            // 3 intro pages the count is 4 and item 3 is cast. The cast holds because initPager
            // always adds OnBoardingMainFragment last.
            if (introViewPager.getAdapter() == null) {
                initPager();
            } else
            {
                OnBoardingMainFragment mainFragment = (OnBoardingMainFragment) onBoardingViewModel.getAdapter().getItem(onBoardingViewModel.getPageCount()-1);
                mainFragment.updateButtonStates();
            }
        }
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

    }



    private void initPager() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // One page is added for the main fragment, so a resource value of 3 gives a page count of
        // 4, and a value of 0 leaves only the main page.
        onBoardingViewModel.setPageCount(getResources().getInteger(R.integer.nrOfIntroPages)+1); //Main View

        fragments = new ArrayList<>();

        //add Fragments to ArrayList
         for (int i= 0; i < onBoardingViewModel.getPageCount() -1; i++) {
            // Each intro fragment gets its zero-based index, from 0 up to pageCount-2.
            fragments.add(new OnBoardingIntroFragment(i));
        }

        // Main Frag
        fragments.add(new OnBoardingMainFragment());

        // The adapter is stored in the view model so that later initView calls can reach the main
        // fragment through it.
        onBoardingViewModel.setAdapter( new OnBoardingAdapter(getSupportFragmentManager(),  fragments));
        introViewPager.setAdapter(onBoardingViewModel.getAdapter());

        // The indicator is wired only when there are intro pages to page through; with a single
        // page the field stays null.
        if(onBoardingViewModel.getPageCount() > 1) {
            indicator = this.findViewById(R.id.indicator);
            indicator.setViewPager(introViewPager);
        }

        // The key defaults to true, so on a first start the pager stays on item 0, the first intro
        // page. Later starts restore the saved page, or jump to the last (main) page when the
        // saved page is 0. A saved position of 0 is therefore treated the same as no saved
        // position.
        if (preferences.getBoolean("is_first_start", true)) {
            // first Start
        } else {
            if (onBoardingViewModel.getCurrentPage() != 0) {
                introViewPager.setCurrentItem(onBoardingViewModel.getCurrentPage());
            } else {
                introViewPager.setCurrentItem(onBoardingViewModel.getAdapter().getCount() - 1);
            }
        }
    }

    protected void initDrawerForFragment(View navContainer)
    {
       // Calls DrawerActivity's initView with the navigation container, not this class's override,
       // so the pager setup above does not run here.
       super.initView(navContainer);
        disableScrollingForLanding();
        // The two listeners are attached only when both the drawer and the pager exist.
        if (drawer != null && introViewPager != null) {

            // Set current item of introviewpager (only for landing NO fragment)
            introViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // The position is recorded during scrolling rather than on selection. It is
                    // the page currently at the left edge, and initPager restores it when the
                    // pager is rebuilt.
                    onBoardingViewModel.setCurrentPage(position);
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Any change in scroll state closes a drawer that is open on the end side, so
                    // paging never leaves it lying over the pages.
                    if(drawer != null && drawer.isDrawerOpen(GravityCompat.END)) {
                        drawer.closeDrawer(GravityCompat.END);
                    }
                }
            });

            // Set CircleIndicator visible after drawer closed (only for landing no fragment)
            drawer.addDrawerListener(new DrawerLayout.DrawerListener() {

                // Flipped on each settling phase, this tracks whether the drawer is heading open.
                // Starting closed, the first settle makes it true, so slides hide the indicator.
                // The next settle makes it false, and onDrawerClosed shows the indicator again.
                boolean isOpen = false;

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    if(indicator != null && isOpen) {
                        indicator.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    if(indicator != null) {
                        indicator.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onDrawerStateChanged(int newState) {
                    if(newState == DrawerLayout.STATE_SETTLING)
                        isOpen = !isOpen;
                    }
            });

        }
    }

 private void startFromLinkEntry() {
     // The demologin query flag (default false) is read up front but only used in the default
     // branch.
     LinkEntryType entryType = ESQLinkUtil.getAppEntryType(mainViewModel.getEntryUri());

     boolean isDemoLogin = mainViewModel.getEntryUri().getBooleanQueryParameter("demologin", false);
     switch (entryType) {
         case fbsuccess:
         case fbfailed:
             // Both link results share one method; the flag is true only for fbfailed.
             startFacebook(entryType == LinkEntryType.fbfailed);
             break;
         case useractivate:
             startActivationOldBehaviour();
             break;
         case verifi:
             startVerify();
             break;
         case changebaseurl:
             startBaseUrl();
             break;
         case debugmode:
             // Opens the developer screen directly, with no account or connectivity checks.
             Intent intent = new Intent(this, DeveloperModeActivity.class);
             startActivityWithoutAnimation(intent);
             break;
         case login:
             // The login and registration links first log out the current account, so the screen
             // they open starts without a stored session.
             mainViewModel.getAccountManager().logoutCurrentAccount();
             startActivityWithoutAnimation(IntentUtils.getLoginActivityIntent(mainViewModel.getEntryUri()));
             break;
         case registration:
             mainViewModel.getAccountManager().logoutCurrentAccount();
             startActivityWithoutAnimation(IntentUtils.getRegistrationActivityIntent());
             break;
         // Handles every other entry type, including unknown. A stored account is signed in again,
         // with the link as its fallback destination. Without one, demologin=true starts the demo
         // login, unknown shows the intro, and any remaining type opens the login screen with the
         // URI.
         default:
             ESQAccount savedUser = mainViewModel.getAccountManager().getCurrentAccount();
             if(savedUser != null) {
                 reAuthenticateAndProceed(savedUser);
             }else {
                 if(isDemoLogin) {
                     startDemoLogin();
                 } else if (entryType == LinkEntryType.unknown) {
                     initView(null);
                 } else {
                     startActivityWithoutAnimation(IntentUtils.getLoginActivityIntent(mainViewModel.getEntryUri()));
                 }
             }
             break;
     }
 }

    /**
     * With connectivity, authenticates against the account's own server with its username, online
     * password and an FCM token, then routes by status code. Without connectivity, or when the
     * call fails, it falls back to checking the stored password locally.
     */
    private void reAuthenticateAndProceed(final ESQAccount esqAccount) {
        if (mainViewModel.hasConnectivity()) {
            String url = esqAccount.getAuthenticationServerUrl() + APIConstants.AUTHENTICATE_PATH_SEGMENT;
            // LinkedHashMap keeps the parameters in insertion order; the credentials are added
            // after the builder's own entries.
            LinkedHashMap<String, String> params = new EasySquareCallBuilder().addFcmToken().build();
            params.put(APIConstants.GETParameter.USERNAME.toString(), esqAccount.getUsername());
            params.put(APIConstants.GETParameter.PASSWORD.toString(), esqAccount.getOnlinePassword());
            RestClient.getInstance().getApi().authenticate(url, params, EasySquareCallBuilder.getUTCHeader()).enqueue(new Callback<AuthenticationResponse>() {
                @Override
                public void onResponse(@NonNull Call<AuthenticationResponse> call, @NonNull Response<AuthenticationResponse> response) {

                    AuthenticationResponse authResponse = null;
                    // Only 200 and 401 responses yield a result. Retrofit gives no body for
                    // non-2xx codes, so the 401 body is converted from errorBody by the account
                    // manager.
                    if (response.code() == 200) {
                        authResponse = response.body();
                    } else if (response.code() == 401) {
                        authResponse = mainViewModel.getAccountManager().convertErrorBodyToAuthenticateResponse(response.errorBody());
                    }

                    if (authResponse != null) {
                        Uri jumpto;
                        // A destination sent by the server takes precedence over the entry link.
                        // When neither exists, jumpto is null.
                        if (authResponse.getJumpto() != null) {
                            jumpto = authResponse.getJumpto();
                        } else {
                            jumpto = mainViewModel.getEntryUri();
                        }

                        switch (response.code()) {
                            case 200:
                                // The account becomes current only when the server accepts the
                                // credentials.
                                mainViewModel.getAccountManager().setCurrentAccount(esqAccount);
                                startActivityWithoutAnimation(IntentUtils.getRootTileActivityIntent(jumpto));
                                break;
                            case 401:
                                // On 401 the session is cleared. If terms or privacy must be
                                // accepted, the username, password and regid are handed to that
                                // screen together with the flags, privacy first and terms second,
                                // and only then does this activity finish.
                                mainViewModel.getAccountManager().logoutCurrentAccount();
                                if (authResponse.shouldShowAcceptTerms() || authResponse.shouldShowAcceptPrivacy()) {
                                    startActivityWithoutAnimation(IntentUtils.getTermsAndPrivacyIntent(new String[]{esqAccount.getUsername(), esqAccount.getOnlinePassword(), authResponse.getRegid()}, new boolean[]{authResponse.shouldShowAcceptPrivacy(), authResponse.shouldShowAcceptTerms()}, jumpto));
                                    finish();
                                }
                                else
                                    initView(null);
                                break;
                            default:
                                initView(null);
                                break;
                        }
                    } else {
                        // Any other status, or a response with no usable body, shows the intro.
                        initView(null);
                    }
                }

                @Override
                public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                    //Device is possibly offline
                    if (esqAccount.getOnlinePassword() != null && esqAccount.isPasswordValid(esqAccount.getOnlinePassword())) {
                        mainViewModel.getAccountManager().setCurrentAccount(esqAccount);
                        startActivityWithoutAnimation(IntentUtils.getRootTileActivityIntent(mainViewModel.getEntryUri()));
                    } else {
                        initView(null);
                    }
                }
            });
        } else {
            // Same local check as the failure path, used when there is no connectivity at all.
            if (esqAccount.getOnlinePassword() != null && esqAccount.isPasswordValid(esqAccount.getOnlinePassword())) {
                mainViewModel.getAccountManager().setCurrentAccount(esqAccount);
                startActivityWithoutAnimation(IntentUtils.getRootTileActivityIntent(mainViewModel.getEntryUri()));
            } else {
                initView(null);
            }
        }
    }

    private void startActivationOldBehaviour() {
        // Passes the whole entry URI to the account manager. On success the activation screen gets
        // the current account's username, regid and server URL in that order, plus the server's
        // jumpto when a response exists.
        mainViewModel.getAccountManager().activateAccountWithOldActivationURL(mainViewModel.getEntryUri(), new ESQCallback<AuthenticationResponse>() {
            @Override
            public void onResponse(AuthenticationResponse response) {
                ESQAccount esqAccount = mainViewModel.getAccountManager().getCurrentAccount();
                if (esqAccount != null) {
                    String[] extras = new String[]{esqAccount.getUsername(), esqAccount.getRegId(), esqAccount.getAuthenticationServerUrl()};
                    startActivityWithoutAnimation(IntentUtils.getActivateUserActivity(response != null ? response.getJumpto() : null, extras));
                    finish();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                // A failed activation falls back to the intro.
                initView(null);
            }
        });
    }

    /**
     * The server address is changed only when no account is current and the baseurl parameter has
     * a host on the build-time whitelist.
     */
    private void startBaseUrl() {
        ESQAccount esqAccount = mainViewModel.getAccountManager().getCurrentAccount();

        Uri changeUrlNewUrl = null;
        String paramString = mainViewModel.getEntryUri().getQueryParameter("baseurl");
        if (paramString != null) {
            changeUrlNewUrl = Uri.parse(paramString);
        }

        String changeUrlHost = null;
        if (changeUrlNewUrl != null) {
            changeUrlHost = changeUrlNewUrl.getHost();
        }

        int errorMessage = R.string.confirmation_errorbaseurl1;
        // A signed-in user gets errorbaseurl1. A signed-out user with a missing or hostless
        // baseurl gets errorbaseurl2. A host that is not whitelisted also gets errorbaseurl1.
        if (esqAccount != null || changeUrlHost == null) {
            if (esqAccount == null) {
                errorMessage = R.string.confirmation_errorbaseurl2;
            }
            startActivityWithoutAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(errorMessage), "warning"));
        } else {
            String[] urls = BuildConfig.baseUrlWhitelist;
            boolean isWhiteListed = false;
            for (String url : urls) {
                // A whitelist entry without a scheme, such as "example.org", parses to no host, so
                // the raw entry is compared instead. The comparison ignores case.
                String whitelistedHost = Uri.parse(url).getHost();
                if (whitelistedHost == null) {
                    whitelistedHost = url;
                }
                if (changeUrlHost.equalsIgnoreCase(whitelistedHost)) {
                    isWhiteListed = true;
                    break;
                }
            }

            if (isWhiteListed) {
                // Save the new url to shared preferences.
                SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(EasysquareApplication.getInstance().getBaseContext()).edit();
                // The full baseurl parameter is stored under "userserver", not just its host.
                sharedPrefEditor.putString("userserver", paramString);
                sharedPrefEditor.apply();

                // Get the new brand settings.
                final RealmConfiguration realmConfiguration;
                File directory = FileUtils.getAppDataPath();
                // Without an app data directory there is no Realm configuration, and the brand
                // settings are fetched but not stored. The configuration deletes the Realm when a
                // migration is needed, and the callback returning true compacts it on every open.
                if (directory != null) {
                    realmConfiguration = new RealmConfiguration.Builder().directory(directory).deleteRealmIfMigrationNeeded().compactOnLaunch((totalSize, usedSize) -> true).build();
                } else {
                    realmConfiguration = null;
                }

                String baseUrl = APIConstants.currentEasysquareServerUrl() + APIConstants.BRAND_SETTINGS_URL;
                LinkedHashMap<String, String> brandSettingsParams = new EasySquareCallBuilder().build();

                RestClient.getInstance().getApi().getBrandSettings(baseUrl, brandSettingsParams, EasySquareCallBuilder.getUTCHeader()).enqueue(new Callback<BrandSettings>() {
                    @Override
                    public void onResponse(@NonNull Call<BrandSettings> call, @NonNull Response<BrandSettings> response) {
                        BrandSettings brandSettings = response.body();

                        if (brandSettings != null && realmConfiguration != null) {
                            // try-with-resources closes the Realm. Any storage error is only
                            // logged, and the success confirmation still follows.
                            try (Realm realm = Realm.getInstance(realmConfiguration)) {
                                realm.executeTransaction(bgRealm -> {
                                    brandSettings.key = "v6.116-9-g87829ed";
                                    bgRealm.insertOrUpdate(brandSettings);

                                    // The in-memory ServerBrandConfig is updated inside the same
                                    // transaction, so regMethod and phoneNumberEditable match the
                                    // record just written.
                                    ServerBrandConfig.getInstance().regMethod = brandSettings.getRegMethod();
                                    ServerBrandConfig.getInstance().phoneNumberEditable = brandSettings.isPhoneNumberEditable();
                                });
                            } catch (Exception ex) {
                                Timber.e(ex);
                            }
                        }

                        // Success is reported whether or not brand settings were stored, and also
                        // on network failure, because the new URL has already been saved.
                        startActivityWithoutAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.confirmation_successbaseurl), "checkmark-b"));
                    }

                    @Override
                    public void onFailure(@NonNull Call<BrandSettings> call, @NonNull Throwable t) {
                        Timber.e(t);
                        startActivityWithoutAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.confirmation_successbaseurl), "checkmark-b"));
                    }
                });
            } else {
                startActivityWithoutAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.confirmation_errorbaseurl1), "warning"));
            }
        }
    }

    private void startFacebook(final boolean didCancel) {
        // Any current account is logged out before the link is checked, so even a failed or
        // cancelled attempt leaves no one signed in.
        mainViewModel.getAccountManager().logoutCurrentAccount();
        String token = mainViewModel.getEntryUri().getQueryParameter("fbtoken");
        String username = mainViewModel.getEntryUri().getQueryParameter("email");

        // A cancelled result, or a missing fbtoken or email parameter, ends with the error
        // confirmation and no server call.
        if (didCancel || token == null || username == null) {
            startActivityWithoutAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.confirmation_errorfacebook), "warning"));
            return;
        }

        final ESQAccount account = mainViewModel.getAccountManager().accountWithUsername(username, null);
        mainViewModel.getAccountManager().authenticateFacebookUser(account, token, new ESQCallback<AuthenticationResponse>() {
            @Override
            public void onResponse(AuthenticationResponse response) {
                // The returned password is set on the account, which is then flagged and passed
                // through the normal sign-in path. A response without the expected data shows the
                // intro.
                if (response.hasFacebookData()) {
                    mainViewModel.getAccountManager().setCurrentAccount(account);
                    account.setPassword(response.getFacebookPassword());
                    account.setIsFacebookUser(true);
                    reAuthenticateAndProceed(account);
                } else {
                    initView(null);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                startActivityWithoutAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.confirmation_errorfacebook), "warning"));
            }
        });
    }

    /**
     * The demo credentials come from string resources. The password is set on the account only
     * after a 200 response.
     */
    private void startDemoLogin() {
        String username = getString(R.string.demoUser);
        final String password = getString(R.string.demoPassword);
        final ESQAccount account = mainViewModel.getAccountManager().accountWithUsername(username, null);
        String url = account.getAuthenticationServerUrl() + APIConstants.AUTHENTICATE_PATH_SEGMENT;
        LinkedHashMap<String, String> params = new EasySquareCallBuilder().addFcmToken().build();
        params.put(APIConstants.GETParameter.USERNAME.toString(), account.getUsername());
        params.put(APIConstants.GETParameter.PASSWORD.toString(), password);

        RestClient.getInstance().getApi().authenticate(url, params, EasySquareCallBuilder.getUTCHeader()).enqueue(new Callback<AuthenticationResponse>() {
            @Override
            public void onResponse(@NonNull Call<AuthenticationResponse> call, @NonNull Response<AuthenticationResponse> response) {
                AuthenticationResponse loginResponse = response.body();
                switch (response.code()) {
                    case 200:
                        account.setPassword(password);
                        mainViewModel.getAccountManager().setCurrentAccount(account);
                        // The destination is the server's jumpto when present, otherwise the entry
                        // link. Any other status or a network failure shows the intro.
                        startActivityWithoutAnimation(IntentUtils.getRootTileActivityIntent(loginResponse != null && loginResponse.getJumpto() != null ? loginResponse.getJumpto() : mainViewModel.getEntryUri()));
                        break;
                    default:
                        initView(null);
                        break;
                }
            }

            @Override
            public void onFailure(@NonNull Call<AuthenticationResponse> call, @NonNull Throwable t) {
                initView(null);
            }
        });
    }

    private void startVerify() {

        // Checks run in order. An old_mail parameter needs a current account whose username
        // matches it, ignoring case: with no account the result is verifi1, with a mismatch it is
        // verifi2. Without old_mail, a current account gives verifi3.
        final ESQAccount savedAccount = mainViewModel.getAccountManager().getCurrentAccount();
        String oldMail = mainViewModel.getEntryUri().getQueryParameter(APIConstants.GETParameter.OLD_MAIL.toString());
        boolean isProfileChange = false;
        if (oldMail != null) {
            if (savedAccount == null) {
                startActivityWithoutAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.confirmation_errorverifi1), "warning"));
                return;
            }
            if (!oldMail.equalsIgnoreCase(savedAccount.getUsername())) { //case insensitive check
                startActivityWithoutAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.confirmation_errorverifi2), "warning"));
                return;
            }
            // Treated as a profile change only when the link also carries a regid parameter.
            isProfileChange = mainViewModel.getEntryUri().getQueryParameter(APIConstants.GETParameter.REG_ID.toString()) != null;
        } else if (savedAccount != null) {
            startActivityWithoutAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.confirmation_errorverifi3), "warning"));
            return;
        }
        // The entry URI itself is requested; its response body carries the verification
        // information.
        Request request = new Request.Builder().url(mainViewModel.getEntryUri().toString()).build();

        final boolean finalIsProfileChange = isProfileChange;
        OkSingleton.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                mainViewModel.getAccountManager().logoutCurrentAccount();
                startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.confirmation_errorregistration), "warning"));
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                try {
                    String responseString = null;
                    // The body is read once into a string, because it can only be consumed once;
                    // the error branch below reuses the same string.
                    if (response.body() != null)
                        responseString = response.body().string();

                    if (response.code() == 200) {
                        VerifyInformation verifyInformation = EasysquareApplication.getSerializer().read(VerifyInformation.class, responseString);
                        // The result is null when all checks pass; otherwise it is the message of
                        // the first failed check.
                        String validationError = validate(verifyInformation);
                        if (finalIsProfileChange && validationError == null) {
                            String regId = mainViewModel.getEntryUri().getQueryParameter(APIConstants.GETParameter.REG_ID.toString());
                            String newEmail = mainViewModel.getEntryUri().getQueryParameter(APIConstants.GETParameter.PROFILE_EMAIL.toString());
                            // A profile change updates the stored account with the email and regid
                            // from the link, then shows the server's message as a success.
                            savedAccount.updateAccountValues(newEmail, regId);

                            startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(null, verifyInformation.getMessageText(), "checkmark-b"));
                        } else if (validationError == null) {
                            // A new registration authenticates with the user and regid, and no
                            // password, against the server URL named in the verification data. A
                            // 200 opens activation with email, regid and server URL in that order.
                            String verifyURL = verifyInformation.serverurl + APIConstants.AUTHENTICATE_PATH_SEGMENT;
                            LinkedHashMap<String, String> authenticatePrepare = new EasySquareCallBuilder().addFcmToken().build();
                            authenticatePrepare.put(APIConstants.GETParameter.USERNAME.toString(), verifyInformation.user);
                            authenticatePrepare.put(APIConstants.GETParameter.REG_ID.toString(), verifyInformation.regid);
                            RestClient.getInstance().getApi().authenticate(verifyURL, authenticatePrepare, EasySquareCallBuilder.getUTCHeader()).enqueue(new Callback<AuthenticationResponse>() {
                                @Override
                                public void onResponse(@NonNull Call<AuthenticationResponse> call, @NonNull Response<AuthenticationResponse> response) {
                                    AuthenticationResponse authResponse = response.body();
                                    String[] extras;
                                    if (response.code() == 200) {
                                        extras = new String[]{verifyInformation.email, verifyInformation.regid, verifyInformation.serverurl};
                                        startActivityForwardAnimation(IntentUtils.getActivateUserActivity(authResponse != null && authResponse.getJumpto() != null ? authResponse.getJumpto() : null, extras));
                                    } else {
                                        // The error title is formatted with the HTTP status code,
                                        // and the body is the HTTP reason phrase.
                                        startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(String.format(getString(R.string.confirmation_errortitle), response.code()), response.message(), "warning"));
                                    }
                                }

                                @Override
                                public void onFailure(@NonNull Call<AuthenticationResponse> call, @NonNull Throwable t) {
                                    startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(null, t.getMessage(), "warning"));
                                }
                            });
                        } else {
                            //Invalid mail
                            mainViewModel.getAccountManager().logoutCurrentAccount();
                            startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(null, validationError, "warning"));
                        }
                    } else {
                        mainViewModel.getAccountManager().logoutCurrentAccount();
                        // Non-200 verification replies are parsed as an authentication response to
                        // get a message. A null or unparseable body throws, and the catch below
                        // handles it.
                        AuthenticationResponse authResponse = EasysquareApplication.getSerializer().read(AuthenticationResponse.class, responseString);
                        String message = authResponse.getMessageText();
                        startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(String.format(getString(R.string.confirmation_errortitle), response.code()), message, "warning"));
                    }

                } catch (Exception e) {
                    // Any exception, whether from reading the body, parsing, or a null value, logs
                    // the account out and shows the exception's message.
                    mainViewModel.getAccountManager().logoutCurrentAccount();
                    startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(null, e.getMessage(), "warning"));
                }
            }
        });
    }

    /**
     * Checks validity, then type, then date, and returns the message for the first check that
     * fails, or null when all pass.
     */
    private String validate(VerifyInformation verifyInformation) {
        if (!verifyInformation.isValid()) {
            return getString(R.string.confirmation_errorverifivalidate1);
        }
        if (!verifyInformation.isTypeValid()) {
            return getString(R.string.confirmation_errorverifivalidate2);
        }
        if (!verifyInformation.isDateValid()) {
            return getString(R.string.confirmation_errorverifivalidate3);
        }
        return null;
    }
}
