/*
 * Presents a text field to expressions as a String of its current text, passing other members to
 * FormElementValue.
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.forms.TextField;
import com.zenrivo.jni.nrexpressionlib.value.BoolValue;
import com.zenrivo.jni.nrexpressionlib.value.StringValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;
import com.zenrivo.jni.nrexpressionlib.value.ValueType;

/**
 * A text field as a String value.
 */
public class TextFieldValue extends FormElementValue<TextField> {
    public TextFieldValue(TextField element) {
        super(element);
        valueType = ValueType.String;
    }

    @Override
    public Value performAccess(String member) {
        switch (member) {
            case "text":
            case "promoteToValue":
                // text and promoteToValue both return the text; empty is true only for a
                // zero-length text, so a single space counts as filled.
                return StringValue.withValue(element.getText());
            case "empty":
                return new BoolValue(element.getText().isEmpty());
            default:
                return super.performAccess(member);
        }
    }

    @Override
    public String stringValue() {
        return element.getText();
    }
}
