/*
 * Evaluates one expression text through a ModelExpressionRuntime and caches the result for one
 * context element uuid. The typed getters turn a failed, missing, Null-typed or unconvertible
 * result into the caller's fallback.
 */
package com.zenrivo.easysquare.editsession;

import com.zenrivo.jni.nrexpressionlib.EvaluationError;
import com.zenrivo.jni.nrexpressionlib.value.Value;
import com.zenrivo.jni.nrexpressionlib.value.ValueType;

import java.io.Serializable;

import timber.log.Timber;

/**
 * An expression of a form element attribute ("title.expression" and the like). The result is
 * kept until setDirty(true) or until it is asked for in another element's context. An expression
 * that fails or yields null gives the caller's fallback.
 */
public class Expression implements Serializable {
    /**
     * Only expressionSource is serialized. After deserialization the transient cache is empty
     * (result is null), so the first evaluate call recomputes.
     */
    private static final long serialVersionUID = 4411872L;

    private final String expressionSource;
    private transient boolean dirty = true;
    private transient Value result;
    private transient String resultContext;

    public Expression(String expressionSource) {
        this.expressionSource = expressionSource;
    }

    public String getExpressionSource() {
        return expressionSource;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    private Value evaluate(ModelExpressionRuntime runtime, String contextUuid) {
        // Recomputes when marked dirty, when nothing is cached, or when the context differs;
        // asking for contexts A, then A, then B evaluates twice. A failure stores null, so the
        // next call evaluates again instead of reusing the failure.
        if (dirty || result == null || !java.util.Objects.equals(resultContext, contextUuid)) {
            try {
                result = runtime.evaluate(expressionSource, contextUuid);
            } catch (EvaluationError | RuntimeException e) {
                Timber.d("Expression '%s' not evaluated: %s", expressionSource, e.getMessage());
                result = null;
            }
            resultContext = contextUuid;
            dirty = false;
        }
        // A value whose promoted type is Null counts as no result.
        return result == null || result.promote().valueType == ValueType.Null ? null : result;
    }

    public String evaluateString(ModelExpressionRuntime runtime, String fallback, String contextUuid) {
        Value value = evaluate(runtime, contextUuid);
        return value == null ? fallback : value.stringValue();
    }

    public Boolean evaluateBoolean(ModelExpressionRuntime runtime, Boolean fallback, String contextUuid) {
        Value value = evaluate(runtime, contextUuid);
        // boolValue can throw EvaluationError when the value does not convert; that case also
        // yields the fallback.
        try {
            return value == null ? fallback : value.boolValue();
        } catch (EvaluationError e) {
            return fallback;
        }
    }

    public Double evaluateNumber(ModelExpressionRuntime runtime, Double fallback, String contextUuid) {
        Value value = evaluate(runtime, contextUuid);
        try {
            return value == null ? fallback : value.numberValue();
        } catch (EvaluationError e) {
            return fallback;
        }
    }
}
