/*
 * Exposes a form element to the expression library as a Value that resolves members by name.
 * Subclasses switch on their own names first and fall back here, so a lookup walks from the most
 * specific class up to the library's Value.
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.jni.nrexpressionlib.value.BoolValue;
import com.zenrivo.jni.nrexpressionlib.value.NullValue;
import com.zenrivo.jni.nrexpressionlib.value.StringValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;
import com.zenrivo.jni.nrexpressionlib.value.ValueType;

import java.util.Map;

/**
 * An element of the form seen from an expression. Members: "id" and "meta" (its meta:
 * attributes, e.g. meta.color).
 */
public class BaseElementValue<T extends BaseElement> extends Value {
    protected final T element;

    public BaseElementValue(T element) {
        this.element = element;
        this.valueType = ValueType.Object;
    }

    @Override
    public Value performAccess(String member) {
        switch (member) {
            case "id":
                return StringValue.withValue(element.getId());
            case "meta":
                return new MetaValue(element.getMetaDataSources());
            default:
                return super.performAccess(member);
        }
    }

    /**
     * Elements of the same kind compare by their primitive value; other elements only to
     * themselves.
     */
    @Override
    public boolean isEqualTo(Value right) {
        // Object values compare by identity of the wrapped element, so two wrappers around one
        // element are equal, and two elements with equal content are not.
        if (valueType == ValueType.Object) {
            return right instanceof BaseElementValue && ((BaseElementValue<?>) right).element == element;
        }
        // The promoted != this check stops endless recursion: if promote hands back this same
        // value, calling isEqualTo on it would re-enter this method, so the answer is false
        // instead.
        Value promoted = promote();
        return promoted != this && promoted.isEqualTo(right);
    }

    private static final class MetaValue extends Value {
        private final Map<String, String> meta;

        MetaValue(Map<String, String> meta) {
            this.meta = meta;
        }

        @Override
        public Value performAccess(String member) {
            // Checked before the map lookup, so a meta attribute named empty can never be read
            // through this value.
            if ("empty".equals(member)) {
                return new BoolValue(meta.isEmpty());
            }
            String value = meta.get(member);
            // An absent attribute gives the expression null rather than an empty string, e.g.
            // meta.color with no color entry.
            return value == null ? NullValue.NULL : StringValue.withValue(value);
        }
    }
}
