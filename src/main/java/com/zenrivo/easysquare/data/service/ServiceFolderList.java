/*
 * Maps a FOLDERS element to the list of folders it contains.
 */
package com.zenrivo.easysquare.data.service;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The FOLDERS element of a service list.
 */
@Root(name = "FOLDERS", strict = false)
public class ServiceFolderList {
    /**
     * Inline, so FOLDER children sit directly under FOLDERS; the getter hands out this list
     * itself.
     */
    @ElementList(entry = "FOLDER", inline = true, required = false)
    private ArrayList<ServiceFolder> serviceFolders = new ArrayList<>();

    public List<ServiceFolder> getServiceFolders() {
        return serviceFolders;
    }
}
