package com.zenrivo.easysquare.data.editscript;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One entry of the edit journal of a form: the element (by its edit script path, e.g. "/0/2/1" =
 * sheet, section 2, field 1), its kind (edit script identifier), and the change made to it.
 */
@Root(name = "edit")
public class Edit implements Serializable {
    private static final long serialVersionUID = 1L;

    @Attribute(name = "path", required = false)
    private String path;
    @Attribute(name = "identifier", required = false)
    private String identifier;
    // Kept in two elements of exact type, so the subclass survives writing and reading.
    @Element(name = "content", required = false)
    private EditChangeFieldContent content;
    @Element(name = "sectionChange", required = false)
    private EditChange sectionChange;

    Edit() {
    }

    public Edit(String path, String identifier, EditChange change) {
        this.path = path;
        this.identifier = identifier;
        if (change instanceof EditChangeFieldContent) {
            this.content = (EditChangeFieldContent) change;
        } else {
            this.sectionChange = change;
        }
    }

    public String getPath() {
        return path;
    }

    public String getIdentifier() {
        return identifier;
    }

    public EditChange getChange() {
        return content != null ? content : sectionChange;
    }
}
