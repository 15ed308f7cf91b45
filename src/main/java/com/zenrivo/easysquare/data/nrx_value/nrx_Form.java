/*
 * Presents the whole form to expressions, adding its form-level attributes to the id and meta
 * members of BaseElementValue.
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.jni.nrexpressionlib.value.StringValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;

/**
 * The form seen from an expression ("form"): id, originalId, previousId, locale, version,
 * resourceId.
 */
public class nrx_Form extends BaseElementValue<Form> {
    public nrx_Form(Form element) {
        super(element);
    }

    @Override
    public Value performAccess(String member) {
        // Every member here is returned as a String, version included; the type stays Object, so
        // isEqualTo compares by identity of the wrapped Form, and id is answered by the parent.
        switch (member) {
            case "originalId":
                return StringValue.withValue(element.getOriginalId());
            case "previousId":
                return StringValue.withValue(element.getPreviousId());
            case "locale":
                return StringValue.withValue(element.getLocale());
            case "version":
                return StringValue.withValue(element.getVersion());
            case "resourceId":
                return StringValue.withValue(element.getResourceId());
            default:
                return super.performAccess(member);
        }
    }
}
