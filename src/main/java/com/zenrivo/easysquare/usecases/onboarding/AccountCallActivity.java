package com.zenrivo.easysquare.usecases.onboarding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.zenrivo.easysquare.AuthenticatedBaseActivity;
import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.database.ServiceListData;

import java.util.LinkedHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An account screen (profile, password change, activation code, account deletion): its drawer is
 * built once the service list is there, and its form sends one call to the account server.
 */
public abstract class AccountCallActivity extends AuthenticatedBaseActivity {

    @Override
    protected void updateServiceData(ServiceListData data) {
        super.updateServiceData(data);
        if (drawer == null) {
            initView(null);
        }
    }

    /**
     * Shows the progress bar and sends the call. On the UI thread, with the progress bar hidden
     * again, a 200 hands its answer to onResponse; any other code hands onFailure the server's
     * message, or else the errorText string; a failed connection hands it the connection error.
     */
    protected void callAccountServer(String url, LinkedHashMap<String, String> params, @StringRes int errorText,
                                     ESQCallback<AuthenticationResponse> callback) {
        progressBar.setVisibility(View.VISIBLE);
        RestClient.getInstance().getApi().authenticate(url, params, EasySquareCallBuilder.getUTCHeader()).enqueue(new Callback<AuthenticationResponse>() {
            @Override
            public void onResponse(@NonNull Call<AuthenticationResponse> call, @NonNull Response<AuthenticationResponse> response) {
                AuthenticationResponse result = response.code() == 200 ? response.body()
                        : mainViewModel.getAccountManager().convertErrorBodyToAuthenticateResponse(response.errorBody());
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    if (response.code() == 200) {
                        callback.onResponse(result);
                    } else {
                        callback.onFailure(result != null && result.getMessageText() != null ? result.getMessageText() : getString(errorText));
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Call<AuthenticationResponse> call, @NonNull Throwable t) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    callback.onFailure(getString(R.string.confirmation_errorconnection));
                });
            }
        });
    }
}
