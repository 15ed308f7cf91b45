package com.zenrivo.easysquare.util.functional;

/**
 * An action without argument and result, run later (e.g. to start a download once).
 */
public interface Consumer {
    void accept();
}
