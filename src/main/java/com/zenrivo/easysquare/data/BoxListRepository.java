package com.zenrivo.easysquare.data;

import android.os.Handler;
import android.os.Looper;

import com.zenrivo.easysquare.api.QueueController;
import com.zenrivo.easysquare.api.jobs.LoadBoxlistJob;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.database.data.BoxListData;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.viewmodel.BoxListViewModel;
import com.zenrivo.easysquare.viewmodel.BoxViewModel;

import io.realm.Realm;

import timber.log.Timber;

/**
 * Loads the box list of a service from the portal through the service's queue and caches it in
 * Realm under the service id; the view models see it through their live Realm query. Without an
 * account, service or answer the view model falls back to the cached list. Lazily created
 * process-wide instance.
 */
public class BoxListRepository {
    private static BoxListRepository instance = null;

    public static synchronized BoxListRepository getInstance() {
        if (instance == null) {
            instance = new BoxListRepository();
        }
        return instance;
    }

    public void getBoxList(BoxViewModel boxViewModel, String serviceId) {
        load(serviceId, boxViewModel::loadCurrentBox);
    }

    public void getBoxList(BoxListViewModel boxListViewModel, String serviceId) {
        load(serviceId, boxListViewModel::loadCurrentBox);
    }

    private void load(String serviceId, Runnable loadCached) {
        ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();
        EsqService service = (account != null && serviceId != null) ? account.getService(serviceId) : null;
        if (service == null) {
            loadCached.run();
            return;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        QueueController queueController = service.getQueueController();
        LoadBoxlistJob job = queueController.createLoadBoxlistJob(account);
        job.setCallback(new LoadBoxlistJob.BoxlistCallback() {
            @Override
            public void boxlistLoaded(Boxlist boxlist) {
                // Realm and LiveData are used on the main thread only.
                mainHandler.post(() -> {
                    if (boxlist == null || !addToRealm(serviceId, boxlist)) {
                        loadCached.run();
                    }
                });
            }

            @Override
            public void onError(String message) {
                Timber.e(message);
                mainHandler.post(loadCached);
            }
        });
        queueController.addJob(job);
    }

    private boolean addToRealm(String serviceId, Boxlist boxlist) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                BoxListData boxListData = new BoxListData();
                boxListData.setKey(serviceId);
                boxListData.setBoxList(boxlist);
                r.insertOrUpdate(boxListData);
            });
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }
}
