/*
 * Records edits on a form read from handover_form.xml, writes the edit script with the application
 * serializer and reads it back, then replays it on a newly read copy of the form and checks the
 * values. Each edit stores an element's path and identifier; index() assigns paths such as "/0"
 * for the sheet and "/0/s/e" for element e of section s, and element() walks such a path back to
 * the element. Field-content edits are replayed through setValueFromEditScript, and a copy-section
 * edit by inserting a copy of the section right after it.
 */
package com.zenrivo.easysquare.data.editscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.forms.CheckBoxField;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.data.forms.DateField;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.ImageField;
import com.zenrivo.easysquare.data.forms.NumberField;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.data.forms.TextField;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditScriptTest {

    @Test
    public void recordedEditsApplyToAFreshCopyOfTheForm() throws Exception {
        Form form = readForm();
        EditScript script = new EditScript();

        TextField tenant = element(form, "/0/0/0");
        String old = tenant.getText();
        // The text contains a newline, so the round trip through the serializer must keep it.
        tenant.setText("Anna\nand Ben");
        record(script, tenant, EditChange.withChangeValue(old, tenant.getText()));
        NumberField rooms = element(form, "/0/0/1");
        // The new value "4.5" checks that a fractional number is restored.
        record(script, rooms, EditChange.withChangeValue("3", "4.5"));
        DateField moved = element(form, "/0/0/3");
        record(script, moved, EditChange.withChangeValue(moved.getDate(), "2021-01-02T00:00:00Z"));
        CheckBoxField keys = element(form, "/0/0/4");
        record(script, keys, EditChange.withChangeValue("true", "false"));
        ChoiceField state = element(form, "/0/0/6");
        // Selects the first choice of the second choice group, which the replayed field must
        // report as "Scratches".
        state.selectChoice(state.getChoices().get(1).getChoices().get(0), true);
        record(script, state, EditChange.withChangeValue("good", state.getSelectionString()));
        ImageField photos = element(form, "/0/0/7");
        // Snapshot taken before the picture is added, so the change carries both resource lists.
        EditValue before = EditValue.editValueFromResources(photos);
        Image picture = new Image();
        // The new image has only a local path and a timestamp, no resource id; after replay its
        // file name "new.jpg" is expected to come from that path.
        picture.setLocalDirtyFilePath("/data/pictures/new.jpg");
        picture.setTimestamp("2021-01-02T10:00:00Z");
        photos.addResource(picture);
        record(script, photos, EditChange.withChangeValue(before, EditValue.editValueFromResources(photos)));
        Sheet sheet = form.getSheet();
        // Recorded on the sheet with section index 1; since the form ends with three sections, it
        // starts with two.
        record(script, sheet, EditChange.withCopySection(sheet.getSections().get(1)));

        StringWriter out = new StringWriter();
        // Writing to a string and reading back means the replay uses only what the serialized
        // script keeps.
        EasysquareApplication.getSerializer().write(script, out);
        EditScript stored = EasysquareApplication.getSerializer().read(EditScript.class, out.toString());

        Form fresh = readForm();
        for (Edit edit : stored.getEdits()) {
            FormElement target = element(fresh, edit.getPath());
            // The identifier check confirms the stored path resolves to the same element in the
            // fresh form.
            assertEquals(edit.getIdentifier(), target.getEditScriptIdentifier());
            if (edit.getChange() instanceof EditChangeFieldContent) {
                assertTrue(target.isSupportedByEditScript());
                target.setValueFromEditScript(edit, (EditChangeFieldContent) edit.getChange());
            } else {
                // Any change that is not field content must be a section copy.
                assertTrue(edit.getChange().isCopySection());
                Sheet target1 = (Sheet) target;
                Section section = target1.getSections().get(edit.getChange().getSectionIndex());
                // Inserted at sectionIndex + 1, directly after the copied section: for index 1 the
                // copy lands at index 2.
                target1.insertSubElementAtIndex(section.makeCopyForSectionAdding(), edit.getChange().getSectionIndex() + 1);
            }
        }

        assertEquals("Anna\nand Ben", ((TextField) element(fresh, "/0/0/0")).getText());
        assertEquals(4.5, ((NumberField) element(fresh, "/0/0/1")).getNumber(), 0);
        assertEquals("2021-01-02T00:00:00Z", ((DateField) element(fresh, "/0/0/3")).getDate());
        assertFalse(((CheckBoxField) element(fresh, "/0/0/4")).isChecked());
        assertEquals("Scratches", ((ChoiceField) element(fresh, "/0/0/6")).getSelectedText());
        List<Image> images = ((ImageField) element(fresh, "/0/0/7")).getImages();
        assertEquals(2, images.size());
        // The image already in the form keeps its resource id and stays first; the added picture
        // comes second.
        assertEquals("res-1", images.get(0).getResourceId());
        assertEquals("/data/pictures/new.jpg", images.get(1).getLocalDirtyFilePath());
        assertEquals("new.jpg", images.get(1).getFileName());
        assertEquals("2021-01-02T10:00:00Z", images.get(1).getTimestamp());
        assertEquals(3, fresh.getSheet().getSections().size());
    }

    private static void record(EditScript script, FormElement element, EditChange change) {
        script.addEdit(new Edit(element.getEditScriptPath(), element.getEditScriptIdentifier(), change));
    }

    /**
     * Each call reads the resource again, so the edited form and the replay target share no
     * objects; paths are assigned after prepareData.
     */
    private static Form readForm() throws Exception {
        try (InputStream in = EditScriptTest.class.getResourceAsStream("/com/zenrivo/easysquare/data/forms/handover_form.xml")) {
            Form form = EasysquareApplication.getSerializer().read(Form.class, in);
            form.prepareData();
            index(form.getSheet(), "/0");
            return form;
        }
    }

    /**
     * Descends only into a Sheet's sections and a Section's sub-elements; other elements get a
     * path but are leaves. Example: the sheet gets "/0", its second section "/0/1", and that
     * section's third element "/0/1/2".
     */
    private static void index(FormElement parent, String path) {
        parent.setEditScriptPath(path);
        List<? extends FormElement> children = parent instanceof Sheet ? ((Sheet) parent).getSections()
                : parent instanceof Section ? ((Section) parent).getSubElements() : null;
        for (int i = 0; children != null && i < children.size(); i++) {
            index(children.get(i), path + "/" + i);
        }
    }

    /**
     * substring(2) drops the leading "/0" that stands for the sheet: "/0/0/7" leaves "/0/7", split
     * into "", "0" and "7", and the empty part is skipped. For "/0" nothing is left to walk, so
     * the sheet itself is returned. The cast is unchecked, so a wrong target type fails where the
     * caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    private static <T extends FormElement> T element(Form form, String path) {
        FormElement element = form.getSheet();
        for (String part : path.substring(2).split("/")) {
            if (part.isEmpty()) continue;
            int i = Integer.parseInt(part);
            element = element instanceof Sheet ? ((Sheet) element).getSections().get(i) : ((Section) element).getSubElements().get(i);
        }
        return (T) element;
    }
}
