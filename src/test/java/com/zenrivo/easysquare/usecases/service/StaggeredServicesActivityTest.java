package com.zenrivo.easysquare.usecases.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.portal.PortalStandIn;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccountManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home screen against the portal stand-in: tiles from /services, and a tile opening its box.
 */
@RunWith(RobolectricTestRunner.class)
public class StaggeredServicesActivityTest {

    @Before
    public void setUp() {
        PortalStandIn.start();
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
        waitFor(done::get);
    }

    @After
    public void tearDown() {
        PortalStandIn.stop();
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static View findText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void showsFoldersAndTilesAndOpensTheBoxOfATile() {
        StaggeredServicesActivity activity = Robolectric.buildActivity(StaggeredServicesActivity.class,
                IntentUtils.getRootTileActivityIntent(null)).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_services);
        View root = activity.getWindow().getDecorView();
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
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("repairs", next.getStringExtra("s_id"));
        assertNotNull(next.getStringExtra("b_id"));
    }
}
