/*
 * Runs as a short-lived screen that resolves a deep query. It sends the intent's data URL to the
 * server's deep-query call and reads a link from the text body. It turns that link into a
 * navigation intent together with the tags extra, starts it and finishes. A missing URL, an empty
 * body, a link ESQLinkUtil cannot map, or a network failure all end in showError, which also
 * finishes.
 */
package com.zenrivo.easysquare.usecases.navigation;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.zenrivo.easysquare.MainActivity;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.ESQLinkUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Asks the server's deepquery endpoint (the intent data) which link a query stands for, opens
 * that link for the service given as "fsc_xcs", and closes. A failed or unusable answer shows
 * the warning confirmation screen.
 */
public class DeepQueryHandler extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a URL there is nothing to ask, so the error screen opens at once.
        if (getIntent().getData() == null) {
            showError();
            return;
        }
        // Read before the asynchronous call so the callback can capture it; a null value is passed
        // on unchanged.
        String tags = getIntent().getStringExtra(AppConstants.EXTRA_FSC_XUCLASS);
        RestClient.getInstance().getApi()
                .getDeepQuery(getIntent().getData().toString(), new EasySquareCallBuilder().build(), EasySquareCallBuilder.getUTCHeader())
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        // Whitespace around the link is trimmed; a missing body, which includes
                        // any non-2xx response in Retrofit, counts the same as an empty answer.
                        String link = response.body() != null ? response.body().trim() : "";
                        Intent intent = link.isEmpty() ? null : ESQLinkUtil.getNavigationIntent(link, tags);
                        if (intent == null) {
                            showError();
                            return;
                        }
                        startActivity(intent);
                        // Finishing takes this screen off the back stack, so Back skips it.
                        finish();
                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        Timber.e(t);
                        showError();
                    }
                });
    }

    private void showError() {
        startActivity(IntentUtils.getConfirmationActivityIntent(getString(R.string.general_error_title),
                getString(R.string.common_deepquery_failed), "warning"));
        // Finishing after starting the warning screen keeps this blank screen from staying behind
        // it.
        finish();
    }
}
