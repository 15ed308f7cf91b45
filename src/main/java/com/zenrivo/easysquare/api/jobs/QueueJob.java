package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.api.QueueController;
import com.zenrivo.easysquare.user.ESQAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A job run by the QueueController. SERIAL jobs are kept (and persisted) in the controller's queue
 * and run one after the other per transaction; PARALLEL jobs run at once.
 */
public interface QueueJob {

    enum QueueJobType {
        SERIAL,
        PARALLEL
    }

    void setQueueController(QueueController queueController);

    void setErrorMessageHandler(ErrorMessageHandler errorMessageHandler);

    ESQAccount getCurrentAccount();

    void setCurrentAccount(ESQAccount account);

    void cancel();

    void execute(EasysquareApi api, String apiEndpoint);

    void finish();

    boolean isExecuting();

    boolean isObsolete();

    String getTransactionId();

    QueueJobType getQueueJobType();

    /**
     * @return the job as JSON for the persisted queue, or null if the job is not persisted
     */
    JSONObject toJSONObject() throws JSONException;
}
