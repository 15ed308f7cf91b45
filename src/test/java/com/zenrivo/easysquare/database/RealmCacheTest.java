/*
 * Stores box lists in Realm and checks that BoxViewModel observers receive them with box, action
 * and form head details intact. It also checks that a later view model finds the list already
 * cached and that a replaced list reaches the observer. A second test checks the read marks that
 * FormViewModel leaves and finds a form saved under its summary key.
 */
package com.zenrivo.easysquare.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.database.data.BoxListData;
import com.zenrivo.easysquare.database.data.FormData;
import com.zenrivo.easysquare.viewmodel.BoxViewModel;
import com.zenrivo.easysquare.viewmodel.FormViewModel;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Realm caches the view models read: box lists (as BoxListRepository stores them), read marks
 * and forms.
 */
@RunWith(RobolectricTestRunner.class)
public class RealmCacheTest {
    /**
     * One section holds a hidden box b1 and a box b2 with two actions and two form heads, plus an
     * address, detail rows and a sort criterion; the unknown attribute must not stop the read.
     */
    static final String BOXLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<boxlist><section title=\"Vorgaenge\">"
            + "<box id=\"b1\" type=\"hidden\"><title>Archiv</title></box>"
            + "<box id=\"b2\" map=\"showfirst\" quicktoggle=\"invisibleshowmarked\" formwidth=\"full\" unknown=\"x\">"
            + "<title>Meldungen</title><subtitle>Alle offenen</subtitle><icon>sap-icon://bell</icon>"
            + "<actions><action id=\"$BS_MARKQUICK\" title=\"Merken\" includeInQuick=\"true\" style=\"emphasized\">"
            + "<confirmation><title>Merken?</title><message>Die Meldung wird gemerkt.</message></confirmation></action>"
            + "<action id=\"export\" title=\"Zusammenfassung\"><summary configuration=\"long\"/></action></actions>"
            + "<formhead unread=\"true\" quickmarked=\"true\"><id>f1</id><title>Heizung defekt</title>"
            + "<date>2024-03-01T08:30:00Z</date>"
            + "<address><street>Hauptstr. 1</street><postcode>10115</postcode><city>Berlin</city>"
            + "<lat>52.53</lat><lon>13.38</lon></address>"
            + "<details><row><title>Status</title><text>offen</text></row><row><text>ohne Titel</text></row></details>"
            + "<sortCriteria><criterion name=\"prio\" value=\"2\"/></sortCriteria></formhead>"
            + "<formhead><id>f2</id><title>Fenster</title></formhead>"
            + "</box></section></boxlist>";

    /** Stores the list the way BoxListRepository does. */
    static void store(String serviceId, Boxlist boxlist) {
        // insertOrUpdate is keyed by service id, so a later store replaces the earlier list for
        // the same service, which the second store in the first test relies on. try-with-resources
        // closes the Realm instance.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                BoxListData data = new BoxListData();
                data.setKey(serviceId);
                data.setBoxList(boxlist);
                r.insertOrUpdate(data);
            });
        }
    }

    @Test
    public void storedBoxListReachesBoxViewModel() throws Exception {
        Boxlist boxlist = EasysquareApplication.getSerializer().read(Boxlist.class, BOXLIST, false);
        BoxViewModel viewModel = new BoxViewModel("s1", "b2", false, false);
        List<Box> seen = new ArrayList<>();
        // The observer keeps every posted box, so the newest one is always the last entry.
        viewModel.getLiveData().observeForever(seen::add);

        store("s1", boxlist);
        // Idling the main looper lets the Realm change reach the observer before the checks run.
        shadowOf(Looper.getMainLooper()).idle();

        Box box = seen.get(seen.size() - 1);
        assertEquals("Meldungen", box.getTitle());
        assertEquals(Box.FormWidthType.FULL, box.getFormWidthType());
        // mapSetting, showMapFeature and isQuickMarked are view model fields filled from the
        // stored box b2.
        assertEquals(Box.MapSetting.SHOWFIRST, viewModel.mapSetting);
        assertTrue(viewModel.showMapFeature);
        assertTrue(viewModel.isQuickMarked);
        assertFalse(box.hasQuickFilter());
        assertEquals("Merken?", viewModel.actions.get(0).getConfirmation().getTitle());
        assertTrue(viewModel.actions.get(0).getIncludeInQuick());
        assertEquals("long", viewModel.actions.get(1).getSummaryAction().getConfiguration().name().toLowerCase());
        // The hidden box b1 is still in the list, with type hidden.
        assertEquals(Box.BoxType.hidden, boxlist.getBoxWithId("b1").getType());

        FormHead head = box.getFormHead("f1");
        assertTrue(box.contains("f2"));
        assertTrue(head.isUnRead());
        assertTrue(head.hasActualAddress());
        assertEquals(13.38, head.getAddress().getLon(), 1e-9);
        // The address prints as the street, then the postcode and city.
        assertEquals("Hauptstr. 1, 10115 Berlin", head.getAddress().toString());
        // The sort value stays the string 2.
        assertEquals("2", head.getSortCriteria().get(0).getValue());
        // a detail row without a title is searchable too
        assertTrue(head.getFilterString().contains("ohne titel"));

        // A later view model finds the list in the cache without asking the portal.
        BoxViewModel cached = new BoxViewModel("s1", "b2", false, false);
        // hasData is already true before loading, because the list is in Realm.
        assertTrue(cached.hasData());
        cached.loadCurrentBox();
        // Form heads keep their XML order, so f2 is second.
        assertEquals("f2", cached.getLiveData().getValue().getForms().get(1).getId());
        // The replaced list is handed on to the observer.
        store("s1", EasysquareApplication.getSerializer().read(Boxlist.class, BOXLIST.replace("Meldungen", "Neu"), false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Neu", seen.get(seen.size() - 1).getTitle());
    }

    @Test
    public void openedFormIsMarkedReadAndCachedFormIsFound() throws Exception {
        // Opening form f1 in box b1 of service s1 writes its read mark.
        new FormViewModel().init(null, "s1", "b1", "f1", null, false, false, null);
        try (Realm realm = Realm.getDefaultInstance()) {
            ReadFormDataDAO dao = new ReadFormDataDAO(realm);
            assertFalse(dao.getReadFormResults("s1", "b1", "f1", true).isEmpty());
            assertTrue(dao.getReadFormResults("s1", "b1", "f2", true).isEmpty());
            // Read marks match the exact box id, so b1 has one entry and b10 has none.
            assertEquals(1, dao.getReadFormResults("s1", "b1", true).size());
            assertTrue(dao.getReadFormResults("s1", "b10", true).isEmpty());

            Form form = EasysquareApplication.getSerializer().read(Form.class,
                    "<form xmlns=\"http://www.zenrivo.com/OPPC/XMLForms\" id=\"f1\"><sheet/></form>", false);
            realm.executeTransaction(r -> {
                FormData formData = new FormData();
                // The form is stored under the summary key for s1 and f1.
                formData.setKey(FormData.summaryKey("s1", "f1"));
                formData.setForm(form);
                r.insertOrUpdate(formData);
            });
            ServicesDAO servicesDAO = new ServicesDAO(realm);
            // The ordinary lookup by service, box and form id does not see this entry, while the
            // summary lookup returns the stored form.
            assertTrue(servicesDAO.getLiveFormData("s1", "b1", "f1").getResults().isEmpty());
            Form cached = servicesDAO.getLiveSummaryFormData("s1", "f1").getResults().first().getForm();
            assertNotNull(cached);
            assertEquals("f1", cached.getId());
        }
    }
}
