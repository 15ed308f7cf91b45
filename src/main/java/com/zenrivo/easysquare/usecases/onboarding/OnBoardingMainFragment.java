/*
 * Landing screen of onboarding: it inflates a drawer and logo scroll layout once, puts the
 * onboarding content into it and wires buttons, found by tag, to login, registration, the Facebook
 * page, a demo login and developer mode. A tap on one of the first four disables the buttons
 * through changeStates(false), which blocks double starts. They are enabled again in onResume,
 * onStop or after a failed demo login. Enabling again also reruns updateButtonStates, which sets
 * visibility and spacer weight from resources and the host's drawerViewModel. The host has to be
 * OnBoardingActivity, because onCreateView casts the context to it.
 */
package com.zenrivo.easysquare.usecases.onboarding;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.ESQCallback;
import com.zenrivo.easysquare.api.ESQResponse;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.onboarding.developermode.DeveloperModeActivity;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;

import java.util.LinkedHashMap;

public class OnBoardingMainFragment extends Fragment {

    public OnBoardingMainFragment() {
        // Required empty public constructor
    }
    /**
     * Inner onboarding content; every tag lookup searches this view, not rootView.
     */
    private View view;
    private View loginButton;
    private View registrationButton;
    private View facebookButton;
    private View demoButton;
    private View spacer;
    /**
     * Cached root: once built, later onCreateView calls return it with its listeners in place.
     */
    private View rootView;
    private View debug;
    private OnBoardingActivity activity;

    ESQAccountManager accountManager = ESQAccountManager.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws ClassCastException if the fragment is hosted by any other activity.
        activity = (OnBoardingActivity) getContext();
        if (rootView==null){
            rootView = inflater.inflate(R.layout.activity_drawer_logo_scroll, null);
            FrameLayout content = rootView.findViewById(R.id.scroll_drawer_content);
            // Inflated with attachToRoot false and added by hand, so the FrameLayout's layout
            // params apply.
            view = getLayoutInflater().inflate(R.layout.fragment_onboarding_main, content, false);
            content.addView(view);
            content.setVisibility(View.VISIBLE);

            // Has to run after view is assigned, because every lookup in it searches view.
            setupButtonOnClickListener();
            debug = view.findViewWithTag("debug");
            if (debug != null) {
                debug.setOnClickListener(this::openDeveloperMode);
            }

            if (getActivity() instanceof OnBoardingActivity){
               ((OnBoardingActivity) getActivity()).initDrawerForFragment(rootView);
            }
        }

        return rootView;
    }



    private void openDeveloperMode(View view) {
        startActivity(new Intent(getContext(), DeveloperModeActivity.class));
    }

    /**
     * A tag missing from the layout leaves that field null and its listener unset, and the null
     * checks below rely on this.
     */
    private void setupButtonOnClickListener() {
        loginButton = view.findViewWithTag("landing_button_login");
        if (loginButton != null){
            loginButton.setOnClickListener(view -> {
                changeStates(false);
                startActivityWithAnimation(IntentUtils.getLoginActivityIntent(null));
            });
        }

        registrationButton = view.findViewWithTag("landing_button_register");
        if (registrationButton != null){
            registrationButton.setOnClickListener(view -> {
                changeStates(false);
                startActivityWithAnimation(IntentUtils.getRegistrationActivityIntent());
            });
        }

        facebookButton = view.findViewWithTag("facebook_container");
        if (facebookButton != null){
            facebookButton.setOnClickListener(view -> {
                changeStates(false);
                startActivityWithAnimation(IntentUtils.getActionViewIntent(Uri.parse(APIConstants.facebookUrl()), false));
            });
        }

        demoButton = view.findViewWithTag("demo_container");
        if (demoButton != null){
            demoButton.setOnClickListener(v -> {
                changeStates(false);
                String password = getString(R.string.demoPassword);
                // The demo account comes from the resource user name, and its authentication
                // server url with "/authenticate" added is the request target.
                ESQAccount account = accountManager.accountWithUsername(getString(R.string.demoUser), null);
                String url = account.getAuthenticationServerUrl() + "/authenticate";

                // The builder's map, with the FCM token, is extended with user name and password;
                // LinkedHashMap keeps that insertion order.
                LinkedHashMap<String, String> postParameters = new EasySquareCallBuilder()
                        .addFcmToken()
                        .build();
                postParameters.put(APIConstants.GETParameter.USERNAME.toString(), account.getUsername());
                postParameters.put(APIConstants.GETParameter.PASSWORD.toString(), password);

                RestClient.getInstance().getApi().authenticate(url, postParameters, EasySquareCallBuilder.getUTCHeader())
                        .enqueue(new ESQCallback<AuthenticationResponse>(){

                    @Override
                    public void success(AuthenticationResponse response) {
                        accountManager.login(account, response, password);
                        OnBoardingActivity activity = (OnBoardingActivity) (getContext());
                        // Left or recreated during the request: the account stays logged in and
                        // the next start goes on from it.
                        if (activity == null) {
                            return;
                        }
                        // The root tile intent clears the task, and finishAffinity also finishes
                        // this activity and the ones below it of the same affinity.
                        Intent intent = IntentUtils.getRootTileActivityIntent(null);
                        activity.startActivity(intent);
                        activity.finishAffinity();
                    }

                    @Override
                    public void responseError(ESQResponse<?> response) {
                        // A refused login enables the buttons again so the user can retry; no
                        // message is shown here.
                        changeStates(true);
                    }

                    @Override
                    public void exceptionError(Throwable failure) {
                        changeStates(true);
                    }
                });

            });
        }

        spacer = view.findViewById(R.id.btn_spacer);

        updateButtonStates();
    }

    /**
     * overridePendingTransition has to follow startActivity to animate this start; when the
     * fragment is detached the default animation is used.
     */
    final void startActivityWithAnimation(Intent intent) {
        startActivity(intent);
        if (getActivity() != null) {
            getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The default true makes the flag count as set when it was never stored, so the first
        // resume writes false once.
        if (settings.getBoolean("is_first_start", true)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("is_first_start", false);
            editor.apply();
        }
        // Buttons disabled before opening another screen are enabled again on return.
        changeStates(true);
    }

    @Override
    public void onStop() {
        // Unlike changeStates, this enables each found button on its own, needs no debug view and
        // leaves visibility as it is.
        super.onStop();
        if (demoButton != null){
            demoButton.setEnabled(true);
        }
        if (facebookButton != null){
            facebookButton.setEnabled(true);
        }
        if (registrationButton != null){
            registrationButton.setEnabled(true);
        }
        if (loginButton != null){
            loginButton.setEnabled(true);
        }
    }

    final void changeStates(boolean isEnabled) {
        // If any of the five views is missing, including debug, the call does nothing, neither
        // disabling nor enabling.
        if (loginButton == null || registrationButton == null || facebookButton == null || demoButton == null || debug == null){
            return;
        }
        loginButton.setEnabled(isEnabled);
        registrationButton.setEnabled(isEnabled);
        facebookButton.setEnabled(isEnabled);
        demoButton.setEnabled(isEnabled);
        debug.setEnabled(isEnabled);

        if (isEnabled){
            updateButtonStates();
        }
    }


    void updateButtonStates(){
        // Early calls, before the activity or its drawerViewModel exist, are skipped;
        // changeStates(true) in onResume runs it again later.
        if (view == null || activity == null || activity.drawerViewModel == null){
            return;
        }

        Resources resources = view.getResources();

        // The demo button shows only when both the demo user and demo password strings are
        // non-empty.
        boolean hasDemo = !TextUtils.isEmpty(resources.getString(R.string.demoUser)) && !TextUtils.isEmpty(resources.getString(R.string.demoPassword));
        boolean portraitOnly = resources.getBoolean(R.bool.portrait_only);

        boolean registration = false;
        boolean facebook = false;
        if (activity.drawerViewModel.getServiceListHead() != null){
            // Registration and Facebook need their resource switch and both the terms and the
            // privacy url of the service list head; with no head both stay hidden.
            boolean terms = !TextUtils.isEmpty(activity.drawerViewModel.getServiceListHead().getTermsUrl()) && !TextUtils.isEmpty(activity.drawerViewModel.getServiceListHead().getPrivacyUrl());
            facebook = resources.getBoolean(R.bool.hasFacebook) && terms;
            registration = resources.getBoolean(R.bool.hasRegister) && terms;
            if (facebookButton != null) facebookButton.setVisibility(facebook ? View.VISIBLE : View.GONE);
            if (registrationButton != null) registrationButton.setVisibility(registration ? View.VISIBLE : View.GONE);
        } else {
            if (facebookButton != null) facebookButton.setVisibility(View.GONE);
            if (registrationButton != null) registrationButton.setVisibility(View.GONE);
        }

        // A hidden demo button keeps its space in landscape (INVISIBLE) and gives it up in
        // portrait (GONE).
        if (demoButton != null) demoButton.setVisibility(hasDemo ? View.VISIBLE :  getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE ? View.INVISIBLE : View.GONE);

        // Portrait-only layouts keep the spacer weight from the layout file.
        if(portraitOnly || spacer == null){
            return;
        }

        int btnWeight = resources.getInteger(R.integer.btn_onboarding_weight);
        int spcWeight = resources.getInteger(R.integer.spacer_onboarding_weight);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spacer.getLayoutParams();

        // the spacer takes over the weight of every hidden button
        if(!registration || !facebook){
            if (!facebook && !registration){
                params.weight = spcWeight + btnWeight * 2;
            } else {
                params.weight = spcWeight + btnWeight;
            }
        } else {
            params.weight = spcWeight;
        }

        spacer.setLayoutParams(params);
        spacer.requestLayout();
    }
}
