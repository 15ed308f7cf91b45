/*
 * Holds the attributes that sections and fields share, read from the form XML, along with optional
 * expressions that recompute the title, tooltip, placeholder, visibility, editability, required
 * state and validity at runtime. Each getter backed by an expression evaluates it against
 * expressionRuntime and the element's uuid, stores the result back into the plain field and
 * returns it with a default, so the fields act as a cache that setDirty and
 * calculateAllExpressions refresh. Runtime links (parent, index, parent form) let an element walk
 * up to its Sheet or Section and search by reference name. duplicate and reset recurse through
 * sheets, sections and their sub-elements.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;
import com.zenrivo.easysquare.data.nrx_value.FormElementValue;
import com.zenrivo.easysquare.editsession.Expression;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.util.List;
import java.util.Objects;

import org.simpleframework.xml.Attribute;

import timber.log.Timber;

/**
 * A generic Form Element which could be a section or field.
 */
public abstract class FormElement extends BaseElement {
    /**
     * Static, so one flag is shared by every element; while it is true, isVisible also treats
     * PRINT elements as visible.
     */
    public static boolean isSummary = false;

    /*
        Attributes read from the form XML
     */
    @Attribute(name = "uid", required = false)
    private String uid;
    @Attribute(name = "refname", required = false)
    private String refName;
    @Attribute(name = "title", required = false)
    protected String title;
    @Attribute(name = "tooltip", required = false)
    private String tooltip;
    @Attribute(name = "visibility", required = false)
    private Visibility visibility;
    @Attribute(name = "required", required = false)
    private Boolean required;
    @Attribute(name = "editable", required = false)
    private Boolean editable;
    @Attribute(name = "placeholder", required = false)
    private String placeholder;
    @Attribute(name = "topSeparator", required = false)
    protected Boolean topSeparator;
    @Attribute(name = "leftSeparator", required = false)
    protected Boolean leftSeparator;
    /**
     * <p>
     * [optional, defaultValue = ""]
     * </p>
     */
    @Attribute(name = "titleURL", required = false)
    private String titleUrl;
    /**
     * <p>
     * [optional, default = always]
     * </p>
     */
    @Attribute(name = "considerFilledout", required = false)
    private String considerFilledout;
    /*
        Expressions which are used to dynamically set the attributes of a FormElement
     */
    @Attribute(name = "title.expression", required = false)
    private Expression titleExp;
    @Attribute(name = "tooltip.expression", required = false)
    private Expression tooltipExp;
    @Attribute(name = "placeholder.expression", required = false)
    private Expression placeholderExp;
    @Attribute(name = "required.expression", required = false)
    private Expression requiredExp;
    @Attribute(name = "valid.expression", required = false)
    private Expression validExp;
    @Attribute(name = "editable.expression", required = false)
    private Expression editableExp;
    @Attribute(name = "visibility.expression", required = false)
    private Expression visibilityExp;
    /*
        Attributes are set during runtime
     */
    private transient FormElement parent;
    /**
     * Position among the parent's children; it is only stored here through setIndexInParent, never
     * derived.
     */
    private transient int index;
    private transient boolean showInvalidIcon;
    /**
     * Parent form of this element
     */
    private transient Form parentForm;
    /**
     * While true, isEditable returns false regardless of the editable attribute and its
     * expression.
     */
    private transient boolean isLockedByField;

    // Construction
    public FormElement() {
        super();
    }

    /**
     * The argument is cast to FormElement, so it must be one. uid is not copied, and the runtime
     * fields (parent, index, parentForm, lock) keep their defaults. Each expression is rebuilt
     * from its source text, so the copy holds its own Expression objects.
     */
    public FormElement(BaseElement copy) {
        super(copy);
        FormElement element = (FormElement) copy;
        this.refName = element.refName;
        this.title = element.title;
        this.tooltip = element.tooltip;
        this.visibility = element.visibility;
        this.required = element.required;
        this.editable = element.editable;
        this.placeholder = element.placeholder;
        this.topSeparator = element.topSeparator;
        this.leftSeparator = element.leftSeparator;
        this.titleUrl = element.titleUrl;
        this.considerFilledout = element.considerFilledout;
        this.titleExp = element.titleExp != null ? new Expression(element.titleExp.getExpressionSource()) : null;
        this.tooltipExp = element.tooltipExp != null ? new Expression(element.tooltipExp.getExpressionSource()) : null;
        this.placeholderExp = element.placeholderExp != null ?
                new Expression(element.placeholderExp.getExpressionSource()) : null;
        this.requiredExp = element.requiredExp != null ? new Expression(element.requiredExp.getExpressionSource())
                : null;
        this.validExp = element.validExp != null ? new Expression(element.validExp.getExpressionSource()) : null;
        this.editableExp = element.editableExp != null ?
                new Expression(element.editableExp.getExpressionSource()) : null;
        this.visibilityExp = element.visibilityExp != null ?
                new Expression(element.visibilityExp.getExpressionSource()) : null;
    }


    // Getters
    public String getRefName() {
        return refName;
    }

    public String getUid() {
        return uid;
    }

    public String getTitle() {
        if (titleExp != null) {
            // The evaluated result replaces title, so the next call passes the last result as the
            // second argument; a null title is returned as "".
            title = titleExp.evaluateString(expressionRuntime, title, getUuid());
        }
        return title == null ? "" : title;
    }

    public String getTooltip() {
        if (tooltipExp != null) {
            tooltip = tooltipExp.evaluateString(expressionRuntime, tooltip, getUuid());
        }
        return tooltip == null ? "" : tooltip;
    }

    public String getConsiderFilledOut() {
        // An absent attribute reads as "always".
        return considerFilledout == null ? "always" : considerFilledout;
    }

    public Visibility getVisibility() {
        if (visibilityExp != null) {
            // Visibility.toString gives the lowercase name, so SCREEN is passed as "screen".
            String vis = visibility == null ? null : visibility.toString();
            vis = visibilityExp.evaluateString(expressionRuntime, vis, getUuid());
            // A null result keeps the previous visibility; otherwise fromString may return null
            // for unknown text, and the return below then falls back to DEFAULT.
            if (vis != null) {
                visibility = Visibility.fromString(vis);
            }
        }
        return visibility == null ? Visibility.DEFAULT : visibility;
    }

    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    public boolean isVisible() {
        Visibility visibility = getVisibility();
        // DEFAULT and SCREEN are visible, PRINT only while isSummary is set, and HIDDEN and
        // DEVELOPER never.
        return visibility.equals(Visibility.DEFAULT)
                || visibility.equals(Visibility.SCREEN)
                || (isSummary && visibility.equals(Visibility.PRINT));
    }

    public boolean isEditable() {
        if (editableExp != null) {
            editable = editableExp.evaluateBoolean(expressionRuntime, editable, getUuid());
        }
        // A missing editable value means editable, but a field lock overrides both the attribute
        // and its expression.
        return !isLockedByField && (editable == null || editable);
    }

    public boolean isRequired() {
        if (requiredExp != null) {
            required = requiredExp.evaluateBoolean(expressionRuntime, required, getUuid());
        }
        // A missing required value means not required.
        return required != null && required;
    }

    public boolean isValid() {
        return invalidElement() == null;
    }

    public String getTitleUrl() {
        return titleUrl == null ? "" : titleUrl;
    }

    public String getPlaceholder() {
        if (placeholderExp != null) {
            placeholder = placeholderExp.evaluateString(expressionRuntime, placeholder, getUuid());
        }
        // The placeholder is only returned for editable elements, so this also evaluates the
        // editable expression.
        return placeholder != null && isEditable() ? placeholder : "";
    }

    public boolean hasTopSeparator() {
        // An absent attribute means the separator is shown; the same holds for hasLeftSeparator.
        return topSeparator == null || topSeparator;
    }

    public boolean hasLeftSeparator() {
        return leftSeparator == null || leftSeparator;
    }

    public FormElement getParent() {
        return parent;
    }

    public void setParent(FormElement parent) {
        this.parent = parent;
    }

    public Form getParentForm() {
        if (null == parentForm) {
            // Computed on first use and then cached; this requires a Sheet ancestor.
            parentForm = getParentSheet().getParentForm();
        }
        return parentForm;
    }

    public Sheet getParentSheet() {
        FormElement sheet = this.parent;
        // The walk starts at the parent and climbs; an element with no Sheet above it reaches a
        // null parent and fails with a NullPointerException.
        while (!(sheet instanceof Sheet)) {
            sheet = sheet.getParent();
        }
        return (Sheet) sheet;
    }

    Section getParentSection() {
        FormElement section = this.parent;
        // Starts from the parent, so a Section returns its enclosing Section, not itself; with no
        // Section ancestor the walk fails the same way.
        while (!(section instanceof Section)) {
            section = section.getParent();
        }
        return (Section) section;
    }

    /**
     * @return The index of the field in it's parent
     */
    public int getIndexInParent() {
        return index;
    }

    public void setIndexInParent(int index) {
        this.index = index;
    }

    public boolean hasExpression() {
        // The same seven expressions as in setDirty; returns true as soon as any one of them is
        // present.
        final Expression[] expressions = {
                titleExp,
                tooltipExp,
                placeholderExp,
                requiredExp,
                editableExp,
                visibilityExp,
                validExp
        };

        for (Expression expression : expressions) {
            if (null != expression) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Value getNrxValue() {
        return new FormElementValue<>(this);
    }

    public boolean isShowInvalidIcon() {
        return showInvalidIcon;
    }

    public void setShowInvalidIcon(boolean showInvalidIcon) {
        this.showInvalidIcon = showInvalidIcon;
    }

    public void setIsLockedByField(boolean isLockedByField) {
        this.isLockedByField = isLockedByField;
    }

    public void setDirty() {
        // Only marks each present expression dirty; nothing is evaluated until the getters run
        // again.
        final Expression[] expressions = {
                titleExp,
                tooltipExp,
                placeholderExp,
                requiredExp,
                editableExp,
                visibilityExp,
                validExp
        };

        for (Expression expression : expressions) {
            if (expression != null) {
                expression.setDirty(true);
            }
        }
    }

    /**
     * Calculates the cached attributes, including invalid element.
     */
    public void calculateAllExpressions() {
        // The results are discarded; each call is made so that its evaluated value is stored in
        // the cached field.
        getTitle();
        getPlaceholder();
        isVisible();
        isEditable();
        isRequired();
        getTooltip();
        isValid();
    }

    protected FormElement duplicate() {
        // The copy is placed under the same parent as this element.
        return duplicate(this, getParent());
    }

    /**
     * Creates a copy of the given element via its copy constructor, including the sections of a sheet
     * and the sub elements of a section (sub sections that are copies are skipped).
     */
    protected FormElement duplicate(FormElement original, FormElement newParent) {
        try {
            // Reflection needs each concrete subclass to have a public constructor taking
            // BaseElement; any failure, including one in a nested copy, is logged and rethrown as
            // IllegalStateException.
            FormElement copy = (FormElement) original.getClass().getConstructor(BaseElement.class)
                    .newInstance(original);
            copy.setParent(newParent);
            if (original instanceof Sheet) {
                Sheet sheet = (Sheet) original;
                Sheet sheetCopy = (Sheet) copy;
                for (Section section : sheet.getSections()) {
                    sheetCopy.addSection((Section) duplicate(section, sheetCopy));
                }
            }
            if (original instanceof Section) {
                Section section = (Section) original;
                Section sectionCopy = (Section) copy;
                for (Field field : section.getSubElements()) {
                    // Sub-sections marked as copies are left out of the new section.
                    if (field instanceof Section && ((Section) field).isCopy()) {
                        continue;
                    }
                    sectionCopy.addSubElement((Field) duplicate(field, sectionCopy));
                }
            }
            return copy;
        } catch (Exception e) {
            Timber.e(e);
            throw new IllegalStateException("Error while trying to create a duplicate of " + original.getId());
        }
    }

    public void reset() {
        // A fresh uuid is given to this element and, recursively, to every section of a sheet and
        // every sub-element of a section.
        uuid = Utils.createUUID();
        if (this instanceof Sheet) {
            for (Section section : ((Sheet) this).getSections()) {
                section.reset();
            }
        }
        if (this instanceof Section) {
            for (Field field : ((Section) this).getSubElements()) {
                field.reset();
            }
        }
    }

    FormElement invalidElement() {
        FormElement invalidElement;
        if (null != validExp) {
            // When validExp is present it alone decides validity, with true passed as the second
            // argument.
            boolean isValid = validExp.evaluateBoolean(expressionRuntime, true, getUuid());
            invalidElement = isValid ? null : this;
        } else {
            // Without validExp, a required element that is not filled out is invalid itself;
            // otherwise findInvalidElement reports a problem. In this class isFilledOut is false
            // and findInvalidElement is null, so a required element that overrides neither is
            // invalid.
            invalidElement = (isRequired() && !isFilledOut()) ? this : findInvalidElement();
        }
        // if the element has no invalid subelement and itself is not invalid
        // the element is not present in the view and is not editable -> it can't be invalid
        if (invalidElement == null) {
            return null;
        }
        // A hidden or non-editable element suppresses any invalid result, including one found
        // among its sub-elements; for example, a required empty field with visibility hidden still
        // makes isValid return true.
        if (isVisible() && isEditable()) {
            return invalidElement;
        } else {
            return null;
        }

    }

    protected FormElement findInvalidElement() {
        return null;
    }

    public String getFieldIcon() {
        return "";
    }

    /**
     * is this field filled out
     *
     * @return filled out value
     */
    public boolean isFilledOut() {
        return false;
    }

    public BaseElement findElementByXmlId(String xmlId) {
        // Objects.equals makes a null xmlId match an element whose xmlId is also null.
        if (Objects.equals(this.xmlId, xmlId)) {
            return this;
        }
        return null;
    }

    public FormElement findElementByRefName(String refName, FormElement caller, boolean searchOnlyInOwnSubElements) {
        // refName must not be null; the element first checks itself.
        if (refName.equals(getRefName())) {
            return this;
        }
        // Otherwise the search climbs to the parent with this element as caller. The parent !=
        // caller check keeps it from returning to the element that asked, and
        // searchOnlyInOwnSubElements stops the climb.
        if (null != parent && parent != caller && !searchOnlyInOwnSubElements) {
            return parent.findElementByRefName(refName, this, false);
        }
        return null;
    }

    public List<FormElement> findElementsByRefName(String refName, FormElement caller, List<FormElement> destinationList, boolean searchOnlyInOwnSubElements) {
        // Collects every match along the same upward path into destinationList and returns that
        // same list.
        if (refName.equals(getRefName())) {
            destinationList.add(this);
        }
        if (null != parent && parent != caller && !searchOnlyInOwnSubElements) {
            return parent.findElementsByRefName(refName, this, destinationList, false);
        }
        return destinationList;
    }

    /**
     * Sets the value of the represented object from an edit script.
     *
     * @param edit   Edit
     * @param change EditChangeFieldContent
     */
    public void setValueFromEditScript(Edit edit, EditChangeFieldContent change) {

    }

    public enum Visibility {
        HIDDEN, SCREEN, PRINT, DEVELOPER, DEFAULT;

        /**
         * Converts a string into the item. If it matches none of the items, its boolean
         * representation is used, otherwise null is returned.
         *
         * @param stringRepresentation the item written as a string
         * @return representation of the given string as a item
         */
        public static Visibility fromString(String stringRepresentation) {
            // Compares against the lowercase names from toString, so "screen" matches but "SCREEN"
            // does not.
            for (int i = 0, size = Visibility.values().length; i < size; i++) {
                if (Visibility.values()[i].toString().equals(stringRepresentation)) {
                    return Visibility.values()[i];
                }
            }
            // For example, "SCREEN" lowercases to "screen", which is neither "true" nor "false",
            // so the result is null.
            return visibilityFromBoolRepresentation(stringRepresentation);
        }

        /**
         * boolRepresentation must not be null. The match is case-insensitive: "true" gives DEFAULT,
         * "false" gives HIDDEN, and anything else gives null.
         */
        public static Visibility visibilityFromBoolRepresentation(String boolRepresentation) {
            // For example, "TRUE" lowercases to "true" and gives DEFAULT.
            if (Utils.areBothStringsNotEmptyAndEqual("true", boolRepresentation.toLowerCase())) {
                return Visibility.DEFAULT;
            } else if (Utils.areBothStringsNotEmptyAndEqual("false", boolRepresentation.toLowerCase())) {
                return Visibility.HIDDEN;
            }

            return null;
        }

        @Override
        public String toString() {
            // Lowercases the constant name, for example DEVELOPER becomes "developer"; fromString
            // depends on this form.
            return super.toString().toLowerCase();
        }

    }


}
