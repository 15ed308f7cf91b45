/*
 * Checks only that the new password and its repeat match. It then sends user name, old password
 * and new password through AccountCallActivity.callAccountServer. The account is updated locally
 * only after the server accepts, and then the home tiles open. A server error, including a wrong
 * old password, appears on the old password field.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.onboarding.AccountCallActivity;

import java.util.LinkedHashMap;

/**
 * Changes the password of the current account: {server}/changepassword with the old and the new
 * password. On success the new password is stored and the home tiles open.
 */
public class PasswordChangeActivity extends AccountCallActivity {
    private TextInputEditText oldInput;
    private TextInputEditText newInput;
    private TextInputEditText repeatInput;
    private TextInputLayout oldLayout;
    private TextInputLayout repeatLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_password_change);
        setTitle(R.string.password_label);
        oldInput = findViewById(R.id.textinputedittext_password_old);
        newInput = findViewById(R.id.textinputedittext_password_new);
        repeatInput = findViewById(R.id.textinputedittext_password_repeat);
        oldLayout = findViewById(R.id.textinputlayout_password_old);
        repeatLayout = findViewById(R.id.textinputlayout_password_repeat);
        progressBar.setVisibility(View.GONE);
    }

    public void changeClicked(View view) {
        final String oldPassword = String.valueOf(oldInput.getText());
        final String newPassword = String.valueOf(newInput.getText());
        // Both errors are cleared first, so only messages from this attempt are shown.
        repeatLayout.setError(null);
        oldLayout.setError(null);
        // An empty new password or a mismatch with the repeat stops here. The old password is not
        // checked locally; only the server judges it.
        if (TextUtils.isEmpty(newPassword) || !newPassword.equals(String.valueOf(repeatInput.getText()))) {
            repeatLayout.setError(getString(R.string.password_error_repeat));
            return;
        }
        String url = account.getAuthenticationServerUrl() + "/changepassword";
        // Starts from the builder's common parameters and adds three more; the map keeps this
        // insertion order when the call is built.
        LinkedHashMap<String, String> params = new EasySquareCallBuilder().build();
        params.put(APIConstants.GETParameter.USERNAME.toString(), account.getUsername());
        params.put(APIConstants.GETParameter.OLD_PASSWORD.toString(), oldPassword);
        params.put(APIConstants.GETParameter.NEW_PASSWORD.toString(), newPassword);
        callAccountServer(url, params, R.string.password_error, new ESQCallback<AuthenticationResponse>() {
            @Override
            public void onResponse(AuthenticationResponse result) {
                // The stored password changes only after a success, and the must-change flag is
                // cleared, so the local account matches the server.
                account.setPassword(newPassword);
                account.setMustChangePassword(false);
                startActivityWithoutAnimation(IntentUtils.getRootTileActivityIntent(null));
                finish();
            }

            @Override
            public void onFailure(String errorMessage) {
                // Shown on the old password field, since the repeat field was already checked
                // locally.
                oldLayout.setError(errorMessage);
            }
        });
    }
}
