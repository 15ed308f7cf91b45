/*
 * Drives the home screen, the deep-query handler and the PDF viewer under Robolectric against
 * PortalStandIn. setUp starts the portal and logs in before each test, and tearDown stops it. Most
 * tests build an activity, poll with waitFor until the portal's answer has reached the views, then
 * check the screen or the intent the activity started, read through its shadow. homeWithList waits
 * for the drawer's first entry so later steps see the loaded service list. The nested
 * PageSizingPdfRenderer and SizedPage shadows replace PdfRenderer and its pages only in the test
 * that names them in @Config.
 */
package com.zenrivo.easysquare.usecases.service;

import static com.zenrivo.easysquare.portal.PortalStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.portal.PortalStandIn;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.common.PDFActivity;
import com.zenrivo.easysquare.usecases.navigation.DeepQueryHandler;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.onboarding.user.ProfileActivity;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.ESQLinkUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home screen against the portal stand-in: tiles from /services, and a tile opening its box.
 */
@RunWith(RobolectricTestRunner.class)
public class StaggeredServicesActivityTest {

    @Before
    public void setUp() {
        // WorkManager may be initialised only once per process, so the IllegalStateException from
        // a second call is swallowed; the download test later finds this instance through
        // WorkManager.getInstance.
        try {
            // Robolectric starts no content providers, so not WorkManager's initializer either
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test in this process
        }
        // Started before the login below so that the login has a portal to answer it.
        PortalStandIn.start();
        // A mutable holder the callback can set, since an anonymous class may only capture
        // effectively final locals; waitFor polls it.
        AtomicBoolean done = new AtomicBoolean();
        ESQAccountManager.getInstance().authenticateUser("demo@easysquare.com", "demo", new ESQCallback<AuthenticationResponse>() {
            @Override
            public void onResponse(AuthenticationResponse response) {
                done.set(true);
            }

            @Override
            public void onFailure(String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        });
        // Polls until the login callback has fired, so every test begins with an authenticated
        // account.
        waitFor(done::get);
    }

    @After
    public void tearDown() {
        PortalStandIn.stop();
    }

    /**
     * Returns the first view under root whose text matches, or null when none does; TextView
     * matches case-insensitively on containment, so a label that merely contains the text also
     * counts.
     */
    private static View findText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The landscape sw600dp qualifiers select tablet resources, which the FormActivity check at
     * the end of this test depends on.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void showsFoldersAndTilesAndOpensTheBoxOfATile() {
        // setup() drives the activity through create, start, resume and visible before get()
        // returns it.
        StaggeredServicesActivity activity = Robolectric.buildActivity(StaggeredServicesActivity.class,
                IntentUtils.getRootTileActivityIntent(null)).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_services);
        View root = activity.getWindow().getDecorView();
        // Robolectric does not lay out this RecyclerView by itself, so each poll measures and lays
        // it out at a fixed 1080 x 1920; without that no tile would be bound into a view and the
        // text would never be found.
        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return findText(root, "Repairs") != null;
        });
        assertNotNull(findText(root, "My home"));
        assertNotNull(findText(root, "News"));
        // the tile's icon is drawn from the shipped icon font's glyph table
        TextView icon = ((View) findText(root, "Repairs").getParent()).findViewById(R.id.itv_service_icon);
        assertEquals("\u2692", icon.getText().toString());

        // tile of the first column -> its parent tile view carries the click
        ((View) findText(root, "Repairs").getParent()).performClick();
        // The click may start the next screen only after an asynchronous step, so peek (which
        // leaves the intent queued) is polled, and getNextStartedActivity then takes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), next.getComponent().getClassName());
        // s_id carries the tapped service's id; b_id comes from the portal's answer, so only its
        // presence is checked.
        assertEquals("repairs", next.getStringExtra("s_id"));
        assertNotNull(next.getStringExtra("b_id"));
        // issue 20: on a tablet the box's first form opens beside it, in the pager's page only
        FormActivity box = Robolectric.buildActivity(FormActivity.class, next).setup().get();
        // Waits until the view model holds form data and the list inside fragmentPager has bound
        // at least one row.
        waitFor(() -> box.formViewModel != null && box.formViewModel.getLiveData().getValue() != null
                && ((RecyclerView) box.fragmentPager.findViewById(R.id.rv_form)).getChildCount() > 0);
        // A null under tag "ff" confirms no second form fragment was added besides the pager's
        // page.
        assertNull(box.getSupportFragmentManager().findFragmentByTag("ff"));
    }

    /**
     * Builds the home screen from intent and waits until the drawer's first item reads "My home",
     * a sign that the portal's service list has been applied.
     */
    private static StaggeredServicesActivity homeWithList(Intent intent) {
        StaggeredServicesActivity activity = Robolectric.buildActivity(StaggeredServicesActivity.class, intent).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        waitFor(() -> nav.getMenu().size() > 0 && nav.getMenu().getItem(0).getTitle().toString().equals("My home"));
        return activity;
    }

    @Test
    public void drawerMenuIsBuiltFromTheServiceListAndOpensItsScreens() {
        StaggeredServicesActivity activity = homeWithList(IntentUtils.getRootTileActivityIntent(null));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Expected order: the service entry first, then the fixed drawer entries taken from string
        // resources.
        String[] titles = {"My home", activity.getString(R.string.drawer_profile), activity.getString(R.string.drawer_password),
                activity.getString(R.string.drawer_logout), activity.getString(R.string.drawer_delete),
                activity.getString(R.string.drawer_terms), activity.getString(R.string.drawer_privacy)};
        assertEquals(titles.length, nav.getMenu().size());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], nav.getMenu().getItem(i).getTitle().toString());

        // performIdentifierAction runs the item's handler directly, as a tap on the drawer entry
        // would, without opening the drawer.
        nav.getMenu().performIdentifierAction(R.id.drawer_item_profile, 0);
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.drawer_item_terms, 0);
        // The terms entry leaves the app: a plain ACTION_VIEW intent for the terms address instead
        // of an in-app screen.
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://example.com/terms", terms.getData().toString());
    }

    @Test
    public void deepQueryFollowsTheAnsweredLinkToTheBoxOfTheForm() {
        // a "?deepquery=" link of a service, as a form's action answer gives it (tags = the service's xuClass)
        Intent query = ESQLinkUtil.getNavigationIntent("?deepquery=tap", "XU_REPAIR");
        // getNavigationIntent routes a deepquery link to DeepQueryHandler rather than straight to
        // a screen.
        assertEquals(DeepQueryHandler.class.getName(), query.getComponent().getClassName());
        DeepQueryHandler handler = Robolectric.buildActivity(DeepQueryHandler.class, query).setup().get();
        // The handler answers the query asynchronously, then starts the home screen and finishes
        // itself.
        waitFor(() -> shadowOf(handler).peekNextStartedActivity() != null);
        Intent home = shadowOf(handler).getNextStartedActivity();
        assertEquals(StaggeredServicesActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(handler.isFinishing());

        // The home intent is replayed; once its list has loaded, the home screen itself opens the
        // box of the matched form.
        StaggeredServicesActivity activity = homeWithList(home);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent box = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), box.getComponent().getClassName());
        assertEquals("repairs", box.getStringExtra("s_id"));
        assertEquals("inbox", box.getStringExtra("b_id"));
        // The target form travels as the formid query parameter of the intent's data URI, not as
        // an extra.
        assertEquals("f-all", box.getData().getQueryParameter("formid"));
    }

    @Test
    public void deepQueryWithoutMatchEndsOnTheDeepQueryError() {
        // Same service tag as above, but with a query text that matches nothing.
        DeepQueryHandler handler = Robolectric.buildActivity(DeepQueryHandler.class, ESQLinkUtil.getNavigationIntent("?deepquery=no-such-text", "XU_REPAIR")).setup().get();
        waitFor(() -> shadowOf(handler).peekNextStartedActivity() != null);
        // A failed query ends in a started screen whose c_txt extra holds the
        // common_deepquery_failed text.
        assertEquals(handler.getString(R.string.common_deepquery_failed), shadowOf(handler).getNextStartedActivity().getStringExtra("c_txt"));
    }

    @Test
    public void backJumpLinkSendsBackToItsTarget() {
        // backJump=start in the link's query names the target that a back press returns to.
        StaggeredServicesActivity activity = homeWithList(IntentUtils.getTileActivityIntent(Uri.parse("?deeplink=deeplink&backJump=start")));
        // Marks the activity as not the task root, so the back press is tested as from a screen
        // with others below it.
        shadowOf(activity).setIsTaskRoot(false);
        activity.onBackPressed();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(StaggeredServicesActivity.class.getName(), back.getComponent().getClassName());
        // The target name comes back as the deepjump parameter, and FLAG_ACTIVITY_CLEAR_TASK makes
        // the home screen replace the current task instead of stacking on it.
        assertEquals("start", back.getData().getQueryParameter("deepjump"));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /**
     * Robolectric has no PDF engine (pdfium), so this stand-in renderer reads the page objects
     * with their MediaBox sizes; a page renders as its blank (white) bitmap.
     */
    @Implements(PdfRenderer.class)
    public static class PageSizingPdfRenderer {
        /**
         * One {width, height} pair per page, in the order the page objects appear in the file;
         * filled once by the constructor.
         */
        private final List<int[]> sizes = new ArrayList<>();

        @Implementation
        protected void __constructor__(ParcelFileDescriptor fd) throws IOException {
            byte[] pdf;
            try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
                pdf = in.readAllBytes();
            }
            // ISO-8859-1 maps each byte to exactly one char, so binary parts of the file cannot
            // break the conversion. The pattern finds each /Type /Page object with a MediaBox at
            // origin 0 0 before any '>' and takes its upper corner as the size, so /MediaBox [0 0
            // 100 150] gives {100, 150}. The word boundary keeps /Pages out, and boxes not
            // starting at 0 0 are skipped.
            java.util.regex.Matcher page = java.util.regex.Pattern.compile("/Type\\s*/Page\\b[^>]*/MediaBox\\s*\\[\\s*0\\s+0\\s+(\\d+)\\s+(\\d+)")
                    .matcher(new String(pdf, StandardCharsets.ISO_8859_1));
            while (page.find()) sizes.add(new int[] {Integer.parseInt(page.group(1)), Integer.parseInt(page.group(2))});
        }

        @Implementation
        protected int getPageCount() {
            // A file without any matching page object yields 0.
            return sizes.size();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Builds a Page by reflection and gives its SizedPage shadow the stored size; an index
            // outside the list throws IndexOutOfBoundsException from sizes.get.
            PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class);
            ((SizedPage) org.robolectric.shadow.api.Shadow.extract(page)).size = sizes.get(index);
            return page;
        }

        @Implementation
        protected void close() {
        }
    }

    /**
     * Shadow for PdfRenderer.Page that reports the size openPage handed it and draws nothing into
     * the destination bitmap.
     */
    @Implements(PdfRenderer.Page.class)
    public static class SizedPage {
        /** The next render fails, as a page the engine cannot draw does. */
        public static volatile boolean failNextRender;
        /**
         * Set by PageSizingPdfRenderer.openPage; getWidth and getHeight throw NullPointerException
         * on a page created any other way.
         */
        private int[] size;

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(android.graphics.Bitmap destination, android.graphics.Rect clip, android.graphics.Matrix transform, int renderMode) {
            // The flag is cleared before throwing, so only one render fails and later ones
            // succeed; volatile makes a set from the test thread visible to whichever thread
            // renders.
            if (failNextRender) {
                failNextRender = false;
                throw new IllegalStateException("page failed to render");
            }
        }

        @Implementation
        protected void close() {
        }
    }

    /**
     * Both shadows apply only in this test, letting PDFActivity open the served file and size its
     * pages.
     */
    @Test
    @Config(shadows = {PageSizingPdfRenderer.class, SizedPage.class})
    public void pdfLinkIsShownAndSavedThroughTheDownloadWorker() throws Exception {
        // apptarget=_self sends the PDF link to PDFActivity, and t_title supplies the title
        // checked below.
        Intent intent = ESQLinkUtil.getNavigationIntent(PortalStandIn.url() + "/files/page.pdf?apptarget=_self", null);
        intent.putExtra("t_title", "Manual");
        PDFActivity activity = Robolectric.buildActivity(PDFActivity.class, intent).setup().get();
        assertEquals("Manual", ((TextView) activity.findViewById(R.id.pdf_title)).getText().toString());
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.pdf_pager);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Two pages are expected, the second sized 100 x 150 from its MediaBox through the
        // shadows.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        // Idling the main looper lets the pager create and bind the page just selected.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.graphics.drawable.Drawable page = ((android.widget.ImageView) pager.getChildAt(1)).getDrawable();
        assertEquals(100, page.getIntrinsicWidth());
        assertEquals(150, page.getIntrinsicHeight());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_spinner).getVisibility());

        // the Downloads entry the worker inserts first (Robolectric numbers them from 1) gets this stream
        java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
        // Registered before the click, so the stream is already in place when the worker opens
        // that Downloads row for writing.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), saved);
        activity.findViewById(R.id.download_icon).performClick();
        WorkManager work = WorkManager.getInstance(activity);
        // Polls the work tagged WRITE_EXTERNAL_STORAGE until its first entry has finished; the
        // checked exceptions of the future's get become an AssertionError because the supplier
        // cannot throw them.
        waitFor(() -> {
            try {
                List<WorkInfo> infos = work.getWorkInfosByTag("WRITE_EXTERNAL_STORAGE").get();
                return !infos.isEmpty() && infos.get(0).getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Finished also covers FAILED and CANCELLED, so success is checked separately.
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfosByTag("WRITE_EXTERNAL_STORAGE").get().get(0).getState());
        assertEquals("page.pdf", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The bytes the worker wrote must equal the page.pdf test resource exactly.
        try (java.io.InputStream pdf = getClass().getClassLoader().getResourceAsStream("portal/res/page.pdf")) {
            org.junit.Assert.assertArrayEquals(pdf.readAllBytes(), saved.toByteArray());
        }
    }
}
