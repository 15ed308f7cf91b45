/*
 * Takes the user, registration id and server from the intent and checks that the two typed
 * passwords match. It then sends a GET to the setpassword endpoint with OkHttp. A 200 leads to a
 * normal login through the account manager; any other outcome shows an error on the repeat field.
 * Network callbacks arrive off the UI thread, so every view change goes through runOnUiThread,
 * either directly or in showError.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrivo.easysquare.BaseActivity;
import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.OkSingleton;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccount;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * A verified new user sets a password ({server}/setpassword with user, regid and the password)
 * and is then logged in. Extra "verifi_info" = [user, regId, serverUrl], data = jumpto.
 */
public class ActivateUserActivity extends BaseActivity {
    /**
     * Set once in onCreate; activateClicked and login read entries 0 to 2 from it.
     */
    private String[] verifyInfo;
    private TextInputEditText passwordInput;
    private TextInputEditText repeatInput;
    private TextInputLayout repeatLayout;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_user);
        verifyInfo = getIntent().getStringArrayExtra("verifi_info");
        // A missing extra, a wrong length or an empty user name sends the user back to onboarding.
        // The return stops the view lookups, so the click handlers never run with bad data.
        if (verifyInfo == null || verifyInfo.length != 3 || TextUtils.isEmpty(verifyInfo[0])) {
            startActivityWithoutAnimation(IntentUtils.getOnBoardingActivityIntent(null));
            finish();
            return;
        }
        ((TextView) findViewById(R.id.textview_activate_user)).setText(verifyInfo[0]);
        passwordInput = findViewById(R.id.textinputedittext_activate_password);
        repeatInput = findViewById(R.id.textinputedittext_activate_repeat);
        repeatLayout = findViewById(R.id.textinputlayout_activate_repeat);
        progressBar = findViewById(R.id.progress_bar);
    }

    public void activateClicked(View view) {
        final String password = String.valueOf(passwordInput.getText());
        // An empty password or a mismatch, such as "abc" against "abd", stops here and sends no
        // request.
        if (TextUtils.isEmpty(password) || !password.equals(String.valueOf(repeatInput.getText()))) {
            repeatLayout.setError(getString(R.string.password_error_repeat));
            return;
        }
        // Clears any error left from an earlier attempt before the new request starts.
        repeatLayout.setError(null);
        progressBar.setVisibility(View.VISIBLE);
        // An empty server entry falls back to the app's current server URL.
        String serverUrl = !TextUtils.isEmpty(verifyInfo[2]) ? verifyInfo[2] : APIConstants.currentEasysquareServerUrl();
        HttpUrl.Builder url = HttpUrl.get(serverUrl + "/setpassword").newBuilder();
        // The builder's common parameters are added first, followed by user, regid and password;
        // HttpUrl encodes each value into the query string.
        for (Map.Entry<String, String> param : new EasySquareCallBuilder().build().entrySet()) {
            url.addQueryParameter(param.getKey(), param.getValue());
        }
        url.addQueryParameter(APIConstants.GETParameter.USERNAME.toString(), verifyInfo[0]);
        url.addQueryParameter(APIConstants.GETParameter.REG_ID.toString(), verifyInfo[1]);
        url.addQueryParameter(APIConstants.GETParameter.PASSWORD.toString(), password);
        // The answer is a page, not XML, so only its status counts.
        OkSingleton.getInstance().getOkHttpClient().newCall(new Request.Builder().url(url.build()).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(@NonNull okhttp3.Call call, @NonNull okhttp3.Response response) {
                // The body is never read, so closing right away frees the connection. The status
                // code stays readable after close.
                response.close();
                if (response.code() == 200) {
                    // Runs on OkHttp's callback thread; login only touches views through
                    // runOnUiThread.
                    login(serverUrl, password);
                } else {
                    showError(getString(R.string.password_error));
                }
            }

            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                showError(getString(R.string.confirmation_errorconnection));
            }
        });
    }

    /**
     * Gets the account for this user name and server, then logs it in with the password just set.
     */
    private void login(String serverUrl, String password) {
        ESQAccount account = mainViewModel.getAccountManager().accountWithUsername(verifyInfo[0], serverUrl);
        mainViewModel.getAccountManager().authenticateUser(account, password, new ESQCallback<AuthenticationResponse>() {
            @Override
            public void onResponse(AuthenticationResponse result) {
                // A jumpto link from the server wins; otherwise the data URI this screen was
                // opened with is used, which may be null.
                Uri jumpto = result.getJumpto() != null ? result.getJumpto() : getIntent().getData();
                runOnUiThread(() -> {
                    startActivityWithoutAnimation(IntentUtils.getRootTileActivityIntent(jumpto));
                    finish();
                });
            }

            @Override
            public void onFailure(String errorMessage) {
                showError(errorMessage);
            }
        });
    }

    /**
     * Safe to call from any thread, because it posts to the UI thread. It hides the progress bar
     * so the user can try again.
     */
    private void showError(String message) {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            repeatLayout.setError(message);
        });
    }
}
