/*
 * Reads the handover form and checks that each portal element type, attribute and nested sheet
 * lands in the model. It then writes the form with text that needs escaping and reads the output
 * back. Writing that result again must give the identical string, so nothing is lost or altered in
 * a round trip.
 */
package com.zenrivo.easysquare.data.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.actions.SummaryActionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormXmlTest {

    @Test
    public void readsEveryElementOfAPortalForm() throws Exception {
        Form form = FormTestData.readForm();

        // Form-level data is checked first: the previous id, the first action and the meta data
        // sources keyed by name.
        assertEquals("F-1", form.getPreviousId());
        assertEquals("send", form.getActions().get(0).getId());
        assertEquals("portal", form.getMetaDataSources().get("origin"));
        Sheet sheet = form.getSheet();
        assertEquals(2, sheet.getSections().size());
        assertEquals(form, sheet.getParentForm());
        Section flat = sheet.getSections().get(0);
        // These are the expected class names, in document order, for the first section's children,
        // ending with a nested sheet; the size check stops extra or missing elements from passing.
        String[] kinds = {"TextField", "NumberField", "NumberField", "DateField", "CheckBoxField", "NoteField",
                "ChoiceField", "ImageField", "SignatureField", "GalleryField", "ContactField", "AudioField",
                "ButtonField", "PDFField", "AttachmentField", "SeparatorField", "ProgressField", "Sheet"};
        assertEquals(kinds.length, flat.getSubElements().size());
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], flat.getSubElements().get(i).getClass().getSimpleName());
            // Every child also has the section as its parent after reading.
            assertEquals(flat, flat.getSubElements().get(i).getParent());
        }

        TextField tenant = FormTestData.byId(form, "tenant");
        assertEquals("A", tenant.getMetaDataSources().get("column"));
        // A meta attribute with no value is kept as an empty string instead of being dropped.
        assertEquals("", tenant.getMetaDataSources().get("empty"));
        ChoiceField state = FormTestData.byId(form, "state");
        assertTrue(state.isInPopover());
        assertEquals("Good", state.getSelectedText());
        // The second choice has sub-choices, so it is not a leaf.
        assertFalse(state.getChoices().get(1).isLeafNode());
        ImageField photos = FormTestData.byId(form, "photos");
        assertEquals("res-1", photos.getImages().get(0).getResourceId());
        assertEquals(ImageField.ImageQuality.high, photos.getImageQuality());
        // Lookup by id also reaches an image held inside an image field, not only fields.
        assertTrue(FormTestData.byId(form, "img1") instanceof Image);
        SignatureField sign = FormTestData.byId(form, "sign");
        assertEquals(SummaryActionType.SummaryActionConfigurationOption.LONG, sign.getSummaryConfiguration());
        // an unknown visibility value reads as the default instead of failing the form
        assertEquals(FormElement.Visibility.DEFAULT, sign.getVisibility());
        GalleryField gallery = FormTestData.byId(form, "gallery");
        assertFalse(gallery.canZoom());
        assertEquals(ImageView.ScaleType.CENTER_CROP, gallery.getScale());
        assertEquals("aud-1", ((AudioField) FormTestData.byId(form, "memo")).getAudio().getResourceId());
        assertEquals("pdf-1", ((PDFField) FormTestData.byId(form, "contract")).getResourceId());
        AttachmentField files = FormTestData.byId(form, "files");
        assertEquals(2048, files.getFiles().get(0).getSize());
        Sheet details = FormTestData.byId(form, "details");
        // The nested sheet reports the outer form as its form, just as the top sheet does.
        assertEquals(form, details.getParentForm());
        assertEquals("remark", ((TextField) FormTestData.byId(form, "remark")).getRefName());
    }

    @Test
    public void writtenFormReadsBackToTheSameModel() throws Exception {
        Form form = FormTestData.readForm();
        ((TextField) FormTestData.byId(form, "tenant")).setText("Anna & Ben <2>");
        String written = FormTestData.write(form);

        // The written XML is passed as the failure message, so a failing check shows the whole
        // output.
        assertTrue(written, written.contains("meta:column=\"A\""));
        assertTrue(written.contains("xmlns=\"http://www.zenrivo.com/OPPC/XMLForms\""));
        // No attribute named null may appear in the output.
        assertFalse(written.contains("null="));

        Form again = FormTestData.read(written);
        // Writing the re-read form must give the same string as the first write, which shows that
        // reading and writing are stable.
        assertEquals(written, FormTestData.write(again));
        assertEquals("Anna & Ben <2>", ((TextField) FormTestData.byId(again, "tenant")).getText());
        assertEquals("A", ((TextField) FormTestData.byId(again, "tenant")).getMetaDataSources().get("column"));
        assertEquals("portal", again.getMetaDataSources().get("origin"));
        assertEquals(3.0, ((NumberField) FormTestData.byId(again, "rooms")).getNumber(), 0);
        assertEquals("Good", ((ChoiceField) FormTestData.byId(again, "state")).getSelectedText());
        assertEquals("F-1", again.getPreviousId());
        assertTrue(((Section) again.getSheet().getSections().get(1)).isCopyable());
    }
}
