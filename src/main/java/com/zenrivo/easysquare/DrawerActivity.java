/*
 * Builds and drives the end-side navigation drawer. onCreate observes the DrawerViewModel's
 * service list and asks ServiceListRepository to load it, and each delivery rebuilds the menu. A
 * subclass then calls initContent or initContentBinding to place its content inside the frame
 * layout, and initView to wire up the drawer, toolbar and navigation view; initView builds the
 * menu from whatever list has arrived by then. Selecting an item closes the drawer and starts the
 * matching screen.
 */
package com.zenrivo.easysquare;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.LayoutRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.navigation.NavigationView;
import com.zenrivo.easysquare.data.ServiceListRepository;
import com.zenrivo.easysquare.data.service.ServiceFolder;
import com.zenrivo.easysquare.data.service.ServiceListHead;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.viewmodel.DrawerViewModel;

/**
 * Activity with the navigation drawer (at the end side). The drawer menu is built from the
 * service list: the service folders, profile, password change, logout, account deletion, terms
 * and privacy. The service list is loaded on creation and each delivery goes to updateServiceData.
 */
public abstract class DrawerActivity extends MainActivity {
    /**
     * progressBar, dynamicContent and toolbar are set by bindFrame, so they stay null until
     * initContent or initContentBinding has run.
     */
    protected ProgressBar progressBar;
    /**
     * Set by initView; stays null if the layout has no drawer_layout, and every use checks for
     * that.
     */
    protected DrawerLayout drawer;
    public DrawerViewModel drawerViewModel;
    protected View dynamicContent;
    protected Toolbar toolbar;
    /**
     * Set by initView; buildMenu does nothing while this is null.
     */
    private NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawerViewModel = ViewModelProviders.of(this).get(DrawerViewModel.class);
        // Deliveries that arrive before initView find navigationView null and build nothing;
        // initView later builds the menu from the latest value.
        drawerViewModel.getLiveDataServiceList().observe(this, this::updateServiceData);
        ServiceListRepository.getInstance().getServiceList(drawerViewModel);
    }

    /**
     * Sets the drawer frame as content and inflates the content layout into its container.
     */
    protected void initContent(@LayoutRes int frameLayout, @LayoutRes int contentLayout) {
        // The frame must be set first so that the container can be found; bindFrame then reads the
        // frame's views.
        setContentView(frameLayout);
        ViewGroup container = findViewById(R.id.drawer_content);
        // attachToRoot true adds the inflated layout to the container directly.
        getLayoutInflater().inflate(contentLayout, container, true);
        bindFrame();
    }

    /**
     * Sets the drawer frame as content and puts an already inflated (bound) view into its container.
     */
    protected void initContentBinding(@LayoutRes int frameLayout, View contentRoot) {
        // addView throws for a view that still has a parent, so a bound root that is already
        // attached is detached first.
        if (contentRoot.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentRoot.getParent()).removeView(contentRoot);
        }
        setContentView(frameLayout);
        ViewGroup container = findViewById(R.id.drawer_content);
        container.addView(contentRoot);
        bindFrame();
    }

    private void bindFrame() {
        progressBar = findViewById(R.id.progress_bar);
        dynamicContent = findViewById(R.id.drawer_content);
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The toolbar starts with the activity title, and onTitleChanged keeps it in step
            // afterwards.
            toolbar.setTitle(getTitle());
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Sets up the drawer, the toolbar and the navigation view inside the container, or inside the
     * activity's content if the container is null.
     */
    protected void initView(View container) {
        // With a null container, the lookups search the whole window.
        View root = container != null ? container : getWindow().getDecorView();
        drawer = root.findViewById(R.id.drawer_layout);
        navigationView = root.findViewById(R.id.nav_view);
        Toolbar bar = root.findViewById(R.id.toolbar);
        // A toolbar found here replaces the one bindFrame set, and its navigation icon acts as
        // back.
        if (bar != null) {
            toolbar = bar;
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
        View menuButton = root.findViewById(R.id.drawer_menu_button);
        if (menuButton != null && drawer != null) {
            // When the view model says no drawer is shown, the button is hidden and the drawer is
            // locked closed below, so a swipe can't open it either.
            menuButton.setVisibility(drawerViewModel.isShowDrawer() ? View.VISIBLE : View.GONE);
            menuButton.setOnClickListener(v -> drawer.openDrawer(GravityCompat.END));
        }
        if (drawer != null && !drawerViewModel.isShowDrawer()) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this::onDrawerItemSelected);
            // Builds the menu at once from the last delivered list. That value is null before the
            // first delivery, which gives only the account items.
            buildMenu(drawerViewModel.getLiveDataServiceList().getValue());
        }
    }

    /**
     * Called for each delivery of the service list; rebuilds the drawer menu.
     */
    protected void updateServiceData(ServiceListData data) {
        buildMenu(data);
    }

    /**
     * The landing page scrolls inside the pager, so the drawer is not opened by a swipe there.
     */
    protected void disableScrollingForLanding() {
        if (drawer != null) {
            // Only the end side is locked here; the lock initView sets for a hidden drawer has no
            // gravity argument.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
        }
    }

    private void buildMenu(ServiceListData data) {
        if (navigationView == null) {
            return;
        }
        Menu menu = navigationView.getMenu();
        // Each rebuild clears the menu first, so a new delivery replaces every item instead of
        // adding to them.
        menu.clear();
        ESQAccount account = mainViewModel.getAccountManager().getCurrentAccount();
        if (account != null && data != null && data.getFolderList() != null) {
            for (ServiceFolder folder : data.getFolderList()) {
                if (folder.getServiceGroupTitle() != null) {
                    // Every folder item gets the same id, so each one opens the same tile screen
                    // in onDrawerItemSelected; a folder without a title gets no item.
                    menu.add(R.id.drawer_group_services, R.id.drawer_item_services, Menu.NONE, folder.getServiceGroupTitle());
                }
            }
            // At this point the menu holds only folder items. Example: two folders, both with null
            // titles, give one item labelled drawer_services. With no account or no folder list,
            // no services item appears at all.
            if (!menu.hasVisibleItems()) {
                menu.add(R.id.drawer_group_services, R.id.drawer_item_services, Menu.NONE, R.string.drawer_services);
            }
        }
        if (account != null) {
            menu.add(R.id.drawer_group_account, R.id.drawer_item_profile, Menu.NONE, R.string.drawer_profile);
            menu.add(R.id.drawer_group_account, R.id.drawer_item_password, Menu.NONE, R.string.drawer_password);
            menu.add(R.id.drawer_group_account, R.id.drawer_item_logout, Menu.NONE, R.string.drawer_logout);
            menu.add(R.id.drawer_group_account, R.id.drawer_item_delete, Menu.NONE, R.string.drawer_delete);
        }
        // The terms and privacy items appear only when the list's head carries their URLs.
        ServiceListHead head = data != null ? data.getHead() : null;
        if (head != null && head.getTermsUrl() != null) {
            menu.add(R.id.drawer_group_links, R.id.drawer_item_terms, Menu.NONE, R.string.drawer_terms);
        }
        if (head != null && head.getPrivacyUrl() != null) {
            menu.add(R.id.drawer_group_links, R.id.drawer_item_privacy, Menu.NONE, R.string.drawer_privacy);
        }
    }

    private boolean onDrawerItemSelected(MenuItem item) {
        Intent intent = null;
        // The link URLs are read from the view model's head, not from the list the menu was built
        // from.
        ServiceListHead head = drawerViewModel.getServiceListHead();
        int id = item.getItemId();
        if (id == R.id.drawer_item_services) {
            intent = IntentUtils.getTileActivityIntent(null);
        } else if (id == R.id.drawer_item_profile) {
            intent = IntentUtils.getProfileActivity();
        } else if (id == R.id.drawer_item_password) {
            intent = IntentUtils.getPasswordChangeActivity();
        } else if (id == R.id.drawer_item_logout) {
            intent = IntentUtils.getLogoutActivityIntent();
        } else if (id == R.id.drawer_item_delete) {
            intent = IntentUtils.getDeleteActivityIntent();
        } else if (id == R.id.drawer_item_terms && head != null) {
            intent = ESQLinkUtil.getNavigationIntent(head.getTermsUrl(), null);
        } else if (id == R.id.drawer_item_privacy && head != null) {
            intent = ESQLinkUtil.getNavigationIntent(head.getPrivacyUrl(), null);
        }
        // The drawer closes on every selection, even when no screen is started.
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.END);
        }
        if (intent != null) {
            startActivityForwardAnimation(intent);
        }
        // True only when a screen was started; the NavigationView then shows the item as selected.
        return intent != null;
    }
}
