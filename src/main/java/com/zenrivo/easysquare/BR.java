package com.zenrivo.easysquare;

/**
 * Written by hand in the shape the data-binding compiler generates: ids of the binding variables.
 */
public class BR {
    public static final int _all = 0;

    public static final int requestFSCViewModel = 1;
}
