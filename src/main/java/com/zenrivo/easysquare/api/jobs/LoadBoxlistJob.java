/*
 * Loads the boxlist for the account as a parallel job and hands it to a BoxlistCallback. A list
 * with no sections is retried after one second through re-authentication until MAX_REPEATS is used
 * up. When no callback is attached, the job instead enqueues a SyncDataWorker run that needs a
 * connected network, then finishes. Network-level request failures report an error and finish at
 * once.
 */
package com.zenrivo.easysquare.api.jobs;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.workers.SyncDataWorker;

import java.util.LinkedHashMap;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class LoadBoxlistJob extends BaseQueueJob {

    public LoadBoxlistJob (ESQAccount account) {
        super(account);
    }

    @Override
    public QueueJobType getQueueJobType () {
        return QueueJobType.PARALLEL;
    }

    @Override
    public void execute (EasysquareApi api, String apiEndpoint) {
        super.execute(api, apiEndpoint);
        executeLoadBoxListJob(apiEndpoint);
    }


    private void executeLoadBoxListJob(final String url) {
        LinkedHashMap<String, String> params = new EasySquareCallBuilder()
                .command(APIConstants.Command.BOXLIST)
                .build();

        // Stored in currentCall so cancel and finish can stop it; the response is handled
        // asynchronously in the callback below.
        currentCall = api.getBoxlist(url, params, EasySquareCallBuilder.getUTCHeader());
        currentCall.enqueue(new Callback<Boxlist>() {
            @Override
            public void onResponse(@NonNull Call<Boxlist> call, @NonNull Response<Boxlist> response) {
                if (hasCallback()) {
                    // The boxlist is delivered to the callback even when it has no sections,
                    // before the retry decision is made.
                    if (handleResponseCode(response)) {
                        ((BoxlistCallback) callback).boxlistLoaded(response.body());
                        // A null body or a list without sections is retried instead of finishing,
                        // and the job stays open in the meantime, up to MAX_REPEATS times.
                        if (isBoxlistEmpty(response.body())) {
                            retryBecauseOfEmptyBoxlist(url);
                        } else {
                            finish();
                        }
                    } else {
                        // Not finished here: tryRepeatRequestWithErrorMessage either repeats, or
                        // reports and finishes because this is a parallel job.
                        tryRepeatRequestWithErrorMessage(response, api, url, "The requested boxlist resource was empty.");
                    }
                } else {
                    // If there is no callback we enqueue a background job
                    Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
                    // The worker's input carries the account id under KEY_RESOURCE_URI, and the
                    // same id tags the work request.
                    Data input = new Data.Builder()
                            .putString(SyncDataWorker.KEY_RESOURCE_URI, account.getAccountId())
                            .build();

                    OneTimeWorkRequest uploadWork = new OneTimeWorkRequest.Builder(SyncDataWorker.class).setConstraints(constraints).setInputData(input).addTag(account.getAccountId()).build();
                    Timber.e("OneTimeWorkRequest SyncDataWorker");
                    WorkManager.getInstance().enqueue(uploadWork);
                    finish();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Boxlist> call, @NonNull Throwable t) {
                handleErrorWithMessage(errorMessageHandler.getCommonErrorMessageForNetworkErrors());
                finish();
            }
        });
    }

    private boolean isBoxlistEmpty(Boxlist boxlist) {
        return boxlist == null || boxlist.getSections().isEmpty();
    }

    private void retryBecauseOfEmptyBoxlist(String url) {
        // Checked before waiting. numRepeats rises only in tryReAuthenticateUser's callback, so
        // with MAX_REPEATS at 2 an empty list is refetched at most twice before finish.
        if(numRepeats<MAX_REPEATS) {
            // new Handler() binds to the looper of the thread running onResponse and delays
            // re-authentication by 1000 ms. The job stays executing in the meantime.
            new Handler().postDelayed(() -> {
                tryReAuthenticateUser(api, url);
            }, 1000);
        } else {
            finish();
        }
    }

    @Override
    public JSONObject toJSONObject () {
        // Returns null; fromJSONObject has no branch for this type name.
        return null;
    }

    public interface BoxlistCallback extends EasysquareApiCallback {
        void boxlistLoaded (Boxlist boxlist);
    }
}
