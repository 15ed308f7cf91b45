package com.zenrivo.easysquare.usecases.service;

/**
 * A row model of the staggered service list; the type picks the renderer that draws it.
 */
public interface ItemModel {
    int getType();
}
