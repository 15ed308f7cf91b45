/*
 * Uploads the local file of one form resource element to the server, then records the id the
 * server returns in the pending transaction's form. The job keeps only ids, a resource type and
 * the file path, so execute first finds the form and the element again through the parent queue
 * controller's service before sending anything. On success it deletes the local file, puts the new
 * id on the element, clears its dirty path, writes the form back, notifies a ResourceSavedCallback
 * and calls finish. A missing element or a network failure reports an error and clears isExecuting
 * instead.
 */
package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.api.APIConstants.Command;
import com.zenrivo.easysquare.api.APIConstants.ResourceType;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.ResourceResult;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.FileUtils;

import java.io.File;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * This Serial job saves a resource (file for a file element) on the server and updates the new id in the
 * pending form.
 */
public class SaveResourceJob extends BaseQueueJob {

    /**
     * A callback registered on this job must implement this nested interface, since the success
     * branch casts to it; it receives the resource URL from the response body.
     */
    public interface ResourceSavedCallback extends EasysquareApiCallback {
        void resourceSaved(String newResourceId);
    }

    /**
     * Keys shared by toJSONObject and the JSON constructor, so a change to any one of them stops
     * jobs stored earlier from being restored.
     */
    private static final String JSON_RESOURCE_TYPE = "resourceType";
    private static final String JSON_NEW_RESOURCE_ID = "newResourceId";
    private static final String JSON_PREVIOUS_RESOURCE_ID = "previousResourceId";
    private static final String JSON_NEW_XML_ID = "newXmlId";
    private static final String JSON_LOCAL_DIRTY_PATH = "localDirtyPath";

    private ResourceType resourceType;
    private String newResourceId;
    private String previousResourceId;
    private String newResourceXmlId;
    private String localDirtyFilePath;
    /**
     * Not serialized, and set only when findResourceForTransaction succeeds, so both stay null
     * after construction or restore until execute has looked them up.
     */
    private transient Form pendingForm;
    private transient Resource pendingResource;

    public SaveResourceJob(final Resource resource,
                           final TransactionInfo transactionInfo,
                           String newResourceId, ResourceType resourceType, ESQAccount account) {
        super(account);
        this.resourceType = resourceType;
        this.newResourceId = newResourceId;
        // The element's XML id, not its server id, is what later finds the element again inside
        // the pending form's sheet.
        newResourceXmlId = resource.getId();
        this.transactionInfo = transactionInfo;
        // An absent server id is kept as an empty string, so toJSONObject still writes the key
        // (org.json drops null values) and executeSaveResourceJob then leaves out the previous-id
        // parameter.
        previousResourceId = resource.getResourceId() == null ? "" : resource.getResourceId();
        localDirtyFilePath = resource.getLocalDirtyFilePath();
    }

    /**
     * Rebuilds a job from toJSONObject output; each key must be present or getString throws
     * JSONException.
     */
    SaveResourceJob(ESQAccount account, JSONObject jsonObject) throws JSONException {
        super(account);
        resourceType = ResourceType.fromString(jsonObject.getString(JSON_RESOURCE_TYPE));
        newResourceId = jsonObject.getString(JSON_NEW_RESOURCE_ID);
        previousResourceId = jsonObject.getString(JSON_PREVIOUS_RESOURCE_ID);
        localDirtyFilePath = jsonObject.getString(JSON_LOCAL_DIRTY_PATH);
        newResourceXmlId = jsonObject.getString(JSON_NEW_XML_ID);
        transactionInfo = new TransactionInfo(jsonObject.getJSONObject("transactionInfo"));
    }

    /**
     * This looks for the resource that started the PendingTransaction.
     * Using the transaction id stored with this QueueJob item, we get the form of the pending transaction,
     * and based on the newXmlId, we get the resource we want to publish.
     *
     * @return true if the pending resource was found
     */
    private boolean findResourceForTransaction() {
        // Without a controller or its service there is no source for pending forms, so the lookup
        // fails and execute reports an error instead of sending.
        if (parentQueueController != null && parentQueueController.getParentEsqService() != null) {
            Form form = parentQueueController.getParentEsqService()
                    .getFormForPendingTransaction(transactionInfo.transactionId);
            if (form == null) {
                return false;
            }
            // An element that is null or not a Resource counts as not found; the two transient
            // fields are assigned only on success.
            BaseElement el = form.getSheet().findElementByXmlId(this.newResourceXmlId);
            if (el instanceof Resource) {
                pendingForm = form;
                pendingResource = (Resource) el;
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the pending form back to the pending transactions folder.
     */
    private void updatePendingFormWithNewResourceId() {
        // pendingForm holds the element that the success branch changed in place, so writing the
        // form back stores the new resource id with the transaction.
        if (parentQueueController != null && parentQueueController.getParentEsqService() != null &&
                pendingForm != null) {
            parentQueueController.getParentEsqService().updateFormInPendingTransactionsFolder(pendingForm);
        }
    }

    @Override
    public QueueJobType getQueueJobType() {
        return QueueJobType.SERIAL;
    }

    @Override
    public void execute(EasysquareApi api, String endpoint) {
        super.execute(api, endpoint);
        executeSaveResourceJob(endpoint);
    }

    private void executeSaveResourceJob(final String endpoint) {
        // Without the element there is nothing to update after the upload, so no request is sent
        // at all.
        if (findResourceForTransaction()) {
            //  Build request
            final EasySquareCallBuilder builder = new EasySquareCallBuilder();
            builder.command(Command.ACTION)
                    .action(Command.SAVE.toString())
                    .resourceId(newResourceId)
                    .resourceType(resourceType);
            // The previous id is sent only when the resource already had a server id; a resource
            // whose id was null was stored as "" and gets no previousId parameter.
            if (previousResourceId != null && !previousResourceId.isEmpty()) {
                builder.previousId(previousResourceId);
            }
            final LinkedHashMap<String, String> params = builder.build();
            //  Build resource
            ResourceResult resource = new ResourceResult();
            // The request body carries the local file path in its URL field, and saveResource gets
            // that body.
            resource.setResourceUrl(localDirtyFilePath);
            //  Execute
            currentCall = api.saveResource(endpoint,
                    params,
                    resource,
                    EasySquareCallBuilder.getUTCHeader());
            currentCall.enqueue(new Callback<ResourceResult>() {
                @Override
                public void onResponse(Call<ResourceResult> call, Response<ResourceResult> response) {
                    if (handleResponseCode(response)) {
                        // The local file is removed only on a successful response code; on retry
                        // or network failure it stays in place so the upload can be sent again.
                        File resourceFile = new File(localDirtyFilePath);
                        FileUtils.deleteRecursive(resourceFile);
                        // The resource URL in the response body is used as the element's new
                        // server id.
                        String newResId = response.body().getResourceUrl();
                        //  update local reference to the new id; the deleted file is no longer named
                        pendingResource.setResourceId(newResId);
                        // The dirty path is cleared because the file it named was just deleted.
                        pendingResource.setLocalDirtyFilePath(null);
                        //  update the pending transaction (if it exists) with the new resource Id
                        updatePendingFormWithNewResourceId();
                        //  Notify callback
                        if (hasCallback()) {
                            ((ResourceSavedCallback) callback).resourceSaved(response.body().getResourceUrl());
                        }
                        finish();
                    }
                    else if (tryRepeatRequestWithErrorMessage(response, api, endpoint,
                            "Error saving form with error code = " + response.code())) {
                        Timber.e("SaveResourceJob retry");
                    }
                }

                @Override
                public void onFailure(Call<ResourceResult> call, Throwable t) {
                    // A network failure reports the common error and clears isExecuting, and
                    // finish is not called.
                    handleErrorWithMessage(errorMessageHandler.getCommonErrorMessageForNetworkErrors());
                    isExecuting = false;
                }
            });
        } else {
            // isExecuting is cleared before the error is reported.
            isExecuting = false;
            handleErrorWithMessage("Could not find resource for Pending Transaction");
        }
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject json = new JSONObject();
        // The class name is written under the job type key, followed by every field the JSON
        // constructor reads.
        json.put(JSON_JOB_TYPE, SaveResourceJob.class.getSimpleName());
        json.put(JSON_RESOURCE_TYPE, resourceType.toString());
        json.put(JSON_LOCAL_DIRTY_PATH, localDirtyFilePath);
        json.put(JSON_NEW_RESOURCE_ID, newResourceId);
        json.put(JSON_NEW_XML_ID, newResourceXmlId);
        json.put(JSON_PREVIOUS_RESOURCE_ID, previousResourceId);
        json.put("transactionInfo", transactionInfo.toJSONObject());
        return json;
    }
}
