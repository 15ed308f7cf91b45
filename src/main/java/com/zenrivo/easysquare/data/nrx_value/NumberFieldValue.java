/*
 * Wraps a NumberField form element as a Number-typed expression value. Member lookups, arithmetic,
 * equality and ordering all read the field through numberValue(), which treats an empty field as
 * 0. Arithmetic is handed to a fresh NumberValue built from that number, so the library's own
 * number rules handle the right operand.
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.forms.NumberField;
import com.zenrivo.jni.nrexpressionlib.EvaluationError;
import com.zenrivo.jni.nrexpressionlib.value.BoolValue;
import com.zenrivo.jni.nrexpressionlib.value.NumberValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;
import com.zenrivo.jni.nrexpressionlib.value.ValueType;

public class NumberFieldValue extends FormElementValue<NumberField> {
    public NumberFieldValue(NumberField element) {
        super(element);

        valueType = ValueType.Number;
    }

    @Override
    public Value performAccess(String member) {
        Value result;

        switch (member) {
            case "number":
            case "promoteToValue":
                result = new NumberValue(numberValue());
                break;

            case "empty":
                // "empty" reports the real null state, which numberValue() hides behind 0.
                result = new BoolValue(element.getNumber()==null);
                break;

            default:
                result = super.performAccess(member);
                break;
        }

        return result;
    }

    @Override
    public double numberValue() {
        // An empty field reads as 0, so an empty field plus 5 gives 5, and it compares below 1.
        return element.getNumber() == null ? 0 : element.getNumber().doubleValue();
    }

    @Override
    public Value add(Value right) throws EvaluationError {
        // Each operator builds a throwaway NumberValue from this field's number; the right operand
        // is converted and checked by NumberValue.
        return new NumberValue(numberValue()).add(right);
    }

    @Override
    public Value subtract(Value right) throws EvaluationError {
        return new NumberValue(numberValue()).subtract(right);
    }

    @Override
    public Value multiplyWith(Value right) throws EvaluationError {
        return new NumberValue(numberValue()).multiplyWith(right);
    }

    @Override
    public Value divideBy(Value right) throws EvaluationError {
        return new NumberValue(numberValue()).divideBy(right);
    }

    @Override
    public Value modulo(Value right) throws EvaluationError {
        return new NumberValue(numberValue()).modulo(right);
    }

    @Override
    public boolean isEqualTo(Value right) {
        boolean result = false;

        // The base equality check must pass before the numbers are compared at all.
        if (!super.isEqualTo(right)) {
            return false;
        }

        // Any exception from right.numberValue() is swallowed and leaves the result false.
        try {
            if (numberValue() == right.numberValue()) {
                result = true;
            }
        }
        catch (Exception e) { }

        return result;
    }

    @Override
    public ComparisonResult compare(Value right) throws EvaluationError {
        ComparisonResult result;

        // Orders by numberValue() on both sides, so left 2 against right 7 gives OrderedAscending,
        // and an empty field counts as 0.
        if (numberValue() < right.numberValue()) {
            result = ComparisonResult.OrderedAscending;
        }
        else if (numberValue() == right.numberValue()) {
            result = ComparisonResult.OrderedSame;
        }
        else {
            result = ComparisonResult.OrderedDescending;
        }

        return result;
    }

}
