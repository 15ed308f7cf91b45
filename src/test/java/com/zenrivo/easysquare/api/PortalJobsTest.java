/*
 * Robolectric tests that drive the account manager, the services' queue controllers and work
 * scheduling against a local portal started before each test and stopped after it. The static
 * login helpers are shared with the other test classes, and they block in waitFor until the
 * asynchronous callback has arrived. Assertions check both what the app returns and the portal's
 * recorded calls, counted by path and request parameter, to pin down how many requests the app
 * really sent.
 */
package com.zenrivo.easysquare.api;

import static com.zenrivo.easysquare.portal.PortalStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkManager;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.api.jobs.LoadBoxlistJob;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.UrlForm;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.portal.PortalServer;
import com.zenrivo.easysquare.portal.PortalStandIn;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Log-in, box list, form, favourite and re-authentication jobs against the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {
    /**
     * The user that every login helper sends. Some tests change this user's password on the portal
     * with setPassword.
     */
    static final String USER = "demo@easysquare.com";
    private PortalServer portal;

    @Before
    public void setUp() {
        // Each test starts its own portal, and the counts below read that portal's recorded calls.
        portal = PortalStandIn.start();
    }

    @After
    public void tearDown() {
        PortalStandIn.stop();
    }

    /** Logs in through the app and waits for the account's services (job 10). */
    public static ESQAccount login(String password, AtomicReference<String> failure) {
        // Success and failure are kept in AtomicReferences because the callback arrives later and
        // the lambdas need effectively final holders. waitFor polls until either one is set.
        AtomicReference<AuthenticationResponse> ok = new AtomicReference<>();
        ESQAccountManager.getInstance().authenticateUser(USER, password, new ESQCallback<AuthenticationResponse>() {
            @Override
            public void onResponse(AuthenticationResponse response) {
                ok.set(response);
            }

            @Override
            public void onFailure(String errorMessage) {
                failure.set(errorMessage);
            }
        });
        waitFor(() -> ok.get() != null || failure.get() != null);
        // A rejected login returns null and leaves the message in failure for the caller to check.
        if (ok.get() == null) {
            return null;
        }
        ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();
        // The account exists before its services are built. Waiting for both services, repairs and
        // news, keeps later getService calls from seeing an account with no services yet.
        waitFor(() -> account.getEsqServices().size() == 2);
        return account;
    }

    public static ESQAccount login() {
        // Logs in with the default password for USER and discards any failure message.
        return login("demo", new AtomicReference<>());
    }

    private Boxlist loadBoxlist(EsqService service, AtomicReference<String> error) {
        AtomicReference<Boxlist> result = new AtomicReference<>();
        // The job is created and queued through the service's own controller, so the request goes
        // to that service's endpoint.
        LoadBoxlistJob job = service.getQueueController().createLoadBoxlistJob(service.getAccount());
        job.setCallback(new LoadBoxlistJob.BoxlistCallback() {
            @Override
            public void boxlistLoaded(Boxlist boxlist) {
                result.set(boxlist);
            }

            @Override
            public void onError(String errorMessage) {
                error.set(errorMessage);
            }
        });
        service.getQueueController().addJob(job);
        waitFor(() -> result.get() != null || error.get() != null);
        // Null when the job reported an error, in which case the message is in error.
        return result.get();
    }

    /**
     * Counts recorded calls whose path ends with path and whose param equals value. For example,
     * calls("/repairs/api5", "command", "boxlist") counts only the box list requests sent to the
     * repairs service.
     */
    private long calls(String path, String param, String value) {
        return portal.calls().stream().filter(c -> c.path.endsWith(path) && value.equals(c.params.get(param))).count();
    }

    @Test
    public void logInKeepsTheSessionCookieAndWrongPasswordFails() {
        AtomicReference<String> failure = new AtomicReference<>();
        // A wrong password must fail with the same login_error2 text that the user sees.
        assertNull(login("wrong", failure));
        assertEquals(EasysquareApplication.getInstance().getString(R.string.login_error2), failure.get());

        ESQAccount account = login();
        assertNotNull(account);
        // the profile call is answered only within the session, whose cookie the client sends
        AtomicReference<ESQAccount> profile = new AtomicReference<>();
        ESQAccountManager.getInstance().requestProfile(account, new ESQCallback<ESQAccount>() {
            @Override
            public void onResponse(ESQAccount response) {
                profile.set(response);
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });
        waitFor(() -> profile.get() != null);
        assertEquals("Dana", profile.get().getProfile().getFirstName());
        // The profile request must carry a cookie header that contains the session cookie named by
        // PortalServer.COOKIE.
        assertTrue(portal.calls().stream().anyMatch(c -> c.path.endsWith("/getprofile") && String.valueOf(c.headers.get("cookie")).contains(PortalServer.COOKIE + "=")));
    }

    @Test
    public void servicesAreBuiltFromTheServiceList() {
        ESQAccount account = login();
        EsqService repairs = account.getService("repairs");
        assertEquals("Repairs", repairs.getDisplayName());
        assertEquals("XU_REPAIR", repairs.getXuClass());
        // The service endpoint is the portal's API URL with the service id inserted before /api5.
        assertEquals(PortalStandIn.url().replace("/api5", "/repairs/api5"), repairs.getEndpoint());
        // The reverse lookup maps the service's XU class back to its service id.
        assertEquals("repairs", account.getServiceIdForXUClassId("XU_REPAIR"));
        assertEquals("News", ESQAccountManager.getInstance().getService("news").getDisplayName());
    }

    @Test
    public void boxlistIsLoadedAndWithoutCallbackSyncIsScheduled() throws Exception {
        ESQAccount account = login();
        Boxlist boxlist = loadBoxlist(account.getService("repairs"), new AtomicReference<>());
        assertTrue(boxlist.getBoxWithId("inbox").contains("f-all"));
        assertTrue(boxlist.getBoxWithId("templates").contains("f-new"));

        // Scheduled work is tagged with the account id, so counting by that tag before and after
        // shows whether the news load scheduled one more job.
        WorkManager workManager = WorkManager.getInstance(EasysquareApplication.getInstance());
        int before = workManager.getWorkInfosByTag(account.getAccountId()).get().size();
        EsqService news = account.getService("news");
        // Queued without a callback, which the test expects to schedule a sync worker once the box
        // list has been fetched.
        news.getQueueController().addJob(news.getQueueController().createLoadBoxlistJob(account));
        waitFor(() -> calls("/news/api5", "command", "boxlist") == 1);
        waitFor(() -> {
            // The future's get() can throw, and the poll treats that as not yet done.
            try {
                return workManager.getWorkInfosByTag(account.getAccountId()).get().size() == before + 1;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void formsAndUrlFormsAreLoaded() {
        EsqService repairs = login().getService("repairs");
        List<Object> received = new ArrayList<>();
        EsqService.FormReceivedCallback callback = new EsqService.FormReceivedCallback() {
            @Override
            public void onFormReceived(Form form) {
                received.add(form);
            }

            @Override
            public void onUrlFormReceived(UrlForm urlForm) {
                received.add(urlForm);
            }

            @Override
            public void onError(String errorMessage) {
                received.add(errorMessage);
            }
        };
        repairs.getFormWithId("f-all", callback);
        waitFor(() -> received.size() == 1);
        Form form = (Form) received.get(0);
        assertEquals("f-all", form.getId());
        // shouldCache follows the caching headers of the form response, which the news case below
        // checks from the other side.
        assertTrue(form.shouldCache);
        assertNotNull(form.getSheet().findElementByXmlId("pd1"));

        repairs.getFormWithId("f-web", callback);
        waitFor(() -> received.size() == 2);
        assertEquals("https://example.com/house-rules", ((UrlForm) received.get(1)).getUrl());

        // login() runs again here before the news service is asked for its form, and the same
        // callback collects the third result.
        login().getService("news").getFormWithId("n-1", callback);
        waitFor(() -> received.size() == 3);
        // answered with Cache-Control: max-age=0
        assertFalse(((Form) received.get(2)).shouldCache);
    }

    @Test
    public void formIsMarkedAndUnmarkedAsFavourite() {
        EsqService repairs = login().getService("repairs");
        // true marks and false unmarks the form. The portal records the action as $BS_MARKQUICK or
        // $BS_UNMARKQUICK in the name parameter.
        repairs.sendFilterActionForm(true, "f-all");
        waitFor(() -> calls("/repairs/api5", "name", "$BS_MARKQUICK") == 1);
        // Reloading the box list confirms that the portal now reports the form head as favourite.
        assertTrue(loadBoxlist(repairs, new AtomicReference<>()).getBoxWithId("inbox").getFormHead("f-all").isFavouriteState());

        repairs.sendFilterActionForm(false, "f-all");
        waitFor(() -> calls("/repairs/api5", "name", "$BS_UNMARKQUICK") == 1);
        assertFalse(loadBoxlist(repairs, new AtomicReference<>()).getBoxWithId("inbox").getFormHead("f-all").isFavouriteState());
    }

    @Test
    public void unauthorizedCallLogsInAgainAndRepeatsAtMostTwice() {
        EsqService repairs = login().getService("repairs");
        // With the sessions dropped, the first call is unauthorized. The app logs in again and
        // repeats the call once, so two box list requests reach the portal.
        portal.dropSessions();
        assertNotNull(loadBoxlist(repairs, new AtomicReference<>()));
        assertEquals(2, calls("/repairs/api5", "command", "boxlist"));

        portal.dropSessions();
        // With the password changed, every re-login fails. The original call plus two repeats adds
        // three requests to the earlier two, and the job then ends with an error.
        portal.setPassword(USER, "changed");
        AtomicReference<String> error = new AtomicReference<>();
        assertNull(loadBoxlist(repairs, error));
        assertNotNull(error.get());
        assertEquals(2 + 3, calls("/repairs/api5", "command", "boxlist"));
    }

    @Test
    public void failedLogInAgainAndProfileErrorPageAreReportedToTheCaller() {
        ESQAccount account = login();
        portal.dropSessions();
        // A single failed re-login still ends in a loaded list, but it costs one more box list
        // request: three in total instead of two.
        portal.failNext("authenticate", 500, "Internal error");
        assertNotNull(loadBoxlist(account.getService("repairs"), new AtomicReference<>()));
        assertEquals(3, calls("/repairs/api5", "command", "boxlist"));

        // A 500 on the profile request reaches the caller as the same login_error2 message as a
        // wrong password.
        portal.failNext("getprofile", 500, "Internal error");
        AtomicReference<String> failure = new AtomicReference<>();
        ESQAccountManager.getInstance().requestProfile(account, new ESQCallback<ESQAccount>() {
            @Override
            public void onResponse(ESQAccount response) {
            }

            @Override
            public void onFailure(String errorMessage) {
                failure.set(errorMessage);
            }
        });
        waitFor(() -> failure.get() != null);
        assertEquals(EasysquareApplication.getInstance().getString(R.string.login_error2), failure.get());
    }

    @Test
    public void requestsArePackedInBase64WithTheirParametersAndHeaders() {
        // A password containing &, =, + and % checks that parameters survive the encoding without
        // being split or altered.
        portal.setPassword(USER, "p&s=w+rd %1");
        assertNotNull(login("p&s=w+rd %1", new AtomicReference<>()));
        PortalServer.Call call = portal.calls().stream().filter(c -> c.path.endsWith("/authenticate")).findFirst().get();
        assertEquals("POST", call.method);
        // The only query parameter is sap-ffield_b64, whose value may be percent-encoded Base64.
        // The portal decodes it into call.params, which the next asserts read.
        assertTrue(call.rawQuery, call.rawQuery.matches("sap-ffield_b64=[A-Za-z0-9+/=%]+"));
        assertEquals("p&s=w+rd %1", call.params.get("password"));
        assertEquals(USER, call.params.get("user"));
        assertEquals("easysquare/android", call.headers.get("user-agent"));
        assertNotNull(call.headers.get("utc"));
        assertNotNull(call.headers.get("device-locale"));
        assertNotNull(call.headers.get("dev-code"));
        PortalServer.Call boxlist = portal.calls().stream().filter(c -> c.path.endsWith("/services")).findFirst().get();
        // The services request carries the API version and a sap-language parameter.
        assertEquals("6.116", boxlist.params.get("API"));
        assertNotNull(boxlist.params.get("sap-language"));
    }
}
