package com.zenrivo.easysquare.usecases.sheet;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.common.FormElementControllerFactory;
import com.zenrivo.easysquare.data.forms.Field;

import java.util.ArrayList;

/**
 * Lists the entries of a sheet (section headers, fields, section bodies) in the 12-column grid.
 * A field view is bound to its element for life, so each entry sits in a plain container that gets
 * a new view from the factory whenever the container shows another element.
 */
public class SheetRecyclerViewAdapter extends RecyclerView.Adapter<SheetRecyclerViewAdapter.ViewHolder> {

    private ArrayList<Field> fieldList;
    private ArrayList<Integer> spanList;
    private final FormElementControllerFactory factory;
    private String sessionId;
    private boolean hasFloatingButton;

    public SheetRecyclerViewAdapter(ArrayList<Field> fieldList, ArrayList<Integer> spanList, FormElementControllerFactory factory, String sessionId) {
        this.fieldList = fieldList;
        this.spanList = spanList;
        this.factory = factory;
        this.sessionId = sessionId;
    }

    protected boolean isChat() {
        return false;
    }

    public int getSpan(int position) {
        return position < spanList.size() ? spanList.get(position) : 12;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void updateSpanList(ArrayList<Integer> spanList) {
        this.spanList = spanList;
    }

    public void updateFieldList(ArrayList<Field> fieldList) {
        this.fieldList = fieldList;
        notifyDataSetChanged();
    }

    public int getPosition(String uuid) {
        for (int i = 0; i < fieldList.size(); i++) {
            if (fieldList.get(i).getUuid().equals(uuid)) return i;
        }
        return -1;
    }

    /**
     * With a floating button, the last entry gets room below it so the button does not cover it.
     */
    public void setHasFloatingButton(boolean hasFloatingButton) {
        if (this.hasFloatingButton != hasFloatingButton) {
            this.hasFloatingButton = hasFloatingButton;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return fieldList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout container = new FrameLayout(parent.getContext());
        container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(container);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Field field = fieldList.get(position);
        if (holder.field != field || !sessionIdEquals(holder.sessionId)) {
            holder.container.removeAllViews();
            holder.container.addView(factory.createView(holder.container, field, sessionId, isChat()));
            holder.field = field;
            holder.sessionId = sessionId;
        }
        holder.container.setTag(field.getUuid());
        int bottom = hasFloatingButton && position == getItemCount() - 1 ? holder.container.getResources().getDimensionPixelSize(R.dimen.form_fab_space) : 0;
        holder.container.setPadding(0, 0, 0, bottom);
    }

    private boolean sessionIdEquals(String other) {
        return sessionId == null ? other == null : sessionId.equals(other);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final FrameLayout container;
        Field field;
        String sessionId;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            container = (FrameLayout) itemView;
        }
    }
}
