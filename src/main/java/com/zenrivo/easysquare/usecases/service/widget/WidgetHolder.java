package com.zenrivo.easysquare.usecases.service.widget;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.util.widget.IconTextView;

/**
 * A widget row of a column (layout service_widget); a tap goes to the listener with the bound
 * ServiceItem as the R.string.tag_model tag.
 */
public class WidgetHolder extends RecyclerView.ViewHolder {
    IconTextView icon;
    TextView title;

    public WidgetHolder(View itemView, View.OnClickListener clickListener) {
        super(itemView);
        icon = itemView.findViewById(R.id.itv_widget_icon);
        title = itemView.findViewById(R.id.tv_widget_title);
        itemView.setOnClickListener(clickListener);
    }
}
