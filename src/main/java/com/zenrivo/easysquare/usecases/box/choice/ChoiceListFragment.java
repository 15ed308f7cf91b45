/*
 * Shows the choices held by the host FormActivity's choiceViewModel as a list in a dialog, with a
 * toolbar that offers search and one done-or-delete action. The activity is cached in whichever of
 * onCreateDialog or onCreateView runs first. onResume then attaches the view model's shared
 * adapter and sets up the toolbar from the view model's current state. Search text is sent to the
 * view model, and the filtered list is pushed back into the same adapter. The action item leads
 * back to the target FormFragment through backToLastSheet; for a single-choice field it first
 * clears every selection.
 */
package com.zenrivo.easysquare.usecases.box.choice;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.box.FormFragment;

public class ChoiceListFragment extends DialogFragment {
    public static final String TAG = "clf";
    /**
     * Set once from getActivity() and kept afterwards; every later method reaches the view model
     * through it.
     */
    private FormActivity activity;
    private RecyclerView choicesRv;
    private Toolbar toolBar;

    /**
     * The fragment keeps this FormFragment as its target, which the system restores with it, and
     * calls backToLastSheet on it when the toolbar action is tapped.
     */
    public ChoiceListFragment(FormFragment formFragment){
        // Request code 0 is unused here; only the target itself is read back, in the toolbar click
        // handler.
        setTargetFragment(formFragment, 0);
    }

    /** The system restores the dialog (after a rotation or process death) through this one. */
    public ChoiceListFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_choice_list, container, false);
        choicesRv = rootView.findViewById(R.id.rv_choices);
        toolBar  = rootView.findViewById(R.id.toolbar);
        toolBar.inflateMenu(R.menu.choiselist_menu);
        // A DialogFragment builds its dialog before its view, so this normally keeps the value
        // onCreateDialog already stored.
        activity = activity == null? (FormActivity) getActivity() : activity;
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = activity == null? (FormActivity) getActivity(): activity;
        // Before attachment there is no activity to forward back presses to, so the default dialog
        // is returned instead.
        if (activity == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        // Back is handed to the activity rather than just dismissing the dialog, so the activity
        // decides where the user returns.
        Dialog dialog = new Dialog(activity, getTheme()) {
            public void onBackPressed() {
                activity.onBackPressed();
            }
        };
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so the list and the toolbar follow view-model changes made while
        // the dialog was hidden.
        updateAdapter();
        setUpMenu();
    }

    /**
     * Does nothing unless the activity, view model and adapter all exist; each call installs the
     * adapter and a fresh layout manager.
     */
    public void updateAdapter(){
        if (activity != null && activity.choiceViewModel != null && activity.choiceViewModel.choiceAdapter != null){

            choicesRv.setAdapter(activity.choiceViewModel.choiceAdapter);
            choicesRv.setLayoutManager(new LinearLayoutManager(activity));
            // Without this check, each resume would add another divider decoration.
            if (choicesRv.getItemDecorationCount() == 0)
                choicesRv.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
            // The toolbar shows the choice that is now browsed.
            setUpMenu();
        }
    }

    private void setUpMenu() {

        if (activity.choiceViewModel != null) {
            MenuItem searchMenuItem = toolBar.getMenu().findItem(R.id.menu_search);
            // When the view model hides search, no query listener is installed at all.
            if (!activity.choiceViewModel.showSearchIcon()) {
                searchMenuItem.setVisible(false);
            } else {
                SearchView searchView = (SearchView) searchMenuItem.getActionView();
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        if (activity.choiceViewModel != null) {
                            // Filters in the view model, then replaces the adapter's list with the
                            // filtered result and redraws the whole list.
                            activity.choiceViewModel.searchChoices(query);
                            activity.choiceViewModel.choiceAdapter.setChoiceList(activity.choiceViewModel.getCurrentChoiceList());
                            activity.choiceViewModel.choiceAdapter.notifyDataSetChanged();
                        }
                        // Returning false lets the SearchView go on with its own default handling
                        // of the submit.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (activity.choiceViewModel!= null) {
                            // Each keystroke filters in the same way as a submit, so the list
                            // follows the text as it is typed.
                            activity.choiceViewModel.searchChoices(newText);
                            activity.choiceViewModel.choiceAdapter.setChoiceList(activity.choiceViewModel.getCurrentChoiceList());
                            activity.choiceViewModel.choiceAdapter.notifyDataSetChanged();
                        }
                        return false;
                    }
                });
            }
            MenuItem menuItem = toolBar.getMenu().findItem(R.id.choice_menu_action);
            // Multiple-choice fields show the done title with no icon; single-choice fields show
            // the delete title.
            if (activity.choiceViewModel.isMultipleChoiceField()) {
                menuItem.setTitle(getResources().getString(R.string.choice_menutitledone));
                menuItem.setIcon(null);
            } else {
                menuItem.setTitle(getResources().getString(R.string.choice_menutitledelete));
            }

            toolBar.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.choice_menu_action) {
                    // For a single-choice field the action also clears the selection; for a
                    // multiple-choice field it keeps the ticked choices and only goes back.
                    if (!activity.choiceViewModel.isMultipleChoiceField()) {
                        activity.choiceViewModel.deselectAllChoices();
                    }
                    ((FormFragment) getTargetFragment()).backToLastSheet();
                    return true;
                }
                return false;
            });
            toolBar.setTitle(activity.choiceViewModel.getChoiceField().getTitle());
            // With no current choice the subtitle is set to empty, so a stale one is not left
            // showing.
            toolBar.setSubtitle(activity.choiceViewModel.getCurrentChoice() != null ? activity.choiceViewModel.getCurrentChoice().getTitle() : "");

        }
    }
}
