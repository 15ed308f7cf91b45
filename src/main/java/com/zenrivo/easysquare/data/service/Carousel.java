/*
 * Holds a carousel's title, icon and image data, read from XML in the oppc namespace and stored in
 * Realm under the class name CD.
 */
package com.zenrivo.easysquare.data.service;

import com.zenrivo.easysquare.util.Utils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

/**
 * Model class for a carousel with a title, an icon and carousel images.
 */

@RealmClass(name="CD")
@Namespace(reference = "http://www.zenrivo.com/OPPC/XMLForms", prefix = "oppc")
public class Carousel extends RealmObject implements Serializable{
    @Element(name = "TITLE", required = false)
    private String carouselTitle;
    @Element(name = "ICON", required = false)
    private String carouselIcon;
    /**
     * Despite the plural name, this holds a single CarouselImage element.
     */
    @Element(name = "IMAGES", required = false)
    private CarouselImage carouselImages;
    /**
     * The key is not an XML element, so it never comes from the document. Each instance gets its
     * key from Utils.createUUID() in the constructor, and Realm uses it as the primary key.
     */
    @PrimaryKey
    @RealmField(name = "key")
    public String key;

    public Carousel() {
        key = Utils.createUUID();
    }

    public String getCarouselTitle() {
        return carouselTitle;
    }

    public void setCarouselTitle(String carouselTitle) {
        this.carouselTitle = carouselTitle;
    }

    public String getCarouselIcon() {
        return carouselIcon;
    }

    public void setCarouselIcon(String carouselIcon) {
        this.carouselIcon = carouselIcon;
    }

    public CarouselImage getCarouselImages() {
        return carouselImages;
    }

    public void setCarouselImages(CarouselImage carouselImage) {
        this.carouselImages = carouselImage;
    }
}
