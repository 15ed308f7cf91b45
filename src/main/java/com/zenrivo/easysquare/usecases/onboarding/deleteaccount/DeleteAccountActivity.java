package com.zenrivo.easysquare.usecases.onboarding.deleteaccount;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputEditText;
import com.zenrivo.easysquare.AuthenticatedBaseActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;

import java.util.LinkedHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Deletes the current account on the server ({server}/deleteaccount with a reason), then logs it
 * out and shows the confirmation.
 */
public class DeleteAccountActivity extends AuthenticatedBaseActivity {
    private TextInputEditText reasonInput;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent(R.layout.activity_drawer_label_scroll, R.layout.content_delete_account);
        setTitle(R.string.delete_label);
        reasonInput = findViewById(R.id.textinputedittext_delete_reason);
        errorText = findViewById(R.id.textview_delete_error);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void updateServiceData(ServiceListData data) {
        super.updateServiceData(data);
        if (drawer == null) {
            initView(null);
        }
    }

    public void deleteClicked(View view) {
        progressBar.setVisibility(View.VISIBLE);
        String url = account.getAuthenticationServerUrl() + "/deleteaccount";
        LinkedHashMap<String, String> params = new EasySquareCallBuilder().username(account)
                .reason(String.valueOf(reasonInput.getText())).build();
        RestClient.getInstance().getApi().authenticate(url, params, EasySquareCallBuilder.getUTCHeader()).enqueue(new Callback<AuthenticationResponse>() {
            @Override
            public void onResponse(@NonNull Call<AuthenticationResponse> call, @NonNull Response<AuthenticationResponse> response) {
                AuthenticationResponse result = response.code() == 200 ? response.body()
                        : mainViewModel.getAccountManager().convertErrorBodyToAuthenticateResponse(response.errorBody());
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    if (response.code() == 200) {
                        mainViewModel.getAccountManager().logoutCurrentAccount();
                        startActivityWithoutAnimation(IntentUtils.getConfirmationActivityIntent(null, getString(R.string.delete_success), "checkmark-b"));
                        finish();
                    } else {
                        errorText.setText(result != null && result.getMessageText() != null ? result.getMessageText() : getString(R.string.delete_error));
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Call<AuthenticationResponse> call, @NonNull Throwable t) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    errorText.setText(R.string.confirmation_errorconnection);
                });
            }
        });
    }

    public void cancelClicked(View view) {
        onBackPressed();
    }
}
