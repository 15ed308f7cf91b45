/*
 * Tests form expressions on a form from FormTestData: computed field and section attributes, the
 * calculator input of NumberField, and direct evaluation of Expression strings through
 * ModelExpressionRuntime. The first test shows that computed attributes keep their last result
 * until the sheet is marked dirty.
 */
package com.zenrivo.easysquare.data.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpressionTest {

    @Test
    public void attributesFollowTheFieldsTheyReferTo() throws Exception {
        Form form = FormTestData.readForm();
        Sheet sheet = form.getSheet();
        NumberField rooms = FormTestData.byId(form, "rooms");
        NumberField area = FormTestData.byId(form, "area");
        NoteField note = FormTestData.byId(form, "note");
        CheckBoxField keys = FormTestData.byId(form, "keys");
        TextField tenant = FormTestData.byId(form, "tenant");
        tenant.setText("Anna");

        assertEquals("Handover F-2", sheet.getTitle());
        assertEquals(60.5, area.getNumber(), 1e-9);
        assertFalse(area.isEditable());
        assertTrue(note.isVisible());
        assertEquals("Anna has 3 rooms", note.getText());
        sheet.getSections().get(0).setSectionHeader(true);
        assertEquals("Rooms: 3", sheet.getSections().get(0).getFooter());
        assertEquals("30", ((ProgressField) FormTestData.byId(form, "progress")).getProgress());
        assertEquals("Kitchen", sheet.getSections().get(1).getSubtitle());

        // results are kept until the form is marked dirty
        rooms.setNumber(2.0);
        // Once recomputed, rooms going from 3 to 2 takes the area from 60.5 to 40.5, and with keys
        // unchecked the note is hidden; keys checked and 5 rooms show it again.
        keys.setChecked(false);
        assertEquals(60.5, area.getNumber(), 1e-9);
        sheet.setDirty();
        assertEquals(40.5, area.getNumber(), 1e-9);
        assertFalse(note.isVisible());
        keys.setChecked(true);
        rooms.setNumber(5.0);
        sheet.setDirty();
        assertTrue(note.isVisible());
    }

    @Test
    public void calculatorInputIsEvaluated() throws Exception {
        NumberField rooms = FormTestData.byId(FormTestData.readForm(), "rooms");
        // Uses the display signs ×, ÷ and the minus sign: (1 + 2) × 3 = 9, ÷ 2 = 4.5, − 0.5 = 4.
        assertEquals(4.0, rooms.getNumberFromText("(1 + 2) \u00d7 3 \u00f7 2 \u2212 0.5"), 1e-9);
        // -(3.5 * 2) % 8 is -7 % 8, which stays -7 because the remainder keeps the sign of the
        // dividend.
        assertEquals(-7.0, rooms.getNumberFromText("-(3.5*2) % 8"), 1e-9);
        // Empty input gives 0, while an incomplete expression or division by zero gives null.
        assertEquals(0.0, rooms.getNumberFromText(""), 0);
        assertNull(rooms.getNumberFromText("1 +"));
        assertNull(rooms.getNumberFromText("4 / 0"));
    }

    @Test
    public void comparisonsAndLogic() throws Exception {
        Form form = FormTestData.readForm();
        TextField tenant = FormTestData.byId(form, "tenant");
        tenant.setText("Ben");
        // The tenant's uuid is passed as the third argument of evaluateString for each case.
        String uuid = tenant.getUuid();
        // Each pair is an expression and its expected string. (3 + 1) * 2 / 4 - 1 = 1 is rendered
        // without decimals, and the unknown field yields the fallback passed to evaluateString.
        String[][] cases = {
                {"rooms >= 3 && !(rooms != 3) || false", "true"},
                {"tenant == 'Ben' and tenant.empty = false", "true"},
                {"'Ben' < tenant or photos.count > 1", "false"},
                {"keys.empty or state.title != \"State\"", "false"},
                {"form.originalId + \"/\" + tenant.meta.column", "F-1/A"},
                {"(rooms + 1) * 2 / 4 - 1", "1"},
                {"unknownField + 1", "fallback"},
        };
        // The expression text doubles as the assertion message, so a failure names the case.
        for (String[] c : cases) {
            assertEquals(c[0], c[1], new com.zenrivo.easysquare.editsession.Expression(c[0])
                    .evaluateString(com.zenrivo.easysquare.editsession.ModelExpressionRuntime.getInstance(), "fallback", uuid));
        }
    }
}
