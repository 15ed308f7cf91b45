package com.zenrivo.easysquare.data.service;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The service list as the portal sends it: a head and the folders of service tiles.
 */
@Root(name = "SERVICELIST", strict = false)
public class ServiceList {
    @Element(name = "HEAD", required = false)
    private ServiceListHead head;

    @Element(name = "FOLDERS", required = false)
    private ServiceFolderList serviceFolders;

    public ServiceListHead getHead() {
        return head;
    }

    public ServiceFolderList getServiceFolders() {
        return serviceFolders;
    }
}
