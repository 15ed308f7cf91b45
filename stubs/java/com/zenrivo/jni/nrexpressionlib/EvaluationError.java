// Stand-in for the maker's native expression library (com.zenrivo.jni.nrexpressionlib), which is
// not published anywhere. This Java replacement parses and evaluates the expressions of the forms.
package com.zenrivo.jni.nrexpressionlib;

/**
 * Raised when an expression cannot be parsed or evaluated.
 */
public class EvaluationError extends Exception {
    public EvaluationError(String message) {
        super(message);
    }
}
