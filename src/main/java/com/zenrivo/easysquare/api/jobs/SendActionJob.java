/*
 * Sends the server action of a pending transaction and reports the result to the service. The
 * action name, its parameters and both ids come from transactionInfo, which is the only state the
 * job keeps and the only thing written to JSON and read back from it. On success the service's
 * transactionFinished gets the response URL and content type, then an ActionSentCallback gets the
 * body and the job finishes. Other response codes go to the base retry handling. Read-confirm
 * actions run as parallel jobs, and their network failures are not reported as errors.
 */
package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.api.APIConstants.Command;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.forms.FormUrl;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.AppConstants;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the server action of a pending transaction.
 * The transaction info is kept with the job, so it can be restored from JSON.
 */
public class SendActionJob extends BaseQueueJob implements Serializable {

    public interface ActionSentCallback extends EasysquareApiCallback {
        void actionCompleted(FormUrl formUrl);
    }

    public SendActionJob(ESQAccount account, TransactionInfo transactionInfo) {
        super(account);
        this.transactionInfo = transactionInfo;
    }

    /**
     * Restores the job from toJSONObject output; a missing transactionInfo key makes getJSONObject
     * throw.
     */
    SendActionJob(ESQAccount account, JSONObject jsonObject) throws JSONException {
        super(account);
        transactionInfo = new TransactionInfo(jsonObject.getJSONObject("transactionInfo"));
    }

    @Override
    public QueueJobType getQueueJobType() {
        // Read confirmed actions run in parallel
        return  transactionInfo.serverActionType
                .getCommand().equals(AppConstants.READCONFIRM_ACTION) ? QueueJobType.PARALLEL : QueueJobType.SERIAL;
    }

    @Override
    public void execute(EasysquareApi api, final String endpoint) {
        super.execute(api, endpoint);
        executeSendActionJob(endpoint);
    }

    private void executeSendActionJob(final String endpoint) {
        // parentQueueController must be set before execute, because it is read here before the
        // request is built.
        final EsqService parentEsqService = parentQueueController.getParentEsqService();
        final EasySquareCallBuilder builder = new EasySquareCallBuilder();
        // The server action type supplies both the action name and its query parameters, while the
        // transaction supplies the new id and the original id.
        final LinkedHashMap<String, String> params = builder.command(Command.ACTION)
                .action(transactionInfo.serverActionType.getCommand())
                .resourceId(transactionInfo.newId)
                .originalId(transactionInfo.originalId)
                .paramQ(transactionInfo.serverActionType.getActionParams())
                .build();
        currentCall = api.invokeAction(endpoint,
                params,
                EasySquareCallBuilder.getUTCHeader());
        currentCall.enqueue(new Callback<FormUrl>() {
            @Override
            public void onResponse(Call<FormUrl> call, Response<FormUrl> response) {
                if (handleResponseCode(response)) {
                    // With no service or no transactionInfo, the transaction is not marked
                    // finished, but the callback and finish still run.
                    if (parentEsqService != null && transactionInfo != null) {
                        parentEsqService.transactionFinished(transactionInfo,
                                response.body().getOppcUrl(),
                                response.headers().get("content-type"));
                    }
                    //  Notify callback
                    if (hasCallback()) {
                        ((ActionSentCallback) callback).actionCompleted(response.body());
                    }
                    finish();
                }
                else {
                    // Whether and how to repeat the request is left to the base class; its return
                    // value is not used here.
                    tryRepeatRequestWithErrorMessage(response, api, endpoint,
                            "SendAction " + transactionInfo.serverActionType.getCommand()
                                    + " failed. Code: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<FormUrl> call, Throwable t) {
                // Only serial jobs report the network error, so a failed parallel read-confirm
                // only clears isExecuting.
                final QueueJobType type = getQueueJobType();
                if(type.equals(QueueJobType.SERIAL)) {
                    handleErrorWithMessage(errorMessageHandler.getCommonErrorMessageForNetworkErrors());
                }
                isExecuting = false;
            }
        });
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(JSON_JOB_TYPE, SendActionJob.class.getSimpleName());
        // Only transactionInfo is stored, which is all the JSON constructor needs.
        json.put("transactionInfo", transactionInfo.toJSONObject());
        return json;
    }
}
