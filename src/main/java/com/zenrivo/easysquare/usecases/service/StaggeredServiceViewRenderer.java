package com.zenrivo.easysquare.usecases.service;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws one kind of row of the staggered service list. The type is the view type the adapter
 * hands out for models of that kind.
 */
public abstract class StaggeredServiceViewRenderer<M extends ItemModel, VH extends RecyclerView.ViewHolder> {
    protected final int type;
    protected final StaggeredServicesActivity context;

    public StaggeredServiceViewRenderer(int type, StaggeredServicesActivity context) {
        this.type = type;
        this.context = context;
    }

    public abstract int getType();

    public abstract void bindView(M item, VH holder);

    public abstract VH createViewHolder(ViewGroup parent);
}
