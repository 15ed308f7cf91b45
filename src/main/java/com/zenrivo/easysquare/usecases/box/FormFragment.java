/*
 * Renders one form of a box as a scrolling list and drives navigation inside it: the top sheet,
 * nested sub elements, and choice fields with nested choices. Navigation state lives on the
 * hosting FormActivity's box, form and choice view models. updateFormData reads that state, and
 * updateAdapter resolves it into the current parent element through the subElementList and
 * choiceNavList UUID stacks, then hands it to showSheet or showChoiceField. Sheets are flattened
 * by createSections into header, field and body entries, each with a 12-column span and separator
 * UUID lists. The options menu and floating button are rebuilt after each render from form or box
 * actions, and clicks are resolved through the edit session's ActionExecutor. A finished server
 * transaction for this session closes the form or follows the returned link.
 */
package com.zenrivo.easysquare.usecases.box;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.api.jobs.TransactionInfo;
import com.zenrivo.easysquare.controller.common.CustomizableDivider;
import com.zenrivo.easysquare.controller.common.FormElementControllerFactory;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.forms.ButtonField;
import com.zenrivo.easysquare.data.forms.CheckBoxField;
import com.zenrivo.easysquare.data.forms.Choice;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.data.forms.SignatureField;
import com.zenrivo.easysquare.data.service.QuickMenuItem;
import com.zenrivo.easysquare.editsession.ActionExecutor;
import com.zenrivo.easysquare.editsession.EditSessionListener;
import com.zenrivo.easysquare.editsession.FormSummaryFactory;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.usecases.box.choice.ChoiceListAdapter;
import com.zenrivo.easysquare.usecases.box.choice.ChoiceListFragment;
import com.zenrivo.easysquare.usecases.box.choice.ChoiceViewModel;
import com.zenrivo.easysquare.usecases.common.DialogManager;
import com.zenrivo.easysquare.usecases.common.EasysquareFloatingActionButton;
import com.zenrivo.easysquare.usecases.common.FloatingActionButtonListener;
import com.zenrivo.easysquare.usecases.navigation.DeepLinkURIParser;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.sheet.ChatSheetRecyclerViewAdapter;
import com.zenrivo.easysquare.usecases.sheet.SheetRecyclerViewAdapter;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.TabletUtils;
import com.zenrivo.easysquare.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class FormFragment extends Fragment implements FloatingActionButtonListener, EsqService.TransactionPerformedCallback, EditSessionListener {
    /**
     * Tag under which this fragment is looked up in the activity's fragment manager when a
     * messages form hands over to a new form activity.
     */
    static final String TAG = "ff";
    /**
     * Host activity, cast in onCreateView. Its box, form and choice view models hold the
     * navigation state that this fragment reads and writes, so the fragment itself keeps little
     * across recreation.
     */
    private FormActivity activity;
    private ConstraintLayout layout;
    private RecyclerView rvForm;
    /**
     * Popover listing choices on a split screen. It is kept so updateAdapter and backToLastSheet
     * can dismiss it, and backToLastSheet sets it back to null after dismissing.
     */
    private ChoiceListFragment choiceListFragment;
    private ProgressBar progressForm; // display the progress bar in fragment when the form data is loading
    /**
     * Service of the current account matching the box's service id. The fragment registers as its
     * transaction listener in onCreateView and unregisters in onDestroyView; it stays null when no
     * account or service was found.
     */
    private EsqService currentService;
    private FormElementControllerFactory formElementControllerFactory; //create view for different element
    private Animation slideInRight, slideInLeft, slideOutRight, slideOutLeft; // used when navigating between sheet levels
    /**
     * Created lazily the first time a non-empty quick item list is built and added to the
     * fragment's root view; afterwards only its items are replaced.
     */
    private EasysquareFloatingActionButton easysquareFloatingActionButton;
    /**
     * Snapshot of the box taken in updateFormData. It stays null until this instance has shown a
     * form, which onResume relies on to skip rebuilding.
     */
    private Box box;

    /**
     * Inflates the layout, prepares the element factory and slide animations, renders an existing
     * form view model, sizes the content once laid out, and registers for the service's
     * transactions.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the fragment never receives onCreateOptionsMenu, so neither the action menu
        // nor the choice search would appear.
        setHasOptionsMenu(true);
        activity = (FormActivity) getActivity();
        final View view = inflater.inflate(R.layout.fragment_form, container, false);
        layout = view.findViewById(R.id.cl_container);
        rvForm = view.findViewById(R.id.rv_form);
        progressForm = view.findViewById(R.id.progress_form);

        // The factory builds the view controllers for the element types and is handed to every
        // sheet or chat adapter created later.
        formElementControllerFactory = new FormElementControllerFactory(activity);
        // The four slide animations are loaded once and reused by updateFormData, which replaces
        // their listeners on every navigation step.
        slideInRight = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right_translate);
        slideInLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left_translate);
        slideOutRight = AnimationUtils.loadAnimation(activity, R.anim.slide_out_right_translate);
        slideOutLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left_translate);

        // A form view model that already exists, for example after recreation, is rendered right
        // away as an entering, animated step.
        if (activity.formViewModel != null)
            updateFormData(true, true);

        // Posted so the block runs after the first layout pass, when layout.getWidth() reports the
        // real width instead of zero.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (activity.boxViewModel != null) {
                    // The fragment may already be detached when the posted block runs, and
                    // getResources would then fail.
                    if (getContext() == null) return;
                    // The side margin is converted to dp and rounded, so the width math below
                    // happens in dp and only the final value goes back to pixels.
                    int basePadding = Math.round(Utils.pxToDp(getResources().getDimensionPixelSize(R.dimen.form_primary_margin), activity));


                    if (EasysquareApplication.getInstance().isTablet()) {
                        // On tablets the content is capped at the limited or full form width,
                        // chosen by the box's width type. Example with made-up values: a 900 dp
                        // screen, a 600 dp cap and a 16 dp margin give min(900, 600) = 600, minus
                        // 2 × 16 = 568 dp, which is then converted to pixels.
                        float maxWidth = Utils.pxToDp((activity.boxViewModel.formWidthType == Box.FormWidthType.LIMITED) ? AppConstants.FORM_WIDTH_LIMITED : AppConstants.FORM_WIDTH_FULL, activity);

                        float screenWidth = Utils.pxToDp(layout.getWidth(), activity);

                        // When the cap wins it is truncated to whole dp; the screen width is kept
                        // as a float.
                        float constraintWidth = (screenWidth > maxWidth) ? (int) maxWidth : screenWidth;

                        constraintWidth = (int) (constraintWidth - (2 * basePadding));

                        int finalWidth = (int) Utils.dpToPx((int) constraintWidth, activity);

                        TabletUtils.adjustContentWidth(layout, finalWidth);

                    } else {
                        // Phones use the full layout width less one margin on each side, for
                        // example 360 dp minus 2 × 16 = 328 dp.
                        float widthDp = Utils.pxToDp(layout.getWidth(), activity);
                        int finalWidth = (int) (widthDp - (2 * basePadding));
                        finalWidth = (int) Utils.dpToPx(finalWidth, activity);
                        TabletUtils.adjustContentWidth(layout, finalWidth);
                    }
                }
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this::run);
            }
        });

        ESQAccount acc = ESQAccountManager.getInstance().getCurrentAccount();
        // Without an account or a matching service, the user is told the login is gone and the
        // activity finishes once the dialog is dismissed.
        currentService = (acc != null) ? acc.getService(activity.boxViewModel.serviceID) : null;
        if (currentService == null) {
            activity.showBasicDialog((dialog, which) -> {
                dialog.dismiss();
                activity.finish();
            }, R.string.general_txtlogoutuser);
        } else {
            currentService.registerTransactionListener(this);
            // Full-screen boxes hide the tab bar while a form is open; onDestroyView shows it
            // again when the box has the map feature.
            if (activity.boxViewModel.isFullScreen) {
                activity.tabLayout.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resumes other than the first start, the list is rebuilt from the current form data,
        // once this fragment has shown it (one restored after a turn has no box yet).
        if (activity.boxViewModel != null && activity.formViewModel != null && !activity.boxViewModel.firstStart && box != null)
            updateAdapter(activity.formViewModel.getLiveData().getValue());
        // Hides the loading indicator that closeFormForSplitScreen may have shown.
        progressForm.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener goes also when closeForm(true) has already dropped the form view model.
        if (currentService != null) currentService.unregisterTransactionListener(this);
        if (activity != null && activity.formViewModel != null && activity.boxViewModel != null) {
            // Drops any observers registered with this fragment as owner, so a destroyed view gets
            // no further form updates.
            activity.formViewModel.getLiveData().removeObservers(this);
            // The session listener was added in updateFormData; removing it stops
            // onBaseElementChanged from reaching a fragment without a view.
            if (activity.formViewModel.getFormEditSession() != null) activity.formViewModel.getFormEditSession().removeSessionListener(this);

            // On full screen the box list comes back with its own title and subtitle.
            if (activity.boxViewModel.isFullScreen) {
                activity.tabLayout.setVisibility(activity.boxViewModel.showMapFeature ? View.VISIBLE : View.GONE);
                activity.updateToolBarTextViews(activity.boxViewModel.boxTitle, activity.boxViewModel.boxSubTitle);
            }
        }
    }

    /**
     * Builds the menu for the current state: the summary toggle, the choice Done or Delete item
     * plus search, or the form or box actions together with the floating button.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is rebuilt only once a form is loaded and a sheet adapter exists; before that
        // it is left untouched.
        if (activity.formViewModel != null &&
                activity.formViewModel.getLiveData().getValue() != null &&
                activity.formViewModel.adapter != null) {
            // Cleared first because the menu is built from scratch for the current state on every
            // call.
            menu.clear();
            Form form = activity.formViewModel.getLiveData().getValue();
            List<QuickMenuItem> quickMenuItemList = new ArrayList<>();

            // In summary mode only the summary toggle is offered, and the form or box actions and
            // the floating button are not rebuilt.
            if (activity.formViewModel.summaryState != FormSummaryFactory.FormSummaryState.NONE) {
                FormSummaryFactory.FormSummaryState action = activity.formViewModel.summaryState.getOppositeState();
                // Fixed negative ids mark built-in items that onOptionsItemSelected handles before
                // the action lookup. LONG_ID switches to the long summary and SHORT_ID to the short one.
                // The button always offers the opposite of the current state.
                MenuItem actionButton = menu.add(box.getBoxid().hashCode(), action == FormSummaryFactory.FormSummaryState.LONG ? FormActivity.LONG_ID : FormActivity.SHORT_ID, 1, action.getActionTitle());
                actionButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                actionButton.setOnMenuItemClickListener(menuItem -> onOptionsItemSelected(actionButton));

            } else {
                if (activity.choiceViewModel == null) {
                    // Form actions take precedence: box actions are listed only when the form
                    // defines none.
                    if (!form.getActions().isEmpty())
                        quickMenuItemList = onCreateFormActionsMenu(menu, form);
                    else if (box != null)
                        quickMenuItemList = onCreateBoxActionsMenu(menu, box);

                    // Only a non-empty quick item list creates or updates the floating button; an
                    // empty list leaves an existing button as it is.
                    if (!quickMenuItemList.isEmpty()) {
                        activity.formViewModel.adapter.setHasFloatingButton(true);

                        // The button is created once per fragment instance and added to the root
                        // view; later rebuilds only swap its items.
                        if (easysquareFloatingActionButton == null) {
                            easysquareFloatingActionButton = new EasysquareFloatingActionButton(activity);
                            easysquareFloatingActionButton.setQuickMenuItems(quickMenuItemList);
                            easysquareFloatingActionButton.setFloatingActionButtonClickedListener(this);
                            ViewGroup parentView = (ViewGroup) getView();
                            if (parentView != null) parentView.addView(easysquareFloatingActionButton);
                        } else {
                            easysquareFloatingActionButton.setQuickMenuItems(quickMenuItemList);
                        }

                    }
                } else {
                    // A multiple-choice field shows Done (READY_ID), which confirms. A single-choice
                    // field shows Delete (DELETE_ID), which clears the selection.
                    MenuItem actionButton = menu.add(box.getBoxid().hashCode(), activity.choiceViewModel.isMultipleChoiceField() ? FormActivity.READY_ID : FormActivity.DELETE_ID, 2, activity.choiceViewModel.isMultipleChoiceField() ? R.string.choice_menutitledone : R.string.choice_menutitledelete);
                    actionButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionButton.setOnMenuItemClickListener(menuItem -> onOptionsItemSelected(actionButton));

                    // The search item is added only when the choice view model asks for it.
                    if (activity.choiceViewModel.showSearchIcon()) {
                        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
                        final SearchView choicesSearchView = new SearchView(activity);
                        if (searchManager != null) {
                            choicesSearchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
                        }
                        // Both a submit and each text change filter the choices: searchChoices
                        // narrows the model's current list, which is pushed into the choice
                        // adapter and redrawn. Returning false leaves the SearchView's own
                        // handling in place.
                        choicesSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextSubmit(String query) {
                                if (activity.choiceViewModel != null) {
                                    activity.choiceViewModel.searchChoices(query);
                                    activity.choiceViewModel.choiceAdapter.setChoiceList(activity.choiceViewModel.getCurrentChoiceList());
                                    activity.choiceViewModel.choiceAdapter.notifyDataSetChanged();
                                }
                                return false;
                            }

                            @Override
                            public boolean onQueryTextChange(String newText) {
                                if (activity.choiceViewModel != null) {
                                    activity.choiceViewModel.searchChoices(newText);
                                    activity.choiceViewModel.choiceAdapter.setChoiceList(activity.choiceViewModel.getCurrentChoiceList());
                                    activity.choiceViewModel.choiceAdapter.notifyDataSetChanged();
                                }
                                return false;
                            }
                        });
                        // change search view text color
                        View searchPlate = choicesSearchView.findViewById(choicesSearchView.getContext().getResources()
                                .getIdentifier("android:id/search_plate", null, null));
                        // The search text and hint are tinted with the on-primary color. The
                        // framework ids are looked up at runtime, so each lookup may return null
                        // and is checked before use.
                        int searchViewColor = getResources().getColor(R.color.color_on_primary);

                        if (searchPlate != null) {
                            TextView searchText = searchPlate.findViewById(searchPlate.getContext().getResources()
                                    .getIdentifier("android:id/search_src_text", null, null));
                            if (searchText != null) {
                                searchText.setTextColor(searchViewColor);
                                searchText.setHintTextColor(searchViewColor);
                            }
                        }

                        // Order 1 puts the search item ahead of the Done or Delete item, which
                        // uses order 2.
                        MenuItem searchButton = menu.add(box.getBoxid().hashCode(), FormActivity.SEARCH_ID, 1, "");
                        searchButton.setActionView(choicesSearchView);
                        searchButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        Drawable searchIcon = getResources().getDrawable(R.drawable.ic_search_white);
                        // mutate gives this drawable its own state, so the color filter does not
                        // tint other users of the same icon resource.
                        searchIcon.mutate();
                        searchIcon.setColorFilter(searchViewColor, PorterDuff.Mode.MULTIPLY);
                        searchButton.setIcon(searchIcon);
                        // Expanding opens the text field and collapsing iconifies it again;
                        // returning true lets the expand or collapse proceed.
                        searchButton.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                            @Override
                            public boolean onMenuItemActionExpand(@NonNull MenuItem item) {
                                choicesSearchView.setIconified(false);
                                return true;
                            }

                            @Override
                            public boolean onMenuItemActionCollapse(@NonNull MenuItem item) {
                                choicesSearchView.setIconified(true);
                                return true;
                            }
                        });
                        // A tap on the action view goes through onOptionsItemSelected, whose
                        // SEARCH_ID case expands the search view.
                        searchButton.getActionView().setOnClickListener(v -> onOptionsItemSelected(searchButton));
                    }
                }
            }
        }
    }

    /**
     * Adds each box action marked for the menu as an overflow item, with the hash of its action id
     * as the item id. Actions marked for quick access are collected as floating button items under
     * the same hash. Actions with a null id are skipped in both cases. All box actions are then
     * registered with the session's action executor.
     */
    private List<QuickMenuItem> onCreateBoxActionsMenu(Menu menu, Box box) {
        List<QuickMenuItem> quickMenuItemList = new ArrayList<>();

        for (Action action : box.getActions())
            if (action.isIncludeInMenu() && action.getId() != null) {
                // The group id is the box id hash and the order is the list index plus one, so the
                // first action gets order 1; indexOf returns the first equal action.
                MenuItem actionButton = menu.add(box.getBoxid().hashCode(), action.getId().hashCode(), box.getActions().indexOf(action) + 1, action.getTitle());
                actionButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                actionButton.setOnMenuItemClickListener(menuItem -> onOptionsItemSelected(actionButton));
                if (action.getIncludeInQuick() && action.getId() != null) {
                    QuickMenuItem quickMenuItem = new QuickMenuItem();
                    quickMenuItem.setQuickMenuItemIcon(action.getIcon());
                    quickMenuItem.setQuickMenuItemTitle(action.getTitle());
                    quickMenuItem.setItemID(action.getId().hashCode());
                    quickMenuItemList.add(quickMenuItem);
                }
            } else {
                if (action.getIncludeInQuick() && action.getId() != null) {
                    QuickMenuItem quickMenuItem = new QuickMenuItem();
                    quickMenuItem.setQuickMenuItemIcon(action.getIcon());
                    quickMenuItem.setQuickMenuItemTitle(action.getTitle());
                    quickMenuItem.setItemID(action.getId().hashCode());
                    quickMenuItemList.add(quickMenuItem);
                }
            }

        // Registers the box actions with the executor that onActionButtonClick later queries by id
        // hash.
        if (activity.formViewModel.getFormEditSession() != null)
            activity.formViewModel.getFormEditSession().actionExecutor().addActions(box.getActions());

        return quickMenuItemList;
    }

    /**
     * Works like the box version but for form actions. Menu items use the form id hash as their
     * group and need a non-null form id, while quick items need only a non-null action id. One
     * action can appear in both the menu and the quick list.
     */
    private List<QuickMenuItem> onCreateFormActionsMenu(Menu menu, Form form) {
        List<QuickMenuItem> quickMenuItemList = new ArrayList<>();
        for (Action action : form.getActions()) {
            if (action.isIncludeInMenu() && form.getId() != null && action.getId() != null) {
                MenuItem actionButton = menu.add(form.getId().hashCode(), action.getId().hashCode(), form.getActions().indexOf(action) + 1, action.getTitle());
                actionButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                actionButton.setOnMenuItemClickListener(menuItem -> onOptionsItemSelected(actionButton));
            }
            if (action.getIncludeInQuick() && action.getId() != null) {
                QuickMenuItem quickMenuItem = new QuickMenuItem();
                quickMenuItem.setQuickMenuItemIcon(action.getIcon());
                quickMenuItem.setQuickMenuItemTitle(action.getTitle());
                quickMenuItem.setItemID(action.getId().hashCode());
                quickMenuItemList.add(quickMenuItem);
            }
        }
        // Registers the form actions with the same executor that onActionButtonClick queries by id
        // hash.
        if (activity.formViewModel.getFormEditSession() != null)
            activity.formViewModel.getFormEditSession().actionExecutor().addActions(form.getActions());
        return quickMenuItemList;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case FormActivity.READY_ID: // confirm multiple choice
                backToLastSheet();
                return true;
            case FormActivity.DELETE_ID: // delete single choice selection
                // Clears the selection before leaving, so the single-choice field ends up empty.
                activity.choiceViewModel.deselectAllChoices();
                backToLastSheet();
                return true;
            case FormActivity.SEARCH_ID: // choice filter
                ((SearchView) item.getActionView()).onActionViewExpanded();
                return true;
            case FormActivity.SHORT_ID: // short summary
                // Switching the summary state re-renders the current level. createSections and
                // showSheet read the new state, and the rebuilt menu then offers the opposite
                // toggle.
                activity.formViewModel.summaryState = FormSummaryFactory.FormSummaryState.SHORT;
                updateAdapter(activity.formViewModel.getLiveData().getValue());
                return true;
            case FormActivity.LONG_ID: // long summary
                activity.formViewModel.summaryState = FormSummaryFactory.FormSummaryState.LONG;
                updateAdapter(activity.formViewModel.getLiveData().getValue());
                return true;
            default:
                // Any other id is treated as an action id hash. Handled here, it must not be
                // dispatched a second time.
                if (activity.formViewModel.getFormEditSession() != null) {
                    onActionButtonClick(item.getItemId());
                    return true;
                }
        }
        // Reached only from the default case when there is no edit session.
        return super.onOptionsItemSelected(item);
    }

    // Display the information of a form. If the user is navigating to a sub-element of a form, animation is attached.
    void updateFormData(boolean entering, boolean animate) {
        // Hides the loading indicator first; a sheet or choice list follows once all inputs are
        // present.
        if (progressForm != null) progressForm.setVisibility(View.GONE);
        Form form = activity.formViewModel.getLiveData().getValue();
        // The box is refreshed on every call, so later steps and onResume see the current box.
        box = activity.boxViewModel.getLiveData().getValue();

        // Nothing is drawn until the list, form, box and edit session all exist; the load callback
        // at the end still fires.
        if (rvForm != null && form != null && box != null && activity.formViewModel.getFormEditSession() != null) {

            // Registers for element changes, which onBaseElementChanged turns into a re-render of
            // the current level.
            activity.formViewModel.getFormEditSession().addSessionListener(this);
            // A form belongs to the box when the box lists it or when it is the box's filter form.
            activity.formViewModel.isFormInBox = box.contains(activity.formViewModel.formID) || activity.formViewModel.formID.equals(box.getFilterFormId());
            // On first start, a form outside the box is refused unless the check was turned off,
            // as onTransactionFinished does before opening a linked form on a tablet. The dialog
            // then closes the form and leaves the box, and returning here also skips the load
            // callback.
            if (activity.boxViewModel.firstStart && !activity.formViewModel.isFormInBox && !activity.boxViewModel.disableBoxCheck) {
                activity.boxViewModel.removeSelection();
                activity.showBasicDialog((dialog, which) -> {
                    dialog.dismiss();
                    closeForm(true);
                }, R.string.form_errorform);

                return;
            }

            // Entering the top level of a full-screen form is not animated; any deeper step, or
            // any return, animates when animate is set. Example: full screen, entering, empty
            // subElementList leads straight to updateAdapter.
            if (animate && (!activity.boxViewModel.isFullScreen || !entering || !activity.formViewModel.subElementList.isEmpty())) {

                // Going deeper slides the list out to the left and the new content in from the
                // right. Returning, or entering the top level on a split screen, uses the opposite
                // direction.
                Animation out = (entering && !activity.formViewModel.subElementList.isEmpty()) ? slideOutLeft : slideOutRight;
                final Animation in = (entering && !activity.formViewModel.subElementList.isEmpty()) ? slideInRight : slideInLeft;

                // Attach an animation listener to the slide out animation. Then we update the data and start the slide in animation.
                Animation.AnimationListener listenerOut = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The slide-in starts only after the slide-out ends, so the content is
                        // swapped while it is off screen.
                        rvForm.startAnimation(in);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                };

                // Attach an animation listener to the slide in animation. Then we update data in the adapter while the animation is running.
                Animation.AnimationListener listenerIn = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The adapter is updated as the new content starts moving in, so the old
                        // rows are not shown again.
                        updateAdapter(form);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                };

                // The shared animation objects get fresh listeners on each call, replacing those
                // from the previous navigation step.
                out.setAnimationListener(listenerOut);
                in.setAnimationListener(listenerIn);

                // On a split screen, the activity's flfContainer is slid out and hidden when the
                // first sub level opens, and slid back in on returning to the top level.
                if(!activity.boxViewModel.isFullScreen && activity.flfContainer != null) {
                    int subSize = activity.formViewModel.subElementList.size();

                    if (subSize != 0) {
                        // Only the step from the top level to the first sub level hides the
                        // container; deeper levels leave it gone.
                        if (subSize == 1 && activity.flfContainer.getVisibility() == View.VISIBLE) {
                            Animation flfOutAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left_translate);
                            flfOutAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The container becomes GONE only after sliding out, so it
                                    // stays drawn while it moves.
                                    activity.flfContainer.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            activity.flfContainer.startAnimation(flfOutAnim);
                        }
                    } else if (subSize == 0){
                        // The container slides back only when it is not visible. It is made
                        // visible as the animation starts, so it is drawn while moving in.
                        if (activity.flfContainer.getVisibility() != View.VISIBLE) {
                            Animation flfInAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left_translate);
                            flfInAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    activity.flfContainer.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            activity.flfContainer.startAnimation(flfInAnim);
                        }
                    }
                }

                // Starts the chain: slide out, then slide in together with the adapter update.
                rvForm.startAnimation(out);
            } else {
                updateAdapter(form);
            }
        }

        // Tells the box screen that loading has finished, including when the guard above skipped
        // drawing.
        if (activity.boxViewModel.callBack != null) activity.boxViewModel.callBack.onFormLoadFinished();
    }

    /**
     * Resolves what the list should show: the top sheet, the last entered sub element, or, while
     * nested choices are open, the last sub element together with the last choice in
     * choiceNavList. It sets the toolbar title and subtitle, shows a sheet or a choice list, then
     * has the menu rebuilt and the activity view refreshed. It does nothing without an edit
     * session.
     */
    private void updateAdapter(Form form) {
        if (activity.formViewModel.getFormEditSession() != null) {
            // A form that belongs to the box and whose head is marked readonly locks its whole
            // sheet; formHead is null when the box has no head for the form.
            FormHead formHead = box.getFormHead(activity.formViewModel.formID);
            if (activity.formViewModel.isFormInBox && formHead != null && formHead.getType().equals("readonly")) {
                form.getSheet().setIsLockedByField(true);
            }

            activity.formViewModel.currentParent = form.getSheet();
            String title = activity.formViewModel.currentParent.getTitle();
            Choice choice = null;
            String subTitle = "";

            // While nested choices are open, the title becomes the field's title and the subtitle
            // the current choice's title. Example: subElementList [s1, f2] and choiceNavList [c1,
            // c2] show field f2 at the level of choice c2.
            if (!activity.formViewModel.choiceNavList.isEmpty()) {
                int sheetIndex = activity.formViewModel.subElementList.size() - 1;
                activity.formViewModel.currentParent = activity.formViewModel.getFormEditSession().getFormElementWithUUID(activity.formViewModel.subElementList.get(sheetIndex));
                int index = activity.formViewModel.choiceNavList.size() - 1;
                choice = activity.formViewModel.getFormEditSession().getChoiceWithUUID(activity.formViewModel.choiceNavList.get(index));

                title = activity.formViewModel.currentParent.getTitle();
                subTitle = choice.getTitle();
            } else {
                // Without choice navigation the title stays the sheet title, and the subtitle
                // names the open sub element or stays empty on the top level.
                if (!activity.formViewModel.subElementList.isEmpty()) {
                    int index = activity.formViewModel.subElementList.size() - 1;
                    activity.formViewModel.currentParent = activity.formViewModel.getFormEditSession().getFormElementWithUUID(activity.formViewModel.subElementList.get(index));
                    subTitle = activity.formViewModel.currentParent.getTitle();
                }
            }

            activity.updateToolBarTextViews(title, subTitle);

            // Returning to a sheet drops the choice view model, which onCreateOptionsMenu reads to
            // choose between sheet actions and choice items, and dismisses an open popover.
            if (activity.formViewModel.currentParent instanceof Sheet) {
                activity.choiceViewModel = null;
                if (choiceListFragment != null && choiceListFragment.isAdded())
                    choiceListFragment.dismiss();

                showSheet((Sheet) activity.formViewModel.currentParent);
            } else if (activity.formViewModel.currentParent instanceof ChoiceField) {
                // Element types other than sheets and choice fields are not rendered here.
                showChoiceField((ChoiceField) activity.formViewModel.currentParent, choice);
            }
            // Rebuilds the options menu for the state just shown.
            activity.invalidateOptionsMenu();
            activity.initView(null);
        }
    }

    /**
     * Builds a fresh choice view model and adapter for the field at the current choice level. A
     * popover field on a split screen is shown in a ChoiceListFragment; otherwise the choices
     * replace the form list inline with a linear layout.
     */
    private void showChoiceField(ChoiceField choiceField, Choice currentChoice) {
        activity.choiceViewModel = new ChoiceViewModel(choiceField, currentChoice, activity.formViewModel.getFormEditSession());
        activity.choiceViewModel.choiceAdapter = new ChoiceListAdapter(activity.choiceViewModel.getCurrentChoiceList(), activity.choiceViewModel, false, choiceListener);

        if (choiceField.isInPopover() && !activity.boxViewModel.isFullScreen) {
            FragmentTransaction fragmentTransaction = (getFragmentManager() != null) ? getFragmentManager().beginTransaction() : null;
            Fragment fragment = (getFragmentManager() != null) ? getFragmentManager().findFragmentByTag("clf") : null;

            // An existing popover found under its tag is only refreshed, so a nested choice level
            // reuses the open dialog. Without a fragment manager nothing is shown.
            if (fragmentTransaction != null && fragment instanceof ChoiceListFragment) {
                ((ChoiceListFragment) fragment).updateAdapter();
            } else {
                if (fragmentTransaction != null) {
                    choiceListFragment = new ChoiceListFragment(this);
                    choiceListFragment.show(fragmentTransaction, "clf");
                }
            }
        } else {
            try {
                // This replaces the grid layout manager; showSheet checks for a GridLayoutManager
                // and sets one again when it comes back to a sheet.
                rvForm.setLayoutManager(new LinearLayoutManager(activity));
                rvForm.setAdapter(activity.choiceViewModel.choiceAdapter);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    /*
     * Shows the sections of a sheet in the grid list.
     * */
    private void showSheet(Sheet sheet) {
        // Any failure while building or attaching the sheet is logged, and the remaining steps are
        // skipped.
        try {
            // Summary mode shows the sheet locked.
            if (activity.formViewModel.summaryState != FormSummaryFactory.FormSummaryState.NONE)
                sheet.setIsLockedByField(true);

            // createSections also refills the span and separator lists that the layout manager and
            // dividers use below.
            ArrayList<Field> fieldList = createSections(sheet);

            if (!(rvForm.getLayoutManager() instanceof GridLayoutManager)) {
                // A 12-column grid: each entry spans its adjusted width from the adapter, and
                // spans of zero or less, or of 12 or more, take the whole row.
                GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 12);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        int span = activity.formViewModel.adapter.getSpan(position);
                        return (span <= 0 || span >= 12) ? 12 : span;
                    }
                });
                rvForm.setLayoutManager(layoutManager);
            }

            // Two item decorations mean this view was already set up by the else branch below: the
            // top divider sits at index 0 and the left one at index 1, and only their lists are
            // handed over again.
            if (activity.formViewModel.adapter != null && rvForm.getItemDecorationCount() >= 2) {
                RecyclerView.ItemDecoration topDecoration = rvForm.getItemDecorationAt(0);
                RecyclerView.ItemDecoration leftDecoration = rvForm.getItemDecorationAt(1);
                if (topDecoration instanceof CustomizableDivider && leftDecoration instanceof CustomizableDivider) {
                    CustomizableDivider topDivider = (CustomizableDivider) topDecoration;
                    CustomizableDivider leftDivider = (CustomizableDivider) leftDecoration;

                    topDivider.setSeparatorList(activity.formViewModel.topSeparatorList);
                    leftDivider.setSeparatorList(activity.formViewModel.leftSeparatorList);
                }

                // The adapter receives the current session id and the freshly adjusted span list.
                activity.formViewModel.adapter.setSessionId(activity.formViewModel.getSessionID());
                activity.formViewModel.adapter.updateSpanList(activity.formViewModel.spanList);

                // Chat sheets get a new chat adapter each time, and both separator lists are
                // emptied; a sheet shown after a chat sheet gets the grid adapter back.
                if (sheet.isChat()) setChatSheetRecyclerViewAdapter(fieldList);
                else if (activity.formViewModel.adapter instanceof ChatSheetRecyclerViewAdapter)
                    activity.formViewModel.adapter = new SheetRecyclerViewAdapter(fieldList, activity.formViewModel.spanList, formElementControllerFactory, activity.formViewModel.getSessionID());

                // Every branch ends with the adapter holding the new field list.
                activity.formViewModel.adapter.updateFieldList(fieldList);

                // Reattaches the sheet adapter when the list still holds another adapter, for
                // example the choice list adapter set in showChoiceField or the previous sheet's.
                if(rvForm.getAdapter() != activity.formViewModel.adapter)
                    rvForm.setAdapter(activity.formViewModel.adapter);
            } else {
                // A new view gets a new adapter: one kept in the view model holds an earlier
                // form's fields and session.
                if (sheet.isChat()) setChatSheetRecyclerViewAdapter(fieldList);
                else
                    activity.formViewModel.adapter = new SheetRecyclerViewAdapter(fieldList, activity.formViewModel.spanList, formElementControllerFactory, activity.formViewModel.getSessionID());

                // The dividers are added once per view, top first and then left; the reuse branch
                // above depends on this order.
                CustomizableDivider topDivider = new CustomizableDivider(rvForm.getContext(), activity.formViewModel.topSeparatorList, CustomizableDivider.TOP);
                CustomizableDivider leftDivider = new CustomizableDivider(rvForm.getContext(), activity.formViewModel.leftSeparatorList, CustomizableDivider.LEFT);

                rvForm.addItemDecoration(topDivider);
                rvForm.addItemDecoration(leftDivider);
                rvForm.setAdapter(activity.formViewModel.adapter);
            }

            // A pending scroll target is used once: the list scrolls to its position 100 pixels
            // below the top, or to the first row when the UUID is not found.
            if (activity.formViewModel.scrollToUUID != null) {
                int itemPosition = activity.formViewModel.adapter.getPosition(activity.formViewModel.scrollToUUID);
                if (rvForm.getLayoutManager() instanceof GridLayoutManager)
                    ((GridLayoutManager) rvForm.getLayoutManager()).scrollToPositionWithOffset((itemPosition == -1) ? 0 : itemPosition, 100);
                activity.formViewModel.scrollToUUID = null;
            } else {
                // Chat sheets that ask for it open at their last entry; other sheets scroll to the
                // top.
                if(sheet.isChat() && sheet.shouldScrollToBottom())
                    rvForm.smoothScrollToPosition(activity.formViewModel.adapter.getItemCount() - 1);
                else
                    rvForm.smoothScrollToPosition(0);
            }

        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    /**
     * Empties both separator lists before the chat adapter replaces the current adapter in the
     * view model.
     */
    private void setChatSheetRecyclerViewAdapter(ArrayList<Field> fieldList) {
        activity.formViewModel.topSeparatorList.clear();
        activity.formViewModel.leftSeparatorList.clear();
        activity.formViewModel.adapter = new ChatSheetRecyclerViewAdapter(fieldList, activity.formViewModel.spanList, formElementControllerFactory, activity.formViewModel.getSessionID());
    }

    /**
     * Empties the form list and shows the loading indicator, keeping the fragment in place for the
     * next form on a split screen.
     */
    void closeFormForSplitScreen() {
        if (rvForm != null) {
            rvForm.setAdapter(null);
            rvForm.requestLayout();
            progressForm.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the box selection, empties the list and reloads the box list, passing the current
     * connectivity. With leaveBox on a full-screen box, the form view model is also dropped and
     * Back is triggered.
     */
    private void closeForm(boolean leaveBox) {
        activity.boxViewModel.removeSelection();
        closeFormForSplitScreen();
        activity.boxViewModel.startBoxListCall(activity.mainViewModel.hasConnectivity());

        if (activity.boxViewModel.isFullScreen && leaveBox) {
            // As after Back, the form is loaded again when its row is tapped once more.
            activity.formViewModel.formID = "";
            activity.formViewModel = null;
            activity.onBackPressed();
        }
    }

    /**
     * Click handler for choice rows; each row's tag holds its Choice.
     */
    private final View.OnClickListener choiceListener = v -> {
        Choice choice = (Choice) v.getTag();
        // A leaf choice is selected. A single-choice field returns to the sheet at once, while a
        // multiple-choice field stays open until Done.
        if (choice.isLeafNode()) {
            activity.choiceViewModel.selectChoiceInModel(choice);
            if (!activity.choiceViewModel.isMultipleChoiceField()) backToLastSheet();
        } else {
            // A choice with children is entered by pushing its UUID; the step animates except
            // inside a split-screen popover.
            activity.formViewModel.choiceNavList.add(choice.getUuid());
            updateFormData(true, !activity.choiceViewModel.getChoiceField().isInPopover() || activity.boxViewModel.isFullScreen);
        }
    };

    /**
     * Leaves the choice list: it clears the choice path, removes the field from subElementList and
     * drops the choice view model. A popover is dismissed and the sheet redrawn without animation,
     * while an inline list slides back. Nothing happens when no choice list is open.
     */
    public void backToLastSheet() {
        if (activity.choiceViewModel != null) {
            activity.formViewModel.choiceNavList.clear();
            activity.formViewModel.subElementList.remove(activity.choiceViewModel.getChoiceField().getUuid());
            activity.choiceViewModel = null;

            if (choiceListFragment != null && choiceListFragment.isAdded()) {
                choiceListFragment.dismiss();
                choiceListFragment = null;
                updateFormData(false, false);
            } else {
                updateFormData(false, true);
            }
        }
    }

    // Builds the list of section headers, fields and section bodies shown for the sheet and fills the span and separator lists.
    private ArrayList<Field> createSections(Sheet sheet) {
        // Separators and spans are rebuilt from scratch on every call, since the span loop
        // indexes spanList in step with fieldList.
        activity.formViewModel.topSeparatorList.clear();
        activity.formViewModel.leftSeparatorList.clear();
        activity.formViewModel.spanList.clear();
        ArrayList<Field> fieldList = new ArrayList<>();
        // The flag is set on FormElement itself, so it holds for every element while this sheet is
        // built.
        FormElement.isSummary = activity.formViewModel.summaryState != FormSummaryFactory.FormSummaryState.NONE;
        // Loop through each section
        for (int s = 0; s < sheet.getSections().size(); s++) {
            Section section = sheet.getSections().get(s);
            // Hidden sections are skipped, and on chat sheets so are sections without children.
            if (section.isVisible() && (!sheet.isChat() || !section.getSubElements().isEmpty())) {
                // A short summary keeps only filled-out sections and those with print visibility;
                // the long summary and normal mode keep every visible section.
                if (activity.formViewModel.summaryState != FormSummaryFactory.FormSummaryState.SHORT || section.isFilledOut() || section.getVisibility() == FormElement.Visibility.PRINT) {
                    // The section object itself becomes the header entry, always at full width.
                    section.setSectionHeader(true);
                    section.setIsLockedByField(false);
                    fieldList.add(section);
                    activity.formViewModel.spanList.add(12);

                    if (!section.getSubElements().isEmpty()) { // add all children of the section into the list and add their span if they are visible
                        for (int f = 0; f < section.getSubElements().size(); f++) {
                            Field field = section.getSubElements().get(f);
                            // Locks from earlier builds are reset here, then set again by the
                            // rules below.
                            field.setIsLockedByField(false);
                            field.setShowInvalidIcon(activity.formViewModel.getFormEditSession().isShowInValidIcon());
                            if (field.isVisible()) {

                                // This reads as: the field's own top separator, or the section's
                                // top separator on the first child. f counts all children, so when
                                // the first child is hidden the section's separator is not added.
                                if (field.hasTopSeparator() || f == 0 && section.hasTopSeparator())
                                    activity.formViewModel.topSeparatorList.add(field.getUuid());

                                if (field.hasLeftSeparator())
                                    activity.formViewModel.leftSeparatorList.add(field.getUuid());

                                // A non-editable sheet, or a filled-out auto-lock check box or
                                // signature, locks every entry already listed, from earlier
                                // sections too, except buttons. Example: header, text field, then
                                // a filled auto-lock signature locks the header and the text
                                // field. The signature itself and later fields stay unlocked
                                // unless the sheet is not editable.
                                if (!sheet.isEditable() || (field.isAutoLock() && (field instanceof CheckBoxField || field instanceof SignatureField) && field.isFilledOut())) {
                                    for (Field listedField : fieldList)
                                        listedField.setIsLockedByField(!(listedField instanceof ButtonField));

                                    if (!sheet.isEditable())
                                        field.setIsLockedByField(!(field instanceof ButtonField));
                                }
                                // The span can differ between phone and tablet; the raw value is
                                // adjusted in the loop below.
                                activity.formViewModel.spanList.add(field.getSpan(EasysquareApplication.getInstance().isTablet()));
                                fieldList.add(field);
                            }
                        }
                    }

                    // A copy of the section follows its fields as the body entry, linked to its
                    // header by UUID and always at full width.
                    Section bodySection = new Section(section);
                    bodySection.setSectionHeader(false);
                    bodySection.setSectionHeaderUuid(section.getUuid());
                    // The section's bottom separator is drawn as a top separator on the body
                    // entry, and only when some child is visible.
                    if (section.hasBottomSeparator() && section.hasVisibleChild())
                        activity.formViewModel.topSeparatorList.add(bodySection.getUuid());

                    activity.formViewModel.spanList.add(12);
                    fieldList.add(bodySection);
                }
            }
        }

        // Loop through the span List and adjust their span so they can fill up the entire grid of a row.
        int maxSpan = 12;
        // Width already used in the current row of 12 columns.
        int currentWidth = 0;

        // Each span is first set to 12 when it is zero or less, or 12 or more. An entry keeps its
        // width when it and the next entry both fit in what is left of the row; otherwise it takes
        // the rest of the row, which closes it. Example: [12, 4, 6, 12] becomes 12 (12 + 4 does
        // not fit), 4 (4 + 6 fits in 12), 8 (6 + 12 exceeds the remaining 8, so it stretches to
        // 8), and 12 (last entry).
        for (int i = 0; i < activity.formViewModel.spanList.size(); i++) {
            int width = activity.formViewModel.spanList.get(i);

            if (width <= 0 || width >= maxSpan) {
                width = maxSpan;
            }

            int nextWidth = 0;
            if((i+1) < activity.formViewModel.spanList.size())
                nextWidth = activity.formViewModel.spanList.get(i+1);

            int remainder = maxSpan - currentWidth;

            // A next width of zero, as after the last entry, also closes the row.
            if((width + nextWidth) <= remainder && nextWidth != 0) {
                currentWidth += width;
            }else {
                width = remainder;
                currentWidth = 0;
            }

            activity.formViewModel.spanList.set(i, width);
        }

        return fieldList;
    }

    /**
     * Entry point for floating button and overflow menu clicks. The id is the hash of an action
     * id, resolved through the session's executor; an unknown hash shows an error dialog.
     */
    @Override
    public void onActionButtonClick(int menuId) {
        if (activity.formViewModel.getFormEditSession() != null) {
            ActionExecutor actionExecutor = activity.formViewModel.getFormEditSession().actionExecutor();
            Action action = actionExecutor.getActionWithIdHash(menuId);
            if (action != null) processAction(actionExecutor, action, false);
            else
                activity.showBasicDialog((dialog, which) -> dialog.dismiss(), R.string.form_errorvalid2);
        }
    }

    /**
     * The executor decides the next step. On a confirmation request the dialog's confirm button
     * runs this method again with isConfirmed set to true; on a wait request a waiting dialog is
     * shown. Other responses need nothing here.
     */
    private void processAction(ActionExecutor actionExecutor, Action action, boolean isConfirmed) {
        ActionExecutor.ActionResponse response = actionExecutor.processAction(action, isConfirmed);

        if (response.equals(ActionExecutor.ActionResponse.CONFIRMATION_DIALOG_REQUESTED))
            DialogManager.showConfirmationDialog(activity, action.getConfirmation(), (dialog, which) ->
                            processAction(actionExecutor, action, true),
                    (dialog, which) -> dialog.dismiss());

        if (response.equals(ActionExecutor.ActionResponse.WAIT_FOR_SERVER_DIALOG_REQUESTED))
            DialogManager.showWaitingForServerDialog(activity);

    }

    @Override
    public void onError(TransactionInfo response, String errorInfo) {
        if (activity != null) {
            activity.showBasicDialog((dialog, which) -> dialog.dismiss(), errorInfo);
        }
    }

    @Override
    public void onTransactionFinished(TransactionInfo response, String link, String linkCookie) {

        try {
            // Only transactions from this form's edit session are handled, and handling stops once
            // the form view model is gone.
            if (activity.formViewModel == null || !Objects.equals(response.sessionId, activity.formViewModel.getFormEditSession().getSessionId()))
                return;

            // Dismisses any dialog currently shown through DialogManager.
            DialogManager.dismissShowDialog();

            EsqService service = null;

            Intent intent = null;
            Uri uri = null;

            // The service's xu class is passed to link parsing; it is null without an account or
            // service.
            ESQAccount acc = activity.mainViewModel.getAccountManager().getCurrentAccount();
            if(acc != null)
                service = acc.getService(activity.boxViewModel.serviceID);

            if(link != null) {
                String serviceXuClass = (service != null) ? service.getXuClass() : null;
                intent = ESQLinkUtil.getNavigationIntent(link, serviceXuClass);
                uri = ESQLinkUtil.getUri(link, serviceXuClass);
            }

            // A link with a known navigation type closes the form without leaving the box and then
            // navigates. An unknown type, or no link, closes the form and, on a full-screen box,
            // leaves it.
            if ((uri != null)) {
                if (ESQLinkUtil.getLinkNavigationType(uri) != ESQLinkUtil.LinkNavigationType.unknown) {

                    if(isAdded()) closeForm(false);

                    if (ESQLinkUtil.getLinkNavigationType(uri) == ESQLinkUtil.LinkNavigationType.openform) {
                        String formHeadId = uri.getQueryParameter("id");
                        if (formHeadId != null) {
                            // The linked form is opened one second later. On a split-screen tablet
                            // whose box holds the form, it opens in place with the box check
                            // turned off. Otherwise a new form activity is started with a
                            // deep-link URI for this service and box.
                            new Handler().postDelayed(() -> {

                                if (EasysquareApplication.getInstance().isTablet() && !activity.boxViewModel.isFullScreen && activity.boxViewModel.containsForm(formHeadId)) {
                                    activity.boxViewModel.disableBoxCheck = true;
                                    activity.onFormHeadClicked(formHeadId, activity.boxViewModel.isQuickMarked, true);

                                } else {
                                    Uri formUri = DeepLinkURIParser.createURI(activity.boxViewModel.serviceID, activity.boxViewModel.boxID, null, formHeadId, "deeplink");
                                    Intent formActivityIntent = IntentUtils.getFormActivityIntent(activity.boxViewModel.serviceID, activity.boxViewModel.boxID, false, true, formUri);

                                    // From the messages box, this fragment is removed, the back
                                    // stack is popped and the activity's edit session is reset
                                    // before the new activity starts.
                                    if(activity.formViewModel.getBoxID() != null && activity.formViewModel.getBoxID().equals("ESQ_MESSAGES")){
                                        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(FormFragment.TAG);
                                        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                                        if (f != null) {
                                            fragmentTransaction.remove(f);
                                            fragmentTransaction.commit();
                                            activity.getSupportFragmentManager().popBackStack();
                                            activity.getEditSession().reset();
                                        }
                                    }
                                    activity.startActivityForwardAnimation(formActivityIntent);
                                }
                            }, 1000);
                        }
                    } else if(intent != null){
                        // Other known link types start the intent built from the link, when there
                        // is one.
                        startActivity(intent);
                    }
                } else {
                    if(isAdded()) closeForm(true);
                }
            } else {
                if (isAdded()) closeForm(true);
            }
        }
        catch (Exception ex){
            // Any failure during handling is logged and goes no further.
            Timber.e(ex);
        }
    }

    /**
     * Left empty, like onSaveFormAction and onFormSaved: this fragment reacts to the session only
     * through onBaseElementChanged.
     */
    @Override
    public void onActionCompleted(String action) {
    }

    @Override
    public void onSaveFormAction() {
    }

    @Override
    public void onBaseElementChanged(BaseElement baseElement) {
        // Any element change re-renders the current level, including the toolbar and the menu.
        updateAdapter(activity.formViewModel.getLiveData().getValue());
    }

    @Override
    public void onFormSaved(String sessionID) {
    }
}
