/*
 * Marks a line between fields; it carries no data of its own beyond the base field, and a copy
 * only resets its type code to "sep".
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;

import org.simpleframework.xml.Root;

/**
 * A line between fields.
 */
@Root(strict = false)
public class SeparatorField extends Field {
    public SeparatorField() {
        super();
        this.type = "sep";
    }

    public SeparatorField(BaseElement copy) {
        super(copy);
        this.type = "sep";
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPSeparatorField";
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_separator;
    }
}
