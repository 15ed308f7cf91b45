/*
 * Builds the form list screen of a box inside FormActivity and routes each user action into the
 * activity's BoxViewModel. onCreateView reuses the view model's FormHeadAdapter across fragment
 * recreations, points it at the new count and empty views, and restores the saved search text.
 * Typing goes through queryTextListener to BoxViewModel.updateSearchResults. Menu items toggle the
 * favourites-only view, open a sort dialog or open the box's filter form. Sort and favourite
 * changes write their state into the view model, update the adapter and then call updatePins.
 */
package com.zenrivo.easysquare.usecases.box;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.boxlist.SortCriterion;
import com.zenrivo.easysquare.viewmodel.BoxViewModel;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * The form list of a box: search field, count, the rows of FormHeadAdapter, the empty-box text, and
 * menu items to sort, to show favourites only and to open the box's filter form. The adapter lives
 * in the BoxViewModel and is handed the new views when this fragment is created again.
 */
public class FormListFragment extends Fragment {

    /**
     * Row callbacks for the list; the filter menu item and the map cluster dialog both use the
     * two-argument onFormHeadClicked on FormActivity.
     */
    public interface OnListFragmentInteractionListener {
        void onFormHeadFavouriteChange(String formId, boolean favourite, String serviceId);

        void onFormHeadClicked(String formId, boolean isQuickMarked);

        void onFormHeadClicked(String formId, boolean isQuickMarked, boolean skipCheck);
    }

    private FormActivity activity;
    private SearchView searchView;
    private TextView emptyText;
    /**
     * Held in a field so setSearchViewText can detach and reattach this same listener; both submit
     * and every keystroke filter at once.
     */
    private final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            search(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            search(newText);
            return true;
        }
    };

    public FormListFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never invoked, and the sort, favourites and
        // filter items would not appear.
        setHasOptionsMenu(true);
        activity = (FormActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_form_list, container, false);
        searchView = view.findViewById(R.id.sv_formlist);
        MaterialTextView count = view.findViewById(R.id.txt_formlist_count);
        LinearLayout empty = view.findViewById(R.id.ll_formlist_empty);
        RecyclerView recyclerView = view.findViewById(R.id.rv_formlist);

        BoxViewModel boxViewModel = activity.boxViewModel;
        // The adapter lives in the view model and outlives this fragment, so rows, sort order and
        // quick-mark state survive recreation; only its count and empty views are swapped for the
        // new ones.
        if (boxViewModel.adapter == null) {
            boxViewModel.adapter = new FormHeadAdapter(activity, activity, count, empty);
        } else {
            boxViewModel.adapter.updateViews(count, empty);
        }
        // On full screen the list shows again after a form: its row no longer counts as selected.
        if (boxViewModel.isFullScreen) boxViewModel.removeSelection();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(boxViewModel.adapter);

        emptyText = view.findViewById(R.id.txt_formlist_empty);
        // If the box has not arrived yet, the layout's default empty text stays until
        // showEmptyBoxText is called again.
        showEmptyBoxText();
        // Restores the stored query without triggering another filter pass.
        setSearchViewText(boxViewModel.searchText);
        return view;
    }

    /**
     * Shows the box's own empty-list text once the box has arrived.
     */
    public void showEmptyBoxText() {
        // Both the LiveData and its value may be null; in either case the default text is left
        // unchanged.
        Box box = activity.boxViewModel.getLiveData() != null ? activity.boxViewModel.getLiveData().getValue() : null;
        if (box != null && !TextUtils.isEmpty(box.getEmptyBoxText())) {
            emptyText.setText(box.getEmptyBoxText());
        }
    }

    private void search(String text) {
        if (activity != null && activity.boxViewModel != null) {
            // A null query is passed on as empty text, which keeps every form.
            activity.boxViewModel.updateSearchResults(text != null ? text : "");
        }
    }

    /**
     * Shows the text in the search field without filtering again.
     */
    public void setSearchViewText(String text) {
        if (searchView == null) return;
        // Detaching the listener keeps setQuery from firing onQueryTextChange, which would search
        // again; submit is false, so onQueryTextSubmit does not fire either.
        searchView.setOnQueryTextListener(null);
        searchView.setQuery(text != null ? text : "", false);
        searchView.setOnQueryTextListener(queryTextListener);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The items depend on the loaded box; with no box the menu gets none of them.
        Box box = activity.boxViewModel.getLiveData().getValue();
        if (box == null) return;
        // The sort item appears only if at least one criterion exists, and counting the distance
        // criterion reads the device location.
        if (!sortCriteria(box).isEmpty()) {
            menu.add(Menu.NONE, FormActivity.SORT_ID, Menu.NONE, R.string.box_menusort);
        }
        if (box.hasQuickFilter()) {
            menu.add(Menu.NONE, FormActivity.FAV_ID, Menu.NONE, R.string.box_menufavourites)
                    .setCheckable(true).setChecked(activity.boxViewModel.isQuickMarked);
        }
        if (!TextUtils.isEmpty(box.getFilterFormId())) {
            menu.add(Menu.NONE, FormActivity.FILTER_ID, Menu.NONE, R.string.box_menufilter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        BoxViewModel boxViewModel = activity.boxViewModel;
        Box box = boxViewModel.getLiveData().getValue();
        switch (item.getItemId()) {
            case FormActivity.SORT_ID:
                if (box != null) showSortDialog(box);
                return true;
            case FormActivity.FAV_ID:
                // Toggles the favourites-only view, then invalidates the menu so
                // onCreateOptionsMenu rebuilds the checkable item with its new checked state.
                showQuickMarked(!boxViewModel.isQuickMarked);
                activity.invalidateOptionsMenu();
                return true;
            case FormActivity.FILTER_ID:
                // The filter form opens like any form row and carries the current quick-mark
                // state.
                if (box != null) activity.onFormHeadClicked(box.getFilterFormId(), boxViewModel.isQuickMarked);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    void showQuickMarked(boolean quickMarked) {
        BoxViewModel boxViewModel = activity.boxViewModel;
        // The state goes into the view model first so it survives recreation; updatePins then
        // redraws the map with it, and notifyDataSetChanged rebinds every row.
        boxViewModel.isQuickMarked = quickMarked;
        boxViewModel.adapter.showQuickMarked(quickMarked);
        boxViewModel.updatePins();
        boxViewModel.adapter.notifyDataSetChanged();
    }

    /**
     * The names of the sort criteria the forms of the box carry, in first-seen order, followed by
     * the distance when a form has a location and the device's last location is known.
     */
    private ArrayList<String> sortCriteria(Box box) {
        ArrayList<String> names = new ArrayList<>();
        boolean hasLocation = false;
        for (FormHead formHead : box.getForms()) {
            // Location is gathered from every head, including heads without sort criteria, which
            // the next line skips.
            hasLocation |= formHead.hasLocation();
            if (formHead.getSortCriteria() == null) continue;
            for (SortCriterion criterion : formHead.getSortCriteria()) {
                // Names are deduplicated across heads, so two heads that both carry "Date" yield
                // one entry.
                if (criterion.getName() != null && !names.contains(criterion.getName())) {
                    names.add(criterion.getName());
                }
            }
        }
        // Distance is added last, and only when it can be computed: a form must have a location
        // and a last GPS fix must be readable.
        if (hasLocation && lastLocation() != null) {
            names.add(FormHeadComparator.DISTANCE);
        }
        return names;
    }

    private Location lastLocation() {
        // Without fine location permission no position is read, and distance sorting stays hidden.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // getLastKnownLocation returns the cached GPS fix or null; it does not request a new
            // one.
            return locationManager != null ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        } catch (SecurityException e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * Choosing a criterion sorts ascending by it; choosing the current one again reverses the order.
     */
    private void showSortDialog(Box box) {
        ArrayList<String> names = sortCriteria(box);
        String[] titles = new String[names.size()];
        for (int i = 0; i < names.size(); i++) {
            // The distance key is shown under a localised label, while names keeps the raw key for
            // sortBy.
            titles[i] = FormHeadComparator.DISTANCE.equals(names.get(i)) ? getString(R.string.box_sortdistance) : names.get(i);
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.box_menusort)
                .setItems(titles, (dialog, which) -> sortBy(names.get(which), titles[which]))
                .show();
    }

    void sortBy(String criterion, String title) {
        BoxViewModel boxViewModel = activity.boxViewModel;
        FormHeadAdapter adapter = boxViewModel.adapter;
        // Example: the list is sorted by "Date" ascending. Choosing "Name" gives true, so
        // ascending. Choosing "Date" again gives !true = false, so descending, and a third choice
        // of "Date" gives ascending again.
        adapter.isSortOrderAsc = !criterion.equals(boxViewModel.sortValue) || !adapter.isSortOrderAsc;
        // The view model keeps the order, the key and the displayed title alongside the adapter's
        // own flag.
        boxViewModel.btnAscEnabled = adapter.isSortOrderAsc;
        boxViewModel.sortValue = criterion;
        boxViewModel.sortTitle = title;
        if (FormHeadComparator.DISTANCE.equals(criterion)) {
            // Distance sorting needs a reference point, so the latest fix is handed to the adapter
            // before sorting; it may be null if the fix is no longer available.
            adapter.setLocation(lastLocation());
        }
        adapter.sortData(criterion, criterion);
        // updatePins follows every sort, just as it follows every favourites change.
        boxViewModel.updatePins();
    }
}
