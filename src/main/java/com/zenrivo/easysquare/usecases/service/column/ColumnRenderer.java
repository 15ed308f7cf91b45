/*
 * Renders one column of the staggered services screen as a vertical RecyclerView inside a
 * ColumnHolder. Each column entry is either a widget or a plain service item. Widgets are bound by
 * a WidgetViewRenderer that this class creates, and service items by the ServiceItemViewRenderer
 * passed in. The two click listeners are handed to the holders it creates. Outer margins are
 * applied so that only the first and last columns get an inset at the screen edge.
 */
package com.zenrivo.easysquare.usecases.service.column;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.service.ServiceItem;
import com.zenrivo.easysquare.usecases.service.StaggeredServiceViewRenderer;
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity;
import com.zenrivo.easysquare.usecases.service.item.ServiceItemHolder;
import com.zenrivo.easysquare.usecases.service.item.ServiceItemViewRenderer;
import com.zenrivo.easysquare.usecases.service.widget.WidgetHolder;
import com.zenrivo.easysquare.usecases.service.widget.WidgetViewRenderer;

public class ColumnRenderer extends StaggeredServiceViewRenderer<ColumnModel, ColumnHolder> {
    /**
     * Passed into each ServiceItemHolder created for this column.
     */
    private final View.OnClickListener serviceItemClickListener;
    /**
     * Passed into each WidgetHolder created for this column.
     */
    private final View.OnClickListener widgetListener;
    private final ServiceItemViewRenderer serviceItemViewRenderer;
    private final WidgetViewRenderer widgetViewRenderer;

    public ColumnRenderer(int type, StaggeredServicesActivity context, View.OnClickListener serviceItemClickListener, View.OnClickListener widgetListener, ServiceItemViewRenderer serviceItemViewRenderer) {
        super(type, context);
        this.serviceItemClickListener = serviceItemClickListener;
        this.serviceItemViewRenderer = serviceItemViewRenderer;
        // Built here from the same activity context, while the service item renderer is supplied
        // by the caller and may be shared.
        widgetViewRenderer = new WidgetViewRenderer(context);
        this.widgetListener = widgetListener;
    }


    @Override
    public int getType() {
        return type;
    }

    @Override
    public void bindView(final ColumnModel item, ColumnHolder holder) {
        // A reused holder may still carry views from an earlier binding, so they are cleared
        // before a new adapter is installed.
        holder.column.removeAllViews();

        // A new adapter is created on every bind and reads item.getItems() on each call instead of
        // copying the list.
        holder.column.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // 3 is the value getItemViewType returns for widgets; every other type inflates a
                // service item.
                if (viewType == 3) {
                    return new WidgetHolder(LayoutInflater.from(context).inflate(R.layout.service_widget, parent, false), widgetListener);
                } else {
                    return new ServiceItemHolder(LayoutInflater.from(context).inflate(R.layout.service_item, parent, false), serviceItemClickListener);
                }
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ServiceItem serviceItem = item.getItems().get(position);
                // The casts hold only because getItemViewType and onCreateViewHolder agree on type
                // 3 for widgets.
                if (serviceItem.isWidget())
                    widgetViewRenderer.bindView(serviceItem, (WidgetHolder) holder);
                else
                    serviceItemViewRenderer.bindView(serviceItem, (ServiceItemHolder) holder);
            }

            @Override
            public int getItemCount() {
                return item.getItems().size();
            }

            // Keep these values in sync with onCreateViewHolder: 3 is a widget, 2 (ServiceItem.TYPE)
            // is a service item.
            @Override
            public int getItemViewType(int position) {
                ServiceItem serviceItem = item.getItems().get(position);
                if (serviceItem.isWidget()) return 3;
                else return ServiceItem.TYPE;
            }
        });

        // Gives the column a vertical list layout.
        holder.column.setLayoutManager(new LinearLayoutManager(context));

        // The params are cast to RecyclerView.LayoutParams, so the column view must sit directly
        // in a RecyclerView when bound. The first column gets margin_all_default as its start
        // margin and the last column gets it as its end margin. A lone column flagged as both gets
        // both margins, while a middle column gets 0 on each side. The 0 also resets margins left
        // over from an earlier binding of a reused holder.
        ViewGroup.LayoutParams layoutParams = holder.column.getLayoutParams();
        ((RecyclerView.LayoutParams) layoutParams).setMarginStart(item.isFirstColumn ? (int) context.getResources().getDimension(R.dimen.margin_all_default) : 0);
        ((RecyclerView.LayoutParams) layoutParams).setMarginEnd(item.isLastColumn ? (int) context.getResources().getDimension(R.dimen.margin_all_default) : 0);
    }

    @Override
    public ColumnHolder createViewHolder(ViewGroup parent) {
        return new ColumnHolder(LayoutInflater.from(context).inflate(R.layout.service_column_item, parent, false));
    }

}
