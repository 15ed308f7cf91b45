// Stand-in for the maker's native expression library (com.zenrivo.jni.nrexpressionlib), which is
// not published anywhere. This Java replacement parses and evaluates the expressions of the forms.
package com.zenrivo.jni.nrexpressionlib;

import com.zenrivo.jni.nrexpressionlib.value.Value;

/**
 * Supplies the value of a plain identifier while an expression is evaluated.
 */
public interface IdentifierResolver {
    Value resolve(String identifier) throws EvaluationError;
}
