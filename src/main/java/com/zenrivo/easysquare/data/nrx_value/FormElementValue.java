/*
 * Adds the members shared by all form elements on top of BaseElementValue, and is the fallback the
 * field-specific subclasses call for names they do not handle. Its type stays Object unless a
 * subclass sets another.
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.jni.nrexpressionlib.value.BoolValue;
import com.zenrivo.jni.nrexpressionlib.value.StringValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;

/**
 * A form element seen from an expression. Members: title, tooltip, refName, visible, editable,
 * required, valid, filledOut, and those of BaseElementValue.
 */
public class FormElementValue<T extends FormElement> extends BaseElementValue<T> {
    public FormElementValue(T element) {
        super(element);
    }

    @Override
    public Value performAccess(String member) {
        // Each member reads the element at access time and builds a new value, so an expression
        // evaluated later sees the element's current state; unknown names go on to id, meta and
        // then the library.
        switch (member) {
            case "title":
                return StringValue.withValue(element.getTitle());
            case "tooltip":
                return StringValue.withValue(element.getTooltip());
            case "refName":
                return StringValue.withValue(element.getRefName());
            case "visible":
                return new BoolValue(element.isVisible());
            case "editable":
                return new BoolValue(element.isEditable());
            case "required":
                return new BoolValue(element.isRequired());
            case "valid":
                return new BoolValue(element.isValid());
            case "filledOut":
                return new BoolValue(element.isFilledOut());
            default:
                return super.performAccess(member);
        }
    }
}
