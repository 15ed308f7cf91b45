/*
 * Runs the sign-up screen, where the user enters an email, ticks whichever consent toggles are
 * shown, and sends a registration request. Views are looked up only after the drawer's service
 * data arrives, because updateServiceData calls initView, so the state helpers check their fields
 * for null first. The view model holds the email and the three toggle states.
 * updateClickableEnabledState reads them back to set the toggle icons and decide whether register
 * is enabled. changeStates disables every control while leaving the screen or waiting on the
 * server, and restores them on resume or after a failed response.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrivo.easysquare.DrawerActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.onboarding.viewmodel.RegistrationViewModel;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.widget.IconTextView;

import java.net.UnknownHostException;
import java.util.LinkedHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registration flow object representing the {@code R.layout.activity_drawer_label_scroll} content
 * as well as including custom logic to complete the given task.
 *
 */
public class RegistrationActivity extends DrawerActivity {
    //region Variables
    private RegistrationViewModel viewModel;

    /**
     * Receives the server error text after a registration response other than 200.
     */
    private TextInputLayout emailInputLayout;
    private TextInputEditText emailInput;
    /**
     * Toggle icons whose visibility, set in initView from the service head's URLs, decides whether
     * each one counts toward enabling register.
     */
    private IconTextView privacyCheck;
    private IconTextView deliveryCheck;
    private IconTextView electronicDeliveryCheck;
    /**
     * Buttons that open the linked documents, shown or hidden together with their matching toggle.
     */
    private MaterialButton privacyBtn;
    private MaterialButton deliveryBtn;
    private MaterialButton electronicDeliveryBtn;
    /**
     * Starts the registration call; its enabled state is owned by updateClickableEnabledState and
     * changeStates.
     */
    private MaterialButton registerBtn;
    //endregion

    //region Listeners
    private TextWatcher textListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Each edit is copied into the view model at once, so the button rule and
            // registerClicked read the current email and not the widget.
            viewModel.setEmail(editable.toString());
            // Re-evaluates the button on every keystroke, so clearing the field disables register
            // immediately.
            updateClickableEnabledState();
        }
    };
    //endregion

    //region Initialize
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_registration);
        setTitle(R.string.registration_label);
        viewModel = ViewModelProviders.of(this).get(RegistrationViewModel.class);
        // Fields are still null here unless initView has already run, in which case the guard in
        // updateClickableEnabledState returns early.
        updateClickableEnabledState();
    }

    @Override
    protected void updateServiceData(ServiceListData serviceListData) {
        super.updateServiceData(serviceListData);
        // Later service updates call this again, but the drawer check at the top of initView makes
        // them return early, so views are not looked up twice and the text watcher is not added
        // twice.
        initView(null);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void updateClickableEnabledState() {
        if (privacyCheck == null || deliveryCheck == null ||
            registerBtn == null || emailInput == null) {
            return;
        }

        if (viewModel != null) {
            // Ticked toggles show the "checkmark-b" icon and unticked ones show "no-selection".
            deliveryCheck.setIcon(viewModel.isDelivery() ? "checkmark-b" : "no-selection");
            privacyCheck.setIcon(viewModel.isPrivacy() ? "checkmark-b" : "no-selection");
            electronicDeliveryCheck.setIcon(
                    viewModel.isElectronicDelivery() ? "checkmark-b" : "no-selection");
        }

        // Any visible but unticked toggle, or a null or empty email, is enough to disable the
        // button.
        if (((privacyCheck.getVisibility() == View.VISIBLE && !viewModel.isPrivacy()) ||
                (deliveryCheck.getVisibility() == View.VISIBLE && !viewModel.isDelivery()) ||
                (electronicDeliveryCheck.getVisibility() == View.VISIBLE && !viewModel.isElectronicDelivery())) ||
                (viewModel.getEmail() == null || viewModel.getEmail().isEmpty())) {
            registerBtn.setEnabled(false);
        } else {
            registerBtn.setEnabled(true);
        }
    }

    /**
     * View initialization after navigation drawer is generated based on the data from the backend.
     */
    @Override
    protected void initView(View view) {
        if (drawer != null) {
            // Already initialized, no need to look up.
            return;
        }

        super.initView(view);
        emailInputLayout = findViewById(R.id.textinputlayout_registration_email);
        emailInput = findViewById(R.id.textinputedittext_registration_email);
        privacyCheck = findViewById(R.id.check_registration_privacy);
        deliveryCheck = findViewById(R.id.check_registration_delivery);
        electronicDeliveryCheck = findViewById(R.id.check_registration_deliveryelectronic);
        privacyBtn = findViewById(R.id.btn_registration_privacy);
        deliveryBtn = findViewById(R.id.btn_registration_delivery);
        electronicDeliveryBtn = findViewById(R.id.btn_registration_deliveryelectronic);
        registerBtn = findViewById(R.id.btn_registration_primary);

        // Without a service head the toggles keep the visibility from the layout file.
        if (drawerViewModel.getServiceListHead() != null) {
            if (privacyBtn != null && deliveryBtn != null && privacyCheck != null &&
                    deliveryCheck != null && electronicDeliveryBtn != null &&
                    electronicDeliveryCheck != null) {
                // The privacy pair is shown only when the service head supplies a privacy URL.
                int visibility = drawerViewModel.getServiceListHead().getPrivacyUrl() != null ?
                        View.VISIBLE :
                        View.GONE;
                privacyBtn.setVisibility(visibility);
                privacyCheck.setVisibility(visibility);
                // The same variable is reused, so from here on it holds the terms-URL visibility
                // that drives the delivery pair.
                visibility = drawerViewModel.getServiceListHead().getTermsUrl() != null ?
                        View.VISIBLE :
                        View.GONE;
                deliveryBtn.setVisibility(visibility);
                deliveryCheck.setVisibility(visibility);

                final boolean visibleElectronic =
                        getResources().getBoolean(R.bool.show_electronic_delivery);
                // The electronic pair copies the delivery pair's visibility when the resource flag
                // is true and is always GONE otherwise.
                electronicDeliveryBtn.setVisibility(visibleElectronic ? visibility : View.GONE);
                electronicDeliveryCheck.setVisibility(visibleElectronic ? visibility : View.GONE);
            }
        }

        if (emailInput != null) {
            // Added only once, because every later call to initView returns at the drawer check.
            emailInput.addTextChangedListener(textListener);
        }
        // First evaluation with real views, now that visibilities are known.
        updateClickableEnabledState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The click handlers disable the controls before leaving, so coming back from a linked
        // page or the confirmation screen re-enables them here.
        changeStates(true);
    }
    //endregion

    //region Click Event handlers
    /**
     * Click handler method for the {@code R.id.btn_registration_privacy} object. Once the privacy
     * policy button is clicked, a navigation intent should be created and performed.
     *
     * @param view Clicked view
     */
    public void privacyClicked(View view) {
        // Controls are disabled before navigating, so a second tap cannot start another activity;
        // onResume turns them back on.
        changeStates(false);
        if (drawerViewModel.getServiceListHead() != null &&
                drawerViewModel.getServiceListHead().getPrivacyUrl() != null) {
            Intent intent = ESQLinkUtil.getNavigationIntent(
                    drawerViewModel.getServiceListHead().getPrivacyUrl(), null);
            if (intent != null) {
                startActivityForwardAnimation(intent);
            } else {
                // When ESQLinkUtil gives no intent for the URL, a confirmation screen with empty
                // texts and the "warning" icon is shown instead.
                startActivity(IntentUtils.getConfirmationActivityIntent("", "", "warning"));
            }
        }
    }

    /**
     * Click handler method for the {@code R.id.btn_registration_delivery} object. Once the delivery
     * button is clicked, a navigation intent should be created and performed.
     *
     * @param view Clicked view
     */
    public void deliveryClicked(View view) {
        // Same flow as privacyClicked, but for the terms URL.
        changeStates(false);
        if (drawerViewModel.getServiceListHead() != null &&
                drawerViewModel.getServiceListHead().getTermsUrl() != null) {
            Intent intent = ESQLinkUtil.getNavigationIntent(
                    drawerViewModel.getServiceListHead().getTermsUrl(), null);
            if (intent != null) {
                startActivityForwardAnimation(intent);
            } else {
                startActivity(IntentUtils.getConfirmationActivityIntent("", "", "warning"));
            }
        }
    }

    /**
     * Click handler method for {@code R.id.btn_registration_primary} object. Once the button is
     * clicked by the user a proper registration server call will be performed and subsequently the
     * next activity will be displayed if the call was successful. On behalf of that if the call was
     * unsuccessful a error message will be displayed to let the user know that something went
     * wrong.
     *
     * @param view Clicked view.
     */
    public void registerClicked(View view) {
        // Controls stay disabled while the request is in flight; the failure paths re-enable them.
        changeStates(false);
        final String email = viewModel.getEmail();

        // An empty email sends no request.
        if (!email.isEmpty()) {
            final String url = APIConstants.registerUrl();
            // The builder contributes the FCM token and the username is appended after it;
            // LinkedHashMap keeps that insertion order in the request.
            LinkedHashMap<String, String> params = new EasySquareCallBuilder().addFcmToken()
                                                           .build();
            params.put(APIConstants.GETParameter.USERNAME.toString(), email);
            // The call runs asynchronously; Retrofit on Android delivers these callbacks on the
            // main thread, which is why they can touch views directly.
            RestClient.getInstance()
                    .getApi()
                    .authenticate(url, params, EasySquareCallBuilder.getUTCHeader())
                    .enqueue(new Callback<AuthenticationResponse>() {
                        @Override
                        public void onResponse(
                                Call<AuthenticationResponse> call,
                                Response<AuthenticationResponse> response) {
                            // Only an exact 200 counts as success, so any other code, even another
                            // 2xx, shows the error.
                            boolean success = response.code() == 200;
                            if (success) {
                                // Only continue if the registration was successful.
                                startActivityForwardAnimation(
                                        IntentUtils.getConfirmationActivityIntent(
                                                String.format(getString(
                                                        R.string.confirmation_txttitle), email),
                                                getString(R.string.confirmation_txttext),
                                                "paperplane"));
                                // Finishing removes the form from the back stack once registration
                                // has gone through.
                                finish();
                            } else {
                                // The error names the entered email, and the form is re-enabled so
                                // the user can correct it and retry.
                                emailInputLayout.setError(String.format(
                                        getResources().getString(
                                                R.string.registration_error),
                                        email));
                                changeStates(true);
                            }
                        }

                        @Override
                        public void onFailure(Call<AuthenticationResponse> call, Throwable t) {
                            final boolean hasConnectivity = mainViewModel.hasConnectivity();

                            if (hasConnectivity && (t instanceof UnknownHostException)) {
                            }

                            // Every transport failure shows the same connection warning, whatever
                            // the throwable was.
                            startActivityForwardAnimation(
                                    IntentUtils.getConfirmationActivityIntent(null,
                                            getString(R.string.confirmation_errorconnection),
                                            "warning"));
                            changeStates(true);
                        }
                    });
        }
    }

    /**
     * Enables or disables all buttons, toggles and the email field together. When enabling, it
     * reruns updateClickableEnabledState, so register falls back to the email-and-toggles rule
     * instead of staying enabled unconditionally.
     */
    private void changeStates(boolean state) {
        if (privacyCheck == null || deliveryCheck == null || deliveryBtn == null ||
                registerBtn == null || privacyBtn == null || emailInput == null) {
            return;
        }

        deliveryBtn.setEnabled(state);
        registerBtn.setEnabled(state);
        privacyBtn.setEnabled(state);

        privacyCheck.setEnabled(state);
        deliveryCheck.setEnabled(state);
        electronicDeliveryCheck.setEnabled(state);
        electronicDeliveryBtn.setEnabled(state);

        emailInput.setEnabled(state);

        if (state) {
            updateClickableEnabledState();
        }
    }

    /**
     * Click handler method for the different {@code R.id.check_registration_\*} (privacy, delivery
     * and electronic delivery) check toggles. Toggles the matching state in the view model and
     * refreshes the enabled state of the register button.
     *
     * @param view Clicked view.
     */
    public void checkClicked(View view) {
        // The clicked view's id picks which flag to flip; an unknown id changes nothing but still
        // refreshes the button.
        if (deliveryCheck.getId() == view.getId()) {
            viewModel.setDelivery(!viewModel.isDelivery());
        } else if (privacyCheck.getId() == view.getId()) {
            viewModel.setPrivacy(!viewModel.isPrivacy());
        } else if (electronicDeliveryCheck.getId() == view.getId()) {
            viewModel.setElectronicDelivery(!viewModel.isElectronicDelivery());
        }

        updateClickableEnabledState();
    }
    //endregion
}
