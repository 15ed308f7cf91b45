/*
 * Maps a row element with optional title and text children into a value object compared by both
 * strings.
 */
package com.zenrivo.easysquare.data.boxlist;

import java.io.Serializable;
import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A detail row of a form head: a title and a text, each optional.
 */
@Root(name = "row", strict = false)
public class Row implements Serializable {
    private static final long serialVersionUID = 1L;

    @Element(name = "title", required = false)
    private String title;
    @Element(name = "text", required = false)
    private String text;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Row row = (Row) o;
        // Objects.equals treats two missing values as equal, so two rows with no title and the
        // same text are equal. hashCode hashes the same two fields to keep the equals contract.
        return Objects.equals(title, row.title) && Objects.equals(text, row.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, text);
    }
}
