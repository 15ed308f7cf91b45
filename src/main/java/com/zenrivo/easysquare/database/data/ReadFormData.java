package com.zenrivo.easysquare.database.data;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Read mark of one form, stored under the key "serviceId/boxId/formId".
 */
public class ReadFormData extends RealmObject {
    @PrimaryKey
    private String key;
    private boolean isRead;

    public void setKey(String key) {
        this.key = key;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }
}
