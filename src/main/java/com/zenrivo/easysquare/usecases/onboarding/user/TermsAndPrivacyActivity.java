/*
 * Shows the terms step of user onboarding: the caller passes a username, online password and
 * registration id plus two flags, and the screen shows privacy, delivery and electronic delivery
 * rows with links and tick boxes. The login button is enabled only while every visible row is
 * ticked. Once service data arrives, initView reads the extras and sets row visibility, then
 * prepareData builds a terms call and an authentication call for the account found by username. On
 * a login tap the terms call is sent first, and only after it returns 200 is the authentication
 * call sent. A 200 from that call makes the account current and opens the tile screen, while a 401
 * opens a warning screen.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.zenrivo.easysquare.DrawerActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.widget.IconTextView;

import java.util.LinkedHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TermsAndPrivacyActivity extends DrawerActivity {

    /**
     * Key for a String array that must hold exactly three items; any other length logs the user
     * out and sends them back to onboarding.
     */
    public static final String TERMS_STRING_EXTRAS = "terms_strings";
    /**
     * Key for a boolean array of exactly two flags: index 0 allows the privacy row and index 1 the
     * delivery row, whose visibility the electronic delivery row also takes.
     */
    public static final String TERMS_BOOLEAN_EXTRAS = "terms_booleans";
    private IconTextView privacyCheck;
    private IconTextView deliveryCheck;
    private IconTextView electronicDeliveryCheck;
    /**
     * Tick states flipped by checkClicked; they start false, so each visible row must be tapped
     * once before login is possible.
     */
    private boolean privacyisChecked = false;
    private boolean deliveryisChecked = false;
    private boolean electronicDeliveryisChecked = false;
    private MaterialButton privacyBtn;
    private MaterialButton deliveryBtn;
    private MaterialButton electronicDeliveryBtn;
    private MaterialButton loginBtn;
    private String[] stringExtras;
    /**
     * Both calls are built as templates in prepareData and replaced by clones in loginClicked, so
     * each field holds the copy sent last, which onDestroy cancels.
     */
    private Call<AuthenticationResponse> termsCall;
    private Call<AuthenticationResponse> authenticateUserCall;

    /**
     * Found by username in prepareData, which also sets its password and language; it becomes the
     * current account only after a 200 from authentication.
     */
    private ESQAccount loginAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_terms_privacy);
        setTitle(R.string.terms_label);
    }

    /**
     * Used by the error dialogs: it recomputes the login button and then closes this screen.
     */
    private DialogInterface.OnClickListener dialogListener = (dialog, which) -> {
        updateClickableEnabledState();
        finish();
    };

    private void updateClickableEnabledState() {
        if (privacyCheck == null || deliveryCheck == null || loginBtn == null) return;
        // A row counts as done when it is hidden or ticked. For example, privacy hidden and
        // delivery visible but unticked gives false, so login stays disabled.
        boolean state = (privacyCheck.getVisibility() != View.VISIBLE || privacyisChecked)
                && (deliveryCheck.getVisibility() != View.VISIBLE || deliveryisChecked)
                && (electronicDeliveryCheck.getVisibility() != View.VISIBLE || electronicDeliveryisChecked);
        loginBtn.setEnabled(state);
    }

    @Override
    protected void updateServiceData(ServiceListData data) {
        super.updateServiceData(data);
        // Passing null is fine because initView returns early once the drawer is set, so later
        // service updates don't rebuild views; it must run before prepareData because it fills
        // stringExtras.
        initView(null);
        prepareData();
        // The progress bar goes away only after the views and calls are both prepared.
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    /**
     * Both calls are only built here. Copies of them are sent from loginClicked, terms first.
     */
    private void prepareData() {
        // invalid extras are already reported in initView
        if (stringExtras == null || stringExtras.length != 3) return;
        String username = stringExtras[0];
        String onlinePassword = stringExtras[1];
        String regId = stringExtras[2];

        // If no account matches the username, the else branch shows an error dialog that closes
        // the screen.
        loginAccount = ESQAccountManager.getInstance().accountWithUsername(username, null);
        if (loginAccount != null) {
            // set the password on the login account
            loginAccount.setPassword(onlinePassword);
            loginAccount.setLanguageCode(EasySquareCallBuilder.getLanguageCode());

            // Each URL is the account's authentication server URL with a path segment appended.
            String urlAuthentication = loginAccount.getAuthenticationServerUrl() + APIConstants.TERMS_PATH_SEGMENT;
            LinkedHashMap<String, String> parameters = new EasySquareCallBuilder().addFcmToken().build();
            // The registration id from the third extra travels only with the terms call; the
            // authentication call carries username and password instead.
            parameters.put(APIConstants.GETParameter.REG_ID.toString(), regId);
            parameters.put(APIConstants.GETParameter.API_VERSION.toString(), "6.116");
            termsCall = RestClient.getInstance().getApi().authenticate(urlAuthentication, parameters, EasySquareCallBuilder.getUTCHeader());

            //addFcmToken called in EasySquareCallBuilder
            String urlAuthenticator = loginAccount.getAuthenticationServerUrl() + APIConstants.AUTHENTICATE_PATH_SEGMENT;
            LinkedHashMap<String, String> authenticateParameters = new EasySquareCallBuilder().addFcmToken().build();
            authenticateParameters.put(APIConstants.GETParameter.USERNAME.toString(), loginAccount.getUsername());
            // This is the online password just set from the second extra.
            authenticateParameters.put(APIConstants.GETParameter.PASSWORD.toString(), loginAccount.getOnlinePassword());
            authenticateUserCall = RestClient.getInstance().getApi().authenticate(urlAuthenticator, authenticateParameters, EasySquareCallBuilder.getUTCHeader());
        } else {
            showBasicDialog(dialogListener, getString(R.string.terms_error));
        }
    }

    @Override
    protected void initView(View inflated) {
        // Returns early once the drawer is set, so the setup below runs at most once after it
        // succeeds.
        if (drawer != null) return;

        super.initView(inflated);

        //CheckBoxes
        privacyCheck = findViewById(R.id.check_terms_privacy);
        deliveryCheck = findViewById(R.id.check_terms_delivery);
        electronicDeliveryCheck = findViewById(R.id.check_terms_deliveryelectronic);

        // Buttons
        privacyBtn = findViewById(R.id.btn_terms_privacy);
        deliveryBtn = findViewById(R.id.btn_terms_delivery);
        electronicDeliveryBtn = findViewById(R.id.btn_terms_deliveryelectronic);
        loginBtn = findViewById(R.id.btn_terms_primary);

        // Get Extras // string extras order username, onlinePassword, regId
        stringExtras = getIntent().getStringArrayExtra(TERMS_STRING_EXTRAS);
        boolean[] booleanExtras = getIntent().getBooleanArrayExtra(TERMS_BOOLEAN_EXTRAS);
        // Missing or wrong-sized arrays log out the current account, and the dialog button returns
        // to onboarding.
        if (stringExtras == null || booleanExtras == null|| stringExtras.length != 3 || booleanExtras.length !=2) {
            mainViewModel.getAccountManager().logoutCurrentAccount();
            showBasicDialog((dialog, which) -> startActivityBackAnimation(IntentUtils.getOnBoardingActivityIntent(null)), R.string.general_error_title);
            return;
        }

        // Without the service list head no URLs can be checked, so the rows keep the visibility
        // the layout gives them.
        if (drawerViewModel.getServiceListHead() == null || privacyBtn == null || deliveryBtn == null ||
                privacyCheck == null || deliveryCheck == null || electronicDeliveryBtn == null || electronicDeliveryCheck == null)
            return;

        //Show Privacy URL or Hide
        int visibility = booleanExtras[0] && drawerViewModel.getServiceListHead().getPrivacyUrl() != null ? View.VISIBLE : View.GONE;
        privacyBtn.setVisibility(visibility);
        privacyCheck.setVisibility(visibility);

        //Show Delivery URL or Hide
        visibility = booleanExtras[1] && drawerViewModel.getServiceListHead().getTermsUrl() != null ? View.VISIBLE : View.GONE;
        deliveryBtn.setVisibility(visibility);
        deliveryCheck.setVisibility(visibility);
        
        //Show ElectronicDelivery or hide
        boolean showElectronicDelivery = getResources().getBoolean(R.bool.show_electronic_delivery);

        // The electronic delivery row copies the delivery row's visibility and is forced to GONE
        // when the resource flag is false.
        int visibilityElectronicDelivery = visibility;
        if (!showElectronicDelivery) visibilityElectronicDelivery = View.GONE;
        electronicDeliveryBtn.setVisibility(visibilityElectronicDelivery);
        electronicDeliveryCheck.setVisibility(visibilityElectronicDelivery);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables all controls, for example on return from a linked page, and then recomputes
        // the login button so it isn't left enabled while visible rows are unticked.
        changeStates(true);
    }

    public void privacyClicked(View view) {
        // Disables every control before leaving, so further taps do nothing until onResume enables
        // them again.
        changeStates(false);
        if (drawerViewModel.getServiceListHead() == null || drawerViewModel.getServiceListHead().getPrivacyUrl() == null) return;
        Intent intent = ESQLinkUtil.getNavigationIntent(drawerViewModel.getServiceListHead().getPrivacyUrl(), null);
        // If no intent can be made for the URL, a warning confirmation screen opens instead.
        if (intent != null)
            startActivityForwardAnimation(intent);
        else
            startActivity(IntentUtils.getConfirmationActivityIntent("", "", "warning"));
    }

    public void deliveryClicked(View view) {
        changeStates(false);
        if (drawerViewModel.getServiceListHead() == null || drawerViewModel.getServiceListHead().getTermsUrl() == null) return;
        Intent intent = ESQLinkUtil.getNavigationIntent(drawerViewModel.getServiceListHead().getTermsUrl(), null);
        if (intent != null)
            startActivityForwardAnimation(intent);
        else
            startActivity(IntentUtils.getConfirmationActivityIntent("", "", "warning"));
    }

    /**
     * With true, login is enabled for a moment and then recomputed at the end; with false,
     * everything stays disabled.
     */
    private void changeStates(boolean state) {
        if (privacyCheck == null || deliveryCheck == null || deliveryBtn == null || loginBtn == null || privacyBtn == null) return;
        deliveryBtn.setEnabled(state);
        deliveryCheck.setEnabled(state);
        electronicDeliveryCheck.setEnabled(state);
        electronicDeliveryBtn.setEnabled(state);
        privacyBtn.setEnabled(state);
        privacyCheck.setEnabled(state);
        loginBtn.setEnabled(state);

        if (state) updateClickableEnabledState();
    }

    public void loginClicked(View view) {
        // The call stays null when prepareData did not build it (bad extras or unknown account),
        // and then a tap does nothing.
        if (termsCall != null) {
            // A call is sent only once, so each tap sends a fresh copy (kept for onDestroy).
            termsCall = termsCall.clone();
            termsCall.enqueue(new Callback<AuthenticationResponse>() {
                @Override
                public void onResponse(Call<AuthenticationResponse> call, Response<AuthenticationResponse> response) {
                    // Only a 200 from the terms call leads on to authentication; any other code
                    // shows the error dialog, which closes the screen.
                    if (response.code() == 200) {
                        // Authentication is sent only after the terms call succeeds, and it too is
                        // sent as a fresh clone on each attempt.
                        authenticateUserCall = authenticateUserCall.clone();
                        authenticateUserCall.enqueue(new Callback<AuthenticationResponse>() {
                            @Override
                            public void onResponse(Call<AuthenticationResponse> call, Response<AuthenticationResponse> response) {
                                AuthenticationResponse authenticateResponse = null;
                                if (response.code() == 200) {
                                    authenticateResponse = response.body();
                                } else if (response.code() == 401) {
                                    authenticateResponse = mainViewModel.getAccountManager().convertErrorBodyToAuthenticateResponse(response.errorBody());
                                }

                                if (authenticateResponse != null) {
                                    // jumpto present, use this as entryPoint
                                    Uri entryPoint = authenticateResponse.getJumpto() != null ? authenticateResponse.getJumpto() : mainViewModel.getEntryUri();
                                    switch (response.code()) {
                                        case 200:
                                            // The account becomes current only here, on a 200,
                                            // before the tile screen opens and this one finishes.
                                            mainViewModel.getAccountManager().setCurrentAccount(loginAccount);
                                            startActivityForwardAnimation(IntentUtils.getRootTileActivityIntent(entryPoint));
                                            finish();
                                            break;
                                        case 401:
                                            startActivityForwardAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.login_error), "warning"));
                                            finish();
                                            break;
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                                showBasicDialog(dialogListener, getString(R.string.terms_error));
                            }
                        });
                    } else {
                        showBasicDialog(dialogListener, getString(R.string.terms_error));
                    }
                }

                @Override
                public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                    showBasicDialog(dialogListener, getString(R.string.terms_error));
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Answers that come after the screen is gone are dropped.
        if (termsCall != null) termsCall.cancel();
        if (authenticateUserCall != null) authenticateUserCall.cancel();
    }

    public void checkClicked(View view) {
        // Matching view ids picks the tapped row; each tap flips its icon and state, and the login
        // button is then recomputed.
        if (deliveryCheck.getId() == view.getId()) {
            deliveryCheck.setIcon(!deliveryisChecked ? "checkmark-b" : "no-selection");
            deliveryisChecked = !deliveryisChecked;
        } else if (privacyCheck.getId() == view.getId()) {
            privacyCheck.setIcon(!privacyisChecked ? "checkmark-b" : "no-selection");
            privacyisChecked = !privacyisChecked;
        } else if (electronicDeliveryCheck.getId() == view.getId()) {
            electronicDeliveryCheck.setIcon(!electronicDeliveryisChecked ? "checkmark-b" : "no-selection");
            electronicDeliveryisChecked = !electronicDeliveryisChecked;
        }
        updateClickableEnabledState();
    }
}
