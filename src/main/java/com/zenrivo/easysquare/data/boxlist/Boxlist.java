package com.zenrivo.easysquare.data.boxlist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The box list of a service as the portal sends it: sections of boxes, each box with its form heads.
 */
@Root(name = "boxlist", strict = false)
public class Boxlist implements Serializable {
    private static final long serialVersionUID = 1L;

    @ElementList(entry = "section", inline = true, required = false)
    private ArrayList<BoxlistSection> sections = new ArrayList<>();

    public List<BoxlistSection> getSections() {
        return sections;
    }

    /**
     * The box with this id from any section, or null.
     */
    public Box getBoxWithId(String boxId) {
        for (BoxlistSection section : sections) {
            for (Box box : section.getBoxes()) {
                if (box.getBoxid().equals(boxId)) {
                    return box;
                }
            }
        }
        return null;
    }
}
