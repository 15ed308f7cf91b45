package com.zenrivo.easysquare.usecases.common;

/**
 * Receives the item id of the quick-menu row that was tapped.
 */
public interface FloatingActionButtonListener {
    void onActionButtonClick(int itemId);
}
