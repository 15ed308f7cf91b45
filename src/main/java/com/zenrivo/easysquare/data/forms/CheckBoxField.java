/*
 * Models a checkbox form field whose checked state and subtitle come either from XML values or
 * from expressions evaluated against the field's expression runtime. Evaluation happens inside
 * getSubtitle and isChecked, which store each result back into the plain field.
 * calculateAllExpressions therefore just calls those two getters, and setDirty flags both
 * expressions along with the base state.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;
import com.zenrivo.easysquare.data.nrx_value.CheckBoxFieldValue;
import com.zenrivo.easysquare.editsession.Expression;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class CheckBoxField extends Field {

    @Attribute(required = false, name = "autolock")
    private Boolean autolock;

    @Attribute(required = false, name = "subtitle")
    private String subtitle;

    /**
     * Boxed so that an absent attribute stays null; isChecked and getDefaultValue read null as
     * false.
     */
    @Attribute(required = false, name = "checked")
    private Boolean checked;

    @Attribute(required = false, name = "defaultValue")
    private Boolean defaultValue;

    @Attribute(required = false, name = "subtitle.expression")
    private Expression subtitleExp;

    @Attribute(required = false, name = "checked.expression")
    private Expression checkedExp;

    public CheckBoxField() {
        type = "cbf";
    }

    /**
     * Precondition: field must be a CheckBoxField. Both expressions are rebuilt from their source,
     * so the copy shares no Expression object with the original.
     */
    public CheckBoxField(BaseElement field) {
        super(field);
        CheckBoxField checkBoxField = (CheckBoxField) field;
        subtitle = checkBoxField.subtitle;
        defaultValue = checkBoxField.defaultValue;
        subtitleExp = checkBoxField.subtitleExp != null ? new Expression(checkBoxField.subtitleExp.getExpressionSource()) : null;
        checkedExp = checkBoxField.checkedExp != null ? new Expression(checkBoxField.checkedExp.getExpressionSource()) : null;
        autolock = checkBoxField.autolock;

        this.type = "cbf";

        //Use def value for copy creation only
        if (checkBoxField.checked != null && (checkBoxField.getParent() == null || !checkBoxField.getParentSection().isAddingCopy())) {
            checked = checkBoxField.checked;
        } else {
            checked = checkBoxField.defaultValue;
        }
    }

    public boolean getDefaultValue() {
        return defaultValue != null && defaultValue;
    }

    /**
     * Each call with an expression re-evaluates it and overwrites subtitle with the result; a null
     * subtitle comes back as an empty string.
     */
    public String getSubtitle() {
        if (subtitleExp != null) {
            subtitle = subtitleExp.evaluateString(expressionRuntime, subtitle, getUuid());
        }

        return subtitle == null ? "" : subtitle;
    }

    public boolean isChecked() {
        if (checkedExp != null) {
            checked = checkedExp.evaluateBoolean(expressionRuntime, checked, getUuid());
        }

        return checked != null && checked;
    }

    @Override
    public boolean isEditable() {
        // A checkbox with a checked expression is never editable, because isChecked overwrites its
        // state from that expression.
        return super.isEditable() && checkedExp == null;
    }

    @Override
    public boolean isAutoLock() {
        return autolock != null && autolock;
    }

    @Override
    public boolean isFilledOut() {
        // Filled out means the current state differs from the default: with default false, a
        // checked box counts and an unchecked one does not. When a checked expression exists, it
        // additionally requires that the expression's string evaluation, with a null fallback,
        // yields null.
        boolean isFilledOut = getDefaultValue() != isChecked();

        if (isFilledOut && checkedExp != null) {
            isFilledOut = checkedExp.evaluateString(expressionRuntime, null, getUuid()) == null;
        }

        return isFilledOut;
    }

    @Override
    public boolean hasExpression() {
        return subtitleExp != null || checkedExp != null || super.hasExpression();
    }

    @Override
    public Value getNrxValue() {
        return new CheckBoxFieldValue(this);
    }

    @Override
    public void setValueFromEditScript(Edit edit, EditChangeFieldContent change) {
        // Boolean.valueOf gives true only for "true" in any letter case; any other text, or null,
        // unchecks the box.
        this.setChecked(Boolean.valueOf(change.getStringNewValue()));
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setAutolock(Boolean autolock) {
        this.autolock = autolock;
    }

    @Override
    public void setDirty() {
        super.setDirty();
        if (subtitleExp != null) {
            subtitleExp.setDirty(true);
        }
        if (checkedExp != null) {
            checkedExp.setDirty(true);
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Restores the XML default, which may be null; isChecked then reports false.
        checked = defaultValue;
    }

    @Override
    public void calculateAllExpressions() {
        super.calculateAllExpressions();
        getSubtitle();
        isChecked();
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPCheckboxField";
    }

    @Override
    public int getLayoutID(){
        return R.layout.viewgroup_formelement_checkboxfield;
    }

    @Override
    public boolean isSupportedByEditScript() {
        return true;
    }
}
