/*
 * Binds the choices of one level of a choice field to list rows. Each row shows a title and one
 * state mark, and stores its Choice as the view tag so the shared click listener can tell which
 * choice was tapped. Whether a row is clickable depends on the read-only flag, on whether the
 * ChoiceViewModel's field is editable, and on whether the choice has children.
 */
package com.zenrivo.easysquare.usecases.box.choice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.forms.Choice;

import java.util.List;

/**
 * Rows of a choice list: the title, a check mark on selected choices and an arrow on choices that
 * open a sub-list. A row carries its Choice as tag for the click listener.
 */
public class ChoiceListAdapter extends RecyclerView.Adapter<ChoiceListAdapter.ViewHolder> {

    /**
     * Check mark shown on a selected leaf choice.
     */
    private static final String SELECTED_MARK = "\u2713";
    /**
     * Right-pointing angle mark shown on any choice that has children.
     */
    private static final String SUB_LIST_MARK = "\u203A";

    private List<Choice> choiceList;
    private final ChoiceViewModel choiceViewModel;
    private final boolean readOnly;
    private final View.OnClickListener listener;

    public ChoiceListAdapter(List<Choice> choiceList, ChoiceViewModel choiceViewModel, boolean readOnly, View.OnClickListener listener) {
        this.choiceList = choiceList;
        this.choiceViewModel = choiceViewModel;
        this.readOnly = readOnly;
        this.listener = listener;
    }

    /**
     * This only swaps the list; the caller must notify the adapter afterwards for the rows to
     * change.
     */
    public void setChoiceList(List<Choice> choiceList) {
        this.choiceList = choiceList;
    }

    @Override
    public int getItemCount() {
        return choiceList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Choice choice = choiceList.get(position);
        holder.title.setText(choice.getTitle());
        // A choice with children always shows the arrow, even when selected; only leaves show the
        // check mark, and an unselected leaf shows nothing.
        holder.state.setText(!choice.isLeafNode() ? SUB_LIST_MARK : choice.isSelected() ? SELECTED_MARK : "");
        holder.itemView.setTag(choice);
        boolean enabled = !readOnly && choiceViewModel.getChoiceField().isEditable();
        // Rows with a sub-list stay clickable even when editing is off, so deeper levels can still
        // be opened; leaves then get a null listener, which also clears a listener left on a
        // recycled row.
        holder.itemView.setOnClickListener(enabled || !choice.isLeafNode() ? listener : null);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txt_choice_title);
            state = itemView.findViewById(R.id.txt_choice_state);
        }
    }
}
