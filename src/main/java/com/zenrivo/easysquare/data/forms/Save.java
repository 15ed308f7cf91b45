package com.zenrivo.easysquare.data.forms;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One entry of the form history: the form id changed from oldId to newId when userName saved it.
 */
@Root(strict = false)
public class Save implements Serializable {
    private static final long serialVersionUID = 6626501L;

    @Attribute(name = "oldId", required = false)
    String oldId;
    @Attribute(name = "newId", required = false)
    String newId;
    @Attribute(name = "userName", required = false)
    String userName;
    @Attribute(name = "timestamp", required = false)
    String timestamp;

    public Save() {
    }
}
