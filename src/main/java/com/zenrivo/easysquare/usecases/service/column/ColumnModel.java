package com.zenrivo.easysquare.usecases.service.column;

import com.zenrivo.easysquare.data.service.ServiceItem;
import com.zenrivo.easysquare.usecases.service.ItemModel;

import java.util.List;

/**
 * One column of a folder's tiles. The first and last column get the outer margin.
 */
public class ColumnModel implements ItemModel {
    public static final int TYPE = 1;

    private final List<ServiceItem> items;
    boolean isFirstColumn;
    boolean isLastColumn;

    public ColumnModel(List<ServiceItem> items, boolean isFirstColumn, boolean isLastColumn) {
        this.items = items;
        this.isFirstColumn = isFirstColumn;
        this.isLastColumn = isLastColumn;
    }

    public List<ServiceItem> getItems() {
        return items;
    }

    @Override
    public int getType() {
        return TYPE;
    }
}
