/*
 * Each test reads a fresh form through FormTestData and checks one part of the form model. The
 * sheet names its first invalid element in order, and number fields round what they store. A
 * copyable section can be copied, inserted, re-indexed and removed. A whole form duplicates into
 * an independent tree and resets to empty values.
 */
package com.zenrivo.easysquare.data.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormModelTest {

    @Test
    public void validationFindsTheFirstInvalidField() throws Exception {
        Form form = FormTestData.readForm();
        Sheet sheet = form.getSheet();
        TextField tenant = FormTestData.byId(form, "tenant");
        NumberField rooms = FormTestData.byId(form, "rooms");
        ImageField photos = FormTestData.byId(form, "photos");

        // The empty tenant field is the first invalid element, and filling it makes the whole
        // sheet both valid and filled out.
        assertFalse(sheet.isValid());
        assertSame(tenant, sheet.invalidElement());
        tenant.setText("Anna");
        assertTrue(sheet.isValid());
        assertTrue(sheet.isFilledOut());

        // A room count of 11 is rejected, and the rejected field is what invalidElement returns.
        rooms.setNumber(11.0);
        assertSame(rooms, sheet.invalidElement());
        // Values are kept to one decimal with halves rounded upward, so 2.25 becomes 2.3 while
        // -2.25 becomes -2.2, not -2.3.
        rooms.setNumber(2.25);
        assertEquals(2.3, rooms.getNumber(), 1e-9);
        rooms.setNumber(-2.25);
        assertEquals(-2.2, rooms.getNumber(), 1e-9);
        // Rooms is made valid again so the lookup can pass it; removing the first image then
        // leaves photos invalid and not filled out.
        rooms.setNumber(3.0);
        photos.deleteImage(photos.getImages().get(0));
        assertSame(photos, sheet.invalidElement());
        assertFalse(photos.isFilledOut());
    }

    @Test
    public void copyableSectionsAreCopiedAndRemoved() throws Exception {
        Form form = FormTestData.readForm();
        Sheet sheet = form.getSheet();
        // Indexing first sets parent, index and edit path on each element before the section is
        // copied.
        FormTestData.index(sheet);
        Section room = sheet.getSections().get(1);

        Section copy = room.makeCopyForSectionAdding();
        // The copy goes directly after the original, so the sheet grows from two sections to
        // three.
        sheet.insertSubElementAtIndex(copy, sheet.getIndexOfSection(room) + 1);
        // Re-indexing gives the inserted copy and its fields their parent and position.
        FormTestData.index(sheet);

        assertEquals(3, sheet.getSections().size());
        assertSame(sheet, copy.getParent());
        // The copy's name field reads Room and its checkbox is unchecked, and the copied field
        // gets a uuid that differs from the original's.
        TextField copiedName = (TextField) copy.getSubElements().get(0);
        assertEquals("Room", copiedName.getText());
        assertFalse(((CheckBoxField) copy.getSubElements().get(1)).isChecked());
        assertNotEquals(room.getSubElements().get(0).getUuid(), copiedName.getUuid());
        assertFalse(room.isCopy());
        // each copy's expressions see the fields of that copy
        assertEquals("Kitchen", room.getSubtitle());
        assertEquals("Room", copy.getSubtitle());
        // Looking up the ref name roomname across the sheet finds both name fields, one per
        // section.
        assertEquals(2, sheet.findElementsByRefName("roomname", null, new java.util.ArrayList<>(), true).size());

        // Removing the copy brings the sheet back to two sections, and an index lookup of the
        // removed section then gives -1.
        sheet.removeSubElement(copy);
        assertEquals(2, sheet.getSections().size());
        assertEquals(-1, sheet.getIndexOfSection(copy));
    }

    @Test
    public void duplicateAndResetOfAForm() throws Exception {
        Form form = FormTestData.readForm();
        TextField tenant = FormTestData.byId(form, "tenant");
        tenant.setText("Anna");

        // duplicate builds a separate element tree whose fields point back to the new form, so
        // editing the copy leaves the original's text unchanged.
        Form copy = form.duplicate();
        TextField copiedTenant = FormTestData.byId(copy, "tenant");
        assertNotSame(tenant, copiedTenant);
        assertEquals("Anna", copiedTenant.getText());
        assertSame(copy, copiedTenant.getParentForm());
        assertEquals("Handover F-2", copy.getSheet().getTitle());
        copiedTenant.setText("Ben");
        assertEquals("Anna", tenant.getText());
        assertEquals(form.getSheet().getSections().size(), copy.getSheet().getSections().size());

        String uuid = tenant.getUuid();
        // reset empties text, checkbox, number, images and choices, and gives the fields fresh
        // uuids.
        form.getSheet().reset();
        assertEquals("", tenant.getText());
        assertNotEquals(uuid, tenant.getUuid());
        assertFalse(((CheckBoxField) FormTestData.byId(form, "keys")).isChecked());
        assertNull(((NumberField) FormTestData.byId(form, "rooms")).getNumber());
        assertTrue(((ImageField) FormTestData.byId(form, "photos")).getImages().isEmpty());
        assertTrue(((ChoiceField) FormTestData.byId(form, "state")).getSelectedChoices().isEmpty());
    }
}
