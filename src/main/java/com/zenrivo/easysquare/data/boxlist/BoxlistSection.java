/*
 * Maps a section element: a title attribute and its box children, which sit directly inside the
 * section rather than in a wrapper element. The list starts empty, so a section without boxes
 * returns an empty list, not null.
 */
package com.zenrivo.easysquare.data.boxlist;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A titled group of boxes in a box list.
 */
@Root(name = "section", strict = false)
public class BoxlistSection implements Serializable {
    private static final long serialVersionUID = 1L;

    @Attribute(name = "title", required = false)
    private String title;
    @ElementList(entry = "box", inline = true, required = false)
    private ArrayList<Box> boxes = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public ArrayList<Box> getBoxes() {
        return boxes;
    }
}
