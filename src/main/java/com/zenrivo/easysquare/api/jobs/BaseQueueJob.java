/*
 * Base class for queued Easysquare API jobs. It holds the account, the API, the Retrofit call in
 * flight and a repeat counter. It also supplies the retry, re-authentication, error and finish
 * steps that subclasses use from their Retrofit callbacks. The shown subclasses call super.execute
 * first, so api and isExecuting are set, and then store their call in currentCall so cancel and
 * finish can stop it. finish hands the job back to the queue controller, which must be set
 * beforehand. Persisted jobs round-trip through toJSONObject and fromJSONObject, keyed by the
 * class's simple name.
 */
package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.api.QueueController;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public abstract class BaseQueueJob implements QueueJob, Serializable {

    /**
     * Caps the repeats for each job: both retry paths only repeat while numRepeats is below this
     * value. With 2, a job runs at most three times: the first call plus two repeats.
     */
    static final int MAX_REPEATS = 2;
    public static final String JSON_JOB_TYPE = "queueJobType";

    /**
     * Every field except transactionInfo is transient, so Java serialization keeps only
     * transactionInfo. The API, handlers, controller, callback and account must all be set again
     * before the job runs.
     */
    transient EasysquareApi api;
    TransactionInfo transactionInfo;
    transient ErrorMessageHandler errorMessageHandler;
    transient QueueController parentQueueController;
    transient EasysquareApiCallback callback;
    transient int numRepeats = 0;
    transient boolean isExecuting;
    protected transient ESQAccount account;
    /**
     * The Retrofit call in flight, set by each subclass when it enqueues; cancel and finish act on
     * it.
     */
    transient Call currentCall;

    BaseQueueJob(ESQAccount account) {
        this.account = account;
    }


    /**
     * Rebuilds a persisted job from the "queueJobType" key that toJSONObject writes. Returns null
     * for null input or for an unknown type name. jobJson.get throws JSONException when the key is
     * absent.
     */
    public static QueueJob fromJSONObject(ESQAccount account, JSONObject jobJson) throws JSONException {
        QueueJob job = null;
        if (jobJson == null) {
            return null;
        }

        if (Objects.equals(jobJson.get(JSON_JOB_TYPE), SendActionJob.class.getSimpleName())) {
            job = new SendActionJob(account, jobJson);
        } else if (Objects.equals(jobJson.get(JSON_JOB_TYPE), SaveResourceJob.class.getSimpleName())) {
            job = new SaveResourceJob(account, jobJson);
        } else if (Objects.equals(jobJson.get(JSON_JOB_TYPE), SaveFormJob.class.getSimpleName())) {
            job = new SaveFormJob(account, jobJson);
        }

        return job;
    }

    @Override
    public void setQueueController(QueueController queueController) {
        parentQueueController = queueController;
    }

    @Override
    public void setErrorMessageHandler(ErrorMessageHandler errorMessageHandler) {
        this.errorMessageHandler = errorMessageHandler;
    }

    @Override
    public ESQAccount getCurrentAccount() {
        return account;
    }

    @Override
    public void setCurrentAccount(ESQAccount account) {
        this.account = account;
    }

    public void setCallback(EasysquareApiCallback callback) {
        this.callback = callback;
    }

    boolean hasCallback() {
        return this.callback != null;
    }

    @Override
    public void cancel() {
        if (currentCall != null) {
            currentCall.cancel();
        }

    }

    @Override
    public void execute(EasysquareApi easysquareApi, String apiEndpoint) {
        api = easysquareApi;
        isExecuting = true;
    }

    @Override
    public void finish() {
        // Cancelling first stops a call that may still be running before the controller removes
        // the job. parentQueueController must be set, or this throws NullPointerException.
        cancel();
        isExecuting = false;
        parentQueueController.finishJob(this);
    }

    @Override
    public boolean isExecuting() {
        return isExecuting;
    }

    void handleErrorWithMessage(String message) {
        if (hasCallback()) {
            callback.onError(message);
        }
    }

    /**
     * Success means a status from 200 to 210 inclusive with a body. A 204, whose body Retrofit
     * leaves null, therefore counts as a failure.
     */
    boolean handleResponseCode(Response response) {
        return response.code() >= 200 && response.code() <= 210 && response.body() != null;
    }

    /**
     * attempts to repeat the request after re-authenticating the user; if that is not possible
     * calls the callback's onError method and, for parallel jobs, finishes the job.
     *
     * @return true if the request has been repeated, false if not
     */
    boolean tryRepeatRequestWithErrorMessage(Response response, EasysquareApi api, String apiEndpoint, String errorMessage) {
        //We want to repeat only when it is a 500 error from the server or a permission error.
        if (tryRepeatRequest(response, api, apiEndpoint)) {
            return true;
        }

        // Reached only when no repeat was started. The counter is reset so a later run of the same
        // job gets its full repeats again. Serial jobs are not finished here and stay with the
        // controller.
        isExecuting = false;
        numRepeats = 0;
        handleErrorWithMessage(errorMessage);
        if (getQueueJobType() == QueueJobType.PARALLEL) {
            finish();
        }
        return false;
    }


    /**
     * Repeats without re-authenticating. Once MAX_REPEATS is reached, it reports a network error
     * and finishes the job.
     */
    void tryRepeatRequestWithoutInputResponse(EasysquareApi api, String apiEndpoint) {
        if (numRepeats < MAX_REPEATS) {
            numRepeats++;
            execute(api, apiEndpoint);
        } else {
            handleErrorWithMessage(errorMessageHandler.getCommonErrorMessageForNetworkErrors());
            finish();
        }
    }


    private boolean tryRepeatRequest(Response response, EasysquareApi api, String apiEndpoint) {
        if (response == null) {
            return false;
        }

        // Repeats on 5xx, on 401, and on 400 unless the body is declared text/xml. Example: the
        // first 503 with numRepeats 0 starts re-authentication and returns true. The counter rises
        // only when that callback runs, so a third failing response finds numRepeats at 2 and is
        // not repeated.
        if (numRepeats < MAX_REPEATS && (response.code() >= 500 || response.code() == 401
                || (response.code() == 400 && !hasXmlContentType(response)))) {
            tryReAuthenticateUser(api, apiEndpoint);
            return true;
        }

        return false;
    }

    void tryReAuthenticateUser(EasysquareApi api, String apiEndpoint) {
        ESQAccountManager accountManager = ESQAccountManager.getInstance();
        // Logs in again with the stored online password. Both success and failure count a repeat
        // and rerun the job. The exception is a response asking to accept privacy or terms: that
        // logs the account out and leaves the job neither rerun nor finished.
        accountManager.reAuthenticateUser(account, account.getOnlinePassword(), new ESQCallback<AuthenticationResponse>() {
            @Override
            public void onResponse(AuthenticationResponse response) {
                if (response != null && (response.shouldShowAcceptPrivacy() || response.shouldShowAcceptTerms())) {
                    accountManager.logoutCurrentAccount();
                } else {
                    numRepeats++;
                    execute(api, apiEndpoint);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                numRepeats++;
                Timber.e("Error when trying to relogin user.");
                execute(api, apiEndpoint);
            }
        });

    }

    @Override
    public boolean isObsolete() {
        return transactionInfo != null && transactionInfo.isObsolete();
    }

    @Override
    public String getTransactionId() {
        return transactionInfo != null ? transactionInfo.transactionId : null;
    }

    private boolean hasXmlContentType(Response response) {
        // Compares the whole header value, so a value that carries a charset parameter does not
        // match.
        return Objects.equals(response.headers().get("Content-Type"), "text/xml");
    }

}
