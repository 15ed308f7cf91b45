/*
 * Wraps a DateField form element as a Date-typed value for the nrexpressionlib expression
 * evaluator. It answers the members "date", "promoteToValue" and "empty", supplies the field's
 * text as its string form, and orders two date fields by their LocalDateTime.
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.forms.DateField;
import com.zenrivo.jni.nrexpressionlib.EvaluationError;
import com.zenrivo.jni.nrexpressionlib.value.BoolValue;
import com.zenrivo.jni.nrexpressionlib.value.StringValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;
import com.zenrivo.jni.nrexpressionlib.value.ValueType;

import org.threeten.bp.LocalDateTime;

public class DateFieldValue extends FormElementValue<DateField> {
    public DateFieldValue(DateField element) {
        super(element);

        // Marks the value as Date so that another date field passes the type check in compare().
        valueType = ValueType.Date;

    }

    @Override
    public Value performAccess(String member) {
        Value result;

        switch (member) {
            case "date":
            case "promoteToValue":
                // Both names give the field's text from getDate(), not the LocalDateTime, so
                // promotion yields a string value.
                result = StringValue.withValue(element.getDate());
              break;


            case "empty":
                // Emptiness is judged on the parsed date time, not on the text.
                result = new BoolValue(element.getLocaleDateTime() == null);
                break;

            default:
                result = super.performAccess(member);
        }

        return result;
    }

    @Override
    public String stringValue() {
        return element.getDate();
    }

    /**
     * Returns the parsed date time or throws, so compare() fails with an EvaluationError when
     * either side is empty.
     */
    private LocalDateTime getDate() throws EvaluationError {
        if (element.getLocaleDateTime() == null)
            throw new EvaluationError("Date value to compare was null");

        return element.getLocaleDateTime();
    }

    @Override
    public ComparisonResult compare(Value right) throws EvaluationError {
        ComparisonResult result;

        if (right.valueType != ValueType.Date)
            throw new EvaluationError("You can only compare dates to other date values");

        DateFieldValue rightValue = (DateFieldValue) right;

        // Equality is checked first, then before; anything else counts as after, so an earlier
        // left date gives OrderedAscending.
        if (getDate().isEqual(rightValue.getDate()))
            result = ComparisonResult.OrderedSame;
        else if (getDate().isBefore(rightValue.getDate()))
            result = ComparisonResult.OrderedAscending;
        else
            result = ComparisonResult.OrderedDescending;

        return result;
    }
}
