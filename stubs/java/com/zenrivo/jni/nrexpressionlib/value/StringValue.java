// Stand-in for the maker's native expression library (com.zenrivo.jni.nrexpressionlib), which is
// not published anywhere. This Java replacement parses and evaluates the expressions of the forms.
package com.zenrivo.jni.nrexpressionlib.value;

import com.zenrivo.jni.nrexpressionlib.EvaluationError;

public class StringValue extends Value {
    private final String value;

    private StringValue(String value) {
        this.value = value;
        valueType = ValueType.String;
    }

    /**
     * A null string gives the empty string.
     */
    public static StringValue withValue(String value) {
        return new StringValue(value == null ? "" : value);
    }

    @Override
    public Value performAccess(String member) {
        switch (member) {
            case "empty":
                return new BoolValue(value.isEmpty());
            case "length":
                return new NumberValue(value.length());
            default:
                return super.performAccess(member);
        }
    }

    @Override
    public String stringValue() {
        return value;
    }

    @Override
    public double numberValue() throws EvaluationError {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new EvaluationError("'" + value + "' is not a number");
        }
    }

    @Override
    public boolean boolValue() {
        return !value.isEmpty() && !"false".equalsIgnoreCase(value);
    }

    @Override
    public Value add(Value right) throws EvaluationError {
        return new StringValue(value + right.promote().stringValue());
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
        Value r = right.promote();
        return r.valueType == ValueType.String && value.equals(r.stringValue());
    }

    @Override
    public ComparisonResult compare(Value right) throws EvaluationError {
        Value r = right.promote();
        if (r.valueType != ValueType.String) {
            throw new EvaluationError("Strings can only be compared to strings");
        }
        return order(value.compareTo(r.stringValue()));
    }
}
