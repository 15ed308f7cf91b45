// Stand-in for the maker's native expression library (com.zenrivo.jni.nrexpressionlib), which is
// not published anywhere. This Java replacement parses and evaluates the expressions of the forms.
package com.zenrivo.jni.nrexpressionlib.value;

import com.zenrivo.jni.nrexpressionlib.EvaluationError;

public class BoolValue extends Value {
    private final boolean value;

    public BoolValue(boolean value) {
        this.value = value;
        valueType = ValueType.Bool;
    }

    @Override
    public String stringValue() {
        return String.valueOf(value);
    }

    @Override
    public boolean boolValue() {
        return value;
    }

    @Override
    public double numberValue() {
        return value ? 1 : 0;
    }

    @Override
    public Value add(Value right) throws EvaluationError {
        throw new EvaluationError("Arithmetic is not supported for Bool");
    }

    @Override
    public Value subtract(Value right) throws EvaluationError {
        return add(right);
    }

    @Override
    public Value multiplyWith(Value right) throws EvaluationError {
        return add(right);
    }

    @Override
    public Value divideBy(Value right) throws EvaluationError {
        return add(right);
    }

    @Override
    public Value modulo(Value right) throws EvaluationError {
        return add(right);
    }

    @Override
    public boolean isEqualTo(Value right) {
        Value r = right.promote();
        try {
            return r.valueType == ValueType.Bool && value == r.boolValue();
        } catch (EvaluationError e) {
            return false;
        }
    }

    @Override
    public ComparisonResult compare(Value right) throws EvaluationError {
        throw new EvaluationError("Bool values can not be ordered");
    }
}
