package com.zenrivo.easysquare.database.data;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.boxlist.Boxlist;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.StringWriter;

import timber.log.Timber;

/**
 * Cached box list of one service, stored as its XML under the service id.
 */
public class BoxListData extends RealmObject {
    @PrimaryKey
    private String key;
    private String boxListAsString;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getBoxListAsString() {
        return boxListAsString;
    }

    public void setBoxListAsString(String boxListAsString) {
        this.boxListAsString = boxListAsString;
    }

    /**
     * Reads the stored XML; null when nothing is stored or it cannot be read.
     */
    public Boxlist getBoxList() {
        if (boxListAsString == null) {
            return null;
        }
        try {
            return EasysquareApplication.getSerializer().read(Boxlist.class, boxListAsString, false);
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    public void setBoxList(Boxlist boxList) {
        try {
            StringWriter writer = new StringWriter();
            EasysquareApplication.getSerializer().write(boxList, writer);
            boxListAsString = writer.toString();
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
