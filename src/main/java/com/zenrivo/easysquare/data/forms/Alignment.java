package com.zenrivo.easysquare.data.forms;

/**
 * Horizontal alignment of sections and notes, spelled as in the form XML.
 */
public enum Alignment {
    left, center, right
}
