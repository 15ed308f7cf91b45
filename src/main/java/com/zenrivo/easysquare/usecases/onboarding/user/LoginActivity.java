/*
 * Checks that user name and password are not empty, then calls authenticateUser with them and
 * locks the button while the call runs. Both callbacks post to the UI thread. loginFinished then
 * picks one of three next screens from the response and always finishes this one.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrivo.easysquare.DrawerActivity;
import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;

/**
 * Login with user name and password (ESQAccountManager.authenticateUser). Success opens the home
 * tiles (jumpto or the entry link); a terms/privacy answer opens TermsAndPrivacyActivity and a
 * required password change opens PasswordChangeActivity.
 */
public class LoginActivity extends DrawerActivity {
    private TextInputLayout usernameLayout;
    private TextInputEditText usernameInput;
    private TextInputLayout passwordLayout;
    private TextInputEditText passwordInput;
    private MaterialButton loginBtn;
    /**
     * The data URI this screen was opened with; used as the target when the server sends no
     * jumpto.
     */
    private Uri entryUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_login);
        setTitle(R.string.login_label);
        entryUri = getIntent().getData();
        usernameLayout = findViewById(R.id.textinputlayout_login_user);
        usernameInput = findViewById(R.id.textinputedittext_login_user);
        passwordLayout = findViewById(R.id.textinputlayout_login_password);
        passwordInput = findViewById(R.id.textinputedittext_login_password);
        loginBtn = findViewById(R.id.btn_login_primary);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The drawer is built once, on the first service list update that finds it still null; later
     * updates do not rebuild it.
     */
    @Override
    protected void updateServiceData(ServiceListData data) {
        super.updateServiceData(data);
        if (drawer == null) {
            initView(null);
        }
    }

    public void loginClicked(View view) {
        // The user name is trimmed but the password is not, so spaces in a password count.
        String username = usernameInput.getText() != null ? usernameInput.getText().toString().trim() : "";
        final String password = passwordInput.getText() != null ? passwordInput.getText().toString() : "";
        // Both fields are checked on their own, so two empty fields show two errors; null clears
        // an error left from before.
        usernameLayout.setError(TextUtils.isEmpty(username) ? getString(R.string.login_error_empty) : null);
        passwordLayout.setError(TextUtils.isEmpty(password) ? getString(R.string.login_error_empty) : null);
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return;
        }
        hideSoftKeyboard();
        // Blocks a second submit while the request runs; both result paths enable it again.
        loginBtn.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        mainViewModel.getAccountManager().authenticateUser(username, password, new ESQCallback<AuthenticationResponse>() {
            @Override
            public void onResponse(AuthenticationResponse response) {
                // Callbacks may arrive off the UI thread, so all view work is posted.
                runOnUiThread(() -> loginFinished(username, password, response));
            }

            @Override
            public void onFailure(String errorMessage) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    loginBtn.setEnabled(true);
                    passwordLayout.setError(errorMessage);
                });
            }
        });
    }

    private void loginFinished(String username, String password, AuthenticationResponse response) {
        progressBar.setVisibility(View.GONE);
        loginBtn.setEnabled(true);
        // A server jumpto takes priority over the entry link.
        Uri jumpto = response.getJumpto() != null ? response.getJumpto() : entryUri;
        // Terms or privacy acceptance is checked before a required password change. The lowercased
        // user name, password and regid go along, and the flag array is ordered privacy first,
        // then terms.
        if (response.shouldShowAcceptTerms() || response.shouldShowAcceptPrivacy()) {
            startActivityForwardAnimation(IntentUtils.getTermsAndPrivacyIntent(
                    new String[]{username.toLowerCase(), password, response.getRegid()},
                    new boolean[]{response.shouldShowAcceptPrivacy(), response.shouldShowAcceptTerms()}, jumpto));
        } else if (response.isPasswordChangeRequired()) {
            startActivityForwardAnimation(IntentUtils.getPasswordChangeActivity());
        } else {
            startActivityWithoutAnimation(IntentUtils.getRootTileActivityIntent(jumpto));
        }
        // Called in all three branches, so Back never returns to the login form.
        finish();
    }

    public void forgotPasswordClicked(View view) {
        // Opens the forgot password URL through a view intent.
        startActivity(IntentUtils.getActionViewIntent(Uri.parse(APIConstants.forgotPasswordUrl()), false));
    }
}
