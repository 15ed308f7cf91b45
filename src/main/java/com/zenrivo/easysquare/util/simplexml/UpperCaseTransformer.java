package com.zenrivo.easysquare.util.simplexml;

import java.util.Locale;

import org.simpleframework.xml.transform.Transform;

import timber.log.Timber;

/**
 * Maps lower-case XML values onto enum constants written in upper case ("hidden" - HIDDEN) and
 * back. An unknown value reads as null (the attribute's default) instead of failing the whole
 * document.
 */
public class UpperCaseTransformer<T extends Enum<T>> implements Transform<T> {
    private final Class<T> type;

    public UpperCaseTransformer(Class<T> type) {
        this.type = type;
    }

    @Override
    public T read(String value) {
        try {
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            Timber.w("Unknown %s value '%s'", type.getSimpleName(), value);
            return null;
        }
    }

    @Override
    public String write(T value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
