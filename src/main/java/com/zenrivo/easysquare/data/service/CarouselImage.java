/*
 * Maps an IMAGES element to a Realm-stored list of carousel entries.
 */
package com.zenrivo.easysquare.data.service;

import io.realm.RealmList;
import io.realm.RealmObject;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The IMAGES element of a carousel: its image entries.
 */
@Root(name = "IMAGES", strict = false)
public class CarouselImage extends RealmObject {
    /**
     * Inline, so ENTRY children sit directly under IMAGES; the list starts empty, not null.
     */
    @ElementList(entry = "ENTRY", inline = true, required = false)
    private RealmList<CarouselImageEntry> entry = new RealmList<>();

    public RealmList<CarouselImageEntry> getEntry() {
        return entry;
    }
}
