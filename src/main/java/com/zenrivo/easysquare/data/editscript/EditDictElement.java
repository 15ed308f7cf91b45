/*
 * Holds one entry of an edit dictionary: a required key attribute, a value written as a CDATA
 * section, and an optional timestamp attribute.
 */
package com.zenrivo.easysquare.data.editscript;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One key/value entry of an EditDict, with the time the value was taken.
 */
@Root(name = "element")
public class EditDictElement implements Serializable {
    private static final long serialVersionUID = 1L;

    @Attribute(name = "key")
    private String key;
    @Element(name = "value", required = false, data = true)
    private String value;
    @Attribute(name = "timestamp", required = false)
    private String timestamp;

    /**
     * No-argument constructor for the XML reader, which fills the fields itself.
     */
    EditDictElement() {
    }

    public EditDictElement(String key, String value, String timestamp) {
        this.key = key;
        this.value = value;
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }

    /**
     * Typed as Object, though it always holds a String.
     */
    public Object getValue() {
        return value;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
