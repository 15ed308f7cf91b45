package com.zenrivo.easysquare.cache;

import android.text.TextUtils;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.QueueController;
import com.zenrivo.easysquare.api.jobs.LoadResourceJob;
import com.zenrivo.easysquare.api.jobs.SaveResourceJob;
import com.zenrivo.easysquare.api.jobs.TransactionInfo;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.data.forms.AttachedFile;
import com.zenrivo.easysquare.data.forms.AttachmentField;
import com.zenrivo.easysquare.data.forms.Audio;
import com.zenrivo.easysquare.data.forms.AudioField;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.data.forms.PDFField;
import com.zenrivo.easysquare.data.forms.ResourceResult;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.functional.Consumer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * The resource manager is responsible for fetching, caching and putting file resources into Field instances.
 * You can obtain a reference through getInstance.
 */
public class ResourceManager {

    /**
     * Created lazily by getInstance. The cache reference is taken once, in the constructor.
     */
    private static ResourceManager instance;
    private ResourceCache resourceCache;
    /**
     * Maps a resourceId to the callbacks waiting for its download. A present key means a job was
     * already started for that id. Keys are removed once the download succeeded or failed.
     */
    private HashMap<String, List<ESQCallback<ResourceCacheEntry>>> resourceCallbacks = new HashMap<>();

    private ResourceManager() {
        resourceCache = EasysquareApplication.getResourceCache();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ResourceManager getInstance() {
        if(instance == null)
            instance = new ResourceManager();
        return instance;
    }

    /**
     * Load an AudioField resource in the background. If the resource is not present in the cache, it will be loaded using the API.
     *
     * @param account     the ESQAccount containing the service which fetched the form
     * @param field       the field whose resources we want to load
     * @param serviceName the service that has to be used
     */
    public void loadAudioResourceForAudioField(ESQAccount account, AudioField field, String serviceName) {
        Audio audio = field.getAudio();
        if (audio == null || audio.getResourceId() == null || audio.getResourceId().isEmpty()) {
            return;
        }

        // Cached audio is skipped. This preload registers no callback.
        if (resourceCache.contains(audio.getResourceId())) {
            return;
        }
        String resourceId = audio.getResourceId();
        queueResourceDownload(resourceId, null, () -> startAudioQueueJob(resourceId, account, serviceName));
    }

    /**
     * Load an ImageField resource in the background. If the resource is not present in the cache, it will be loaded using the API.
     *
     * @param account     the ESQAccount containing the service which fetched the form
     * @param field       the field whose resources we want to load
     * @param serviceName the service that has to be used
     */
    public void loadImageResourcesForImageField(ESQAccount account, ImageField field, String serviceName) {
        // The set collapses ids repeated within this field, so each id is queued once here.
        // queueResourceDownload also ignores ids that already have a key.
        Set<String> resourceIds = new HashSet<>();
        for (Image image : field.getImages()) {
            if (image.getResourceId() == null || image.getResourceId().isEmpty()) {
                continue;
            }
            if (resourceCache.contains(image.getResourceId())) {
                continue;
            }

            resourceIds.add(image.getResourceId());
        }

        for(String resourceId : resourceIds) {
            // Each lambda captures its own resourceId from this iteration.
            queueResourceDownload(resourceId, null, () -> startImageQueueJob(resourceId, account, serviceName));
        }
    }

    /**
     * Gets the resource with the given id from the cache. If not available, it will not be downloaded.
     * @param resourceId the resource id that we want to get
     * @param callback the callback that will be notified with the resource
     */
    public void getResourceWithId(String resourceId, ESQCallback<ResourceCacheEntry> callback) {
        // Only the cache is consulted. On a miss the callback is never invoked, neither for
        // success nor for failure.
        if (resourceId.isEmpty()) {
            return;
        }

         if (resourceCache.contains(resourceId)) {
            ResourceCacheEntry resourceCacheEntry = resourceCache.get(resourceId);
            if (resourceCacheEntry != null) {
                callback.onResponse(resourceCacheEntry);
            }
        }
    }

    /**
     * Gets the resource to associate to an Image. If not present in the cache, it will be downloaded from the server.
     *
     * @param account     the ESQAccount containing the service which fetched the form
     * @param resourceId  the resource id of the resource to be obtained
     * @param serviceName the service that has to be used
     * @param callback    the callback that will be notified when the image has been obtained
     */
    public void getImageResourceForImage(ESQAccount account, String resourceId, String serviceName, ESQCallback<ResourceCacheEntry> callback) {
        if (TextUtils.isEmpty(resourceId)) {
            return;
        }

        // If contains reports the id but get returns null, execution falls through and the
        // resource is downloaded.
        if (resourceCache.contains(resourceId)) {
            ResourceCacheEntry resourceCacheEntry = resourceCache.get(resourceId);
            if (resourceCacheEntry != null) {
                callback.onResponse(resourceCacheEntry);
                return;
            }
        }

        // The callback is registered here and notified when the download completes or fails.
        queueResourceDownload(resourceId, callback, () -> startImageQueueJob(resourceId, account, serviceName));
    }

    /**
     * Synchronizes all images whose dirty flag is set with the server
     * @param account the account where to synchronize the images
     * @param field the field to synchronize
     * @param serviceName the service used to fetch the field
     * @param transactionInfo the transaction info
     * @param callback a callback to be notified when the resource has been saved
     */
    public void synchronizeDirtyImagesForImageField(
            ESQAccount account, ImageField field, String serviceName,
            TransactionInfo transactionInfo,
            SaveResourceJob.ResourceSavedCallback callback) {
        for(Image image : field.getImages()) {
            synchronizeResourceWithApi(image, account, serviceName, transactionInfo, callback);
        }
    }

    /**
     * Synchronizes all audios whose dirty flag is set with the server
     * @param account the account where to synchronize the images
     * @param field the field to synchronize
     * @param serviceName the service used to fetch the field
     * @param transactionInfo the transaction info
     * @param callback a callback to be notified when the resource has been saved
     */
    public void synchronizeDirtyAudiosForAudioField(
            ESQAccount account, AudioField field, String serviceName,
            TransactionInfo transactionInfo,
            SaveResourceJob.ResourceSavedCallback callback) {
        Audio audio = field.getAudio();
        if(audio == null)
            return;

        synchronizeResourceWithApi(audio, account, serviceName, transactionInfo, callback);
    }

    /**
     * Synchronizes all files whose dirty flag is set with the server
     * @param account the account where to synchronize the files
     * @param field the field to synchronize
     * @param serviceName the service used to fetch the field
     * @param transactionInfo the transaction info
     * @param callback a callback to be notified when the resource has been saved
     */
    public void synchronizeDirtyFilesForAttachmentField(
            ESQAccount account, AttachmentField field, String serviceName,
            TransactionInfo transactionInfo,
            SaveResourceJob.ResourceSavedCallback callback) {
        for(AttachedFile file : field.getFiles()) {
            synchronizeResourceWithApi(file, account, serviceName, transactionInfo, callback);
        }
    }

    private void synchronizeResourceWithApi(Resource resource, ESQAccount account, String serviceName, TransactionInfo transactionInfo, SaveResourceJob.ResourceSavedCallback callback) {
        // Only dirty resources produce a job. getQueueController and its IllegalStateException are
        // therefore reached only when something needs saving.
        if(resource.isDirty()) {
            QueueController queueController = getQueueController(account, serviceName);
            // Every save gets a fresh UUID, so calling this twice for a resource that is still
            // dirty queues two jobs.
            APIConstants.ResourceType type = resource instanceof Audio ? APIConstants.ResourceType.AUDIO : resource instanceof AttachedFile
                    ? APIConstants.ResourceType.fromMimeType(((AttachedFile) resource).getMimeType()) : APIConstants.ResourceType.IMAGE;
            SaveResourceJob saveResourceJob =  queueController.createSaveResourceJob(account, transactionInfo, resource, Utils.createUUID(), type);
            if(callback != null) {
                saveResourceJob.setCallback(callback);
            }
            queueController.addJob(saveResourceJob);
        }
    }

    /**
     * Gets an audio resource from the server. If present in the cache will be obtained from there.
     *
     * @param account     the account to use to fetch the resource
     * @param field       the field that we want to inject the resource into
     * @param serviceName the service that has to be used
     * @param callback    the callback that will be receiving the filename
     */
    public void getAudioResourceForAudioField(ESQAccount account, AudioField field, String serviceName, ESQCallback<ResourceCacheEntry> callback) {
        if (field.getAudio() == null || TextUtils.isEmpty(field.getAudio().getResourceId())) {
            return;
        }
        // A null account returns silently, and the callback is not notified.
        if (account == null) {
            return;
        }

        Audio audio = field.getAudio();
        if (resourceCache.contains(audio.getResourceId())) {
            ResourceCacheEntry resourceCacheEntry = resourceCache.get(audio.getResourceId());
            if (resourceCacheEntry != null) {
                if (callback != null)
                    callback.onResponse(resourceCacheEntry);
                return;
            }
        }

        Audio fieldAudio = field.getAudio();
        if (fieldAudio == null || fieldAudio.getResourceId() == null) {
            return;
        }
        queueResourceDownload(fieldAudio.getResourceId(), callback,
                () -> startAudioQueueJob(audio.getResourceId(), account, serviceName));
    }

    /**
     * Gets a catalog resource from the server. If present in the cache will be obtained from there.
     *
     * @param account     the account to use to fetch the resource
     * @param field       the field that we want to inject the resource into
     * @param serviceName the service that has to be used
     * @param callback    the callback that will be receiving the filename
     */
    public void getCatalogResourceForChoiceField(ESQAccount account, ChoiceField field, String serviceName, ESQCallback<ResourceCacheEntry> callback) {
        if (field.getResourceId().isEmpty()) {
            return;
        }

        if (resourceCache.contains(field.getResourceId())) {
            ResourceCacheEntry resourceCacheEntry = resourceCache.get(field.getResourceId());
            if (resourceCacheEntry != null) {
                if (callback != null)
                    callback.onResponse(resourceCacheEntry);
                return;
            }
        }
        queueResourceDownload(field.getResourceId(), callback,
                () -> startCatalogQueueJob(field.getResourceId(), account, serviceName));
    }

    /**
     * Get a pdf resource from the server. If present in the cache will be obtained from there.
     * @param account the account to use to fetch the resource
     * @param resourceId the id of the resource to load
     * @param serviceName the service that has to be used
     * @param callback the callback that will be receiving the filename
     */
    public void getPdfResourceForPdfField(ESQAccount account, String resourceId, String serviceName, ESQCallback<ResourceCacheEntry> callback) {
        if (resourceId == null || resourceId.isEmpty()) {
            return;
        }

        if (resourceCache.contains(resourceId)) {
            ResourceCacheEntry resourceCacheEntry = resourceCache.get(resourceId);
            if (resourceCacheEntry != null) {
                if (callback != null)
                    callback.onResponse(resourceCacheEntry);
                return;
            }
        }
        queueResourceDownload(resourceId, callback,
                () -> startPDFQueueJob(resourceId, account, serviceName));
    }


    /**
     * Loads in background all resources referenced in a form.
     * The downloads have no callback. This method is useful to do preloading of resources in background so that when the form is displayed there is no need of loading.
     *
     * @param account     the ESQAccount containing the service which fetched the form
     * @param form        the form that we want to preload
     * @param serviceName the service that has to be used
     */
    public void loadAllResourcesReferencedInForm(ESQAccount account, Form form, String serviceName) {
        // Preloading walks the tree: sheet, sections, their fields, and nested sheets recursively.
        Sheet sheet = form.getSheet();
        loadResourcesForSheet(account, sheet, serviceName);
    }

    private void loadResourcesForSheet(ESQAccount account, Sheet sheet, String serviceName) {
        for (Section section : sheet.getSections()) {
            loadAllResourcesForSection(account, section, serviceName);
        }
    }

    private void loadAllResourcesForSection(ESQAccount account, Section section, String serviceName) {
        for (Field field : section.getSubElements()) {
            loadAllResourcesForField(account, field, serviceName);
        }
    }

    private void loadAllResourcesForField(ESQAccount account, Field field, String serviceName) {
        // The checks are independent rather than else-if, so a field matching several types
        // triggers each matching load.
        if (field instanceof ImageField) {
            loadImageResourcesForImageField(account, (ImageField) field, serviceName);
        }

        if (field instanceof Sheet) {
            loadResourcesForSheet(account, (Sheet) field, serviceName);
        } else if (field instanceof Section) {
            loadAllResourcesForSection(account, (Section) field, serviceName);
        }

        if (field instanceof ChoiceField) {
            // Passing null as the callback makes these calls pure preloads.
            getCatalogResourceForChoiceField(account, (ChoiceField) field, serviceName, null);
        }

        if (field instanceof PDFField) {
            getPdfResourceForPdfField(account, ((PDFField) field).getResourceId(), serviceName, null);
        }

        if (field instanceof AudioField) {
            loadAudioResourceForAudioField(account, (AudioField) field, serviceName);
        }
    }

    /**
     * Synchronized so that checking and registering an id happen atomically. Of concurrent
     * requests for one id, only the first runs onFirstDownload; the others only add their
     * callback.
     */
    private synchronized void queueResourceDownload(String resourceId, ESQCallback<ResourceCacheEntry> callback, Consumer onFirstDownload) {
        if(resourceCallbacks.containsKey(resourceId)) {
            if(callback != null) {
                List<ESQCallback<ResourceCacheEntry>> callbacks = resourceCallbacks.get(resourceId);
                if(callbacks != null) {
                    callbacks.add(callback);
                }
            }
            return;
        }
        List<ESQCallback<ResourceCacheEntry>> callbacks = new ArrayList<>();
        if(callback != null){
            callbacks.add(callback);
        }
        // The list is registered before the job starts, so a result delivered during or right
        // after addJob finds its waiters.
        resourceCallbacks.put(resourceId, callbacks);
        // onFirstDownload runs while this monitor is held. The synchronized start methods re-enter
        // the monitor on the same thread. If it throws, the id is forgotten again.
        try {
            onFirstDownload.accept();
        } catch (IllegalStateException e) {
            resourceCallbacks.remove(resourceId);
            throw e;
        }
    }

    /**
     * Success hands the result to handleResourceResultFromApi. Any error sends onFailure to all
     * waiters and forgets the id.
     */
    private synchronized void startImageQueueJob(final String resourceId, ESQAccount account, String serviceName) {
        QueueController queueController = getQueueController(account, serviceName);
        LoadResourceJob resourceJob = queueController.createLoadImageResourceJob(account, resourceId);
        resourceJob.setCallback(new LoadResourceJob.ResourceLoadedCallback() {

            @Override
            public void resourceLoaded(ResourceResult result) {
                handleResourceResultFromApi(resourceId, result);
            }

            @Override
            public void onError(String errorMessage) {
                clearCallbacksOnError(resourceId);
            }
        });
        queueController.addJob(resourceJob);
    }

    private synchronized void startCatalogQueueJob(final String resourceId, ESQAccount account, String serviceName) {
        QueueController queueController = getQueueController(account, serviceName);
        LoadResourceJob resourceJob = queueController.createLoadChoiceCatalogResourceJob(account, resourceId);
        resourceJob.setCallback(new LoadResourceJob.ResourceLoadedCallback() {
            @Override
            public void resourceLoaded(ResourceResult result) {
                handleResourceResultFromApi(resourceId, result);
            }

            @Override
            public void onError(String errorMessage) {
                clearCallbacksOnError(resourceId);
            }
        });
        queueController.addJob(resourceJob);
    }

    private synchronized void startPDFQueueJob(final String resourceId, ESQAccount account, String serviceName) {
        QueueController queueController = getQueueController(account, serviceName);
        LoadResourceJob resourceJob = queueController.createLoadPdfResourceJob(account, resourceId);
        resourceJob.setCallback(new LoadResourceJob.ResourceLoadedCallback() {
            @Override
            public void resourceLoaded(ResourceResult result) {
                handleResourceResultFromApi(resourceId, result);
            }

            @Override
            public void onError(String errorMessage) {
                Timber.e(errorMessage);
                clearCallbacksOnError(resourceId);
            }
        });
        queueController.addJob(resourceJob);
    }

    private void startAudioQueueJob(final String resourceId, ESQAccount account, String serviceName) {
        QueueController queueController = getQueueController(account, serviceName);
        LoadResourceJob resourceJob = queueController.createLoadAudioResourceJob(account, resourceId);
        resourceJob.setCallback(new LoadResourceJob.ResourceLoadedCallback() {

            @Override
            public void resourceLoaded(ResourceResult result) {
                handleResourceResultFromApi(resourceId, result);
            }

            @Override
            public void onError(String errorMessage) {
                clearCallbacksOnError(resourceId);
            }
        });

        queueController.addJob(resourceJob);
    }

    private void handleResourceResultFromApi(String resourceId, ResourceResult result) {
        // The entry is looked up under the result's resource URL, not under resourceId. If the
        // cache has nothing there, waiters get onFailure as if the download had failed.
        ResourceCacheEntry resourceCacheEntry = resourceCache.get(result.getResourceUrl());
        if(resourceCacheEntry == null) {
            clearCallbacksOnError(resourceId);
            return;
        }
        List<ESQCallback<ResourceCacheEntry>> callbacks = resourceCallbacks.get(resourceId);
        // No list means clearCallbacksOnError already ran for this id, so there is nothing to
        // notify.
        if(callbacks == null) {
            return;
        }
        // Waiters are notified and the id is forgotten, so a later request after the cache
        // dropped the entry starts a new download.
        resourceCallbacks.remove(resourceId);
        for(ESQCallback<ResourceCacheEntry> callback : callbacks) {
            callback.onResponse(resourceCacheEntry);
        }
    }

    private void clearCallbacksOnError(String resourceId) {
        List<ESQCallback<ResourceCacheEntry>> callbacks = resourceCallbacks.get(resourceId);
        if(callbacks == null) {
            return;
        }
        for(ESQCallback<ResourceCacheEntry> callback : callbacks) {
            // Waiters receive null instead of an error object.
            callback.onFailure(null);
        }
        callbacks.clear();
        // Removing the key lets the next request for this id start a new download.
        resourceCallbacks.remove(resourceId);
    }

    private QueueController getQueueController(ESQAccount account, String serviceName) {
        // Throws IllegalStateException if the account has no service with this name. Nothing is
        // queued in that case.
        EsqService service = account.getService(serviceName);
        if (service == null) {
            throw new IllegalStateException("There must be a service to load the requested resource from");
        }

        return service.getQueueController();
    }

    public void putToResourceCache(String resourceId, InputStream inputStream, APIConstants.ResourceType resourceType) {
        resourceCache.put(resourceId, inputStream, resourceType);
    }
}
