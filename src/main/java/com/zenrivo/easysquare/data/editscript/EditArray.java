package com.zenrivo.easysquare.data.editscript;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * An ordered list of an edit value; the items are EditDicts (one per picture or file).
 */
@Root(name = "array")
public class EditArray implements Serializable {
    private static final long serialVersionUID = 1L;

    @ElementList(entry = "dict", inline = true, required = false, type = EditDict.class)
    private ArrayList<EditDict> changes = new ArrayList<>();

    public void add(EditDict item) {
        changes.add(item);
    }

    public List<?> getChanges() {
        return changes;
    }
}
