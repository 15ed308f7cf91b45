// Stand-in for the maker's native expression library (com.zenrivo.jni.nrexpressionlib), which is
// not published anywhere. This Java replacement parses and evaluates the expressions of the forms.
package com.zenrivo.jni.nrexpressionlib.value;

import com.zenrivo.jni.nrexpressionlib.EvaluationError;

import java.math.BigDecimal;

public class NumberValue extends Value {
    private final double value;

    public NumberValue(double value) {
        this.value = value;
        valueType = ValueType.Number;
    }

    @Override
    public String stringValue() {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    @Override
    public double numberValue() {
        return value;
    }

    @Override
    public boolean boolValue() {
        return value != 0;
    }

    private double right(Value right, String op) throws EvaluationError {
        Value r = right.promote();
        if (r.valueType != ValueType.Number) {
            throw new EvaluationError("Number " + op + " " + r.valueType + " is not supported");
        }
        return r.numberValue();
    }

    @Override
    public Value add(Value right) throws EvaluationError {
        Value r = right.promote();
        if (r.valueType == ValueType.String) {
            return StringValue.withValue(stringValue() + r.stringValue());
        }
        return new NumberValue(value + right(r, "+"));
    }

    @Override
    public Value subtract(Value right) throws EvaluationError {
        return new NumberValue(value - right(right, "-"));
    }

    @Override
    public Value multiplyWith(Value right) throws EvaluationError {
        return new NumberValue(value * right(right, "*"));
    }

    @Override
    public Value divideBy(Value right) throws EvaluationError {
        double r = right(right, "/");
        if (r == 0) {
            throw new EvaluationError("Division by zero");
        }
        return new NumberValue(value / r);
    }

    @Override
    public Value modulo(Value right) throws EvaluationError {
        double r = right(right, "%");
        if (r == 0) {
            throw new EvaluationError("Division by zero");
        }
        return new NumberValue(value % r);
    }

    @Override
    public boolean isEqualTo(Value right) {
        Value r = right.promote();
        try {
            return r.valueType == ValueType.Number && value == r.numberValue();
        } catch (EvaluationError e) {
            return false;
        }
    }

    @Override
    public ComparisonResult compare(Value right) throws EvaluationError {
        return order(Double.compare(value, right(right, "compare")));
    }
}
