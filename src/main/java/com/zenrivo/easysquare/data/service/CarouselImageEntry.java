package com.zenrivo.easysquare.data.service;

import io.realm.RealmObject;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One carousel image: its source URL and the link opened on a tap.
 */
@Root(name = "ENTRY", strict = false)
public class CarouselImageEntry extends RealmObject {
    @Element(name = "SRC", required = false)
    private String src;

    @Element(name = "LINK", required = false)
    private String link;

    public String getSrc() {
        return src;
    }

    public String getLink() {
        return link;
    }
}
