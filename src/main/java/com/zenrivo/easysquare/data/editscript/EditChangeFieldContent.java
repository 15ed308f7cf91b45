package com.zenrivo.easysquare.data.editscript;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A new content of a field, with the former one.
 */
@Root(name = "content")
public class EditChangeFieldContent extends EditChange {
    private static final long serialVersionUID = 1L;

    @Element(name = "old", required = false)
    private EditValue oldValue;
    @Element(name = "new", required = false)
    private EditValue newValue;

    EditChangeFieldContent() {
    }

    EditChangeFieldContent(EditValue oldValue, EditValue newValue) {
        super(Kind.FIELD_CONTENT, -1);
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public EditValue getOldValue() {
        return oldValue;
    }

    public EditValue getNewValue() {
        return newValue;
    }

    /**
     * @return the new content as text, "" when there is none
     */
    public String getStringNewValue() {
        return newValue == null || newValue.getStringValue() == null ? "" : newValue.getStringValue();
    }
}
