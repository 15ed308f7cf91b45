package com.zenrivo.easysquare.usecases.service.item;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.service.ServiceItem;
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.widget.IconTextView;

/**
 * Binds a service tile: its icon in the tile's colours, its title, and a lock while the
 * service's activation code is still needed or requested.
 */
public class ServiceItemViewRenderer {
    private final StaggeredServicesActivity context;

    public ServiceItemViewRenderer(StaggeredServicesActivity context) {
        this.context = context;
    }

    public void bindView(ServiceItem item, ServiceItemHolder holder) {
        holder.itemView.setTag(R.string.tag_model, item);
        holder.title.setText(item.getTitle());

        holder.icon.setIcon(item.getIcon() != null ? item.getIcon() : IconTextView.Defaults.FALLBACK);
        holder.icon.setTextColor(Utils.parseColor(context, item.getIconColor(), ContextCompat.getColor(context, R.color.white)));
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Utils.parseColor(context, item.getIconBackgroundColor(), ContextCompat.getColor(context, R.color.colorPrimary)));
        holder.icon.setBackground(background);

        ServiceItem.FS_CODE_STATUS status = item.getFSCStatus();
        boolean locked = status == ServiceItem.FS_CODE_STATUS.needed || status == ServiceItem.FS_CODE_STATUS.requested;
        holder.lock.setVisibility(locked ? View.VISIBLE : View.GONE);
        if (locked) holder.lock.setIcon(IconTextView.Defaults.LOCK_CLOSED);
    }
}
