package com.zenrivo.easysquare.data.editscript;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The edit journal of one form, in the order the edits were made. Stored as XML by the edit
 * session, so unsaved edits can be applied again to the form.
 */
@Root(name = "editscript")
public class EditScript {
    @ElementList(entry = "edit", inline = true, required = false, type = Edit.class)
    private ArrayList<Edit> edits = new ArrayList<>();

    public void addEdit(Edit edit) {
        edits.add(edit);
    }

    public List<Edit> getEdits() {
        return edits;
    }
}
