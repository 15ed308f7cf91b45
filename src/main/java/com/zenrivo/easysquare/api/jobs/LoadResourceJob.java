/*
 * Loads one resource of a given type and id as a parallel job and passes the parsed ResourceResult
 * to a ResourceLoadedCallback. A failing status goes through the base retry path with
 * re-authentication. A socket timeout is repeated without re-authentication up to MAX_REPEATS, and
 * other failures report a network error and finish.
 */
package com.zenrivo.easysquare.api.jobs;

import androidx.annotation.NonNull;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.forms.ResourceResult;
import com.zenrivo.easysquare.user.ESQAccount;

import java.net.SocketTimeoutException;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoadResourceJob extends BaseQueueJob {

    private final APIConstants.ResourceType resourceType;
    private final String resourceId;

    public LoadResourceJob (String resourceId, APIConstants.ResourceType resourceType, ESQAccount account) {
        super(account);
        this.resourceId = resourceId;
        this.resourceType = resourceType;
    }

    @Override
    public QueueJobType getQueueJobType () {
        return QueueJobType.PARALLEL;
    }

    @Override
    public void execute (EasysquareApi api, String apiEndpoint) {
        super.execute(api, apiEndpoint);
        executeLoadResourceJob(apiEndpoint);
    }

    private void executeLoadResourceJob(final String url) {
        EasySquareCallBuilder builder = new EasySquareCallBuilder();
        builder.command(APIConstants.Command.GET);
        builder.resourceId(resourceId);
        builder.resourceType(resourceType);

        // The same getImage endpoint is used whatever resourceType holds; type and id go into the
        // built parameters.
        currentCall = api.getImage(url, builder.build(), EasySquareCallBuilder.getUTCHeader());
        currentCall.enqueue(new Callback<ResourceResult>() {
            @Override
            public void onResponse(@NonNull Call<ResourceResult> call, @NonNull Response<ResourceResult> response) {
                if (hasCallback()) {
                    if (handleResponseCode(response)) {
                        ((ResourceLoadedCallback) callback).resourceLoaded(response.body());
                        finish();
                    } else {
                        // Example: a 503 makes the job re-authenticate and rerun; a 404 reports
                        // this message and finishes, because the job is parallel.
                        tryRepeatRequestWithErrorMessage(response, api, url, "The requested resource" + resourceId + " was empty.");
                    }
                } else {
                    // If there is no callback we still need to call finish so that the job gets dequeued
                    finish();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResourceResult> call, @NonNull Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    // Timeouts rerun execute directly. numRepeats values 0 and 1 each start
                    // another attempt; at 2 the network error is reported and the job finishes.
                    tryRepeatRequestWithoutInputResponse(api, url);
                } else {
                    handleErrorWithMessage(errorMessageHandler.getCommonErrorMessageForNetworkErrors());
                    finish();
                }
            }
        });
    }

    @Override
    public JSONObject toJSONObject () {
        // Returns null; fromJSONObject has no branch for this type name.
        return null;
    }

    public interface ResourceLoadedCallback extends EasysquareApiCallback {
        void resourceLoaded (ResourceResult result);
    }

}
