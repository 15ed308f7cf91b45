package com.zenrivo.easysquare.usecases.box;

import static com.zenrivo.easysquare.portal.PortalStandIn.clickDialogButton;
import static com.zenrivo.easysquare.portal.PortalStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.boxlist.BoxlistSection;
import com.zenrivo.easysquare.database.data.BoxListData;
import com.zenrivo.easysquare.portal.PortalServer;
import com.zenrivo.easysquare.portal.PortalStandIn;
import com.zenrivo.easysquare.usecases.box.map.FormPin;
import com.zenrivo.easysquare.usecases.box.map.MapFragment;
import com.zenrivo.easysquare.usecases.navigation.DeepLinkURIParser;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.viewmodel.BoxListViewModel;
import com.zenrivo.easysquare.viewmodel.BoxlistModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The box jobs as the app runs them: FormActivity started by its intent, the box list and forms
 * coming from the portal stand-in (service "repairs", box "estates" with e-1..e-4; e-1..e-3 have a
 * location, e-2 asks for a read confirmation).
 */
@RunWith(RobolectricTestRunner.class)
public class BoxJobsTest {
    private static final String SERVICE = "repairs";
    private static final String BOX = "estates";
    private static PortalServer portal;
    /**
     * Time in milliseconds of the last box-list request made by reloaded; it holds off a repeat
     * request for three seconds.
     */
    private static long lastReload;
    /**
     * The Box that was current when reloaded last made a request. It is compared by identity, so a
     * different object means a new answer has arrived.
     */
    private static Box askedAt;

    @Before
    public void logIn() throws Exception {
        portal = PortalStandIn.logIn(SERVICE);
    }

    // job 1
    @Test
    public void opensBoxListsItsFormsFromThePortalAndCachesThem() throws Exception {
        // as the home screen opens it; a phone shows the list full screen
        FormActivity activity = open(BOX, false, null);
        assertTrue(activity.boxViewModel.isFullScreen);
        assertEquals("Estates", activity.boxViewModel.boxTitle);
        RecyclerView list = activity.findViewById(R.id.rv_formlist);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("e-1", activity.boxViewModel.adapter.getItem(0).getId());
        // Opening the box must also store the service's box list in Realm, keyed by the service
        // name.
        try (Realm realm = Realm.getDefaultInstance()) {
            assertFalse(realm.where(BoxListData.class).equalTo("key", SERVICE).findAll().isEmpty());
        }

        // An intent with no box makes the activity show a dialog; its negative button must finish
        // the activity.
        FormActivity noBox = Robolectric.buildActivity(FormActivity.class,
                IntentUtils.getFormActivityIntent(SERVICE, null, false, true, null)).setup().get();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(noBox.isFinishing());
    }

    // job 2
    @Test
    public void sortsSearchesAndOpensTheOnlyFormOfADeepLinkBoxFilter() throws Exception {
        FormActivity activity = open(BOX, true, null);
        FormListFragment list = (FormListFragment) activity.getSupportFragmentManager().findFragmentByTag("flf");
        SearchView search = list.getView().findViewById(R.id.sv_formlist);
        // Filtering runs asynchronously, so the test polls. "berlin" matches only e-1 and e-4.
        search.setQuery("berlin", false);
        waitFor(() -> ids(activity).equals(Arrays.asList("e-1", "e-4")));
        // An empty query brings back all four forms.
        search.setQuery("", false);
        waitFor(() -> ids(activity).size() == 4);
        // The first sortBy on "rent" gives e-2, e-4, e-1, e-3.
        list.sortBy("rent", "rent");
        assertEquals(Arrays.asList("e-2", "e-4", "e-1", "e-3"), ids(activity));
        // Calling sortBy again with the same key reverses the order, giving e-3, e-1, e-4, e-2.
        list.sortBy("rent", "rent");
        assertEquals(Arrays.asList("e-3", "e-1", "e-4", "e-2"), ids(activity));

        // The link carries the filter "leipzig", which leaves only e-3, so the activity opens that
        // form itself without a click.
        Uri link = DeepLinkURIParser.createURI(SERVICE, BOX, "leipzig", null, "deeplink");
        FormActivity linked = open(BOX, true, link);
        waitFor(() -> linked.formViewModel != null && "e-3".equals(linked.formViewModel.formID)
                && linked.getSupportFragmentManager().findFragmentByTag("ff") != null);
    }

    // job 3
    @Test
    public void marksReadFormsAndAsksForTheReadConfirmation() throws Exception {
        FormActivity activity = open(BOX, true, null);
        RecyclerView list = activity.findViewById(R.id.rv_formlist);
        // Position 2 is e-3, which starts with its unread icon visible.
        FormHeadAdapter.ViewHolder row = holder(list, 2);
        assertEquals("e-3", row.mItem.getId());
        assertEquals(View.VISIBLE, row.ll1IconUnRead.getVisibility());
        openForm(activity, row);
        back(activity);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ff") == null);
        // The row is fetched again after Back because the list may have rebound. A read form hides
        // its icon as INVISIBLE, not GONE, so the row layout keeps its shape.
        assertEquals(View.INVISIBLE, holder(activity.findViewById(R.id.rv_formlist), 2).ll1IconUnRead.getVisibility());

        // Position 1 is e-2, the form that asks for a read confirmation, so Back brings up a
        // dialog.
        openForm(activity, holder(activity.findViewById(R.id.rv_formlist), 1));
        back(activity);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button confirms the read, and the portal must then report e-2 with its
        // read-confirm flag cleared.
        waitFor(() -> reloaded(activity, "e-2", head -> !head.isReadconfirm()));
    }

    // job 4
    @Test
    public void togglesFavouritesThatThePortalKeeps() throws Exception {
        FormActivity activity = open(BOX, true, null);
        // Tapping e-2's favourite icon sends the change to the portal; reloaded polls until the
        // portal reports it as favourite.
        holder(activity.findViewById(R.id.rv_formlist), 1).ll1IconFavourite.performClick();
        waitFor(() -> reloaded(activity, "e-2", head -> Boolean.TRUE.equals(head.isFavouriteState())));
        // The favourites menu item filters the list down to e-2 alone.
        shadowOf(activity).clickMenuItem(FormActivity.FAV_ID);
        waitFor(() -> ids(activity).equals(Arrays.asList("e-2")));

        // In the filtered list, row 0 is e-2. Removing a favourite asks first, and the positive
        // button confirms it.
        holder(activity.findViewById(R.id.rv_formlist), 0).ll1IconFavourite.performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> reloaded(activity, "e-2", head -> Boolean.FALSE.equals(head.isFavouriteState())));
    }

    // job 5
    @Test
    public void showsPinsAroundTheFormsAndOpensTheTappedOnes() throws Exception {
        FormActivity activity = open(BOX, true, null);
        // Tab 1 holds the map fragment.
        activity.tabLayout.getTabAt(1).select();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("mf") != null);
        MapFragment map = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("mf");
        // A one-element array lets the async callback hand the map out of the lambda.
        GoogleMap[] googleMap = new GoogleMap[1];
        ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> googleMap[0] = m);
        // A zoom above 2 means the camera has moved to frame the pins, rather than staying at the
        // start view.
        waitFor(() -> googleMap[0] != null && googleMap[0].getCameraPosition().zoom > 2);
        // Three pins, because only e-1 to e-3 have a location.
        assertEquals(3, activity.boxViewModel.pins.size());
        LatLng target = googleMap[0].getCameraPosition().target;
        assertTrue(target.latitude > 51.34 && target.latitude < 52.53 && target.longitude > 12.37 && target.longitude < 13.41);

        // The first two pins are fed in as a hand-made cluster, standing in for a tap on a cluster
        // marker.
        List<FormPin> two = new ArrayList<>(activity.boxViewModel.pins.subList(0, 2));
        map.onClusterClick(new Cluster<FormPin>() {
            public LatLng getPosition() {
                return two.get(0).getPosition();
            }

            public Collection<FormPin> getItems() {
                return two;
            }

            public int getSize() {
                return two.size();
            }
        });
        // A cluster click opens the dialog fragment "m_d_f", listing one row per form in the
        // cluster.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("m_d_f") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("m_d_f")).getDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Row 1 of the dialog is the second pin, e-2.
        shadowOf(dialog.getListView()).performItemClick(1);
        waitFor(() -> activity.formViewModel != null && "e-2".equals(activity.formViewModel.formID)
                && activity.getSupportFragmentManager().findFragmentByTag("ff") != null);

        // A tap on a single pin reuses the open form screen and loads e-3 into the existing form
        // view model.
        map.onClusterItemClick(activity.boxViewModel.pins.get(2));
        waitFor(() -> activity.formViewModel.getLiveData().getValue() != null && "e-3".equals(activity.formViewModel.getLiveData().getValue().getId()));
    }

    // job 6
    @Test
    public void opensUrlFormsInTheWebView() throws Exception {
        // In "inbox", row 1 is a URL form; it opens fragment "uff", whose root view is a WebView.
        FormActivity activity = open("inbox", true, null);
        holder(activity.findViewById(R.id.rv_formlist), 1).itemView.performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("uff") != null
                && activity.getSupportFragmentManager().findFragmentByTag("uff").getView() != null);
        WebView web = (WebView) activity.getSupportFragmentManager().findFragmentByTag("uff").getView();
        assertEquals("https://example.com/house-rules", shadowOf(web).getLastLoadedUrl());
    }

    // job 7
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void splitViewOpensTheFirstFormAndKeepsTheSelection() throws Exception {
        // The qualifiers give a large landscape screen, where the list and a form show side by
        // side, and the first form opens on its own.
        FormActivity activity = open(BOX, false, null);
        waitFor(() -> activity.formViewModel != null && "e-1".equals(activity.formViewModel.formID)
                && activity.formViewModel.getLiveData().getValue() != null);
        assertTrue(activity.findViewById(R.id.container_flf).isShown());
        // The adapter's selectedItemID follows the open form, so the list can highlight it.
        assertEquals("e-1", activity.boxViewModel.adapter.selectedItemID);
        holder(activity.findViewById(R.id.rv_formlist), 2).itemView.performClick();
        waitFor(() -> "e-3".equals(activity.boxViewModel.adapter.selectedItemID));
        assertEquals("e-3", activity.formViewModel.getLiveData().getValue().getId());
    }

    // job 8
    @Test
    public void restoresOrDeletesAStoredEditJournal() throws Exception {
        // An edit journal is a directory named after the form under the account's services
        // directory plus "editscript/". Its presence makes the activity offer to restore that
        // form.
        File journal = new File(FileUtils.getServicesDirectoryUrlForAccount(RuntimeEnvironment.getApplication(),
                account().getAccountId(), true) + "editscript/e-3");
        assertTrue(journal.mkdirs());
        FormActivity restoring = start(BOX, true, null);
        // The positive button restores, which opens e-3.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> restoring.formViewModel != null && "e-3".equals(restoring.formViewModel.formID));

        FileUtils.deleteRecursive(journal);
        File other = new File(journal.getParentFile(), "e-4");
        assertTrue(other.mkdirs());
        // With only an e-4 journal left, the negative button declines the restore, and the
        // positive button on the next dialog deletes the journal directory.
        start(BOX, true, null);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(other.exists());
    }

    // job 9
    @Test
    public void boxListViewModelGivesTheRowsOfAService() throws Exception {
        BoxListViewModel model = new BoxListViewModel(SERVICE);
        // observeForever keeps the live data active for the whole test, with no lifecycle owner
        // needed.
        model.getLiveData().observeForever(boxlist -> {
        });
        model.startBoxListCall(true);
        waitFor(() -> model.getLiveData().getValue() != null && !model.getLiveData().getValue().getSections().isEmpty());
        BoxlistSection section = model.getLiveData().getValue().getSections().get(0);
        // Section 0 of the loaded box list is the "Repairs" service.
        assertEquals("Repairs", BoxlistModel.fromBoxlistSection(section, 0).getTitle());
        BoxlistModel estates = BoxlistModel.fromBox(SERVICE, model.getLiveData().getValue().getBoxWithId(BOX), 0, 2);
        assertEquals("Estates", estates.getTitle());
        assertEquals(4, estates.getForms().size());
        // The first form in the box is e-1, and the box can be selected.
        assertEquals("e-1", estates.getFirstFormInBoxUUID());
        assertTrue(estates.isSelectable());
    }

    // issue 15: one title bar, with the box's and then the form's title and the form's menu
    @Test
    public void formScreenShowsOneTitleBarWithItsTitleAndMenu() throws Exception {
        FormActivity activity = open(BOX, true, null);
        Toolbar bar = activity.findViewById(R.id.toolbar);
        // The toolbar starts with the box's title; the form's title then replaces it once the form
        // has loaded.
        assertEquals("Estates", bar.getTitle().toString());
        openForm(activity, holder(activity.findViewById(R.id.rv_formlist), 0));
        waitFor(() -> "Flat Berlin Mitte".equals(String.valueOf(bar.getTitle())) && bar.getMenu().size() > 0);
        // No appcompat action bar view exists, so the toolbar is the only title bar.
        assertNull(activity.findViewById(androidx.appcompat.R.id.action_bar));
        // issue 20: Back brings the box's title and subtitle back with the list
        back(activity);
        waitFor(() -> "Estates".equals(String.valueOf(bar.getTitle())) && "Offers".equals(String.valueOf(bar.getSubtitle())));
    }

    // issue 15: on a phone, the form left with Back opens again from its row
    @Test
    public void reopensTheSameFormAfterBack() throws Exception {
        FormActivity activity = open(BOX, true, null);
        openForm(activity, holder(activity.findViewById(R.id.rv_formlist), 0));
        back(activity);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ff") == null);
        openForm(activity, holder(activity.findViewById(R.id.rv_formlist), 0));
    }

    // issues 15 and 20: a search that matches nothing shows the box's own empty-list text
    @Test
    public void showsTheEmptyTextWhenTheSearchMatchesNothing() throws Exception {
        FormActivity activity = open("inbox", true, null);
        View list = activity.getSupportFragmentManager().findFragmentByTag("flf").getView();
        ((EditText) list.findViewById(androidx.appcompat.R.id.search_src_text)).setText("nowhere");
        TextView empty = list.findViewById(R.id.txt_formlist_empty);
        // The wait requires a laid-out size as well as visibility, so a shown but zero-sized view
        // does not pass.
        waitFor(() -> empty.isShown() && empty.getWidth() > 0 && empty.getHeight() > 0);
        assertEquals("No requests", empty.getText().toString());
    }

    // issue 26: a box action whose answer links nowhere closes the form, which opens again from its row
    @Test
    public void aFormClosedByABoxActionOpensAgainFromItsRow() throws Exception {
        FormActivity activity = open(BOX, true, null);
        openForm(activity, holder(activity.findViewById(R.id.rv_formlist), 0));
        // Menu item ids are the hashCode of the action's id, so the box action "$BS_MARKQUICK" is
        // clicked by that number.
        shadowOf(activity).clickMenuItem("$BS_MARKQUICK".hashCode());
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ff") == null);
        // The form must open again from the same row after the action closed it.
        openForm(activity, holder(activity.findViewById(R.id.rv_formlist), 0));
    }

    // issue 26: a form action without an id (e-4's call to the landlord) leaves the form's menu whole
    @Test
    public void aFormActionWithoutAnIdLeavesTheMenuWhole() throws Exception {
        FormActivity activity = open(BOX, true, null);
        // Row 3 is e-4; its form menu must still contain "apply", found by the hashCode of that
        // id.
        openForm(activity, holder(activity.findViewById(R.id.rv_formlist), 3));
        Toolbar bar = activity.findViewById(R.id.toolbar);
        waitFor(() -> bar.getMenu().findItem("apply".hashCode()) != null);
    }

    private static ESQAccount account() {
        return ESQAccountManager.getInstance().getCurrentAccount();
    }

    /**
     * Builds and sets up the activity but does not wait for data; the tests use start when a
     * dialog appears at launch.
     */
    private static FormActivity start(String box, boolean fullScreen, Uri link) {
        Intent intent = IntentUtils.getFormActivityIntent(SERVICE, box, false, fullScreen, link);
        FormActivity activity = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
        // Opened from the home screen, as the app opens it, so Back closes the form.
        shadowOf(activity).setIsTaskRoot(false);
        return activity;
    }

    /**
     * Waits until the first box load is done and the adapter has rows, so callers can read the
     * list straight away.
     */
    private static FormActivity open(String box, boolean fullScreen, Uri link) throws Exception {
        FormActivity activity = start(box, fullScreen, link);
        waitFor(() -> !activity.boxViewModel.firstStart && activity.boxViewModel.adapter.getItemCount() > 0);
        return activity;
    }

    /**
     * Returns the form ids in the adapter's current order, which reflects any search filter and
     * sort.
     */
    private static List<String> ids(FormActivity activity) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < activity.boxViewModel.adapter.getItemCount(); i++) {
            ids.add(activity.boxViewModel.adapter.getItem(i).getId());
        }
        return ids;
    }

    private static FormHeadAdapter.ViewHolder holder(RecyclerView list, int position) throws Exception {
        // RecyclerView binds only rows on screen and returns null for others, so the test scrolls
        // first and then waits for the bind.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return (FormHeadAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Clicks the row and waits for three things: the form view model on that id, its data loaded,
     * and fragment "ff" attached.
     */
    private static void openForm(FormActivity activity, FormHeadAdapter.ViewHolder row) throws Exception {
        String id = row.mItem.getId();
        row.itemView.performClick();
        waitFor(() -> activity.formViewModel != null && id.equals(activity.formViewModel.formID)
                && activity.formViewModel.getLiveData().getValue() != null
                && activity.getSupportFragmentManager().findFragmentByTag("ff") != null);
    }

    private static void back(FormActivity activity) {
        activity.onBackPressed();
        // Idling the main looper runs the fragment transactions and dialogs that Back posted, so
        // callers see their result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asks the portal for the box list again, one request at a time (a request whose answer has
     * not come is asked again after three seconds), and tests the head in the answer.
     */
    private static boolean reloaded(FormActivity activity, String id, Predicate<FormHead> test) {
        // The live data replaces the Box object on each answer, so identity against askedAt shows
        // whether an answer has come since the last request.
        Box box = activity.boxViewModel.getLiveData().getValue();
        // Same Box and under 3000 ms since the last request: the answer is still pending, so
        // nothing is done.
        if (box == askedAt && System.currentTimeMillis() - lastReload < 3000) return false;
        // If the Box is still the one asked at, no new answer came within three seconds. The head
        // is then left null so the request is sent again. For example, request at Box B0, B0 still
        // current after 3 s, so ask again.
        FormHead head = box != null && box != askedAt ? box.getFormHead(id) : null;
        if (head != null && test.test(head)) return true;
        // Records the Box and time of this request for the next poll.
        askedAt = box;
        lastReload = System.currentTimeMillis();
        activity.boxViewModel.startBoxListCall(true);
        return false;
    }
}
