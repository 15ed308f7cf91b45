package com.zenrivo.easysquare.util.simplexml;

import com.zenrivo.easysquare.editsession.Expression;

import org.simpleframework.xml.transform.Transform;

/**
 * Reads and writes the "*.expression" attributes as Expression objects, keeping the source text.
 */
public class ExpressionTransformer implements Transform<Expression> {
    @Override
    public Expression read(String value) {
        return new Expression(value);
    }

    @Override
    public String write(Expression value) {
        return value.getExpressionSource();
    }
}
