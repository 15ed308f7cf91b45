/*
 * onCreate asks the account manager for the profile and fills seven fields from it, or shows the
 * error text. saveClicked writes the field values into the account's profile and sends them
 * through AccountCallActivity.callAccountServer. The profile is stored on the account only after
 * the server accepts it, and every outcome is reported in one message view.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.usecases.onboarding.AccountCallActivity;
import com.zenrivo.easysquare.data.onboarding.Profile;
import com.zenrivo.easysquare.user.ESQAccount;

import java.util.LinkedHashMap;

/**
 * Shows the profile of the current account (getprofile) and saves the edited values (editprofile).
 */
public class ProfileActivity extends AccountCallActivity {
    private TextInputEditText firstInput;
    private TextInputEditText lastInput;
    private TextInputEditText streetInput;
    private TextInputEditText numberInput;
    private TextInputEditText plzInput;
    private TextInputEditText placeInput;
    private TextInputEditText phoneInput;
    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_profile);
        setTitle(R.string.profile_label);
        firstInput = findViewById(R.id.textinputedittext_profile_first);
        lastInput = findViewById(R.id.textinputedittext_profile_last);
        streetInput = findViewById(R.id.textinputedittext_profile_street);
        numberInput = findViewById(R.id.textinputedittext_profile_number);
        plzInput = findViewById(R.id.textinputedittext_profile_plz);
        placeInput = findViewById(R.id.textinputedittext_profile_place);
        phoneInput = findViewById(R.id.textinputedittext_profile_phone);
        messageText = findViewById(R.id.textview_profile_message);
        // Without an account no profile is requested, and the fields stay as the layout defines
        // them.
        if (account != null) {
            ((TextView) findViewById(R.id.textview_profile_user)).setText(account.getUsername());
            mainViewModel.getAccountManager().requestProfile(account, new ESQCallback<ESQAccount>() {
                @Override
                public void onResponse(ESQAccount result) {
                    // The profile shown is the one on the account object the manager returns.
                    runOnUiThread(() -> showProfile(result.getProfile()));
                }

                @Override
                public void onFailure(String errorMessage) {
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        messageText.setText(errorMessage);
                    });
                }
            });
        }
    }

    /**
     * Hides the progress bar before filling the fields, which ends loading in the success case.
     */
    private void showProfile(Profile profile) {
        progressBar.setVisibility(View.GONE);
        firstInput.setText(profile.getFirstName());
        lastInput.setText(profile.getLastName());
        streetInput.setText(profile.getStreet());
        numberInput.setText(profile.getHouseNumber());
        plzInput.setText(profile.getZipCode());
        placeInput.setText(profile.getCity());
        phoneInput.setText(profile.getPhoneNumber());
    }

    public void saveClicked(View view) {
        // Every field is copied as typed, including empty ones, and the user name is set again
        // from the account.
        Profile profile = account.getProfile();
        profile.setUsername(account.getUsername());
        profile.setFirstName(String.valueOf(firstInput.getText()));
        profile.setLastName(String.valueOf(lastInput.getText()));
        profile.setStreet(String.valueOf(streetInput.getText()));
        profile.setHouseNumber(String.valueOf(numberInput.getText()));
        profile.setZipCode(String.valueOf(plzInput.getText()));
        profile.setCity(String.valueOf(placeInput.getText()));
        profile.setPhoneNumber(String.valueOf(phoneInput.getText()));
        String url = account.getAuthenticationServerUrl() + APIConstants.EDIT_PROFILE_PATH_SEGMENT;
        LinkedHashMap<String, String> params = new EasySquareCallBuilder().editProfile(profile).build();
        callAccountServer(url, params, R.string.profile_error, new ESQCallback<AuthenticationResponse>() {
            @Override
            public void onResponse(AuthenticationResponse result) {
                // The edited profile is stored on the account only after the server accepts it.
                account.setProfile(profile);
                // The server's message is shown if there is one; otherwise the profile_saved
                // string is used.
                messageText.setText(result != null && result.getMessageText() != null ? result.getMessageText() : getString(R.string.profile_saved));
            }

            @Override
            public void onFailure(String errorMessage) {
                // Failure changes only the message; the edited values stay in the fields so the
                // user can save again.
                messageText.setText(errorMessage);
            }
        });
    }
}
