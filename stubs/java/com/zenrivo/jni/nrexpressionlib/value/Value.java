// Stand-in for the maker's native expression library (com.zenrivo.jni.nrexpressionlib), which is
// not published anywhere. This Java replacement parses and evaluates the expressions of the forms.
package com.zenrivo.jni.nrexpressionlib.value;

import com.zenrivo.jni.nrexpressionlib.EvaluationError;

/**
 * Base of all expression values. A value that is not a primitive (for example a form element)
 * takes part in operations through the primitive it gives for the member "promoteToValue".
 */
public abstract class Value {
    public ValueType valueType = ValueType.Object;

    public enum ComparisonResult {
        OrderedAscending, OrderedSame, OrderedDescending
    }

    /**
     * Member access "value.member". Unknown members give the null value.
     */
    public Value performAccess(String member) {
        if ("promoteToValue".equals(member)) {
            return this;
        }
        return NullValue.NULL;
    }

    /**
     * The primitive value behind this value, or this value itself.
     */
    public final Value promote() {
        Value promoted = performAccess("promoteToValue");
        return promoted == null ? NullValue.NULL : promoted;
    }

    private Value promotedOrFail(String what) throws EvaluationError {
        Value promoted = promote();
        if (promoted == this) {
            throw new EvaluationError(what + " is not supported for " + valueType);
        }
        return promoted;
    }

    public String stringValue() {
        Value promoted = promote();
        return promoted == this ? "" : promoted.stringValue();
    }

    public double numberValue() throws EvaluationError {
        return promotedOrFail("number").numberValue();
    }

    public boolean boolValue() throws EvaluationError {
        return promotedOrFail("bool").boolValue();
    }

    public Value add(Value right) throws EvaluationError {
        return promotedOrFail("+").add(right);
    }

    public Value subtract(Value right) throws EvaluationError {
        return promotedOrFail("-").subtract(right);
    }

    public Value multiplyWith(Value right) throws EvaluationError {
        return promotedOrFail("*").multiplyWith(right);
    }

    public Value divideBy(Value right) throws EvaluationError {
        return promotedOrFail("/").divideBy(right);
    }

    public Value modulo(Value right) throws EvaluationError {
        return promotedOrFail("%").modulo(right);
    }

    public boolean isEqualTo(Value right) {
        Value promoted = promote();
        if (promoted == this) {
            return right == this;
        }
        return promoted.isEqualTo(right);
    }

    public ComparisonResult compare(Value right) throws EvaluationError {
        return promotedOrFail("compare").compare(right);
    }

    static ComparisonResult order(int cmp) {
        return cmp < 0 ? ComparisonResult.OrderedAscending
                : cmp == 0 ? ComparisonResult.OrderedSame : ComparisonResult.OrderedDescending;
    }
}
