// Stand-in for the maker's native expression library (com.zenrivo.jni.nrexpressionlib), which is
// not published anywhere. This Java replacement parses and evaluates the expressions of the forms.
package com.zenrivo.jni.nrexpressionlib.value;

import com.zenrivo.jni.nrexpressionlib.EvaluationError;

/**
 * "No value": unknown members and the literal null. Equal only to other null values.
 */
public class NullValue extends Value {
    public static final NullValue NULL = new NullValue();

    public NullValue() {
        valueType = ValueType.Null;
    }

    @Override
    public String stringValue() {
        return "";
    }

    @Override
    public double numberValue() throws EvaluationError {
        throw new EvaluationError("null has no number value");
    }

    @Override
    public boolean boolValue() {
        return false;
    }

    @Override
    public boolean isEqualTo(Value right) {
        return right.promote().valueType == ValueType.Null;
    }
}
