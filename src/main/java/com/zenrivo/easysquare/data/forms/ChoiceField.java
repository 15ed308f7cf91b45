package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.util.widget.IconTextView;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/**
 * A selection from a tree of choices: &lt;choicefield multiple="false" popover="true"&gt; with
 * &lt;choice&gt; entries, or with resourceId naming a catalog of choices kept by the portal.
 */
@Root(strict = false)
public class ChoiceField extends Field {
    /**
     * Separates the ids of the selected choices in the edit script value.
     */
    public static final String SELECTION_SEPARATOR = "\n";

    @Attribute(name = "multiple", required = false)
    private Boolean multiple;
    @Attribute(name = "popover", required = false)
    private Boolean popover;
    @Attribute(name = "resourceId", required = false)
    private String resourceId;

    @ElementList(entry = "choice", inline = true, required = false, type = Choice.class)
    private ArrayList<Choice> choices;

    public ChoiceField() {
        super();
        this.type = "chf";
    }

    /**
     * Copies the choices; in a section copied for adding, the copy starts with nothing selected.
     */
    public ChoiceField(BaseElement source) {
        super(source);
        ChoiceField c = (ChoiceField) source;
        multiple = c.multiple;
        popover = c.popover;
        resourceId = c.resourceId;
        this.type = "chf";
        boolean unselected = c.getParent() != null && c.getParentSection().isAddingCopy();
        if (c.choices != null) {
            choices = new ArrayList<>();
            for (Choice choice : c.choices) {
                Choice copy = new Choice(choice);
                if (unselected) {
                    copy.reset();
                }
                copy.setParent(this);
                choices.add(copy);
            }
        }
    }

    public boolean isMultipleChoice() {
        return multiple != null && multiple;
    }

    public boolean isInPopover() {
        return popover != null && popover;
    }

    /**
     * @return the id of the catalog with the choices, "" when the choices are in the form
     */
    public String getResourceId() {
        return resourceId == null ? "" : resourceId;
    }

    public List<Choice> getChoices() {
        if (choices == null) {
            choices = new ArrayList<>();
        }
        return choices;
    }

    /**
     * Replaces the choices, e.g. by the entries of the catalog, keeping the ids selected now.
     */
    public void setChoices(List<Choice> newChoices) {
        String selection = getSelectionString();
        choices = new ArrayList<>(newChoices);
        for (Choice choice : choices) {
            choice.setParent(this);
        }
        applySelectionString(selection);
    }

    public List<Choice> getSelectedChoices() {
        List<Choice> result = new ArrayList<>();
        for (Choice choice : getChoices()) {
            choice.collectSelected(result);
        }
        return result;
    }

    /**
     * @return the titles of the selected choices, joined with ", "
     */
    public String getSelectedText() {
        StringBuilder sb = new StringBuilder();
        for (Choice choice : getSelectedChoices()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(choice.getTitle());
        }
        return sb.toString();
    }

    public Choice getChoiceWithUUID(String uuid) {
        for (Choice choice : getChoices()) {
            Choice found = choice.findChoice(uuid, true);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Selects a leaf; in a single choice field every other choice is deselected.
     */
    public void selectChoice(Choice choice, boolean select) {
        if (select && !isMultipleChoice()) {
            for (Choice selected : getSelectedChoices()) {
                selected.setSelected(false);
            }
        }
        choice.setSelected(select);
    }

    /**
     * @return the ids of the selected choices, as recorded in the edit script
     */
    public String getSelectionString() {
        StringBuilder sb = new StringBuilder();
        for (Choice choice : getSelectedChoices()) {
            if (sb.length() > 0) {
                sb.append(SELECTION_SEPARATOR);
            }
            sb.append(choice.getId());
        }
        return sb.toString();
    }

    private void applySelectionString(String selection) {
        List<String> ids = Arrays.asList(selection.split(SELECTION_SEPARATOR));
        for (Choice choice : getChoices()) {
            applySelection(choice, ids);
        }
    }

    private static void applySelection(Choice choice, List<String> ids) {
        choice.setSelected(choice.getId() != null && ids.contains(choice.getId()));
        for (Choice child : choice.getChoices()) {
            applySelection(child, ids);
        }
    }

    @Override
    public void setValueFromEditScript(Edit edit, EditChangeFieldContent change) {
        applySelectionString(change.getStringNewValue());
    }

    @Override
    public boolean isFilledOut() {
        return !getSelectedChoices().isEmpty();
    }

    @Override
    public void reset() {
        super.reset();
        for (Choice choice : getChoices()) {
            choice.reset();
        }
    }

    @Commit
    @Override
    public void prepareData() {
        super.prepareData();
        for (Choice choice : getChoices()) {
            choice.setParent(this);
            choice.prepareData();
        }
    }

    @Override
    public String getFieldIcon() {
        return IconTextView.Defaults.CHOICE_LIST;
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPChoiceField";
    }

    @Override
    public boolean isSupportedByEditScript() {
        return true;
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_choicefield;
    }
}
