package com.zenrivo.easysquare.portal;

import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.OkSingleton;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.UncheckedIOException;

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
    public static PortalServer logIn(String serviceId) throws InterruptedException {
        PortalServer portal = start();
        ESQAccountManager accounts = ESQAccountManager.getInstance();
        ESQAccount before = accounts.getCurrentAccount();
        accounts.authenticateUser("demo@easysquare.com", "demo", null);
        long end = System.currentTimeMillis() + 10000;
        while (accounts.getCurrentAccount() == before || accounts.getCurrentAccount() == null
                || accounts.getCurrentAccount().getService(serviceId) == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("login timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return portal;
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
