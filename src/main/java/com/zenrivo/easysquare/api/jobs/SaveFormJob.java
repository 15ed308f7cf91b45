/*
 * Uploads a locally held form for a pending transaction as a job marked SERIAL. Only
 * transactionInfo is kept between runs: toJSONObject stores it and the JSON constructor restores
 * it. The form itself is looked up from the controller's service on each execute. Success tells a
 * FormSavedCallback the transaction id and finishes the job.
 */
package com.zenrivo.easysquare.api.jobs;

import androidx.annotation.NonNull;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.SaveResult;
import com.zenrivo.easysquare.user.ESQAccount;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class SaveFormJob extends BaseQueueJob implements Serializable {

    /**
     * Transient, and refilled on every execute from the transaction id.
     */
    private transient Form pendingForm;

    public SaveFormJob (TransactionInfo transactionInfo, ESQAccount account) {
        super(account);
        this.transactionInfo = transactionInfo;
    }

    /**
     * Used by fromJSONObject; throws JSONException if the transactionInfo object is missing.
     */
    SaveFormJob (ESQAccount account, JSONObject jsonObject) throws JSONException {
        super(account);
        this.transactionInfo = new TransactionInfo(jsonObject.getJSONObject("transactionInfo"));
    }

    @Override
    public QueueJobType getQueueJobType () {
        return QueueJobType.SERIAL;
    }

    @Override
    public void execute (EasysquareApi api, String apiEndpoint) {
        super.execute(api, apiEndpoint);
        executeSaveFormJob(apiEndpoint);
    }

    /**
     * Returns false when the controller, its service, or a form for the transaction id is missing,
     * and the job then sends nothing.
     */
    private boolean findFormForPendingTrasaction() {
        if (parentQueueController != null && parentQueueController.getParentEsqService() != null) {
            pendingForm = parentQueueController.getParentEsqService().getFormForPendingTransaction(transactionInfo.transactionId);
            return pendingForm != null;
        }
        return false;
    }

    private void executeSaveFormJob(String url) {
        if (!findFormForPendingTrasaction()) {
            handleErrorWithMessage("There is no form with that id that can be saved");
            // The job is only marked as not executing here; finish is not called.
            isExecuting = false;
            return;
        }

        // Before sending, the form takes the transaction's new id, and the resource id parameter
        // carries that same id.
        pendingForm.setId(transactionInfo.newId, account.getUsername());
        LinkedHashMap<String, String> params = new EasySquareCallBuilder()
                .command(APIConstants.Command.ACTION)
                .action(APIConstants.Command.SAVE.toString())
                .resourceId(transactionInfo.newId)
                .resourceType(APIConstants.ResourceType.FORM)
                .fromTemplate(transactionInfo.fromTemplate)
                .build();

        currentCall = api.saveForm(url, params, pendingForm, EasySquareCallBuilder.getUTCHeader());

        currentCall.enqueue(new Callback<SaveResult>() {
            @Override
            public void onResponse(@NonNull Call<SaveResult> call, @NonNull Response<SaveResult> response) {
                if (handleResponseCode(response)) {
                    if (hasCallback()) {
                        ((FormSavedCallback) callback).formSaved(transactionInfo.transactionId);
                    }
                    finish();
                } else if(tryRepeatRequestWithErrorMessage(response, api, url, "Error while trying to save form")) {
                    Timber.e("SaveFormJob retry");
                }
            }

            @Override
            public void onFailure(@NonNull Call<SaveResult> call, @NonNull Throwable t) {
                // A network failure reports an error and clears isExecuting without calling
                // finish, so the job stays with its controller.
                handleErrorWithMessage(errorMessageHandler.getCommonErrorMessageForNetworkErrors());
                isExecuting = false;
            }
        });
    }

    @Override
    public JSONObject toJSONObject () throws JSONException {
        JSONObject json = new JSONObject();
        // The simple class name is the key that fromJSONObject matches to rebuild a SaveFormJob.
        json.put(JSON_JOB_TYPE, SaveFormJob.class.getSimpleName());
        json.put("transactionInfo", transactionInfo.toJSONObject());
        return json;
    }

    public interface FormSavedCallback extends EasysquareApiCallback {
        void formSaved (String transactionId);
    }

}
