package com.zenrivo.easysquare.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.api.QueueController;
import com.zenrivo.easysquare.api.jobs.LoadFormJob;
import com.zenrivo.easysquare.api.jobs.SendFilterActionJob;
import com.zenrivo.easysquare.api.jobs.TransactionInfo;
import com.zenrivo.easysquare.cache.ResourceManager;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.UrlForm;
import com.zenrivo.easysquare.data.service.ServiceItem;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * One service (tile) of an account: its jobs run through its own QueueController against the
 * service's endpoint; it keeps the forms of pending transactions on disk until their server
 * action answered, and tells the registered listeners about finished transactions.
 */
public class EsqService {

    public enum CachingStrategy {
        NO_CACHING,
        CACHING_AND_SYNC,
        CACHING_WITHOUT_SYNC
    }

    public interface TransactionPerformedCallback {
        void onError(TransactionInfo transactionInfo, String errorInfo);

        void onTransactionFinished(TransactionInfo transactionInfo, String link, String linkCookie);
    }

    public interface FormReceivedCallback {
        void onFormReceived(Form form);

        void onUrlFormReceived(UrlForm urlForm);

        void onError(String errorMessage);
    }

    private static final String PENDING_FOLDER = "pending/";

    private final Context context;
    private final ESQAccount account;
    private final ServiceItem serviceItem;
    private final QueueController queueController;
    private final Map<String, Form> pendingForms = new ConcurrentHashMap<>();
    private final List<TransactionPerformedCallback> transactionListeners = new CopyOnWriteArrayList<>();

    public EsqService(Context context, ESQAccount account, ServiceItem serviceItem) {
        this.context = context.getApplicationContext();
        this.account = account;
        this.serviceItem = serviceItem;
        queueController = new QueueController(this.context, this);
        queueController.setApiEndpoint(getEndpoint());
        queueController.restoreQueuesFromServiceData();
    }

    /**
     * The URL of the service: the account's server (with its alias) plus the service's APP and
     * SERVICE path.
     */
    public String getEndpoint() {
        StringBuilder url = new StringBuilder(account.getBaseServerUrlWithAlias());
        for (String part : new String[]{serviceItem.getApp(), serviceItem.getService()}) {
            if (part != null && !part.isEmpty()) {
                url.append('/').append(part);
            }
        }
        return url.toString();
    }

    public ESQAccount getAccount() {
        return account;
    }

    public QueueController getQueueController() {
        return queueController;
    }

    public String getServiceId() {
        return serviceItem.getServiceId();
    }

    public String getXuClass() {
        return serviceItem.getXuClass();
    }

    public String getDisplayName() {
        return serviceItem.getTitle();
    }

    public CachingStrategy getCachingStrategy() {
        return serviceItem.getCachingStrategy(context);
    }

    /**
     * Loads the form; a form of a service that preloads its content also gets its resources
     * downloaded into the cache.
     */
    public void getFormWithId(String formId, FormReceivedCallback callback) {
        LoadFormJob job = queueController.createLoadFormJob(account, formId);
        job.setCallback(new LoadFormJob.FormLoadedCallback() {
            @Override
            public void formLoaded(Form form) {
                if (form != null && getCachingStrategy() == CachingStrategy.CACHING_AND_SYNC) {
                    ResourceManager.getInstance().loadAllResourcesReferencedInForm(account, form, getServiceId());
                }
                callback.onFormReceived(form);
            }

            @Override
            public void urlFormLoaded(UrlForm urlForm) {
                callback.onUrlFormReceived(urlForm);
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
        queueController.addJob(job);
    }

    /**
     * Marks (favourite) or unmarks the form head with the given id on the server.
     */
    public void sendFilterActionForm(boolean favourite, String formId) {
        SendFilterActionJob job = queueController.createSendFilterActionJob(account,
                favourite ? AppConstants.FAVOURITE_ACTION : AppConstants.UNFAVOURITE_ACTION, formId);
        queueController.addJob(job);
    }

    public void registerTransactionListener(TransactionPerformedCallback listener) {
        if (!transactionListeners.contains(listener)) {
            transactionListeners.add(listener);
        }
    }

    public void unregisterTransactionListener(TransactionPerformedCallback listener) {
        transactionListeners.remove(listener);
    }

    private File getPendingFile(String transactionId) {
        return new File(FileUtils.getServiceDirectory(true, context, this) + PENDING_FOLDER + transactionId + ".xml");
    }

    /**
     * Keeps the form to be saved in a transaction until the transaction finished.
     */
    public void addFormToPendingTransactionsFolder(String transactionId, Form form) {
        pendingForms.put(transactionId, form);
        writePendingForm(transactionId, form);
    }

    /**
     * @return the form of the pending transaction (read from disk after a restart), or null
     */
    public Form getFormForPendingTransaction(String transactionId) {
        Form form = pendingForms.get(transactionId);
        File file = getPendingFile(transactionId);
        if (form == null && file.exists()) {
            try {
                form = EasysquareApplication.getSerializer().read(Form.class, file, false);
                pendingForms.put(transactionId, form);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        return form;
    }

    /**
     * Writes a pending form again after it changed (e.g. an uploaded file got its server id).
     */
    public void updateFormInPendingTransactionsFolder(Form form) {
        for (Map.Entry<String, Form> entry : pendingForms.entrySet()) {
            if (entry.getValue() == form) {
                writePendingForm(entry.getKey(), form);
            }
        }
    }

    private void writePendingForm(String transactionId, Form form) {
        try {
            File file = getPendingFile(transactionId);
            file.getParentFile().mkdirs();
            EasysquareApplication.getSerializer().write(form, file);
        } catch (Exception e) {
            Timber.e(e, "Could not keep the form of transaction %s", transactionId);
        }
    }

    /**
     * Called by the server action job: the transaction is done, its pending form is dropped and
     * the listeners get the link the server answered.
     */
    public void transactionFinished(TransactionInfo transactionInfo, String oppcUrl, String contentType) {
        pendingForms.remove(transactionInfo.transactionId);
        FileUtils.deleteRecursive(getPendingFile(transactionInfo.transactionId));
        new Handler(Looper.getMainLooper()).post(() -> {
            for (TransactionPerformedCallback listener : transactionListeners) {
                listener.onTransactionFinished(transactionInfo, oppcUrl, contentType);
            }
        });
    }

    /**
     * Called when a job of the transaction failed: the listeners get the error message.
     */
    public void transactionFailed(TransactionInfo transactionInfo, String errorMessage) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (TransactionPerformedCallback listener : transactionListeners) {
                listener.onError(transactionInfo, errorMessage);
            }
        });
    }
}
