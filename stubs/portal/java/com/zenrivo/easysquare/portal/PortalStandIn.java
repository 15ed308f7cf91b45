package com.zenrivo.easysquare.portal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.OkSingleton;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Stand-in of the portal server for Robolectric tests (see PortalServer): starts it in this
 * process on a free port of 127.0.0.1 and points the app at it through the "userserver" setting.
 * <pre>
 *   PortalServer portal = PortalStandIn.start();   // in @Before, after the app was created
 *   ... log in as demo@easysquare.com / demo (portal/portal.xml), run the app's code ...
 *   PortalStandIn.stop();                          // in @After
 * </pre>
 * The server is started once per test JVM and only reset by start() (the app keeps its HTTP client
 * and some URLs for the whole process, so the address must not change between tests); start() also
 * drops the app's session cookies. Retrofit answers arrive on the main looper: idle it
 * (ShadowLooper.idleMainLooper / shadowOf(getMainLooper()).idle()) while waiting for them.
 */
public final class PortalStandIn {
    private static PortalServer server;

    private PortalStandIn() {
    }

    public static synchronized PortalServer start() {
        try {
            // Robolectric starts no content providers, so not WorkManager's initializer either
            WorkManager.initialize(EasysquareApplication.getInstance(), new Configuration.Builder().build());
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test in this process
        }
        try {
            if (server == null) {
                server = new PortalServer(0);
            } else {
                // What an earlier test left under way (a queued save's next job, say) ends first, in
                // that test's session: after the reset it would be refused, and its new log-in
                // (reAuthenticateUser) would clear the session cookies of the next test's log-in.
                waitFor(() -> OkSingleton.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0
                        && shadowOf(Looper.getMainLooper()).isIdle());
                server.reset();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        PreferenceManager.getDefaultSharedPreferences(EasysquareApplication.getInstance()).edit()
                .putString("userserver", server.url()).commit();
        OkSingleton.getInstance().clearCookies();
        return server;
    }

    /**
     * start(), then logs in as demo@easysquare.com through the app's account manager and idles the
     * main looper until the new account has the given service.
     */
    public static PortalServer logIn(String serviceId) {
        PortalServer portal = start();
        ESQAccountManager accounts = ESQAccountManager.getInstance();
        ESQAccount before = accounts.getCurrentAccount();
        accounts.authenticateUser("demo@easysquare.com", "demo", null);
        waitFor(() -> accounts.getCurrentAccount() != before && accounts.getCurrentAccount() != null
                && accounts.getCurrentAccount().getService(serviceId) != null);
        return portal;
    }

    /** After the server was stopped: a new one on the same port (the app keeps URLs it computed once). */
    public static synchronized void restart() throws IOException {
        server = new PortalServer(URI.create(server.url()).getPort());
    }

    /**
     * Runs the main looper, with its delayed work, until the condition holds (at most ten seconds);
     * the portal's answers, and what the app posts when they come, arrive meanwhile.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            LockSupport.parkNanos(20_000_000L);
        }
    }

    /** Waits for a showing AlertDialog and clicks the given button of it. */
    public static void clickDialogButton(int button) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger tap on the middle of the view, sent to its window as the screen sends it. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The "userserver" URL, e.g. http://127.0.0.1:PORT/immosupport/api5 */
    public static synchronized String url() {
        return server.url();
    }

    public static synchronized void stop() {
        PreferenceManager.getDefaultSharedPreferences(EasysquareApplication.getInstance()).edit()
                .remove("userserver").commit();
    }
}
