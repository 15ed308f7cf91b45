/*
 * Shows a dialog listing the forms of a tapped map cluster and opens the chosen one through
 * FormActivity.onFormHeadClicked. setData must run before the dialog is shown: it copies each
 * pin's form id and title into two parallel argument lists. onCreateDialog reads those lists back,
 * and the tapped position indexes both of them.
 */
package com.zenrivo.easysquare.usecases.box.map;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.maps.android.clustering.Cluster;
import com.zenrivo.easysquare.usecases.box.FormActivity;

import java.util.ArrayList;

/**
 * Lists the forms of a tapped map cluster; choosing one opens it in the FormActivity. The ids and
 * titles are kept in the arguments, so the dialog survives recreation.
 */
public class MapDialogFragment extends DialogFragment {
    private static final String ARG_IDS = "ids";
    private static final String ARG_TITLES = "titles";

    public void setData(Cluster<FormPin> cluster) {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        for (FormPin pin : cluster.getItems()) {
            ids.add(pin.getForm().getId());
            // Titles stay index-aligned with ids; a null title becomes an empty row so positions
            // still match.
            titles.add(pin.getTitle() != null ? pin.getTitle() : "");
        }
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_IDS, ids);
        args.putStringArrayList(ARG_TITLES, titles);
        setArguments(args);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the dialog shows an empty list instead of failing.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ArrayList<String> ids = args.getStringArrayList(ARG_IDS);
        ArrayList<String> titles = args.getStringArrayList(ARG_TITLES);
        return new AlertDialog.Builder(requireContext())
                .setItems(titles != null ? titles.toArray(new String[0]) : new String[0], (dialog, which) -> {
                    FormActivity activity = (FormActivity) getActivity();
                    // The activity may be gone by the time a row is tapped, and ids is null if
                    // setData never ran.
                    if (activity != null && activity.boxViewModel != null && ids != null) {
                        activity.onFormHeadClicked(ids.get(which), activity.boxViewModel.isQuickMarked);
                    }
                })
                .create();
    }
}
