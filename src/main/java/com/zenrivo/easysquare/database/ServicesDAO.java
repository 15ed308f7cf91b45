package com.zenrivo.easysquare.database;

import com.zenrivo.easysquare.database.data.BoxListData;
import com.zenrivo.easysquare.database.data.FormData;
import com.zenrivo.easysquare.database.data.RealmLiveData;

import io.realm.Realm;

import java.io.File;

/**
 * Live queries of the cached box lists and forms, by the keys their writers use: the service id
 * for a box list, "serviceId/boxId/formId" for a form and "serviceId/formId" for a summary form.
 */
public class ServicesDAO {
    private final Realm realm;

    public ServicesDAO(Realm realm) {
        this.realm = realm;
    }

    public RealmLiveData<BoxListData> getLiveBoxListData(String serviceId) {
        return new RealmLiveData<>(realm.where(BoxListData.class).equalTo("key", serviceId).findAll());
    }

    public RealmLiveData<FormData> getLiveFormData(String serviceId, String boxId, String formId) {
        return getLiveFormData(serviceId + File.separator + boxId + File.separator + formId);
    }

    public RealmLiveData<FormData> getLiveSummaryFormData(String serviceId, String formId) {
        return getLiveFormData(FormData.summaryKey(serviceId, formId));
    }

    private RealmLiveData<FormData> getLiveFormData(String key) {
        return new RealmLiveData<>(realm.where(FormData.class).equalTo("key", key).findAll());
    }
}
