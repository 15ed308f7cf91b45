/*
 * Saves one Form directly on the server as a FORM resource, outside any pending transaction. The
 * form is held by reference and sent as the request body, with its id as the resource id and
 * fromTemplate false. On success a FormSavedCallback gets the form's resource id and the job
 * finishes. Other codes go to the base retry handling, and a network failure reports the common
 * error and clears isExecuting. toJSONObject returns null.
 */
package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.api.APIConstants.Command;
import com.zenrivo.easysquare.api.APIConstants.ResourceType;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.SaveResult;
import com.zenrivo.easysquare.user.ESQAccount;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SimpleFormSaveJob extends BaseQueueJob implements Serializable {

    public interface FormSavedCallback extends EasysquareApiCallback {
        void formSaved(String resourceId);
    }

    /**
     * Held by reference, so changes made to the form before execute runs are what gets sent.
     */
    private final Form simpleForm;

    public SimpleFormSaveJob(ESQAccount esqAccount, Form form) {
        super(esqAccount);
        simpleForm = form;
    }

    @Override
    public QueueJobType getQueueJobType() {
        return QueueJobType.SERIAL;
    }

    @Override
    public void execute(EasysquareApi api, String endpoint) {
        super.execute(api, endpoint);
        executeSaveFormJob(api, endpoint);
    }

    private void executeSaveFormJob(final EasysquareApi api, final String endpoint) {
        final EasySquareCallBuilder builder = new EasySquareCallBuilder();
        // The form's getId value is sent as the resource id, with fromTemplate set to false.
        final LinkedHashMap<String, String> params = builder.command(Command.SAVE)
                .resourceId(simpleForm.getId())
                .resourceType(ResourceType.FORM)
                .fromTemplate(false)
                .build();
        currentCall = api.saveForm(endpoint,
                params,
                simpleForm,
                EasySquareCallBuilder.getUTCHeader());
        currentCall.enqueue(new Callback<SaveResult>() {
            @Override
            public void onResponse(Call<SaveResult> call, Response<SaveResult> response) {
                if (handleResponseCode(response)) {
                    // The id given to the callback is read from the local form, not from the
                    // SaveResult body, which is never read.
                    if (hasCallback()) {
                        ((FormSavedCallback) callback).formSaved(simpleForm.getResourceId());
                    }
                    finish();
                }
                else {
                    tryRepeatRequestWithErrorMessage(response, api, endpoint,
                            "Error while trying to save form");
                }
            }

            @Override
            public void onFailure(Call<SaveResult> call, Throwable t) {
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
