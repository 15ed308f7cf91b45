/*
 * Runs search text over a fixed snapshot of a box's form heads. Android's Filter calls
 * performFiltering on a worker thread, which keeps every head whose filter string contains the
 * query. It then calls publishResults on the UI thread, which hands the kept list to the
 * BoxViewModel.
 */
package com.zenrivo.easysquare.usecases.box;

import android.widget.Filter;

import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.viewmodel.BoxViewModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Filters the form heads of a box by search text (FormHead.getFilterString contains the lowercased
 * text; null or empty keeps all) and hands the result to BoxViewModel.publishFilterResult.
 */
public class FormListFilter extends Filter {
    private final BoxViewModel boxViewModel;
    private final ArrayList<FormHead> forms;

    public FormListFilter(BoxViewModel boxViewModel, ArrayList<FormHead> forms) {
        this.boxViewModel = boxViewModel;
        // The list is copied, so later changes to the caller's list do not change what is
        // searched.
        this.forms = new ArrayList<>(forms);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        ArrayList<FormHead> result = new ArrayList<>();
        // Only the query is lowercased, in the device locale, so matching is case-sensitive
        // against the filter string: "Main" becomes "main", which matches "main st" but not "Main
        // St".
        String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
        for (FormHead formHead : forms) {
            if (query.isEmpty() || formHead.getFilterString().contains(query)) {
                result.add(formHead);
            }
        }
        FilterResults results = new FilterResults();
        results.values = result;
        results.count = result.size();
        return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // The cast holds because performFiltering always puts an ArrayList<FormHead> into values.
        boxViewModel.publishFilterResult((ArrayList<FormHead>) results.values);
    }
}
