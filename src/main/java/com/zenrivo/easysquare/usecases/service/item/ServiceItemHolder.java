package com.zenrivo.easysquare.usecases.service.item;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.util.widget.IconTextView;

/**
 * A service tile (layout service_item). A tap goes to the listener with the tile as the view;
 * the bound ServiceItem is its R.string.tag_model tag.
 */
public class ServiceItemHolder extends RecyclerView.ViewHolder {
    IconTextView icon;
    TextView title;
    IconTextView lock;

    public ServiceItemHolder(View itemView, View.OnClickListener clickListener) {
        super(itemView);
        icon = itemView.findViewById(R.id.itv_service_icon);
        title = itemView.findViewById(R.id.tv_service_title);
        lock = itemView.findViewById(R.id.lock_icon);
        itemView.setOnClickListener(clickListener);
    }
}
