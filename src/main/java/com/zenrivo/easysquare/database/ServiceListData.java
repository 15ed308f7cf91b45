/*
 * A plain Realm record with getters and setters only; nothing here ties the head or folders to the
 * key.
 */
package com.zenrivo.easysquare.database;

import com.zenrivo.easysquare.data.service.ServiceFolder;
import com.zenrivo.easysquare.data.service.ServiceListHead;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The stored service list of an account: its head and folders, under the account id.
 */
public class ServiceListData extends RealmObject {
    @PrimaryKey
    private String key;
    /**
     * folderList is not initialized, so it stays null until setFolderList is called; the head
     * keeps its own key, set through ServiceListHead.setKey.
     */
    private ServiceListHead head;
    private RealmList<ServiceFolder> folderList;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ServiceListHead getHead() {
        return head;
    }

    public void setHead(ServiceListHead head) {
        this.head = head;
    }

    public RealmList<ServiceFolder> getFolderList() {
        return folderList;
    }

    public void setFolderList(RealmList<ServiceFolder> folderList) {
        this.folderList = folderList;
    }
}
