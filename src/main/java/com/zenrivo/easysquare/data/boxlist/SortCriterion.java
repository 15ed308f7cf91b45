/*
 * Maps a criterion element's name and value attributes into a value object; two criteria are equal
 * when both strings match, nulls included.
 */
package com.zenrivo.easysquare.data.boxlist;

import java.io.Serializable;
import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The value a form head has for one named sort criterion of its box.
 */
@Root(name = "criterion", strict = false)
public class SortCriterion implements Serializable {
    private static final long serialVersionUID = 1L;

    @Attribute(name = "name", required = false)
    private String name;
    @Attribute(name = "value", required = false)
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SortCriterion criterion = (SortCriterion) o;
        // Both name and value must match, so a criterion with the same name but another value is a
        // different criterion. hashCode uses the same pair so that equal criteria hash alike.
        return Objects.equals(name, criterion.name) && Objects.equals(value, criterion.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }
}
