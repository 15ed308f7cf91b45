/*
 * Uploads one Resource's local file as the given resource type, outside any pending transaction.
 * The request uses the resource's id with fromTemplate false and carries the local dirty path as
 * the body's URL. On success the local file is deleted, a ResourceSavedCallback gets the URL from
 * the response body, and the job finishes. Unlike SaveResourceJob, it does not change the
 * resource's id or dirty path. Other codes go to the base retry handling, a network failure
 * reports the common error and clears isExecuting, and toJSONObject returns null.
 */
package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.api.APIConstants.Command;
import com.zenrivo.easysquare.api.APIConstants.ResourceType;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.data.forms.ResourceResult;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SimpleResourceSaveJob extends BaseQueueJob implements Serializable {

    public interface ResourceSavedCallback extends EasysquareApiCallback {
        void resourceSaved(String resourceFullPath);
    }

    private final ResourceType resourceType;
    /**
     * The dirty path is read from this object twice, once when the request is built and again on
     * success, so a change to it in between makes the deletion target the new path.
     */
    private final Resource simpleResource;

    public SimpleResourceSaveJob(ESQAccount esqAccount, Resource resource, ResourceType resourceType) {
        super(esqAccount);
        this.simpleResource = resource;
        this.resourceType = resourceType;
    }

    @Override
    public QueueJobType getQueueJobType() {
        return QueueJobType.SERIAL;
    }

    @Override
    public void execute(EasysquareApi api, String endpoint) {
        super.execute(api, endpoint);
        executeSaveResourceJob(api, endpoint);
    }

    private void executeSaveResourceJob(final EasysquareApi api, final String endpoint) {
        final EasySquareCallBuilder builder = new EasySquareCallBuilder();
        // The resource's own id is sent as the resource id, with fromTemplate set to false.
        final LinkedHashMap<String, String> params = builder.command(Command.SAVE)
                .resourceId(simpleResource.getId())
                .resourceType(resourceType)
                .fromTemplate(false)
                .build();
        final ResourceResult resourceResult = new ResourceResult();
        // The body's URL field carries the local file path for saveResource.
        resourceResult.setResourceUrl(simpleResource.getLocalDirtyFilePath());
        currentCall = api.saveResource(endpoint,
                params,
                resourceResult,
                EasySquareCallBuilder.getUTCHeader());
        currentCall.enqueue(new Callback<ResourceResult>() {
            @Override
            public void onResponse(Call<ResourceResult> call, Response<ResourceResult> response) {
                if (handleResponseCode(response)) {
                    // The local file is deleted only after a successful response code; on retry or
                    // network failure it is kept so it can be sent again.
                    File resourceFile = new File(simpleResource.getLocalDirtyFilePath());
                    FileUtils.deleteRecursive(resourceFile);
                    // The callback gets the server's URL from the response body, not the deleted
                    // local path.
                    if (hasCallback()) {
                        ((ResourceSavedCallback) callback).resourceSaved(response.body().getResourceUrl());
                    }
                    finish();
                } else {
                    tryRepeatRequestWithErrorMessage(response, api, endpoint,
                            "Error saving form with error code = " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ResourceResult> call, Throwable t) {
                handleErrorWithMessage(errorMessageHandler.getCommonErrorMessageForNetworkErrors());
                // A network failure reports the common error and clears isExecuting without
                // calling finish.
                isExecuting = false;
            }
        });
    }

    @Override
    public JSONObject toJSONObject() {
        // The job gives no JSON form.
        return null;
    }
}
