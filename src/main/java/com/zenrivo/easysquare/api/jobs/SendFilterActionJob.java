/*
 * Sends one action command for one head id on the server, with no pending transaction or stored
 * form involved. The command and the id are fixed at construction and passed as the action and
 * resource id parameters. On success an ActionSentCallback gets the response body and the job
 * finishes. Other codes go to the base retry handling, and a network failure reports the common
 * error and clears isExecuting. toJSONObject returns null and there is no JSON constructor.
 */
package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.api.APIConstants.Command;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.forms.FormUrl;
import com.zenrivo.easysquare.user.ESQAccount;

import java.io.Serializable;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the given action command for the given head id.
 */
public class SendFilterActionJob extends BaseQueueJob implements Serializable {

    /**
     * This interface is separate from SendActionJob's interface of the same name; a registered
     * callback must implement this one, since the success branch casts to it.
     */
    public interface ActionSentCallback extends EasysquareApiCallback {
        void actionCompleted(FormUrl formUrl);
    }

    private final String command;
    private final String headId;

    public SendFilterActionJob(ESQAccount account, String command, String headId) {
        super(account);
        this.command = command;
        this.headId = headId;
    }

    @Override
    public QueueJobType getQueueJobType() {
        return QueueJobType.SERIAL;
    }

    @Override
    public void execute(EasysquareApi api, final String endpoint) {
        super.execute(api, endpoint);
        // Only the command, the action and the resource id are set, so unlike a transaction action
        // no original id or query parameters are sent.
        currentCall = api.invokeAction(endpoint,
                new EasySquareCallBuilder().command(Command.ACTION)
                        .action(command)
                        .resourceId(headId)
                        .build(),
                EasySquareCallBuilder.getUTCHeader());
        currentCall.enqueue(new Callback<FormUrl>() {
            @Override
            public void onResponse(Call<FormUrl> call, Response<FormUrl> response) {
                if (handleResponseCode(response)) {
                    //  Notify callback
                    if (hasCallback()) {
                        ((ActionSentCallback) callback).actionCompleted(response.body());
                    }
                    finish();
                }
                else {
                    tryRepeatRequestWithErrorMessage(response, api, endpoint,
                            "SendAction failed. Code: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<FormUrl> call, Throwable t) {
                // A network failure reports the common error and clears isExecuting without
                // calling finish.
                handleErrorWithMessage(errorMessageHandler.getCommonErrorMessageForNetworkErrors());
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
