/*
 * Tests ServiceListRepository end to end against a local HTTP server that answers /services with a
 * fixed XML service list. Setup starts the server on a free loopback port and stores its base URL
 * under "userserver" in the default shared preferences. The fetch helper starts a load into a new
 * DrawerViewModel and pumps the main looper until the view model's live data holds a list. The
 * test then checks the parsed model, the copy kept in Realm, and that a second fetch leaves the
 * carousel image count at two.
 */
package com.zenrivo.easysquare.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.zenrivo.easysquare.data.service.CarouselImageEntry;
import com.zenrivo.easysquare.data.service.ServiceFolder;
import com.zenrivo.easysquare.data.service.ServiceItem;
import com.zenrivo.easysquare.database.ServiceListData;
import com.zenrivo.easysquare.viewmodel.DrawerViewModel;

import io.realm.Realm;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The service list as the portal sends it (upper-case ABAP-style elements), fetched by
 * ServiceListRepository, handed to the drawer and stored in Realm.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceListRepositoryTest {
    /**
     * Two folders: the first has a carousel with two image entries, only the first with a LINK,
     * and two items, the second marked widget="head" with an empty WIDGET_DATA; the second folder
     * has only a title, so it can show how missing parts come out.
     */
    private static final String SERVICES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<SERVICELIST><HEAD><TERMS_URL>https://portal.example/terms</TERMS_URL>"
            + "<PRIVACY_URL>https://portal.example/privacy</PRIVACY_URL></HEAD>"
            + "<FOLDERS><FOLDER><TITLE>Mein Zuhause</TITLE><ICON>sap-icon://home</ICON>"
            + "<CAROUSEL><TITLE>Neuigkeiten</TITLE><IMAGES>"
            + "<ENTRY><SRC>https://portal.example/a.png</SRC><LINK>https://portal.example/a</LINK></ENTRY>"
            + "<ENTRY><SRC>https://portal.example/b.png</SRC></ENTRY></IMAGES></CAROUSEL>"
            + "<SERVICES><ITEM><SERVICEID>S1</SERVICEID><TITLE>Schaden melden</TITLE>"
            + "<FSCSTATUS>needed</FSCSTATUS><PRELOAD_CONTENT>true</PRELOAD_CONTENT></ITEM>"
            + "<ITEM widget=\"head\"><SERVICEID>S2</SERVICEID><TITLE>Kontakt</TITLE><WIDGET_DATA/></ITEM>"
            + "</SERVICES></FOLDER><FOLDER><TITLE>Leer</TITLE></FOLDER></FOLDERS></SERVICELIST>";

    /**
     * Created for each test in startPortal and stopped in stopPortal.
     */
    private HttpServer server;

    @Before
    public void startPortal() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is stored; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/services", exchange -> {
            byte[] body = SERVICES.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            // The length sent is the byte count of the UTF-8 encoding, matching what is written
            // below.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the response body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // commit() writes synchronously, so the URL is stored before the test body starts
        // fetching.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("userserver", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @After
    public void stopPortal() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Polls every 20 ms for up to 10 s; each round idles the Robolectric main looper so work
     * posted to the main thread, such as a live-data update, runs. If the deadline passes the loop
     * just ends and the assertion on the head fails instead of hanging.
     */
    private ServiceListData fetch() throws InterruptedException {
        DrawerViewModel drawerViewModel = new DrawerViewModel();
        ServiceListRepository.getInstance().getServiceList(drawerViewModel);
        long deadline = System.currentTimeMillis() + 10000;
        while (drawerViewModel.getLiveDataServiceList().getValue() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(drawerViewModel.getServiceListHead());
        return drawerViewModel.getLiveDataServiceList().getValue();
    }

    @Test
    public void serviceListIsDeliveredAndStored() throws Exception {
        ServiceListData delivered = fetch();
        assertEquals("https://portal.example/privacy", delivered.getHead().getPrivacyUrl());
        assertEquals(2, delivered.getFolderList().size());
        ServiceFolder folder = delivered.getFolderList().get(0);
        assertEquals("Mein Zuhause", folder.getServiceGroupTitle());
        assertEquals("sap-icon://home", folder.getServiceGroupIcon());
        assertEquals("https://portal.example/a", folder.getCarousel().getCarouselImages().getEntry().get(0).getLink());
        ServiceItem widget = folder.getServiceItems().get(1);
        assertTrue(widget.isWidget());
        assertNotNull(widget.getWidgetData());
        // The FSCSTATUS text "needed" of the first item maps to the enum constant of the same
        // name.
        assertEquals(ServiceItem.FS_CODE_STATUS.needed, folder.getServiceItems().get(0).getFSCStatus());
        assertTrue(delivered.getFolderList().get(1).getServiceItems().isEmpty());
        // The "Leer" folder has no SERVICES or CAROUSEL element, so it yields an empty item list
        // but a null carousel.
        assertNull(delivered.getFolderList().get(1).getCarousel());

        // try-with-resources closes this Realm instance when the test ends.
        try (Realm realm = Realm.getDefaultInstance()) {
            ServiceListData stored = realm.where(ServiceListData.class).equalTo("key", delivered.getKey()).findFirst();
            assertNotNull(stored);
            assertEquals("https://portal.example/terms", stored.getHead().getTermsUrl());
            assertEquals("Schaden melden", stored.getFolderList().get(0).getServiceItems().get(0).getTitle());
            // Counts every CarouselImageEntry in Realm, not just those of this list, so the two
            // fixture entries must be the only ones.
            assertEquals(2, realm.where(CarouselImageEntry.class).findAll().size());

            // A new fetch replaces the stored carousel images instead of adding to them.
            ServiceListData again = fetch();
            assertEquals(2, realm.where(CarouselImageEntry.class).findAll().size());
            // Looked up by the key of the second delivery; its first folder must still hold
            // exactly the two fixture entries.
            ServiceListData storedAgain = realm.where(ServiceListData.class).equalTo("key", again.getKey()).findFirst();
            assertEquals(2, storedAgain.getFolderList().get(0).getCarousel().getCarouselImages().getEntry().size());
        }
    }
}
