/*
 * Refreshes the cached box lists of the signed-in account in the background. doWork acts only when
 * the input account id matches the current account, ignoring letter case. For each service with
 * CACHING_AND_SYNC it runs the boxlist command synchronously, and store writes each answer keyed
 * by service id. If any service fails, the whole run asks WorkManager for a retry.
 */
package com.zenrivo.easysquare.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zenrivo.easysquare.RestClient;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.database.data.BoxListData;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;

import io.realm.Realm;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Background sync of an account (input "KEY_RESOURCE_URI" = account id): loads the box lists of
 * the account's services that cache and sync their content and stores them in the box list cache,
 * from which the box screens show them.
 */
public class SyncDataWorker extends Worker {
    /**
     * Holds the account id the job was scheduled for, which doWork compares with the current
     * account.
     */
    public static final String KEY_RESOURCE_URI = "KEY_RESOURCE_URI";

    public SyncDataWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();
        String accountId = getInputData().getString(KEY_RESOURCE_URI);
        // A job for a logged-out or different account ends as success rather than retry, so
        // WorkManager does not run it again for that reason.
        if (account == null || accountId == null || !accountId.equalsIgnoreCase(account.getAccountId())) {
            return Result.success();
        }
        boolean failed = false;
        for (EsqService service : account.getEsqServices()) {
            if (service.getCachingStrategy() != EsqService.CachingStrategy.CACHING_AND_SYNC) {
                continue;
            }
            try {
                Response<Boxlist> response = RestClient.getInstance().getApi().getBoxlist(service.getEndpoint(),
                        new EasySquareCallBuilder().command(APIConstants.Command.BOXLIST).build(),
                        EasySquareCallBuilder.getUTCHeader()).execute();
                if (response.isSuccessful() && response.body() != null) {
                    store(service.getServiceId(), response.body());
                } else {
                    // A failure does not stop the loop, so the remaining services are still
                    // fetched and stored. The retry afterwards runs every eligible service again,
                    // including the ones that succeeded.
                    failed = true;
                }
            } catch (Exception e) {
                Timber.e(e);
                failed = true;
            }
        }
        return failed ? Result.retry() : Result.success();
    }

    /**
     * Writes one BoxListData keyed by service id in its own transaction. The try block closes the
     * Realm instance that this call opened.
     */
    private void store(String serviceId, Boxlist boxlist) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                BoxListData data = new BoxListData();
                data.setKey(serviceId);
                data.setBoxList(boxlist);
                r.insertOrUpdate(data);
            });
        }
    }
}
