package com.zenrivo.easysquare.editsession.exceptions;

/**
 * Thrown when the form model is in a state it must never reach.
 */
public class InvalidModelStateException extends RuntimeException {
    public InvalidModelStateException(String message) {
        super(message);
    }
}
