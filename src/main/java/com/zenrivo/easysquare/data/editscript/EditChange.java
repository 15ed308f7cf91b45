package com.zenrivo.easysquare.data.editscript;

import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * What an edit did: changed a field's content (EditChangeFieldContent), or added a copy of a
 * copyable section right after it, or removed a section, in the sheet the edit is recorded on.
 */
@Root(name = "change")
public class EditChange implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Kind {
        FIELD_CONTENT, COPY_SECTION, REMOVE_SECTION
    }

    @Attribute(name = "kind")
    private Kind kind;
    @Attribute(name = "sectionIndex", required = false)
    private int sectionIndex = -1;

    EditChange() {
    }

    protected EditChange(Kind kind, int sectionIndex) {
        this.kind = kind;
        this.sectionIndex = sectionIndex;
    }

    public static EditChangeFieldContent withChangeValue(String oldValue, String newValue) {
        return new EditChangeFieldContent(EditValue.withString(oldValue), EditValue.withString(newValue));
    }

    public static EditChangeFieldContent withChangeValue(EditValue oldValue, EditValue newValue) {
        return new EditChangeFieldContent(oldValue, newValue);
    }

    /**
     * @param original the section that was copied (the copy follows it)
     */
    public static EditChange withCopySection(Section original) {
        return new EditChange(Kind.COPY_SECTION, indexOf(original));
    }

    /**
     * @param removed the section that was (or is about to be) removed
     */
    public static EditChange withRemoveSection(Section removed) {
        return new EditChange(Kind.REMOVE_SECTION, indexOf(removed));
    }

    /**
     * The position in the sheet; a section already taken out keeps the index it was given.
     */
    private static int indexOf(Section section) {
        if (section.getParent() instanceof Sheet) {
            int index = ((Sheet) section.getParent()).getIndexOfSection(section);
            if (index >= 0) {
                return index;
            }
        }
        return section.getIndexInParent();
    }

    public Kind getKind() {
        return kind;
    }

    public boolean isCopySection() {
        return kind == Kind.COPY_SECTION;
    }

    /**
     * @return the position of the copied or removed section in its sheet
     */
    public int getSectionIndex() {
        return sectionIndex;
    }
}
