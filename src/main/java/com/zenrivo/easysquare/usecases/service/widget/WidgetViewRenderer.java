package com.zenrivo.easysquare.usecases.service.widget;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.service.ServiceItem;
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity;
import com.zenrivo.easysquare.util.Utils;

/**
 * Binds a widget row of a column: its icon in the item's icon colour and its title.
 */
public class WidgetViewRenderer {
    private final StaggeredServicesActivity context;

    public WidgetViewRenderer(StaggeredServicesActivity context) {
        this.context = context;
    }

    public void bindView(ServiceItem item, WidgetHolder holder) {
        holder.itemView.setTag(R.string.tag_model, item);
        holder.title.setText(item.getTitle());
        holder.icon.setIcon(item.getIcon());
        holder.icon.setTextColor(Utils.parseColor(context, item.getIconColor(), holder.title.getCurrentTextColor()));
    }
}
