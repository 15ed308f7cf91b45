/*
 * Models one entry in the tree of choices that a choice field offers. Sub-entries are nested
 * choice elements inside this one, so the tree is built directly from the XML. After parsing,
 * prepareData links each child back to its parent, and the copy constructor builds a deep copy
 * whose children point to the copy. collectSelected and findChoice walk the tree depth first,
 * visiting an entry before its children, while reset clears the selection through the whole
 * subtree.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.BaseElement;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/**
 * One entry of a choice field: &lt;choice id="k1" title="Kitchen" selected="true"&gt;. An entry
 * with sub-entries opens a sub-list; only leaves can be selected.
 */
@Root(strict = false)
public class Choice extends FormElement {
    /**
     * A missing attribute leaves this null, which isSelected reads as false; reset puts it back to
     * null rather than false.
     */
    @Attribute(name = "selected", required = false)
    private Boolean selected;

    /**
     * Inline means sub-entries sit directly inside this element, with no wrapper element around
     * the list.
     */
    @ElementList(entry = "choice", inline = true, required = false, type = Choice.class)
    private ArrayList<Choice> choices;

    public Choice() {
        super();
    }

    /**
     * Copies the entry with its sub-entries and their selection.
     */
    public Choice(BaseElement source) {
        super(source);
        Choice c = (Choice) source;
        selected = c.selected;
        // Each child is copied recursively and given the copy as its parent, so the new tree never
        // points back into the source tree.
        if (c.choices != null) {
            choices = new ArrayList<>();
            for (Choice child : c.choices) {
                Choice copy = new Choice(child);
                copy.setParent(this);
                choices.add(copy);
            }
        }
    }

    public List<Choice> getChoices() {
        // With no sub-entries this hands out a fresh empty list that is not stored, so adding to
        // it does not add entries.
        return choices == null ? new ArrayList<>() : choices;
    }

    public boolean isLeafNode() {
        return choices == null || choices.isEmpty();
    }

    public boolean isSelected() {
        return selected != null && selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Collects this entry (when selected) and the selected entries below it.
     */
    void collectSelected(List<Choice> result) {
        // Pre-order: if a parent and its child are both selected, the parent lands in the result
        // first, then the child.
        if (isSelected()) {
            result.add(this);
        }
        for (Choice child : getChoices()) {
            child.collectSelected(result);
        }
    }

    Choice findChoice(String uuidOrId, boolean byUuid) {
        // byUuid picks which key to compare, and the first match in pre-order wins; uuidOrId must
        // not be null.
        if (uuidOrId.equals(byUuid ? getUuid() : getId())) {
            return this;
        }
        for (Choice child : getChoices()) {
            Choice found = child.findChoice(uuidOrId, byUuid);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void reset() {
        super.reset();
        selected = null;
        for (Choice child : getChoices()) {
            child.reset();
        }
    }

    /**
     * Simple XML calls this once parsing is done, and that is where parsed children get their
     * parent links.
     */
    @Commit
    @Override
    public void prepareData() {
        super.prepareData();
        for (Choice child : getChoices()) {
            child.setParent(this);
            child.prepareData();
        }
    }

    @Override
    public boolean isFilledOut() {
        // Only this entry's own flag counts; a selected sub-entry does not make its parent filled
        // out.
        return isSelected();
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPChoice";
    }
}
