/*
 * The send button stays off until the trimmed code reaches the minimum length. A click sends the
 * user name and trimmed code through AccountCallActivity.callAccountServer. Success opens the home
 * tiles at the server's jumpto, if one is given; failure shows the message on the code field.
 */
package com.zenrivo.easysquare.usecases.onboarding.user;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.onboarding.AccountCallActivity;
import com.zenrivo.easysquare.util.AppConstants;

import java.util.LinkedHashMap;

/**
 * Entry of an activation code (at least AppConstants.FS_CODE_MIN_LENGTH characters), sent to
 * {server}/activatefsc. Success reloads the home tiles.
 */
public class InputFSCActivity extends AccountCallActivity {
    private TextInputEditText codeInput;
    private TextInputLayout codeLayout;
    private MaterialButton sendBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_input_fsc);
        setTitle(R.string.input_fsc_label);
        codeInput = findViewById(R.id.textinputedittext_fsc_code);
        codeLayout = findViewById(R.id.textinputlayout_fsc_code);
        sendBtn = findViewById(R.id.btn_fsc_primary);
        // Disabled at start because the field is empty; the watcher below turns it on.
        sendBtn.setEnabled(false);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit. Leading and trailing spaces do not count toward the
                // minimum, matching the trim applied when sending.
                sendBtn.setEnabled(editable.toString().trim().length() >= AppConstants.FS_CODE_MIN_LENGTH);
            }
        });
        progressBar.setVisibility(View.GONE);
    }

    public void sendCodeClicked(View view) {
        // Clears an earlier error so only the result of this attempt is shown.
        codeLayout.setError(null);
        String url = account.getAuthenticationServerUrl() + APIConstants.ACTIVATE_FSC_PATH_SEGMENT;
        LinkedHashMap<String, String> params = new EasySquareCallBuilder().username(account)
                .codeActivation(String.valueOf(codeInput.getText()).trim()).build();
        callAccountServer(url, params, R.string.input_fsc_error, new ESQCallback<AuthenticationResponse>() {
            @Override
            public void onResponse(AuthenticationResponse result) {
                // A null result or a missing jumpto opens the home tiles with no target.
                startActivityWithoutAnimation(IntentUtils.getRootTileActivityIntent(result != null ? result.getJumpto() : null));
                finish();
            }

            @Override
            public void onFailure(String errorMessage) {
                // The message comes from the server's answer, the input_fsc_error string or the
                // connection error.
                codeLayout.setError(errorMessage);
            }
        });
    }
}
