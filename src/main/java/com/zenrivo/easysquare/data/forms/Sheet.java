/*
 * Models a page that holds an ordered list of sections. Simple XML fills the list, and prepareData
 * (run after parsing) sets each section's parent and prepares it. The subtitle and icon can come
 * from expressions that are evaluated against expressionRuntime and written back into the plain
 * fields. Lookups by XML id and ref name search the sheet itself, then its sections, then move up
 * through the parent chain. setDirty and calculateAllExpressions pass down to every section.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.util.widget.IconTextView;
import com.zenrivo.easysquare.editsession.Expression;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/**
 * A page of a form: the top-level sheet of a form or a sub-sheet inside a section. It holds
 * sections.
 */
@Root(strict = false)
public class Sheet extends Field {
    @Attribute(name = "subtitle", required = false)
    private String subtitle;
    /**
     * When present, it is evaluated on every getSubtitle call and replaces the plain subtitle
     * value.
     */
    @Attribute(name = "subtitle.expression", required = false)
    private Expression subtitleExp;
    @Attribute(name = "icon", required = false)
    private String icon;
    @Attribute(name = "icon.expression", required = false)
    private Expression iconExp;
    @Attribute(name = "url", required = false)
    private String url;
    @Attribute(name = "chat", required = false)
    private Boolean chat;
    @Attribute(name = "scrollToBottom", required = false)
    private Boolean scrollToBottom;

    @ElementList(entry = "section", inline = true, required = false, type = Section.class)
    private ArrayList<Section> sections;

    /**
     * Not serialized. It is set through setParentForm on the top-level sheet, while a sub-sheet
     * keeps it null and asks its parents.
     */
    private transient Form parentForm;

    public Sheet() {
        this.type = "sh";
    }

    /**
     * Copies the attributes only; the sections are added by FormElement.duplicate.
     */
    public Sheet(BaseElement source) {
        super(source);
        Sheet s = (Sheet) source;
        subtitle = s.subtitle;
        // The copy gets its own Expression objects, built from the source text, instead of sharing
        // the original's.
        subtitleExp = s.subtitleExp != null ? new Expression(s.subtitleExp.getExpressionSource()) : null;
        icon = s.icon;
        iconExp = s.iconExp != null ? new Expression(s.iconExp.getExpressionSource()) : null;
        url = s.url;
        chat = s.chat;
        scrollToBottom = s.scrollToBottom;
        type = "sh";
    }

    public List<Section> getSections() {
        if (sections == null) {
            sections = new ArrayList<>();
        }
        return sections;
    }

    public void addSection(Section section) {
        getSections().add(section);
        section.setParent(this);
    }

    public void insertSubElementAtIndex(Section section, int index) {
        // The index is clamped to 0..size: with 3 sections, 7 becomes 3 (append) and -2 becomes 0.
        getSections().add(Math.max(0, Math.min(index, getSections().size())), section);
        section.setParent(this);
    }

    public int getIndexOfSection(Section section) {
        // Returns -1 when the section is not in the list.
        return getSections().indexOf(section);
    }

    public void removeSubElement(Section section) {
        // The removed section keeps its parent link.
        getSections().remove(section);
    }

    public String getSubtitle() {
        // Each call re-evaluates the expression and overwrites subtitle with the result.
        if (subtitleExp != null) {
            subtitle = subtitleExp.evaluateString(expressionRuntime, subtitle, getUuid());
        }
        return subtitle == null ? "" : subtitle;
    }

    /**
     * @return the icon of the sheet entry: the sheet's own (or its expression's), else a document
     * that shows whether the sheet is filled out
     */
    public String getComputedIcon() {
        if (iconExp != null) {
            icon = iconExp.evaluateString(expressionRuntime, icon, getUuid());
        }
        // A null or empty icon falls back to a document icon chosen by isFilledOut.
        if (icon == null || icon.isEmpty()) {
            return isFilledOut() ? IconTextView.Defaults.DOCUMENT_PROCESSED : IconTextView.Defaults.DOCUMENT_EMPTY;
        }
        return icon;
    }

    /**
     * @return "" when the sheet opens as a sub-page of the form, else the link it opens
     */
    public String getUrl() {
        return url == null ? "" : url;
    }

    public boolean isChat() {
        return chat != null && chat;
    }

    public boolean shouldScrollToBottom() {
        return scrollToBottom != null && scrollToBottom;
    }

    /**
     * Also makes the form's elements known to the expression runtime.
     */
    public void setParentForm(Form parentForm) {
        this.parentForm = parentForm;
        if (parentForm != null) {
            expressionRuntime.registerForm(parentForm);
        }
    }

    /**
     * The top-level sheet knows its form; a sub-sheet asks its parents.
     */
    @Override
    public Form getParentForm() {
        return parentForm != null ? parentForm : super.getParentForm();
    }

    @Commit
    @Override
    public void prepareData() {
        // The base element is prepared first, then each section in list order after its parent
        // link is set.
        super.prepareData();
        for (Section section : getSections()) {
            section.setParent(this);
            section.prepareData();
        }
    }

    @Override
    public boolean isFilledOut() {
        // At least one filled-out section is enough; a sheet with no sections is not filled out.
        for (Section section : getSections()) {
            if (section.isFilledOut()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected FormElement findInvalidElement() {
        // Returns the first invalid element found, in section order, or null when every section is
        // valid.
        for (Section section : getSections()) {
            FormElement invalid = section.invalidElement();
            if (invalid != null) {
                return invalid;
            }
        }
        return null;
    }

    @Override
    public BaseElement findElementByXmlId(String xmlId) {
        // The base class checks the sheet's own id first; the sections are searched only if that
        // fails.
        BaseElement own = super.findElementByXmlId(xmlId);
        if (own != null) {
            return own;
        }
        for (Section section : getSections()) {
            BaseElement e = section.findElementByXmlId(xmlId);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    @Override
    public FormElement findElementByRefName(String name, FormElement caller, boolean searchOnlyInOwnSubElements) {
        // The search checks the sheet itself, then each section, then the parent. Skipping caller
        // stops the search from going back into the branch it came from: when a section asks
        // upward with caller=itself, the sheet does not search that section again.
        if (name.equals(getRefName())) {
            return this;
        }
        for (Section section : getSections()) {
            if (section != caller) {
                FormElement result = section.findElementByRefName(name, this, searchOnlyInOwnSubElements);
                if (result != null) {
                    return result;
                }
            }
        }
        // The search moves up only when the parent was not the caller and the search is not
        // limited to the sheet's own subtree.
        if (getParent() != null && getParent() != caller && !searchOnlyInOwnSubElements) {
            return getParent().findElementByRefName(name, this, searchOnlyInOwnSubElements);
        }
        return null;
    }

    @Override
    public List<FormElement> findElementsByRefName(String name, FormElement caller, List<FormElement> result, boolean searchOnlyInOwnSubElements) {
        if (name.equals(getRefName())) {
            result.add(this);
        }
        for (Section section : getSections()) {
            if (section != caller) {
                // The same result list is passed through every section, so matches gather in
                // visiting order.
                result = section.findElementsByRefName(name, this, result, searchOnlyInOwnSubElements);
            }
        }
        if (getParent() != null && getParent() != caller && !searchOnlyInOwnSubElements) {
            return getParent().findElementsByRefName(name, this, result, searchOnlyInOwnSubElements);
        }
        return result;
    }

    @Override
    public boolean hasExpression() {
        return subtitleExp != null || iconExp != null || super.hasExpression();
    }

    @Override
    public void setDirty() {
        // Marks the sheet's own expressions dirty as well, then passes the flag down to every
        // section.
        super.setDirty();
        if (subtitleExp != null) {
            subtitleExp.setDirty(true);
        }
        if (iconExp != null) {
            iconExp.setDirty(true);
        }
        for (Section section : getSections()) {
            section.setDirty();
        }
    }

    @Override
    public void calculateAllExpressions() {
        super.calculateAllExpressions();
        // These two calls are made for their side effect: they evaluate the expressions and store
        // the results in subtitle and icon.
        getSubtitle();
        getComputedIcon();
        for (Section section : getSections()) {
            section.calculateAllExpressions();
        }
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPSheet";
    }

    @Override
    public boolean isSupportedByEditScript() {
        return true;
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_sheet;
    }
}
