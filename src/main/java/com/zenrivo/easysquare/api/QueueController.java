/*
 * Runs API jobs. Non-serial jobs execute at once against the current endpoint. Serial jobs go into
 * one shared ConcurrentLinkedQueue that is written to a JSON file after each change.
 * workSerialQueue starts a serial job only when no earlier queued job with the same transaction id
 * is running or starting, and finishJob removes a done job and works the queue again so the next
 * one can start. restoreQueuesFromServiceData reloads the file and sets each job's account,
 * controller and error handler again, and a network-available event from the event bus also works
 * the queue.
 */
package com.zenrivo.easysquare.api;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.jobs.BaseQueueJob;
import com.zenrivo.easysquare.api.jobs.ErrorMessageHandler;
import com.zenrivo.easysquare.api.jobs.LoadBoxlistJob;
import com.zenrivo.easysquare.api.jobs.LoadFormJob;
import com.zenrivo.easysquare.api.jobs.LoadResourceJob;
import com.zenrivo.easysquare.api.jobs.QueueJob;
import com.zenrivo.easysquare.api.jobs.SaveFormJob;
import com.zenrivo.easysquare.api.jobs.SaveResourceJob;
import com.zenrivo.easysquare.api.jobs.SendActionJob;
import com.zenrivo.easysquare.api.jobs.SendFilterActionJob;
import com.zenrivo.easysquare.api.jobs.SimpleFormSaveJob;
import com.zenrivo.easysquare.api.jobs.SimpleResourceSaveJob;
import com.zenrivo.easysquare.api.jobs.TransactionInfo;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.NetworkChangeReceiver;

import java.io.File;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Controller for the asynchronous API jobs.
 * Jobs that are not of type SERIAL are executed immediately.
 * Jobs of type SERIAL are kept in a persisted queue that is worked through
 * again whenever a network change event reports an available network.
 */
public class QueueController {
    /**
     * One handler instance is given to every job this controller adds or restores.
     */
    private final ErrorMessageHandler errorMessageHandler;
    /**
     * Not final because restoreQueuesFromServiceData swaps in a new queue, which drops any jobs
     * queued before that call.
     */
    private Queue<QueueJob> serialJobQueue;
    private EsqService parentEsqService;
    /**
     * Read once from preferences, with a fallback when the key is unset, then changed only through
     * setApiEndpoint; it is passed to each execute call.
     */
    private String apiEndpoint;
    private final Context applicationContext;

    public QueueController(final Context applicationContext, final EsqService parentEsqService) {
        errorMessageHandler = new ErrorMessageHandler(applicationContext);
        this.applicationContext = applicationContext;
        this.apiEndpoint = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(AppConstants.PREFERENCES_USERSERVER, "http://192.168.0.140:8191/");
        this.parentEsqService = parentEsqService;
        this.serialJobQueue = new ConcurrentLinkedQueue<>();

        // From here on this instance receives NetworkChangeEvent on the main thread through
        // onEvent.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final NetworkChangeReceiver.NetworkChangeEvent networkChangeEvent) {
        // Only a network-available event acts; losing the network stops nothing that is already
        // running.
        if (networkChangeEvent.hasNetwork) {
            workSerialQueue();
        }
    }

    /**
     * Does nothing without a service or a saved file; otherwise it rebuilds the queue from the
     * file, wires each job and starts what can run.
     */
    public void restoreQueuesFromServiceData() {
        if (parentEsqService == null)
            return;
        ESQAccount currentAccount = parentEsqService.getAccount();

        final String serviceQueueSavePath = FileUtils.getServiceQueuePath(false, applicationContext, parentEsqService);
        if (!FileUtils.doesFileExist(serviceQueueSavePath)) {
            return;
        }
        // A fresh queue is created before parsing. An entry that fails to parse is skipped, and
        // the jobs before and after it are kept.
        serialJobQueue = new ConcurrentLinkedQueue<>();
        try {
            // If the file is not a JSON array at all, this outer catch leaves the new queue empty.
            final JSONArray jobQueueJsonArray = new JSONArray(FileUtils.readStringFromFile(serviceQueueSavePath));
            for (int i = 0; i < jobQueueJsonArray.length(); ++i) {
                // optJSONObject gives null for an entry that is not an object, and that null is
                // passed on as is.
                final JSONObject queueJobObject = jobQueueJsonArray.optJSONObject(i);
                try {
                    final QueueJob queueJob = BaseQueueJob.fromJSONObject(currentAccount, queueJobObject);
                    if (queueJob != null)
                        serialJobQueue.add(queueJob);
                } catch (final JSONException e) {
                    Timber.e(e);
                }
            }
        } catch (final JSONException e) {
            Timber.e(e);
        }

        // Runs after all entries are parsed and before workSerialQueue, so every job has its
        // controller and handler when it is started.
        for (final QueueJob queueJob : serialJobQueue) {
            restoreDependenciesForQueueJob(queueJob, currentAccount);
        }

        workSerialQueue();
    }

    /**
     * Restore any of the QueueJobs' dependencies that have not been de-serialized, such as the errorMessageHandler or the ESQAccount.
     * Insert new dependencies here as needed.
     * @param queueJob The QueueJob to have its dependencies restored
     * @param currentAccount The current account to be used for this job (if not restored during deserialization).
     */
    private void restoreDependenciesForQueueJob(final QueueJob queueJob, final ESQAccount currentAccount) {
        // The account is set unconditionally and replaces whatever the deserialized job carried.
        queueJob.setCurrentAccount(currentAccount);
        queueJob.setQueueController(this);
        queueJob.setErrorMessageHandler(errorMessageHandler);
    }

    private void serializeSerialQueue() {
        if (parentEsqService == null)
            return;
        final String serviceQueueSavePath = FileUtils.getServiceQueuePath(true, applicationContext, parentEsqService);
        // An empty queue deletes the file, so a later restore finds nothing and returns early.
        if (serialJobQueue == null || serialJobQueue.isEmpty()) {
            FileUtils.deleteRecursive(new File(serviceQueueSavePath));
        } else {
            // The whole queue is rewritten on each call, not appended.
            final JSONArray jobQueueJsonArray = new JSONArray();
            // If one job fails to serialize, it is left out and the jobs after it are still
            // written.
            for (QueueJob queueJob : serialJobQueue) {
                try {
                    final JSONObject queueJobObject = queueJob.toJSONObject();
                    if (queueJobObject != null)
                        jobQueueJsonArray.put(queueJobObject);
                } catch (final JSONException e) {
                    Timber.e(e);
                }
            }
            FileUtils.writeStringToFile(jobQueueJsonArray.toString(), serviceQueueSavePath);
        }
    }

    public void setApiEndpoint(final String apiEndpoint) {
        // Only jobs executed after this call get the new endpoint; running jobs keep the one they
        // were given.
        this.apiEndpoint = apiEndpoint;
    }

    public void addJob(final QueueJob queueJob) {
        queueJob.setQueueController(this);
        queueJob.setErrorMessageHandler(errorMessageHandler);
        // The controller and handler are set first, because both paths below may start the job at
        // once.
        if (queueJob.getQueueJobType() == QueueJob.QueueJobType.SERIAL) {
            serialJobQueue.add(queueJob);
            // The job is written to the file before it is started, so the file already holds it
            // while it runs.
            serializeSerialQueue();
            workSerialQueue();
        } else {
            // Non-serial jobs are never queued or saved, and finishJob ignores them.
            queueJob.execute(RestClient.getInstance().getApi(), apiEndpoint);
        }
    }

    /**
     * Work through the serial queue: starts every job that is not yet executing and whose
     * transaction has no earlier job in the queue; obsolete jobs are dropped instead.
     */
    private synchronized void workSerialQueue() {
        // Built afresh on each pass. Example: queue [A(t1, executing), B(t1), C(t2)] marks t1 at
        // A, skips B, and starts C.
        Set<String> busyTransactionIds = new HashSet<>();
        for (final QueueJob queueJob : serialJobQueue) {
            if (queueJob == null)
                continue;
            // A blocked job also marks its transaction busy, so every later job of that
            // transaction waits too.
            if (queueJob.isExecuting() || busyTransactionIds.contains(queueJob.getTransactionId())) {
                busyTransactionIds.add(queueJob.getTransactionId());
                continue;
            }
            if (queueJob.isObsolete()) {
                // ConcurrentLinkedQueue tolerates removal during iteration. A dropped job does not
                // mark its transaction busy, so the next job of that transaction can start in the
                // same pass.
                serialJobQueue.remove(queueJob);
                serializeSerialQueue();
                continue;
            }
            queueJob.execute(RestClient.getInstance().getApi(), apiEndpoint);
            busyTransactionIds.add(queueJob.getTransactionId());
        }
    }

    /**
     * Removal uses equals on the job. Working the queue again lets the next job of the same
     * transaction start.
     */
    public void finishJob(final QueueJob queueJob) {
        if (queueJob.getQueueJobType() == QueueJob.QueueJobType.SERIAL) {
            serialJobQueue.remove(queueJob);
            serializeSerialQueue();
            workSerialQueue();
        }
    }

    public EsqService getParentEsqService() {
        return parentEsqService;
    }

    /**
     * These factory methods only construct jobs; none is queued or wired until it is passed to
     * addJob.
     */
    public SaveFormJob createSaveFormJob(final ESQAccount currentAccount, TransactionInfo transactionInfo) {
        return new SaveFormJob(transactionInfo, currentAccount);
    }

    public SendActionJob createServerActionJob(final ESQAccount currentAccount, TransactionInfo transactionInfo) {
        return new SendActionJob(currentAccount, transactionInfo);
    }

    public SendFilterActionJob createSendFilterActionJob(final ESQAccount currentAccount, String command, String headId) {
        return new SendFilterActionJob(currentAccount, command, headId);
    }

    public LoadFormJob createLoadFormJob(final ESQAccount currentAccount, final String formId) {
        return new LoadFormJob(formId, currentAccount);
    }

    public LoadBoxlistJob createLoadBoxlistJob(final ESQAccount currentAccount) {
        return new LoadBoxlistJob(currentAccount);
    }

    /**
     * The four load-resource factories differ only in the ResourceType they pass.
     */
    public LoadResourceJob createLoadImageResourceJob(final ESQAccount currentAccount, final String imageId) {
        return new LoadResourceJob(imageId, APIConstants.ResourceType.IMAGE, currentAccount);
    }

    public LoadResourceJob createLoadChoiceCatalogResourceJob(final ESQAccount currentAccount, final String choiceCatalogId) {
        return new LoadResourceJob(choiceCatalogId, APIConstants.ResourceType.CHOICE, currentAccount);
    }

    public LoadResourceJob createLoadPdfResourceJob(final ESQAccount currentAccount, final String pdfId) {
        return new LoadResourceJob(pdfId, APIConstants.ResourceType.PDF, currentAccount);
    }

    public SaveResourceJob createSaveResourceJob(final ESQAccount currentAccount, final TransactionInfo transactionInfo, final Resource formResource, final String newResourceUid, final APIConstants.ResourceType resourceType) {
        return new SaveResourceJob(formResource, transactionInfo, newResourceUid, resourceType, currentAccount);
    }

    public LoadResourceJob createLoadAudioResourceJob(ESQAccount currentAccount, String audioId) {
        return new LoadResourceJob(audioId, APIConstants.ResourceType.AUDIO, currentAccount);
    }

    public SimpleFormSaveJob createSimpleFormJob(ESQAccount currentAccount, Form form) {
        return new SimpleFormSaveJob(currentAccount, form);
    }

    public SimpleResourceSaveJob createSimpleResourceJob(ESQAccount currentAccount, Resource formResource, APIConstants.ResourceType resourceType) {
        return new SimpleResourceSaveJob(currentAccount, formResource, resourceType);
    }
}
