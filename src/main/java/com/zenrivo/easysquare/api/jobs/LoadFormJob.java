/*
 * Fetches one form resource by id as a parallel job and parses the XML body with the application's
 * Simple XML serializer. A body containing "<form" is read as a Form, whose shouldCache flag is
 * set from Cache-Control; any other body is read as a UrlForm. Each result goes to its own
 * FormLoadedCallback method. With a callback attached, every response ends in finish or in the
 * base retry path, and a network failure reports an error and finishes.
 */
package com.zenrivo.easysquare.api.jobs;

import androidx.annotation.NonNull;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.UrlForm;
import com.zenrivo.easysquare.user.ESQAccount;

import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.simpleframework.xml.Serializer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class LoadFormJob extends BaseQueueJob {

    private final String resourceId;

    /**
     * @param resourceId the id of the form resource to load
     */
    public LoadFormJob (String resourceId, ESQAccount account) {
        super(account);
        this.resourceId = resourceId;
    }

    @Override
    public QueueJobType getQueueJobType () {
        return QueueJobType.PARALLEL;
    }

    @Override
    public void execute (EasysquareApi api, String apiEndpoint) {
        super.execute(api, apiEndpoint);
        executeLoadFormJob(apiEndpoint);
    }

    private void executeLoadFormJob(final String url) {
        EasySquareCallBuilder builder = new EasySquareCallBuilder();
        builder.command(APIConstants.Command.GET);
        builder.resourceType(APIConstants.ResourceType.FORM);
        builder.resourceId(resourceId);

        // The raw ResponseBody is requested so the job can choose the target class after reading
        // the text.
        currentCall = api.getForm(url, builder.build(), EasySquareCallBuilder.getUTCHeader());
        currentCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (hasCallback()) {
                    if (handleResponseCode(response)) {
                        try {
                            Form form;
                            UrlForm urlForm;
                            // string() reads the whole body once; the body cannot be read again
                            // after this.
                            String responseString = response.body().string();
                            Serializer serializer = EasysquareApplication.getSerializer();

                            // A plain substring test on the raw text: any body containing "<form"
                            // anywhere, such as an element named formular, is parsed as a Form.
                            if (responseString.contains("<form")) {
                                // The false argument reads non-strictly, so elements without a
                                // mapped field do not fail the parse.
                                form = serializer.read(Form.class, responseString, false);
                                if (form != null) {
                                    // The form is cached unless its Cache-Control header says
                                    // GETParameter.MAX_AGE.
                                    String cacheControl = response.headers().get("Cache-Control");
                                    form.shouldCache = cacheControl == null || !cacheControl.contains(APIConstants.GETParameter.MAX_AGE.toString());
                                }
                                ((FormLoadedCallback) callback).formLoaded(form);
                            } else {
                                urlForm = serializer.read(UrlForm.class, responseString, false);
                                ((FormLoadedCallback) callback).urlFormLoaded(urlForm);
                            }
                        } catch (Exception ex) {
                            // Read and parse errors are logged and reported to the callback, and
                            // the finish() below still runs, so the job leaves the queue.
                            Timber.e(ex);
                            handleErrorWithMessage(errorMessageHandler.getCommonErrorMessageForParsingFailed());
                        }
                        // Runs after a success and after a caught parse error alike, so the
                        // callback gets either a result or an error before the job is dequeued.
                        finish();
                    } else {
                        tryRepeatRequestWithErrorMessage(response, api, url, "The requested form resource " + resourceId + " was empty.");
                    }
                } else {
                    // If there is no callback we still need to call finish so that the job gets dequeued
                    finish();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                Timber.e(t);
                String errorMessage = errorMessageHandler.getCommonErrorMessageForNetworkErrors();
                // A NumberFormatException raised while converting the call is reported as a
                // parsing failure rather than a network error.
                if (t instanceof NumberFormatException) {
                    errorMessage = errorMessageHandler.getCommonErrorMessageForParsingFailed();
                }
                handleErrorWithMessage(errorMessage);
                finish();
            }
        });
    }

    @Override
    public void cancel() {
        currentCall.cancel();
    }

    @Override
    public JSONObject toJSONObject () {
        // Returns null; fromJSONObject has no branch for this type name.
        return null;
    }

    public interface FormLoadedCallback extends EasysquareApiCallback {
        void formLoaded (Form form);

        void urlFormLoaded (UrlForm urlForm);
    }

}
