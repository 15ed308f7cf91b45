/*
 * Collects key/value entries in insertion order for one resource of an edit value; each entry is
 * written as an element child directly inside the dict element.
 */
package com.zenrivo.easysquare.data.editscript;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * An ordered dictionary of an edit value (a list of EditDictElement).
 */
@Root(name = "dict")
public class EditDict implements Serializable {
    private static final long serialVersionUID = 1L;

    @ElementList(entry = "element", inline = true, required = false, type = EditDictElement.class)
    private ArrayList<EditDictElement> elements = new ArrayList<>();

    /**
     * Returns this so that calls can be chained; duplicate keys are kept as separate entries.
     */
    public EditDict add(String key, String value, String timestamp) {
        elements.add(new EditDictElement(key, value, timestamp));
        return this;
    }

    public List<?> getEditDictionary() {
        return elements;
    }
}
