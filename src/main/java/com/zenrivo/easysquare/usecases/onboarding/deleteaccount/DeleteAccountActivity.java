/*
 * Sends the typed reason through AccountCallActivity.callAccountServer. On success it logs out
 * locally and moves on to the confirmation screen; on failure it stays open and shows the error.
 */
package com.zenrivo.easysquare.usecases.onboarding.deleteaccount;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.onboarding.AccountCallActivity;

import java.util.LinkedHashMap;

/**
 * Deletes the current account on the server ({server}/deleteaccount with a reason), then logs it
 * out and shows the confirmation.
 */
public class DeleteAccountActivity extends AccountCallActivity {
    private TextInputEditText reasonInput;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_delete_account);
        setTitle(R.string.delete_label);
        reasonInput = findViewById(R.id.textinputedittext_delete_reason);
        errorText = findViewById(R.id.textview_delete_error);
        // The bar stays hidden until callAccountServer shows it for a request.
        progressBar.setVisibility(View.GONE);
    }

    public void deleteClicked(View view) {
        String url = account.getAuthenticationServerUrl() + "/deleteaccount";
        // Params hold the account's user name and the reason text as typed, which may be empty.
        LinkedHashMap<String, String> params = new EasySquareCallBuilder().username(account)
                .reason(String.valueOf(reasonInput.getText())).build();
        callAccountServer(url, params, R.string.delete_error, new ESQCallback<AuthenticationResponse>() {
            @Override
            public void onResponse(AuthenticationResponse result) {
                // The local logout comes before the confirmation, so OK there leads to onboarding
                // without this account still signed in.
                mainViewModel.getAccountManager().logoutCurrentAccount();
                startActivityWithoutAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.delete_success), "checkmark-b"));
                // Finishing keeps Back from returning to the delete form of an account that is
                // gone.
                finish();
            }

            @Override
            public void onFailure(String errorMessage) {
                // The error goes into the inline text view, so the user can retry from the same
                // screen.
                errorText.setText(errorMessage);
            }
        });
    }

    public void cancelClicked(View view) {
        // Cancel behaves exactly like the system Back button.
        onBackPressed();
    }
}
