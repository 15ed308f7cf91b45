/*
 * Builds Realm queries for read marks, by exact form key or by box prefix, filtered on the isRead
 * flag.
 */
package com.zenrivo.easysquare.database;

import com.zenrivo.easysquare.database.data.ReadFormData;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;

/**
 * Queries of the read marks, keyed "serviceId/boxId/formId".
 */
public class ReadFormDataDAO {
    private final Realm realm;

    public ReadFormDataDAO(Realm realm) {
        this.realm = realm;
    }

    /**
     * Matches one exact key, so the result holds at most one mark, since key is the primary key of
     * ReadFormData.
     */
    public RealmResults<ReadFormData> getReadFormResults(String serviceId, String boxId, String formId, boolean isRead) {
        return realm.where(ReadFormData.class)
                .equalTo("key", serviceId + File.separator + boxId + File.separator + formId)
                .equalTo("isRead", isRead)
                .findAll();
    }

    /**
     * The marks of all forms of the box.
     */
    public RealmResults<ReadFormData> getReadFormResults(String serviceId, String boxId, boolean isRead) {
        // The trailing separator keeps box 1 from matching box 12: for service s the prefix is
        // s/1/ with a slash separator.
        return realm.where(ReadFormData.class)
                .beginsWith("key", serviceId + File.separator + boxId + File.separator)
                .equalTo("isRead", isRead)
                .findAll();
    }
}
