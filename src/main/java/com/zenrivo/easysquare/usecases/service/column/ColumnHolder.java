package com.zenrivo.easysquare.usecases.service.column;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The service_column_item root is itself the column's RecyclerView.
 */
class ColumnHolder extends RecyclerView.ViewHolder {
    RecyclerView column;

    ColumnHolder(View itemView) {
        super(itemView);
        column = (RecyclerView) itemView;
    }
}
