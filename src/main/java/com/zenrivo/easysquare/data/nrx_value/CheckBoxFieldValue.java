/*
 * Presents a check box to expressions as a Bool, answering its own members and passing the rest to
 * FormElementValue.
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.forms.CheckBoxField;
import com.zenrivo.jni.nrexpressionlib.value.BoolValue;
import com.zenrivo.jni.nrexpressionlib.value.StringValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;
import com.zenrivo.jni.nrexpressionlib.value.ValueType;

/**
 * A check box as a Bool value; "empty" is true while it is unchecked.
 */
public class CheckBoxFieldValue extends FormElementValue<CheckBoxField> {
    public CheckBoxFieldValue(CheckBoxField element) {
        super(element);
        valueType = ValueType.Bool;
    }

    @Override
    public Value performAccess(String member) {
        // checked and promoteToValue give the same answer, and empty is its negation, so a checked
        // box has empty false; subtitle is answered here, not in the parent.
        switch (member) {
            case "checked":
            case "promoteToValue":
                return new BoolValue(element.isChecked());
            case "empty":
                return new BoolValue(!element.isChecked());
            case "subtitle":
                return StringValue.withValue(element.getSubtitle());
            default:
                return super.performAccess(member);
        }
    }
}
