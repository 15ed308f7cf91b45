/*
 * Drives the onboarding and account screens end to end under Robolectric against a local portal
 * server that is started fresh for each test. Each test starts an activity with an explicit
 * intent, types into fields and clicks, then uses nextStarted to catch the activity the app asks
 * for and settle to let background network answers reach the main looper. Blocks that hold the
 * portal object's monitor keep its answers back, so a test can change the screen between request
 * and answer. restart clears the account manager singleton so the next getInstance rebuilds from
 * stored state. The portal records the calls and mails it receives, and the tests read them back.
 */
package com.zenrivo.easysquare.usecases.onboarding;

import static com.zenrivo.easysquare.usecases.onboarding.OnboardingTestSupport.launch;
import static com.zenrivo.easysquare.usecases.onboarding.OnboardingTestSupport.nextStarted;
import static com.zenrivo.easysquare.usecases.onboarding.OnboardingTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.textfield.TextInputLayout;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.portal.PortalServer;
import com.zenrivo.easysquare.portal.PortalStandIn;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.onboarding.deleteaccount.DeleteAccountActivity;
import com.zenrivo.easysquare.usecases.onboarding.developermode.DeveloperModeActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.ActivateUserActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.ConfirmationActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.InputFSCActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.LoginActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.LogoutActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.PasswordChangeActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.ProfileActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.RegistrationActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.RequestFSCActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.TenantActivity;
import com.zenrivo.easysquare.usecases.onboarding.user.TermsAndPrivacyActivity;
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity;
import com.zenrivo.easysquare.user.ESQAccountManager;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The onboarding and account jobs, each started as the app starts it, against the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingJobsTest {
    /**
     * Used as the log-in name, as the stored "currentAccount" value and as the unique work name of
     * the sync job.
     */
    private static final String DEMO = "demo@easysquare.com";
    /**
     * Started in setUp for each test; tests that stop it bring it back with PortalStandIn.restart
     * in a finally block.
     */
    private PortalServer portal;
    /**
     * Base URL of the running portal; tests build deep links from it and compare the
     * forgot-password link and the developer server field against it.
     */
    private String server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Several tests read mails().get(0) as the mail their own registration caused, which
        // relies on this list starting empty for the test.
        portal = PortalStandIn.start();
        server = portal.url();
        context = RuntimeEnvironment.getApplication();
        // Without this, an account manager instance built during an earlier test would carry its
        // current account into this one.
        restart();
    }

    /**
     * The app's default preferences; tests read the "currentAccount", "userserver" and "usecache"
     * keys the app writes there.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A new process: the account manager singleton is built again from the stored state. */
    private static void restart() throws Exception {
        // Needs a static field literally named "instance"; if it is renamed, getDeclaredField
        // throws and every test fails in setUp.
        Field instance = ESQAccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null receiver is allowed because the field is static; after this, the next getInstance
        // call has to build a new manager.
        instance.set(null, null);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Gives the intent an explicit component, like the intents the app builds itself; the
        // caller's intent object is changed in place.
        intent.setClassName(RuntimeEnvironment.getApplication(), type.getName());
        // setup runs create, start, post-create and resume, so views are inflated and listeners
        // attached before the activity is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * setText runs the field's text watchers, which the button-enabled checks rely on, for example
     * a three-digit code leaving the code button disabled.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so this also fails on a
        // view that ignores taps.
        assertTrue(activity.findViewById(id).performClick());
        // Runs only work already posted to the main thread; answers from the portal arrive later
        // on other threads, which is why callers follow with settle or nextStarted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void assertStarted(Class<?> type, Intent intent) {
        // A null intent means no activity was started within the wait; the message names the
        // expected screen.
        assertNotNull("nothing started, expected " + type.getSimpleName(), intent);
        // Compares full class names, so a same-named activity in another package does not pass.
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    private void login(String user, String password) throws Exception {
        // Does not wait for the answer; callers pick up the started screen or error text
        // afterwards.
        LoginActivity activity = start(LoginActivity.class, new Intent());
        type(activity, R.id.textinputedittext_login_user, user);
        type(activity, R.id.textinputedittext_login_password, password);
        click(activity, R.id.btn_login_primary);
    }

    private void loginDemo() throws Exception {
        login(DEMO, "demo");
        // Waits up to 5 s for the log-in answer and the home screen it leads to.
        assertStarted(StaggeredServicesActivity.class, nextStarted(5000));
    }

    /** The launcher's landing page, the last page of the intro pager. */
    private static View landing() throws Exception {
        // ACTION_MAIN with no data takes the plain launcher path, not a deep link.
        return landing(Robolectric.buildActivity(OnBoardingActivity.class, new Intent(Intent.ACTION_MAIN)).setup());
    }

    private static View landing(ActivityController<OnBoardingActivity> screen) throws Exception {
        OnBoardingActivity activity = screen.get();
        // Gives the first network answers time to arrive, since the landing's buttons depend on
        // them.
        settle(1500);
        ViewPager pager = activity.findViewById(R.id.pager);
        // Jumps straight to the last page, which the pager's adapter holds after the intro pages.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // Lets the page change and its layout complete before the landing view is looked up.
        settle(300);
        return activity.findViewById(R.id.scroll_drawer_content);
    }

    private static String error(Activity activity, int layoutId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layoutId)).getError();
        // Returns null, not an empty string, when the layout shows no error, so assertNull and
        // assertEquals can be used directly.
        return error == null ? null : error.toString();
    }

    @Test
    public void firstStartShowsIntroPagesThenLanding() throws Exception {
        OnBoardingActivity activity = start(OnBoardingActivity.class, new Intent(Intent.ACTION_MAIN));
        settle(1500);
        ViewPager pager = activity.findViewById(R.id.pager);
        // One page per intro page from resources plus one for the landing; with two intro pages
        // the adapter has three.
        assertEquals(context.getResources().getInteger(R.integer.nrOfIntroPages) + 1, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        settle(300);
        View landing = activity.findViewById(R.id.scroll_drawer_content);
        assertEquals(View.VISIBLE, landing.findViewWithTag("landing_button_login").getVisibility());
        // the service list head has terms and privacy URLs, so registration and Facebook are offered
        assertEquals(View.VISIBLE, landing.findViewWithTag("landing_button_register").getVisibility());
        assertEquals(View.VISIBLE, landing.findViewWithTag("facebook_container").getVisibility());
        assertEquals(View.VISIBLE, landing.findViewWithTag("demo_container").getVisibility());
        // The login button on the landing opens the log-in screen without any network call, so a 1
        // s wait is enough.
        assertTrue(landing.findViewWithTag("landing_button_login").performClick());
        assertStarted(LoginActivity.class, nextStarted(1000));
    }

    @Test
    public void loginOpensHomeOrShowsServerMessageOrTerms() throws Exception {
        LoginActivity activity = start(LoginActivity.class, new Intent());
        type(activity, R.id.textinputedittext_login_user, DEMO);
        type(activity, R.id.textinputedittext_login_password, "wrong");
        click(activity, R.id.btn_login_primary);
        // The wrong password is sent to the portal, whose answer text is then shown on the
        // password field.
        settle(1500);
        assertEquals("User name or password is wrong.", error(activity, R.id.textinputlayout_login_password));
        // A failed log-in must not leave the screen; 100 ms is enough to catch a start that would
        // already be queued.
        assertNull(nextStarted(100));
        click(activity, R.id.btn_login_forgot);
        Intent forgot = nextStarted(1000);
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        // The forgot-password link is built from the configured server URL, so it follows whatever
        // port this test's portal runs on.
        assertEquals(server + "/forgotpassword", forgot.getData().toString());

        // This account makes the portal ask for the terms, so the log-in opens the terms screen
        // instead of home.
        login("terms@easysquare.com", "terms");
        Intent terms = nextStarted(5000);
        assertStarted(TermsAndPrivacyActivity.class, terms);
        // The terms screen receives the user name as the first element of its string array extra.
        assertEquals("terms@easysquare.com", terms.getStringArrayExtra("terms_strings")[0]);
        loginDemo();
        // A successful log-in stores the user name in preferences as the current account.
        assertEquals(DEMO, prefs().getString("currentAccount", null));
    }

    @Test
    public void demoLoginFromLandingAndFromLink() throws Exception {
        assertTrue(landing().findViewWithTag("demo_container").performClick());
        assertStarted(StaggeredServicesActivity.class, nextStarted(5000));
        assertEquals(DEMO, ESQAccountManager.getInstance().getCurrentAccount().getUsername());

        // Logging out first makes the deep link do its own log-in rather than reuse the session
        // from the landing.
        ESQAccountManager.getInstance().logoutCurrentAccount();
        start(OnBoardingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(server + "/deeplink?demologin=true")));
        assertStarted(StaggeredServicesActivity.class, nextStarted(5000));
        assertEquals(DEMO, ESQAccountManager.getInstance().getCurrentAccount().getUsername());

        // the link's demo log-in fails with the portal down: the landing is shown, not the spinner
        ESQAccountManager.getInstance().logoutCurrentAccount();
        // With the portal stopped, the link's demo log-in can only fail.
        portal.stop();
        try {
            Activity offline = start(OnBoardingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(server + "/deeplink?demologin=true")));
            settle(1500);
            // The progress bar must be hidden after the failure so the landing, not a spinner, is
            // left on screen.
            assertEquals(View.GONE, offline.findViewById(R.id.progress_bar).getVisibility());
        } finally {
            // Restarted in finally so the portal runs again even when an assertion above fails.
            PortalStandIn.restart();
        }
    }

    @Test
    public void demoLoginAnsweredAfterTheLandingIsGone() throws Exception {
        ActivityController<OnBoardingActivity> screen = Robolectric.buildActivity(OnBoardingActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        View demo = landing(screen).findViewWithTag("demo_container");
        // While this block holds the portal's monitor the portal cannot answer, so the landing is
        // destroyed before the log-in answer arrives.
        synchronized (portal) { // the portal answers once the screen is destroyed
            assertTrue(demo.performClick());
            screen.pause().stop().destroy();
        }
        // Polls until the late answer has set the current account, showing it is still handled
        // with no screen left.
        PortalStandIn.waitFor(() -> ESQAccountManager.getInstance().getCurrentAccount() != null);
        settle(300);
        assertEquals(DEMO, ESQAccountManager.getInstance().getCurrentAccount().getUsername());
    }

    @Test
    public void savedAccountIsLoggedInAgainAfterRestartAlsoOffline() throws Exception {
        loginDemo();
        // Simulates a new process: the current account must come back from stored state alone.
        restart();
        assertEquals(DEMO, ESQAccountManager.getInstance().getCurrentAccount().getUsername());
        // The launcher skips the landing and opens home for a saved account.
        start(OnBoardingActivity.class, new Intent(Intent.ACTION_MAIN));
        assertStarted(StaggeredServicesActivity.class, nextStarted(5000));
        portal.stop();
        try {
            // Rebuilding again with the portal stopped shows the saved account opens home without
            // any network answer.
            restart();
            start(OnBoardingActivity.class, new Intent(Intent.ACTION_MAIN));
            assertStarted(StaggeredServicesActivity.class, nextStarted(5000));
        } finally {
            PortalStandIn.restart();
        }
    }

    @Test
    public void registrationShowsConfirmationOrTheErrorOnTheField() throws Exception {
        RegistrationActivity activity;
        // issue 20: a slow portal (held busy here): Register is disabled before the answer comes
        synchronized (portal) {
            activity = start(RegistrationActivity.class, new Intent());
            View register = activity.findViewById(R.id.btn_registration_primary);
            // Waits until the button has been laid out before tapping it.
            PortalStandIn.waitFor(() -> register.getWidth() > 0);
            PortalStandIn.tap(register);
            settle(100);
            // Register is disabled while its request is pending, so a second tap cannot send it
            // again.
            assertFalse(register.isEnabled());
        }
        settle(1500);
        // After the answer the button stays disabled because no email is entered and no box is
        // checked.
        assertFalse(activity.findViewById(R.id.btn_registration_primary).isEnabled());
        type(activity, R.id.textinputedittext_registration_email, DEMO);
        // An email alone is not enough; the three consent boxes must also be checked.
        assertFalse(activity.findViewById(R.id.btn_registration_primary).isEnabled());
        click(activity, R.id.check_registration_privacy);
        click(activity, R.id.check_registration_delivery);
        click(activity, R.id.check_registration_deliveryelectronic);
        click(activity, R.id.btn_registration_primary);
        settle(1500);
        // The portal rejects an email that is already registered, and the message naming it
        // appears on the email field.
        assertEquals(context.getString(R.string.registration_error, DEMO), error(activity, R.id.textinputlayout_registration_email));

        type(activity, R.id.textinputedittext_registration_email, "new@example.com");
        click(activity, R.id.btn_registration_primary);
        Intent confirmation = nextStarted(5000);
        // A new email leads to the confirmation screen, whose title extra contains that email.
        assertStarted(ConfirmationActivity.class, confirmation);
        assertEquals(context.getString(R.string.confirmation_txttitle, "new@example.com"), confirmation.getStringExtra("c_ttl"));
        // The registration mail carries a "regid=" parameter, which the activation tests read
        // back.
        assertTrue(portal.mails().get(0).contains("regid="));
        // "?" is the icon text checked against; the confirmation screen must show a real icon.
        assertNotEquals("?", ((TextView) launch(confirmation).findViewById(R.id.confirmation_icon)).getText().toString());
    }

    @Test
    public void termsAcceptedThenLogin() throws Exception {
        // the portal asks to accept the terms on login; the app opens the terms screen for that session
        login("terms@easysquare.com", "terms");
        Intent terms = nextStarted(5000);
        assertStarted(TermsAndPrivacyActivity.class, terms);
        Activity activity = launch(terms);
        settle(1500);
        // Accept stays disabled until all three boxes are checked.
        assertFalse(activity.findViewById(R.id.btn_terms_primary).isEnabled());
        click(activity, R.id.check_terms_privacy);
        click(activity, R.id.check_terms_delivery);
        click(activity, R.id.check_terms_deliveryelectronic);
        click(activity, R.id.btn_terms_primary);
        click(activity, R.id.btn_terms_primary); // a second tap before the answer
        // However many taps were made, one home screen is started and the terms account becomes
        // the current one.
        assertStarted(StaggeredServicesActivity.class, nextStarted(5000));
        assertEquals("terms@easysquare.com", prefs().getString("currentAccount", null));
    }

    private Intent startLink(String link) throws Exception {
        // Every link goes to the launcher activity as an ACTION_VIEW intent, as the system would
        // deliver it.
        start(OnBoardingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Returns the first screen the link leads to within 5 s, or null.
        return nextStarted(5000);
    }

    @Test
    public void linkEntries() throws Exception {
        assertStarted(DeveloperModeActivity.class, startLink(server + "/debugmode"));
        assertStarted(RegistrationActivity.class, startLink(server + "/registration"));
        // The log-in link keeps its data on the started intent so the log-in screen can still read
        // parameters such as jumpto.
        Intent login = startLink(server + "/login?jumpto=x");
        assertStarted(LoginActivity.class, login);
        assertNotNull(login.getData());
        // A base URL pointing to another server is refused; the confirmation screen shows the
        // base-URL error text in its "c_txt" extra.
        Intent baseUrl = startLink(server + "/changebaseurl?baseurl=" + Uri.encode("http://other.example.com/api"));
        assertEquals(context.getString(R.string.confirmation_errorbaseurl1), baseUrl.getStringExtra("c_txt"));
        // The success link with a token and the account's email logs in directly and opens home.
        assertStarted(StaggeredServicesActivity.class, startLink(server + "/fbsuccess?fbtoken=fb-demo-token&email=" + DEMO));
        assertEquals(DEMO, ESQAccountManager.getInstance().getCurrentAccount().getUsername());
        // Logged out so the following failure link is handled with no current account.
        ESQAccountManager.getInstance().logoutCurrentAccount();
        // The failure link shows the confirmation screen with its error text.
        assertEquals(context.getString(R.string.confirmation_errorfacebook), startLink(server + "/fbfailed").getStringExtra("c_txt"));

        // the old activation link carries the activation data itself
        new RegistrationCall().register("link@example.com");
        // The first mail is parsed as a URI to read its "regid" query parameter.
        String regId = Uri.parse(portal.mails().get(0)).getQueryParameter("regid");
        // Carries user, regid, type, a far validity date and the server URL in the link itself,
        // and must still open the activation screen.
        Intent old = startLink(server + "/useractivate?user=link%40example.com&regid=" + regId
                + "&type=useractivate&validuntil=2999-12-31&serverurl=" + Uri.encode(server));
        assertStarted(ActivateUserActivity.class, old);
    }

    /** Registers a user through the app's registration screen. */
    private class RegistrationCall {
        /**
         * Repeats the steps of the registration test in one call and fails unless the confirmation
         * screen follows.
         */
        void register(String mail) throws Exception {
            RegistrationActivity activity = start(RegistrationActivity.class, new Intent());
            // Waits for the screen's first answers before typing, as the registration test does
            // after its held request.
            settle(1500);
            type(activity, R.id.textinputedittext_registration_email, mail);
            click(activity, R.id.check_registration_privacy);
            click(activity, R.id.check_registration_delivery);
            click(activity, R.id.check_registration_deliveryelectronic);
            click(activity, R.id.btn_registration_primary);
            assertStarted(ConfirmationActivity.class, nextStarted(5000));
        }
    }

    @Test
    public void registrationMailLinkSetsPasswordAndLogsIn() throws Exception {
        new RegistrationCall().register("fresh@example.com");
        // The registration mail's text is itself the activation link and is started as a deep
        // link.
        Intent activate = startLink(portal.mails().get(0));
        assertStarted(ActivateUserActivity.class, activate);
        Activity activity = launch(activate);
        type(activity, R.id.textinputedittext_activate_password, "secret1");
        type(activity, R.id.textinputedittext_activate_repeat, "secret2");
        click(activity, R.id.btn_activate_primary);
        // Mismatched passwords are caught on the screen before any call, with the error on the
        // repeat field.
        assertEquals(context.getString(R.string.password_error_repeat), error(activity, R.id.textinputlayout_activate_repeat));
        type(activity, R.id.textinputedittext_activate_repeat, "secret1");
        click(activity, R.id.btn_activate_primary);
        assertStarted(StaggeredServicesActivity.class, nextStarted(5000));
        // Activation logs the new user in and stores them as the current account.
        assertEquals("fresh@example.com", prefs().getString("currentAccount", null));
    }

    @Test
    public void loginLinkWithServiceOpensItsBoxAfterTheLogin() throws Exception {
        Activity login = launch(startLink(server + "/login?serviceid=news"));
        type(login, R.id.textinputedittext_login_user, DEMO);
        type(login, R.id.textinputedittext_login_password, "demo");
        click(login, R.id.btn_login_primary);
        // The home intent is held back so the account's services can be changed before it is
        // launched.
        Intent home = nextStarted(5000);
        // as when the account's own services answer comes after the home screen's
        PortalStandIn.waitFor(() -> ESQAccountManager.getInstance().getService("news") != null);
        ESQAccountManager.getInstance().getCurrentAccount().getEsqServices().clear();
        launch(home);
        Intent box = nextStarted(5000);
        // Home opens the linked service's box, passing its id in the "s_id" extra.
        assertStarted(FormActivity.class, box);
        assertEquals("news", box.getStringExtra("s_id"));
    }

    @Test
    public void confirmationShowsTitleTextAndLeadsToOnboarding() throws Exception {
        // Title, text and a type are passed through the intent builder; the screen shows the first
        // two unchanged.
        ConfirmationActivity activity = start(ConfirmationActivity.class, IntentUtils.getConfirmationActivityIntent("Title", "Text", "mail"));
        assertEquals("Title", ((TextView) activity.findViewById(R.id.confirmation_title)).getText().toString());
        assertEquals("Text", ((TextView) activity.findViewById(R.id.confirmation_text)).getText().toString());
        click(activity, R.id.btn_confirmation_ok);
        assertStarted(OnBoardingActivity.class, nextStarted(1000));
    }

    @Test
    public void activationCodeRequestedByPostThenEntered() throws Exception {
        loginDemo();
        TenantActivity tenant = start(TenantActivity.class, IntentUtils.getTenantActivity(true));
        settle(1500);
        click(tenant, R.id.check_tenant_datatransmission);
        // With the data-transmission box checked, the secondary button asks for a code by post
        // instead of entering one.
        click(tenant, R.id.btn_tenant_secondary);
        assertStarted(RequestFSCActivity.class, nextStarted(1000));

        RequestFSCActivity request = start(RequestFSCActivity.class, IntentUtils.getRequestFSCActivityIntent("repairs"));
        // Gives the profile answer time to fill the request form; the first-name field must show
        // the profile's value.
        settle(2000);
        assertEquals("Dana", ((TextView) request.findViewById(R.id.textinputedittext_request_first)).getText().toString());
        click(request, R.id.btn_request_primary);
        Intent requested = nextStarted(5000);
        assertStarted(ConfirmationActivity.class, requested);
        assertNotEquals("?", ((TextView) launch(requested).findViewById(R.id.confirmation_icon)).getText().toString());
        // The last mail holds the code after a "fscode=" prefix, which is removed to get the code
        // alone.
        String code = portal.mails().get(portal.mails().size() - 1).replace("fscode=", "");

        InputFSCActivity input = start(InputFSCActivity.class, IntentUtils.getInputFSCActivityIntent());
        // A three-character code is too short, so the button stays disabled without asking the
        // portal.
        type(input, R.id.textinputedittext_fsc_code, "123");
        assertFalse(input.findViewById(R.id.btn_fsc_primary).isEnabled());
        // A code of the right length that the portal rejects shows an error on the code field.
        type(input, R.id.textinputedittext_fsc_code, "0000000000");
        click(input, R.id.btn_fsc_primary);
        settle(1500);
        assertNotNull(error(input, R.id.textinputlayout_fsc_code));
        type(input, R.id.textinputedittext_fsc_code, code);
        click(input, R.id.btn_fsc_primary);
        assertStarted(StaggeredServicesActivity.class, nextStarted(5000));
        // The code the portal received in its "activatefsc" call must equal the mailed code.
        assertEquals(code, lastCall("activatefsc").params.get("fscode"));
    }

    @Test
    public void activationRequestTurnedBeforeTheProfileCameIsSetUpOnce() throws Exception {
        loginDemo();
        ActivityController<RequestFSCActivity> screen = Robolectric.buildActivity(RequestFSCActivity.class, IntentUtils.getRequestFSCActivityIntent("repairs"));
        RequestFSCActivity turned;
        // Holding the portal keeps the profile answer back until the screen has been recreated.
        synchronized (portal) { // the profile comes after the screen is turned
            turned = screen.setup().get();
            screen.recreate();
        }
        // Polls the recreated instance until the profile's first name appears there.
        PortalStandIn.waitFor(() -> "Dana".equals(((TextView) screen.get().findViewById(R.id.textinputedittext_request_first)).getText().toString()));
        settle(300);
        // The first, turned-away instance keeps its progress bar, showing the late answer was
        // applied only to the new instance.
        assertEquals(View.VISIBLE, turned.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void profileShownEditedAndAccountActionsFromTheDrawer() throws Exception {
        loginDemo();
        ProfileActivity profile = start(ProfileActivity.class, IntentUtils.getProfileActivity());
        settle(1500);
        assertEquals("Dana", ((TextView) profile.findViewById(R.id.textinputedittext_profile_first)).getText().toString());
        type(profile, R.id.textinputedittext_profile_first, "Dora");
        // Saving the changed first name shows the saved message on the same screen.
        click(profile, R.id.btn_profile_save);
        settle(1500);
        assertEquals(context.getString(R.string.profile_saved), ((TextView) profile.findViewById(R.id.textview_profile_message)).getText().toString());

        PasswordChangeActivity password = start(PasswordChangeActivity.class, IntentUtils.getPasswordChangeActivity());
        type(password, R.id.textinputedittext_password_old, "wrong");
        type(password, R.id.textinputedittext_password_new, "demo2");
        type(password, R.id.textinputedittext_password_repeat, "demo2");
        click(password, R.id.btn_password_primary);
        settle(1500);
        // A wrong old password is reported by the portal on the old-password field and keeps the
        // screen open.
        assertEquals("The old password is wrong.", error(password, R.id.textinputlayout_password_old));
        type(password, R.id.textinputedittext_password_old, "demo");
        click(password, R.id.btn_password_primary);
        assertStarted(StaggeredServicesActivity.class, nextStarted(5000));
        // After the change the account stores the new password, which the log-in further down
        // uses.
        assertEquals("demo2", ESQAccountManager.getInstance().getCurrentAccount().getOnlinePassword());

        LogoutActivity logout = start(LogoutActivity.class, IntentUtils.getLogoutActivityIntent());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertStarted(OnBoardingActivity.class, nextStarted(1000));
        assertNull(ESQAccountManager.getInstance().getCurrentAccount());

        // Logging in again with the changed password proves the portal now holds it.
        login(DEMO, "demo2");
        assertStarted(StaggeredServicesActivity.class, nextStarted(5000));
        DeleteAccountActivity delete = start(DeleteAccountActivity.class, IntentUtils.getDeleteActivityIntent());
        type(delete, R.id.textinputedittext_delete_reason, "moving out");
        click(delete, R.id.btn_delete_primary);
        Intent done = nextStarted(5000);
        assertStarted(ConfirmationActivity.class, done);
        // Deleting the account clears the current account and shows a confirmation.
        assertNull(ESQAccountManager.getInstance().getCurrentAccount());
        // The reason typed on the screen is sent to the portal in the "reason" parameter.
        assertEquals("moving out", lastCall("deleteaccount").params.get("reason"));
    }

    private PortalServer.Call lastCall(String name) {
        List<PortalServer.Call> calls = portal.calls();
        // Searches from the end so the newest matching call is returned when a call was made more
        // than once.
        for (int i = calls.size() - 1; i >= 0; i--) {
            // Matching on "/" plus the name keeps one call name from matching another that merely
            // ends with the same letters.
            if (calls.get(i).path.endsWith("/" + name)) {
                return calls.get(i);
            }
        }
        // Returns null when the portal never received such a call.
        return null;
    }

    @Test
    public void developerModeFromLandingSetsServerAndCache() throws Exception {
        assertTrue(landing().findViewWithTag("debug").performClick());
        Intent developer = nextStarted(1000);
        assertStarted(DeveloperModeActivity.class, developer);
        Activity activity = launch(developer);
        // The developer screen is prefilled with the server the app uses now.
        assertEquals(server, ((TextView) activity.findViewById(R.id.edittext_developer_server)).getText().toString());
        type(activity, R.id.edittext_developer_server, "http://localhost:1/x");
        ((android.widget.CheckBox) activity.findViewById(R.id.check_developer_cache)).setChecked(false);
        click(activity, R.id.btn_developer_save);
        // Saving writes the server to "userserver" and the cache switch to "usecache"; the default
        // of true shows the false was really written.
        assertEquals("http://localhost:1/x", prefs().getString("userserver", null));
        assertFalse(prefs().getBoolean("usecache", true));
        // After saving, the app returns to the launcher.
        assertStarted(OnBoardingActivity.class, nextStarted(1000));
    }

    @Test
    public void loggedInAccountIsStoredAndSyncIsScheduled() throws Exception {
        loginDemo();
        // a new process finds the account with its password in the AccountManager again
        restart();
        assertEquals("demo", ESQAccountManager.getInstance().getCurrentAccount().getOnlinePassword());
        // The account also keeps the server it authenticated against.
        assertEquals(server, ESQAccountManager.getInstance().getCurrentAccount().getAuthenticationServerUrl());
        // Sync work is enqueued as unique work named after the account, so exactly one entry is
        // expected in the enqueued state.
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(DEMO).get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }
}
