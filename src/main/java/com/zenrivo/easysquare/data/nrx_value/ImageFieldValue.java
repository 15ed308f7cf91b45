/*
 * Presents an image field to expressions as a Number equal to its image count, passing other
 * members to FormElementValue.
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.jni.nrexpressionlib.value.BoolValue;
import com.zenrivo.jni.nrexpressionlib.value.NumberValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;
import com.zenrivo.jni.nrexpressionlib.value.ValueType;

/**
 * An image field as the Number of its pictures.
 */
public class ImageFieldValue extends FormElementValue<ImageField> {
    public ImageFieldValue(ImageField element) {
        super(element);
        valueType = ValueType.Number;
    }

    @Override
    public Value performAccess(String member) {
        switch (member) {
            case "count":
            case "promoteToValue":
                // Both names read the list size on every access: with three images count is 3 and
                // empty false, with none count is 0 and empty true.
                return new NumberValue(element.getImages().size());
            case "empty":
                return new BoolValue(element.getImages().isEmpty());
            default:
                return super.performAccess(member);
        }
    }
}
