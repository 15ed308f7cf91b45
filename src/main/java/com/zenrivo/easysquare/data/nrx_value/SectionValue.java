/*
 * Presents a section to expressions; it keeps the Object type from BaseElementValue, so
 * comparisons go by identity of the section.
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.jni.nrexpressionlib.value.BoolValue;
import com.zenrivo.jni.nrexpressionlib.value.NumberValue;
import com.zenrivo.jni.nrexpressionlib.value.StringValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;

/**
 * A section seen from an expression: subtitle, footer, copy, count (of its fields) and empty.
 */
public class SectionValue extends FormElementValue<Section> {
    public SectionValue(Section element) {
        super(element);
    }

    @Override
    public Value performAccess(String member) {
        switch (member) {
            case "subtitle":
                return StringValue.withValue(element.getSubtitle());
            case "footer":
                return StringValue.withValue(element.getFooter());
            case "copy":
                return new BoolValue(element.isCopy());
            case "count":
                return new NumberValue(element.getSubElements().size());
            // empty is always the negation of the inherited filledOut member, so the two never
            // agree; count is unrelated to it and is the size of the sub-elements list.
            case "empty":
                return new BoolValue(!element.isFilledOut());
            default:
                return super.performAccess(member);
        }
    }
}
