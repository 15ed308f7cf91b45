/*
 * Holds a group of form fields read from XML: attributes give optional subtitle, footer, copy
 * flags, alignment and bottom separator, and one inline union list collects the child fields in
 * document order. After parsing, prepareData links each child to this section as its parent, which
 * the ref-name searches need to climb the tree. The subtitle and footer getters evaluate their
 * expressions and store the result back into the plain fields, and setDirty and
 * calculateAllExpressions pass down through every child. makeCopyForSectionAdding raises
 * addingCopy only for the length of a duplicate call, so child copy constructors can read it from
 * their source's parent section.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.nrx_value.SectionValue;
import com.zenrivo.easysquare.editsession.Expression;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/**
 * With strict set to false, XML attributes and elements not mapped here are ignored rather than
 * failing the parse.
 */
@Root(strict = false)
public class Section extends Field {

    @Attribute(name = "subtitle", required = false)
    private String subtitle;
    /**
     * When present, getSubtitle replaces subtitle with this expression's result, and the current
     * subtitle is passed in as the second argument.
     */
    @Attribute(name = "subtitle.expression", required = false)
    private Expression subtitleExp;

    @Attribute(name = "footer", required = false)
    private String footer;
    @Attribute(name = "footer.expression", required = false)
    private Expression footerExp;

    /**
     * The flags are boxed so a missing attribute stays null: isCopyable and isCopy read null as
     * false, while hasBottomSeparator reads null as true.
     */
    @Attribute(name = "copyable", required = false)
    private Boolean copyable;

    @Attribute(name = "isCopy", required = false)
    private Boolean isCopy;

    @Attribute(name = "alignment", required = false)
    private Alignment alignment;

    @Attribute(name = "bottomSeparator", required = false)
    private Boolean bottomSeparator;

    // non-xml values
    private transient boolean addingCopy;
    /**
     * Set from outside through the setters; getFooter evaluates its expression against this
     * section's own uuid when this is true, otherwise against sectionHeaderUuid.
     */
    boolean isSectionHeader;
    String sectionHeaderUuid;


    /**
     * Each child tag maps to its Field subclass, and all of them land in the one list in document
     * order; because every entry is optional, the list can stay null, and the getters and searches
     * check for that.
     */
    @ElementListUnion({
            @ElementList(entry = "section", type=Section.class, inline = true, required = false),
            @ElementList(entry = "sheet", type= Sheet.class, inline = true, required = false),
            @ElementList(entry = "textfield", type=TextField.class, inline = true, required = false),
            @ElementList(entry = "numberfield", type=NumberField.class, inline = true, required = false),
            @ElementList(entry = "datefield", type=DateField.class, inline = true, required = false),
            @ElementList(entry = "choicefield", type=ChoiceField.class, inline = true, required = false),
            @ElementList(entry = "checkboxfield", type=CheckBoxField.class, inline = true, required = false),
            @ElementList(entry = "imagefield", type=ImageField.class, inline = true, required = false),
            @ElementList(entry = "signaturefield", type=SignatureField.class, inline = true, required = false),
            @ElementList(entry = "galleryfield", type=GalleryField.class, inline = true, required = false),
            @ElementList(entry = "contactfield", type=ContactField.class, inline = true, required = false),
            @ElementList(entry = "audiofield", type=AudioField.class, inline = true, required = false),
            @ElementList(entry = "button", type=ButtonField.class, inline = true, required = false),
            @ElementList(entry = "notefield", type=NoteField.class, inline = true, required = false),
            @ElementList(entry = "pdffield", type= PDFField.class, inline = true, required = false),
            @ElementList(entry = "attachmentfield", type= AttachmentField.class, inline = true, required = false),
            @ElementList(entry = "separator", type= SeparatorField.class, inline = true, required = false),
            @ElementList(entry = "progressfield", type= ProgressField.class, inline = true, required = false)

    })

    private CopyOnWriteArrayList<Field> subElements;

    /**
     * Used by the XML parser and by withTitle.
     */
    public Section() {
        this.type = "s";
    }

    /**
     * Expressions are rebuilt from their source text, so the copy has its own Expression objects;
     * the cast throws ClassCastException if source is not a Section.
     */
    public Section(BaseElement source) {
        super(source);
        Section origin = (Section) source;

        subtitle = origin.subtitle;
        subtitleExp = origin.subtitleExp != null ? new Expression(origin.subtitleExp.getExpressionSource()) : null;

        footer = origin.footer;
        footerExp = origin.footerExp != null ? new Expression(origin.footerExp.getExpressionSource()) : null;

        copyable = origin.copyable;
        isCopy = origin.isCopy;
        alignment = origin.alignment;
        bottomSeparator = origin.bottomSeparator;
        type = "s";

        // Only an empty list is created here, and only if the source had one; the source's
        // children are not copied by this constructor.
        if (origin.subElements != null) {
            subElements = new CopyOnWriteArrayList<>();
        }
    }

    // Dynamically generated section
    public static Section withTitle(String title, String subtitle, String footer) {
        Section s = new Section();
        s.title = title;
        s.subtitle = subtitle;
        s.footer = footer;

        return s;
    }

    public String getSubtitle() {
        if (subtitleExp != null) {
            subtitle = subtitleExp.evaluateString(expressionRuntime, subtitle, getUuid());
        }
        if (subtitle == null) {
            return "";
        }
        return subtitle;
    }

    public String getFooter() {
        if (footerExp != null) {
            // Sections that are not headers evaluate the footer in the context of
            // sectionHeaderUuid, which may be null if never set.
            footer = footerExp.evaluateString(expressionRuntime, footer, isSectionHeader ? getUuid() : sectionHeaderUuid);
        }
        if (footer == null) {
            return "";
        }
        return footer;
    }

    public boolean isCopyable() {
        return copyable != null && copyable;
    }

    public boolean isCopy() {
        return isCopy != null && isCopy;
    }

    /**
     * True while this section is copied for section adding (makeCopyForSectionAdding).
     */
    public boolean isAddingCopy() {
        return addingCopy;
    }

    public Alignment getAlignment() {
        return alignment == null ? Alignment.left : alignment;
    }

    public boolean hasBottomSeparator() {
        return bottomSeparator == null || bottomSeparator;
    }

    /**
     * When the list is null, a fresh empty list is returned but not stored, so adding to it
     * changes nothing; addSubElement stores the list it adds to.
     */
    public List<Field> getSubElements() {
        if (subElements == null) {
            return new CopyOnWriteArrayList<>();
        }
        return subElements;
    }

    public Field getSubElementAt(int idx) {
        List<Field> elements = getSubElements();
        // An out-of-range index gives null instead of throwing.
        if (idx < 0 || idx >= elements.size()) return null;
        return elements.get(idx);
    }

    @Override
    public boolean isFilledOut() {
        // The first child that decides wins, in child order. With children [A filled, "always"; B
        // "notForSheet"] the result is true. With [B "notForSheet"; A filled, "always"] it is
        // false. A filled child with any other setting is passed over.
        for (Field f : getSubElements()) {
            if (f.isFilledOut() && f.getConsiderFilledOut().equals("always")) {
                return true;
            } else if (f.getConsiderFilledOut().equals("notForSheet")) {
                return false;
            }
        }
        return false;
    }

    public boolean hasVisibleChild() {
        for (FormElement f : getSubElements()) {
            if (f.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasExpression() {
        return  subtitleExp != null ||
                footerExp != null ||
                super.hasExpression();
    }

    @Override
    public Value getNrxValue(){
        return new SectionValue(this);
    }

    @Override
    public void setDirty() {
        super.setDirty();
        if (subtitleExp != null) {
            subtitleExp.setDirty(true);
        }

        if (footerExp != null) {
            footerExp.setDirty(true);
        }

        for (FormElement e : getSubElements()) {
            e.setDirty();
        }
    }

    public void addSubElement(Field field) {
        // getSubElements returns either the stored list or a new CopyOnWriteArrayList; assigning
        // it back keeps the new list, so the add is not lost.
        subElements = (CopyOnWriteArrayList) getSubElements();
        subElements.add(field);

    }

    public Section makeCopyForSectionAdding() {
        // addingCopy is true only while duplicate runs. The fields' copy constructors check their
        // source's parent section for it and then start from defaultValue instead of the entered
        // value; a copy of a form (Form.duplicate) keeps the values of its copied sections.
        addingCopy = true;
        Section copy = (Section)duplicate(this, getParent());
        addingCopy = false;
        // Only the copy is marked; this section's isCopy is left as it was.
        copy.isCopy = true;

        return copy;
    }

    @Override
    protected FormElement findInvalidElement() {
        // Depth first: returns the first invalid element found, walking children in list order and
        // descending into nested sections.
        for (FormElement f : getSubElements()) {
            FormElement invalid = f.invalidElement();
            if (invalid != null) {
                return invalid;
            }
        }
        return null;
    }

    @Override
    public BaseElement findElementByXmlId(String xmlId) {
        // Only the children are searched; this section's own xml id is never compared.
        if (subElements != null) {
            for (Field f : subElements) {
                BaseElement e = f.findElementByXmlId(xmlId);
                if (e != null) return e;
            }
        }
        return null;
    }

    @Override
    public FormElement findElementByRefName(String name, final FormElement caller, boolean searchOnlyInOwnSubElements) {
        // Checks this section, then each child, passing this as caller so a child section does not
        // climb back into it. Then it climbs to the parent, again passing this, so the parent
        // skips this subtree. With searchOnlyInOwnSubElements true, the climb is skipped.
        if (name.equals(getRefName())) {
            return this;
        }
        if (subElements != null) {
            for (FormElement e : subElements) {
                // skip the element the search came from
                if (e != caller) {
                    FormElement result = e.findElementByRefName(name, this, searchOnlyInOwnSubElements);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        if (getParent() != null && getParent() != caller && !searchOnlyInOwnSubElements) {
            return getParent().findElementByRefName(name, this, searchOnlyInOwnSubElements);
        }
        return null;
    }

    @Override
    public List<FormElement> findElementsByRefName(String name, final FormElement caller, List<FormElement> result, boolean searchOnlyInOwnSubElements) {
        if (name.equals(getRefName())) {
            result.add(this);
        }
        if (subElements != null) {
            for (FormElement e : subElements) {
                // skip the element the search came from
                if (e != caller) {
                    result = e.findElementsByRefName(name, this, result, searchOnlyInOwnSubElements);
                }
            }
        }
        if (getParent() != null && getParent() != caller && !searchOnlyInOwnSubElements) {
            return getParent().findElementsByRefName(name, this, result, searchOnlyInOwnSubElements);
        }
        return result;
    }

    @Override
    public void calculateAllExpressions() {
        super.calculateAllExpressions();

        // Both getters are called only for their side effect of evaluating and storing the
        // subtitle and footer.
        getSubtitle();
        getFooter();
        for (FormElement e : getSubElements()) {
            e.calculateAllExpressions();
        }
    }

    @Commit
    @Override
    public void prepareData() {
        super.prepareData();
        for (Field f : getSubElements()) {
            f.setParent(this);
            f.prepareData();
        }
    }

    /**
     * A bullet joins the subtitle to the title only when a title exists. For subtitle "B", left
     * alignment gives " • B" and any other alignment gives "B • "; with an empty title, "B" is
     * returned unchanged.
     */
    public String getChatSubtitle() {
        String txt = getSubtitle();

        if (!getTitle().isEmpty()) {
            if (getAlignment().equals(Alignment.left)) {
                txt = " • " + txt;
            } else {
                txt = txt + " • ";
            }
        }

        return txt;
    }

    public boolean isSectionHeader() {
        return isSectionHeader;
    }

    public void setSectionHeader(boolean sectionHeader) {
        isSectionHeader = sectionHeader;
    }

    public void setSectionHeaderUuid(String sectionHeaderUuid) {
        this.sectionHeaderUuid = sectionHeaderUuid;
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPSection";
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_section_footer;
    }

    @Override
    public boolean isSupportedByEditScript() {
        return true;
    }
}
