/*
 * Loads the shared handover form through the app serializer and writes and re-reads forms for
 * round-trip checks. It also finds elements by XML id and walks sheets and sections to set the
 * parent, index and edit path that the model tests rely on.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.EasysquareApplication;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

/**
 * Reads the test form as the portal sends it and gives its elements by id.
 */
final class FormTestData {
    private FormTestData() {
    }

    /**
     * The XML is read from a resource beside this class, and try-with-resources closes the stream
     * even when parsing throws.
     */
    static Form readForm() throws Exception {
        try (InputStream in = FormTestData.class.getResourceAsStream("handover_form.xml")) {
            Form form = EasysquareApplication.getSerializer().read(Form.class, in);
            // prepareData runs after every read, here and in read, so both helpers hand back a
            // form in the same prepared state.
            form.prepareData();
            return form;
        }
    }

    static String write(Form form) throws Exception {
        StringWriter out = new StringWriter();
        EasysquareApplication.getSerializer().write(form, out);
        return out.toString();
    }

    static Form read(String xml) throws Exception {
        Form form = EasysquareApplication.getSerializer().read(Form.class, xml);
        form.prepareData();
        return form;
    }

    /**
     * The cast is unchecked: the caller's target type decides, and a mismatch surfaces as a
     * ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    static <T> T byId(Form form, String id) {
        return (T) form.getSheet().findElementByXmlId(id);
    }

    /**
     * Parent, index and edit script path of every element, as the edit session sets them.
     */
    static void index(FormElement parent) {
        // Only a top-level sheet gets the root path /0; a nested sheet keeps the path its parent's
        // loop gave it.
        if (parent instanceof Sheet && parent.getParent() == null) parent.setEditScriptPath("/0");
        // Each child gets the parent path plus its own index, so the first field of the second
        // section becomes /0/1/0.
        List<? extends FormElement> children = parent instanceof Sheet ? ((Sheet) parent).getSections()
                : parent instanceof Section ? ((Section) parent).getSubElements() : null;
        // Elements that are neither sheets nor sections have no children and end the recursion.
        if (children == null) return;
        for (int i = 0; i < children.size(); i++) {
            children.get(i).setParent(parent);
            children.get(i).setIndexInParent(i);
            children.get(i).setEditScriptPath(parent.getEditScriptPath() + "/" + i);
            index(children.get(i));
        }
    }
}
