/*
 * Maps a FOLDER element to a Realm-stored folder of service tiles and offers it as an ItemModel
 * whose type is TYPE.
 */
package com.zenrivo.easysquare.data.service;

import com.zenrivo.easysquare.usecases.service.ItemModel;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A folder of service tiles with an optional carousel, parsed from XML and stored in Realm.
 */
@Root(name = "FOLDER", strict = false)
public class ServiceFolder extends RealmObject implements ItemModel {
    /**
     * Static and excluded from the Realm schema; getType returns it, so every folder reports 0.
     */
    @Ignore
    public static final int TYPE = 0;

    @Element(name = "TITLE", required = false)
    private String serviceGroupTitle;

    @Element(name = "ICON", required = false)
    private String serviceGroupIcon;

    @Element(name = "CAROUSEL", required = false)
    private Carousel carousel;

    /**
     * Not inline: ITEM entries are read from inside a SERVICES wrapper element; the list starts
     * empty rather than null.
     */
    @ElementList(name = "SERVICES", entry = "ITEM", required = false)
    private RealmList<ServiceItem> serviceItems = new RealmList<>();

    public String getServiceGroupTitle() {
        return serviceGroupTitle;
    }

    public String getServiceGroupIcon() {
        return serviceGroupIcon;
    }

    public Carousel getCarousel() {
        return carousel;
    }

    public RealmList<ServiceItem> getServiceItems() {
        return serviceItems;
    }

    @Override
    public int getType() {
        return TYPE;
    }
}
