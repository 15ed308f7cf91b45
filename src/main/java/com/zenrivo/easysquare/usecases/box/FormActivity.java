/*
 * Shows the forms of one box, either full screen, where a single fragment container swaps between
 * list, map, form and web content, or split, where a two-page pager holds a FormFragment and a
 * MapFragment. onCreate reads the service and box ids from the intent, builds the BoxViewModel,
 * picks the layout and sets up the tabs. onResume observes the box live data, and the first box
 * delivered goes to updateBoxData, which decides which form to open: a deep link form or filter, a
 * summary-state form, a stored edit script, or the first form on split screen. initView then
 * finishes the toolbar and tabs once. Opening a form runs through onFormHeadClicked, the edit
 * session's close check, transitionForm, the FormViewModel observers and finally toSubContent or
 * toWebContent. Back navigation first unwinds the choice and sub-element stacks and then asks the
 * edit session before leaving.
 */
package com.zenrivo.easysquare.usecases.box;

import android.Manifest;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenrivo.easysquare.AuthenticatedBaseActivity;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.NumberFieldKeyboard;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.UrlForm;
import com.zenrivo.easysquare.editsession.EditSession;
import com.zenrivo.easysquare.editsession.FormEditSession;
import com.zenrivo.easysquare.editsession.FormSummaryFactory;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.usecases.box.choice.ChoiceViewModel;
import com.zenrivo.easysquare.usecases.box.map.MapFragment;
import com.zenrivo.easysquare.usecases.common.DialogManager;
import com.zenrivo.easysquare.usecases.navigation.DeepLinkURIParser;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.viewmodel.BoxViewModel;
import com.zenrivo.easysquare.viewmodel.FormViewModel;

import java.io.File;

import timber.log.Timber;

public class FormActivity extends AuthenticatedBaseActivity implements FormListFragment.OnListFragmentInteractionListener {

    public static final int MAP_ID = -108;
    public static final int SHORT_ID = -107;
    public static final int LONG_ID = -106;
    public static final int SEARCH_ID = -105;
    public static final int READY_ID = -104;
    public static final int DELETE_ID = -103;
    public static final int FILTER_ID = -102;
    public static final int SORT_ID = -101;
    public static final int FAV_ID = -109;
    public static final int List_ID = -110;

    /**
     * Tab tags. onTabSelected compares the selected tab's tag with DETAIL_TAG to choose list or
     * detail content versus map content, and the pager adapter returns the tag string as the page
     * title.
     */
    private static final String MAP_TAG = "m_tag";
    private static final String DETAIL_TAG = "d_tag";


    /**
     * Created in onCreate only when both the "s_id" and "b_id" extras are present. It stays null
     * otherwise, which is why onResume and checkConnectivity test it before use.
     */
    public BoxViewModel boxViewModel;
    /**
     * Read from the "form_summary_state" extra, with a default of 0. Any value other than NONE
     * makes updateBoxData open the form named by "f_id" and keeps toSubContent from adding a back
     * stack entry.
     */
    FormSummaryFactory.FormSummaryState summaryState;
    /**
     * Obtained lazily through ViewModelProviders for this activity, so the same instance, along
     * with its isInit and formID, survives a configuration change and lets transitionForm skip a
     * reload.
     */
    public FormViewModel formViewModel;
    /**
     * Exists only on split screen. On full screen it stays null, so every adapter.getItem call is
     * guarded by the isFullScreen flag or a null check.
     */
    private FragmentPagerAdapter adapter;
    /**
     * Set from the entry URI in updateBoxData. A deeplink value keeps toSubContent and
     * toWebContent from pushing back stack entries.
     */
    private ESQLinkUtil.LinkNavigationType navType;
    /**
     * One-shot flags that transitionForm passes to formViewModel.init and clears right afterwards.
     * They also stop updateBoxData from scanning for edit scripts a second time.
     */
    private boolean resumeEditScript;
    private boolean deleteEditScript;

    public ViewPager fragmentPager;

    public View flfContainer;

    protected TabLayout tabLayout;
    /**
     * Created in initPager only on split screen. The full-screen map tab reuses it when present
     * and otherwise builds a new MapFragment on each selection. updateFormData reloads its pins
     * after a form arrives.
     */
    MapFragment mapFragment;

    public ChoiceViewModel choiceViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both ids are required. When either is missing, an error dialog finishes the activity on
        // dismiss and nothing else is set up.
        String serviceId = getIntent().getStringExtra("s_id");
        String boxId = getIntent().getStringExtra("b_id");
        summaryState = FormSummaryFactory.FormSummaryState.fromValue(getIntent().getIntExtra("form_summary_state", 0));

        drawerViewModel.setShowDrawer(false);

        if (serviceId == null || boxId == null) {
            showBasicDialog((dialog, which) -> {
                if (dialog != null) {
                    dialog.dismiss();
                    finish();
                }
            }, R.string.general_error_title);
        } else {

            // Phones always use full screen. Tablets use it only when the "b_fs" extra is true.
            boolean isFullScreen = !EasysquareApplication.getInstance().isTablet() || getIntent().getBooleanExtra("b_fs", false);

            this.boxViewModel = new BoxViewModel(serviceId, boxId, getIntent().getBooleanExtra("m_show", false), isFullScreen);

            // The full-screen layout hosts fragment_container, and the split layout hosts the
            // pager.
            initContent(R.layout.activity_drawer_label_recycler, boxViewModel.isFullScreen ? R.layout.activity_form : R.layout.activity_form_split);
            // The layout's toolbar is the screen's only bar and carries the menu (FormTheme has none).
            setSupportActionBar(toolbar);

            tabLayout = findViewById(R.id.tab_layout);
            fragmentPager = findViewById(R.id.view_pager);

            if (boxViewModel.isFullScreen) {
                // After recreation, any fragment the platform fragment manager restored into
                // fragment_container is removed. Pending transactions run first so the restored
                // fragment can be found. A fresh FormListFragment is then added through the
                // support manager.
                if (savedInstanceState != null) {
                    getFragmentManager().executePendingTransactions();

                    Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                    if (fragment != null) {
                        getFragmentManager().beginTransaction().remove(fragment).commit();
                    }
                }

                FormListFragment mFormList = new FormListFragment();
                // The "flf" tag is what initView and onTabSelected use to find and replace the
                // list.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mFormList, "flf").commit();

            }

            flfContainer = findViewById(R.id.container_flf);

            // initPager reads tabLayout, fragmentPager and boxViewModel, so it must come after the
            // findViewById calls and after the view model is built.
            initPager();

        }

    }


    @Override
    protected void onResume() {
        super.onResume();

        if (this.boxViewModel != null) {

            // firstStart stays true until initView clears it. Until then each resume registers the
            // same observer instance and starts the box list call, passing whether the view model
            // still has no data. Afterwards the data is already on screen, so only the progress
            // bar is hidden.
            if (this.boxViewModel.firstStart) {
                this.boxViewModel.getLiveData().observe(this, boxListObserver);
                this.boxViewModel.startBoxListCall(!this.boxViewModel.hasData());
            } else {

                progressBar.setVisibility(View.GONE);


            }

        }

    }


    @Override
    protected void checkConnectivity(View view) {
        super.checkConnectivity(view);
        if (this.boxViewModel != null) {
            // Restarts the box list call with the current connectivity state whenever connectivity
            // is rechecked.
            this.boxViewModel.startBoxListCall(mainViewModel.hasConnectivity());
        }

    }

    @Override
    protected void initView(View view) {
        super.initView(view);

        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        // Rebuilds the options menu on every call, because the menu can depend on box data that
        // has just arrived.
        invalidateOptionsMenu();
        // This block runs once. Later calls from updateBoxData, handleEditScript or the filter
        // callback only hide the progress bar and refresh the menu.
        if (boxViewModel.firstStart) {
            boxViewModel.firstStart = false;

            findViewById(R.id.coordinator).setVisibility(View.VISIBLE);
            // The list fragment exists only on full screen while the list tab is shown, so it may
            // be null here.
            FormListFragment frag = (FormListFragment) getSupportFragmentManager().findFragmentByTag("flf");
            if (frag != null) {
                frag.setSearchViewText(boxViewModel.searchText);
                frag.showEmptyBoxText();
            }


            updateToolBarTextViews(boxViewModel.boxTitle, boxViewModel.boxSubTitle);

            // The box's map settings are known only now that it has arrived.
            if (adapter != null) adapter.notifyDataSetChanged();
            tabLayout.setVisibility(boxViewModel.showMapFeature ? View.VISIBLE : View.GONE);
            // Selecting the map tab runs onTabSelected, which swaps the container on full screen
            // or moves the pager on split screen.
            if (boxViewModel.mapSetting == Box.MapSetting.SHOWFIRST) tabLayout.selectTab(tabLayout.getTabAt(1));
        }


    }

    void initPager() {
        // Exactly two tabs are added: index 0 is the detail or list tab and index 1 is the map
        // tab. The rest of the class relies on these positions.
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());

        final TabLayout.Tab detailTab = tabLayout.getTabAt(0);
        final TabLayout.Tab mapTab = tabLayout.getTabAt(1);
        if (detailTab != null && mapTab != null) {
            detailTab.setTag(DETAIL_TAG);
            // On full screen the first tab shows the list. On split screen it shows details,
            // because the list sits beside the pager.
            detailTab.setText(boxViewModel.isFullScreen ? R.string.box_list : R.string.box_tabdetails);
            mapTab.setTag(MAP_TAG);
            mapTab.setText(R.string.box_tabmap);

            if (!boxViewModel.isFullScreen) {
                FormFragment frag = new FormFragment();
                mapFragment = new MapFragment();
                adapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                    @Override
                    public androidx.fragment.app.Fragment getItem(int position) {
                        // Returns the same two instances every time. The form fragment at position
                        // 0 is later reached through adapter.getItem(0) by toSubContent,
                        // transitionForm and onBackPressed.
                        return position == 0 ? frag : mapFragment;
                    }

                    @Override
                    public int getCount() {
                        // The count is 2 when the map feature is on and 1 otherwise. This is why
                        // initView calls notifyDataSetChanged once the box has set showMapFeature.
                        return boxViewModel.showMapFeature ? tabLayout.getTabCount() : 1;
                    }

                    @Override
                    public CharSequence getPageTitle(int position) {
                        if (position < tabLayout.getTabCount()) {
                            TabLayout.Tab tab = tabLayout.getTabAt(position);
                            if (tab != null) {
                                return (CharSequence) tab.getTag();
                            }
                        }
                        return super.getPageTitle(position);
                    }
                };
                fragmentPager.setAdapter(adapter);

                fragmentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {

                        // Keeps the tab highlight in step with pages changed by swiping.
                        tabLayout.selectTab(tabLayout.getTabAt(position));
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                adapter.notifyDataSetChanged();
            }

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // On full screen each selection replaces fragment_container. On split screen
                    // it only moves the pager to page 0 for the detail tag and page 1 for anything
                    // else.
                    if (boxViewModel.isFullScreen) {
                        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        if (DETAIL_TAG.equals(tab.getTag())) {

                            // A new list fragment is built on each return to the list tab, and it
                            // carries the "flf" tag that initView looks up.
                            FormListFragment mFormList = new FormListFragment();
                            transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
                            transaction.replace(R.id.fragment_container, mFormList, "flf");
                        } else {
                            MapFragment fragment = mapFragment != null ? mapFragment : new MapFragment();
                            transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
                            transaction.replace(R.id.fragment_container, fragment, "mf");
                        }
                        transaction.commit();
                    } else {
                        fragmentPager.setCurrentItem(DETAIL_TAG.equals(tab.getTag()) ? 0 : 1, true);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            // The first tab added is already selected, so selecting detailTab again only reaches
            // the empty onTabReselected. The list placed in onCreate therefore stays. Selecting
            // mapTab does fire onTabSelected.
            tabLayout.selectTab(boxViewModel.mapSetting == Box.MapSetting.SHOWFIRST ? mapTab : detailTab);
        }

        tabLayout.setVisibility(boxViewModel.showMapFeature ? View.VISIBLE : View.GONE);

    }

    /**
     * These observers are held in final fields so that repeated observe calls on this owner reuse
     * the same instances. Each forwards live-data values to its update method.
     */
    final private Observer<Box> boxListObserver = box -> FormActivity.this.updateBoxData(box);

    final private Observer<Form> formObserver = form -> FormActivity.this.updateFormData(form);

    final private Observer<UrlForm> urlFormObserver = form -> FormActivity.this.updateUrlFormData(form);

    @Override
    public void onFormHeadFavouriteChange(String formId, boolean favourite, String serviceId) {
        if (this.account != null) {
            EsqService service = this.account.getService(serviceId);
            if (service != null) {
                service.sendFilterActionForm(favourite, formId);
            }
        }
    }

    @Override
    public void onFormHeadClicked(String formId, boolean isQuickMarked) {
        // Clicks from the list always go through the edit session's close check.
        onFormHeadClicked(formId, isQuickMarked, false);
    }

    @Override
    public void onFormHeadClicked(String formId, boolean isQuickMarked, boolean skipCheck) {

        // Stored before the transition so that the later form call and the nested callbacks see
        // the same quick-mark state.
        boxViewModel.isQuickMarked = isQuickMarked;

        formViewModel = formViewModel == null ? ViewModelProviders.of(this).get(FormViewModel.class) : formViewModel;

        // The close check is skipped on full screen, when no edit session exists, or when a form
        // is not initialised yet. Otherwise the session decides asynchronously, and each accepted
        // path ends in transitionForm.
        if (skipCheck || boxViewModel.isFullScreen || getEditSession() == null || !formViewModel.isInit) {
            transitionForm(formId);
        } else {
            getEditSession().canCloseForm(new EditSession.EndSessionCallback() {
                @Override
                public void onCloseFormAccepted() {
                    transitionForm(formId);
                }

                @Override
                public void onNeedUserConfirmation(EditSession.EndSessionCallback.ConfirmationReason reason, Action action) {
                    // After the user agrees to discard, the session is reset and asked again. The
                    // second check can still demand a read confirmation, and in the inner callback
                    // only that reason produces a dialog.
                    switch (reason) {
                        case DISCARD_CHANGES:
                            DialogManager.showDiscardChangesDialog(FormActivity.this, (dialog, which) -> {
                                getEditSession().reset();
                                getEditSession().canCloseForm(new EditSession.EndSessionCallback() {
                                    @Override
                                    public void onCloseFormAccepted() {
                                        transitionForm(formId);
                                    }

                                    @Override
                                    public void onNeedUserConfirmation(EditSession.EndSessionCallback.ConfirmationReason reason, Action action) {
                                        if (reason == EditSession.EndSessionCallback.ConfirmationReason.READ_CONFIRMATION) {
                                            // The positive button closes the form, performs its
                                            // actions and then opens the new form. The negative
                                            // button opens the new form without performing the
                                            // actions.
                                            DialogManager.showConfirmationDialog(FormActivity.this, action.getConfirmation(), (dialog, which) -> {
                                                getEditSession().closeFormAndPerformActions(false, action != null);
                                                transitionForm(formId);

                                            }, (dialog, which) -> {
                                                transitionForm(formId);
                                            });
                                        }
                                    }
                                });
                            });

                            break;
                        case READ_CONFIRMATION:
                            // The same confirmation as in the discard path, reached without
                            // discarding anything first.
                            DialogManager.showConfirmationDialog(FormActivity.this, action.getConfirmation(), (dialog, which) -> {
                                getEditSession().closeFormAndPerformActions(false, action != null);
                                transitionForm(formId);

                            }, (dialog, which) -> {
                                transitionForm(formId);
                            });
                            break;
                    }
                }

            });
        }
    }

    /**
     * Shared one-shot callback that detaches itself from the box view model once the form load
     * finishes. Deep links, edit scripts and the split-screen first-form path all install it.
     */
    private final BoxViewModel.BoxViewModelCallBack formLoadCallBack = new BoxViewModel.BoxViewModelCallBack() {
        @Override
        public void onFormLoadFinished() {
            FormActivity.this.boxViewModel.callBack = null;
        }

        @Override
        public void onFilterTaskFinished() {

        }
    };

    private void updateUrlFormData(UrlForm form) {

        // Null values from the URL live data are ignored.
        if (form == null) {

            return;
        }

        // Marks the form as selected in the list before the web fragment replaces the visible
        // content.
        boxViewModel.selectForm(form.getId());
        toWebContent();

    }

    private void updateFormData(Form form) {

        // When the activity was entered by a deeplink or deepjump and the form call failed, the
        // error and the entry URI are cleared and the screen backs out. Because the message is now
        // null, handleError below reacts only to a form without an id.
        if (this.mainViewModel.getEntryUri() != null &&
                (ESQLinkUtil.getLinkNavigationType(this.mainViewModel.getEntryUri()) == ESQLinkUtil.LinkNavigationType.deeplink ||
                        ESQLinkUtil.getLinkNavigationType(this.mainViewModel.getEntryUri()) == ESQLinkUtil.LinkNavigationType.deepjump) && this.formViewModel.errorMessage != null) {
            this.formViewModel.errorMessage = null;
            this.mainViewModel.setEntryUri(null);
            onBackPressed();
            boxViewModel.removeSelection();

        }

        // A form with a null id gets the generic form error text; otherwise the view model's
        // message is used. For example, a form with id "x" and a null message gives
        // handleError(null), which returns false, so "x" is selected.
        if (handleError(form != null && form.getId() == null ? getString(R.string.form_errorform) : formViewModel.errorMessage)) {
            formViewModel.errorMessage = null;
            return;
        } else {

            if (form != null && form.getId() != null)
                boxViewModel.selectForm(form.getId());
        }

        if (mapFragment != null)
            mapFragment.loadPins();

        // An empty uuid shows the top-level form without pushing a sub-element.
        if (form != null)
            toSubContent("");

    }

    /**
     * Returns false only for a null message. Otherwise it shows a dialog whose button backs out
     * and clears the list selection, and it returns true so the caller stops.
     */
    private boolean handleError(String errorMessage) {
        if (errorMessage == null) return false;

        showBasicDialog((dialog, which) -> {
            dialog.dismiss();
            onBackPressed();
            boxViewModel.removeSelection();
        }, errorMessage);
        return true;
    }

    final void transitionForm(String formId) {

        // On split screen the form currently in the pager page is closed first, so the page does
        // not show the old form while the new one loads.
        if (!boxViewModel.isFullScreen && adapter != null) {
            if (adapter.getItem(0) instanceof FormFragment) {
                ((FormFragment) adapter.getItem(0)).closeFormForSplitScreen();
                adapter.notifyDataSetChanged();
            }
        }

        this.formViewModel = ViewModelProviders.of(this).get(FormViewModel.class);

        // Reloads unless the same form, compared without case, is already initialised. For
        // example, a loaded formID "A12" and a click on "a12" only reattach the observers.
        // onBackPressed blanks formID so that any later click reloads.
        boolean reloadFormList = !(this.formViewModel.isInit && formId.equalsIgnoreCase(this.formViewModel.formID));

        if (reloadFormList) {

            // The form head is taken from the current box value and is null when no box has
            // arrived yet.
            final FormHead formHead = boxViewModel.getLiveData().getValue() != null ? boxViewModel.getLiveData().getValue().getFormHead(formId) : null;
            this.formViewModel.init(this, this.boxViewModel.serviceID, this.boxViewModel.boxID, formId, formHead, deleteEditScript, resumeEditScript, this.summaryState);
            this.formViewModel.getLiveData().observe(this, formObserver);
            this.formViewModel.getUrlFormLiveData().observe(this, urlFormObserver);
            this.formViewModel.startFormCall(mainViewModel.hasConnectivity());
            // Cleared after a single use, so a resume or delete choice applies to one form load
            // only.
            deleteEditScript = false;
            resumeEditScript = false;
        } else {
            // Both observers are final fields, so registering the same instance again for this
            // owner adds no second callback. A screen made again after a turn hands itself over.
            this.formViewModel.setContext(this);
            this.formViewModel.getLiveData().observe(this, formObserver);
            this.formViewModel.getUrlFormLiveData().observe(this, urlFormObserver);
        }

    }

    private void updateBoxData(Box box) {

        // The view model is fetched here too because the box can arrive before any form was
        // clicked.
        if (this.formViewModel == null)
            this.formViewModel = ViewModelProviders.of(this).get(FormViewModel.class);

        // The navigation decisions run only for the first box delivered while firstStart is true.
        // After that, box updates only reach initView.
        if (box != null && this.boxViewModel.firstStart) {

            DeepLinkURIParser uriParser = null;

            if (mainViewModel.getEntryUri() != null) {
                uriParser = DeepLinkURIParser.withUri(mainViewModel.getEntryUri());
                navType = ESQLinkUtil.getLinkNavigationType(mainViewModel.getEntryUri());
            }
            if (uriParser != null) {

                // A deep link naming a form opens it at once and returns without initView here.
                // disableBoxCheck is set on the box view model before the click.
                if (uriParser.getFormid() != null) {
                    boxViewModel.callBack = formLoadCallBack;
                    boxViewModel.disableBoxCheck = true;
                    onFormHeadClicked(uriParser.getFormid(), boxViewModel.isQuickMarked);
                    return;
                } else if (uriParser.getBoxfilter() != null) {

                    // A deep link carrying a box filter searches first. If exactly one form is
                    // left and none is selected, that form opens with the shared load callback;
                    // otherwise this callback just detaches itself.
                    boxViewModel.callBack = new BoxViewModel.BoxViewModelCallBack() {
                        @Override
                        public void onFormLoadFinished() {
                            FormActivity.this.boxViewModel.callBack = null;
                        }

                        @Override
                        public void onFilterTaskFinished() {
                            if (FormActivity.this.boxViewModel.adapter.getItems().size() == 1 && FormActivity.this.boxViewModel.selectedFormID == null) {
                                FormActivity.this.boxViewModel.callBack = formLoadCallBack;
                                FormActivity.this.onFormHeadClicked(FormActivity.this.boxViewModel.adapter.getItem(0).getId(), boxViewModel.isQuickMarked);
                            } else {
                                onFormLoadFinished();
                            }

                        }
                    };
                    boxViewModel.updateSearchResults(uriParser.getBoxfilter());
                    // initView runs here because the return below skips the call at the end.
                    initView(null);
                    return;
                }

            } else if (this.summaryState != FormSummaryFactory.FormSummaryState.NONE) {

                // Summary states need a form id in "f_id". Without one, an error dialog finishes
                // the activity.
                String formId = getIntent().getStringExtra("f_id");
                if (formId == null) {
                    showBasicDialog((dialog, which) -> {
                        if (dialog != null) {
                            dialog.dismiss();
                            FormActivity.this.finish();
                        }
                    }, R.string.general_error_title);
                    return;
                } else {
                    onFormHeadClicked(formId, boxViewModel.isQuickMarked);
                }

            } else {

                // Stored edit scripts are looked for only when no resume or delete choice is
                // pending and no form is loaded yet, which excludes a recreated screen.
                if (!(this.resumeEditScript || this.deleteEditScript || this.formViewModel.isInit)) {

                    // Edit scripts live in an "editscript/" folder under the account's services
                    // directory. An empty account id is used when there is no account.
                    String editUrl = FileUtils.getServicesDirectoryUrlForAccount(EasysquareApplication.getInstance(), this.account != null ? this.account.getAccountId() : "", true) + "editscript/";

                    File dir = new File(editUrl);
                    File[] listOfChildren = dir.listFiles();

                    if (listOfChildren != null) {
                        // Each child whose name equals a form id of this box is checked in turn.
                        // The first match opens the dialog and returns, and the dialog handlers
                        // call initView later. listFiles gives null when the folder does not
                        // exist, so that case is skipped.
                        for (File f : listOfChildren) {

                            for (FormHead entry : box.getForms()) {

                                // a stored edit script for a form of this box: let the user decide first
                                if (entry.getId().equals(f.getName())) {
                                    handleEditScript(f, entry.getId());
                                    return;
                                }
                            }
                        }
                    }

                }
            }

            // On split screen with no form loaded, the box's first form is opened so the detail
            // page is not empty. An empty box opens nothing.
            if (!boxViewModel.isFullScreen && !formViewModel.isInit && !box.getForms().isEmpty()) {
                boxViewModel.callBack = formLoadCallBack;
                onFormHeadClicked(box.getForms().get(0).getId(), boxViewModel.isQuickMarked);
            }

            // After recreation the previously loaded form is clicked again. transitionForm sees
            // the same id and only reattaches the observers.
            if (formViewModel.isInit) {
                onFormHeadClicked(formViewModel.formID, boxViewModel.isQuickMarked);

            }

        }

        // Reached by every path that did not return early, including every box update after the
        // first.
        initView(null);

    }

    private void handleEditScript(final File formEditScriptDirectory, final String formId) {
        // The first dialog offers resume (positive) or a second dialog (negative). In the second
        // dialog, the final flag true selects the delete variant: negative goes back to the first
        // dialog, and positive deletes the folder.
        DialogManager.showEditScriptDialog(this, new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        DialogManager.showEditScriptDialog(FormActivity.this, new android.content.DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        handleEditScript(formEditScriptDirectory, formId);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored script is removed recursively before any form
                                        // loads, so the form later starts without it.
                                        FileUtils.deleteRecursive(formEditScriptDirectory);

                                        // Only split screen opens a form here: the loaded one if
                                        // any, otherwise the box's first form. An empty id is used
                                        // when the box is not loaded.
                                        if (!boxViewModel.isFullScreen) {
                                            boxViewModel.callBack = formLoadCallBack;

                                            if (formViewModel == null) {
                                                formViewModel = ViewModelProviders.of(FormActivity.this).get(FormViewModel.class);
                                            }

                                            if (formViewModel.isInit)
                                                onFormHeadClicked(formViewModel.formID, boxViewModel.isQuickMarked);
                                            else
                                                onFormHeadClicked(boxViewModel.getLiveData().getValue() != null ? boxViewModel.getLiveData().getValue().getForms().get(0).getId() : "", boxViewModel.isQuickMarked);
                                        }

                                        initView(null);
                                        break;
                                }
                            }
                        }, true);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Resuming sets the flag that transitionForm passes to formViewModel.init
                        // for this form only.
                        resumeEditScript = true;
                        boxViewModel.callBack = formLoadCallBack;
                        onFormHeadClicked(formId, boxViewModel.isQuickMarked);
                        initView(null);
                        break;
                }

            }
        }, false);

    }


    public void toSubContent(String uuid) {
        // The keyboard is closed before any content change.
        Utils.closeKeyboard(this);
        // A non-empty uuid is pushed onto the sub-element stack that onBackPressed pops. A uuid
        // already on the stack makes the method return at once, so the same element cannot be
        // stacked twice.
        if (!uuid.isEmpty()) {
            if (formViewModel.subElementList.contains(uuid)) return;
            formViewModel.subElementList.add(uuid);
        }

        try {
            // The full-screen form fragment is found by the "ff" tag. On split screen it is page 0
            // of the pager.
            FormFragment frag = boxViewModel.isFullScreen ? (FormFragment) getSupportFragmentManager().findFragmentByTag("ff") : (FormFragment) adapter.getItem(0);
            if (frag != null && frag.getActivity() != null) {

                FormElement element = uuid.isEmpty() ? null : formViewModel.getFormEditSession().getFormElementWithUUID(uuid);

                // The second argument is false only for a ChoiceField shown in a popover on split
                // screen. For example, a popover choice field is false on a tablet split view but
                // true on full screen.
                frag.updateFormData(true, !(element instanceof ChoiceField) || !((ChoiceField) element).isInPopover() || boxViewModel.isFullScreen);
            } else {
                // When no attached form fragment exists, a new one is built, and the transaction
                // below places it with the "ff" tag on full screen.
                frag = new FormFragment();
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);

            // On split screen the form belongs in the pager's page, which shows it once attached,
            // so it is left in place. Only on full screen is the form put into fragment_container.
            if (boxViewModel.isFullScreen) {
                ft.replace(R.id.fragment_container, frag, "ff");
                // The back stack entry is skipped for a fragment already shown, deep links,
                // single-form boxes and summary states, so back leaves the activity instead of
                // returning to a list.
                if (!frag.isAdded() && navType != ESQLinkUtil.LinkNavigationType.deeplink && boxViewModel.getLiveData().getValue() != null && !boxViewModel.getLiveData().getValue().isSingleForm() && this.summaryState == FormSummaryFactory.FormSummaryState.NONE) {
                    ft.addToBackStack(null);
                }
            }

            // Any web form fragment is removed so the native form replaces it.
            UrlFormFragment urlFormFragment = (UrlFormFragment) getSupportFragmentManager().findFragmentByTag("uff");
            if (urlFormFragment != null) {
                ft.remove(urlFormFragment);
            }

            ft.commit();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public void toWebContent() {
        // An existing web fragment is refreshed and reused, and a new one is made only when none
        // carries the "uff" tag.
        UrlFormFragment mUrlFormFragment = (UrlFormFragment) getSupportFragmentManager().findFragmentByTag("uff");

        if (mUrlFormFragment == null) {
            mUrlFormFragment = new UrlFormFragment();
        } else {
            mUrlFormFragment.updateContent();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
        ft.replace(R.id.fragment_container, mUrlFormFragment, "uff");
        // A back stack entry is added only on full screen outside deep links, so back returns to
        // the list.
        if (navType != ESQLinkUtil.LinkNavigationType.deeplink && boxViewModel != null && boxViewModel.isFullScreen) {
            ft.addToBackStack(null);
        }
        ft.commit();

    }


    public void updateToolBarTextViews(String title, String subTitle) {
        // Does nothing when the layout has no toolbar.
        if (toolbar != null) {
            this.toolbar.setTitle(title);
            this.toolbar.setSubtitle(subTitle);
        }

    }

    protected FormEditSession getEditSession() {
        // Null when no form view model exists yet. onFormHeadClicked and onBackPressed use this to
        // skip the close check.
        return this.formViewModel != null ? this.formViewModel.getFormEditSession() : null;
    }

    @Override
    public void onBackPressed() {

        // Back is handled in order: the custom number keyboard's focus is cleared, then the choice
        // navigation stack is popped, then the sub-element stack, and finally the edit session
        // decides whether the screen may close.
        NumberFieldKeyboard customKeyboardView = findViewById(R.id.custom_keyboard);


        if (customKeyboardView != null && customKeyboardView.getEditText() != null && customKeyboardView.getEditText().hasFocus()) {

            customKeyboardView.getEditText().clearFocus();
            return;
        } else if (this.formViewModel != null) {

            // The latest choice navigation entry becomes the scroll target and is taken off the
            // stack. The form is then redrawn for the sub-element on top of the sub-element stack.
            if (!this.formViewModel.choiceNavList.isEmpty()) {
                this.formViewModel.scrollToUUID = this.formViewModel.choiceNavList.get(this.formViewModel.choiceNavList.size() - 1);
                this.formViewModel.choiceNavList.remove(this.formViewModel.scrollToUUID);

                FormFragment frag = boxViewModel.isFullScreen ? (FormFragment) getSupportFragmentManager().findFragmentByTag("ff") : (FormFragment) adapter.getItem(0);
                if (frag != null) {
                    FormElement element = this.formViewModel.getFormEditSession().getFormElementWithUUID(this.formViewModel.subElementList.get(this.formViewModel.subElementList.size() - 1));
                    frag.updateFormData(false, !(element instanceof ChoiceField) || !((ChoiceField) element).isInPopover() || boxViewModel.isFullScreen);
                }

                // Blanking formID makes the next transitionForm reload the form instead of only
                // reattaching to it.
                this.formViewModel.formID = "";
                return;

            } else if (!this.formViewModel.subElementList.isEmpty()) {

                // The top sub-element becomes the scroll target. It is looked up before removal so
                // the popover check below can use it.
                this.formViewModel.scrollToUUID = this.formViewModel.subElementList.get(this.formViewModel.subElementList.size() - 1);

                FormElement element = this.formViewModel.getFormEditSession().getFormElementWithUUID(this.formViewModel.scrollToUUID);
                this.formViewModel.subElementList.remove(this.formViewModel.scrollToUUID);

                FormFragment frag = boxViewModel.isFullScreen ? (FormFragment) getSupportFragmentManager().findFragmentByTag("ff") : (FormFragment) adapter.getItem(0);

                if (frag != null) {

                    frag.updateFormData(false, !(element instanceof ChoiceField) || !((ChoiceField) element).isInPopover() || boxViewModel.isFullScreen);
                }

                this.formViewModel.formID = "";
                return;

            }
        } else {
            // Without a form view model there is no form, so the box's own title and subtitle are
            // shown again before backing out.
            updateToolBarTextViews(boxViewModel.boxTitle, boxViewModel.boxSubTitle);
        }

        // With an edit session, leaving waits for its asynchronous decision. Each accepting path
        // blanks formID before the default back action, and the discard and confirmation paths
        // also reset the form.
        if (getEditSession() != null) {

            getEditSession().canCloseForm(new EditSession.EndSessionCallback() {

                @Override
                public void onCloseFormAccepted() {
                    formViewModel.formID = "";

                    FormActivity.super.onBackPressed();

                }

                public void onNeedUserConfirmation(EditSession.EndSessionCallback.ConfirmationReason reason, Action action) {
                    switch (reason) {
                        // After a discard the session is reset and checked again. A required read
                        // confirmation leads to a dialog in which both buttons leave, and only the
                        // positive one performs the actions.
                        case DISCARD_CHANGES:
                            DialogManager.showDiscardChangesDialog(FormActivity.this, (dialog, which) -> {
                                getEditSession().reset();

                                getEditSession().canCloseForm(new EditSession.EndSessionCallback() {
                                    @Override
                                    public void onCloseFormAccepted() {
                                        formViewModel.resetForm();
                                        formViewModel.formID = "";
                                        FormActivity.super.onBackPressed();
                                    }

                                    @Override
                                    public void onNeedUserConfirmation(EditSession.EndSessionCallback.ConfirmationReason reason, Action action) {
                                        if (reason == EditSession.EndSessionCallback.ConfirmationReason.READ_CONFIRMATION) {
                                            DialogManager.showConfirmationDialog(FormActivity.this, action.getConfirmation(), (dialog, which) -> {
                                                getEditSession().closeFormAndPerformActions(false, action != null);
                                                formViewModel.formID = "";
                                                FormActivity.super.onBackPressed();

                                            }, (dialog, which) -> {
                                                formViewModel.formID = "";
                                                FormActivity.super.onBackPressed();
                                            });
                                        }
                                    }
                                });
                            });

                            break;
                        case READ_CONFIRMATION:
                            DialogManager.showConfirmationDialog(FormActivity.this, action.getConfirmation(), (dialog, which) -> {
                                getEditSession().closeFormAndPerformActions(false, action != null);
                                formViewModel.resetForm();
                                formViewModel.formID = "";
                                FormActivity.super.onBackPressed();

                            }, (dialog, which) -> {
                                formViewModel.resetForm();
                                formViewModel.formID = "";
                                FormActivity.super.onBackPressed();
                            });
                            break;
                    }
                }
            });
        } else {
            // With no edit session, formID is still blanked so that a later click on the same form
            // reloads it.
            if (formViewModel != null) {
                formViewModel.formID = "";
            }
            FormActivity.super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each granted camera entry forwards the full result arrays to the form view model's
        // listener, if one is set. Denied results and other permissions are not forwarded.
        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.CAMERA.equals(permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if (this.formViewModel.permissionListener != null)
                    this.formViewModel.permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

}
