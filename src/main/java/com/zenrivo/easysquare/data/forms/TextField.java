/*
 * Holds a text input's value: the element body read from XML is the current text, and an optional
 * text expression can compute it instead, which also makes the field not editable. The copy
 * constructor copies the entered text, except when the parent section is being added as a new
 * copy; then it starts from defaultValue. Length limits drive findInvalidElement, and isFilledOut
 * compares the text with the default.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.editscript.Edit;
import com.zenrivo.easysquare.data.editscript.EditChangeFieldContent;
import com.zenrivo.easysquare.data.nrx_value.TextFieldValue;
import com.zenrivo.easysquare.editsession.Expression;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(strict = false)
public class TextField extends Field  {
    /**
     * Parsed from the keyboard attribute by constant name; getKeyboardType turns a missing value
     * into Default.
     */
    public enum KeyboardType {
        Default,
        NumbersAndPunctuation,
        NumberPad,
        URL,
        EmailAddress,
        DecimalPad,
        Scanner,
        Calculator
    }

    @Attribute(name = "defaultValue", required = false)
    private String defaultValue;

    @Attribute(name = "keyboard", required = false)
    private KeyboardType keyboardType;

    @Attribute(name = "minlength", required = false)
    private Integer minLength;

    @Attribute(name = "maxlength", required = false)
    private Integer maxLength;

    /**
     * getMultiLines converts this raw attribute into a line count.
     */
    @Attribute(name = "multiline", required = false)
    private Integer multiline;

    @Attribute(name = "text.expression", required = false)
    private Expression textExp;

    /**
     * Filled from the element's text content; getText overwrites it whenever textExp exists.
     */
    @Text(required = false)
    private String text; // This holds the current text value

    public TextField() {
        this.type = "tf";
    }

    public TextField(BaseElement source) {
        super(source);
        TextField t = (TextField) source;

        defaultValue = t.defaultValue;
        keyboardType = t.keyboardType;
        minLength = t.minLength;
        maxLength = t.maxLength;
        multiline = t.multiline;

        type = "tf";

        textExp = t.textExp != null ? new Expression(t.textExp.getExpressionSource()) : null;

        // Copies the entered text only when the source has text and is not part of a section being
        // added. For example, during makeCopyForSectionAdding the source's parent section reports
        // isAddingCopy true, so the new field starts at defaultValue.
        if (t.text != null && (t.getParent() == null || !t.getParentSection().isAddingCopy())) {
            text = t.text;
        } else {
            text = t.defaultValue;
        }
    }

    public String getText() {
        if (textExp != null) {
            text = textExp.evaluateString(expressionRuntime, text, getUuid());
        }
        if (text == null) {
            return "";
        }

        return text;
    }

    public String getDefaultValue() {
        return defaultValue == null ? "" : defaultValue;
    }

    public KeyboardType getKeyboardType() {
        return keyboardType == null ? KeyboardType.Default : keyboardType;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getMinLength() {
        return minLength == null ? 0 : minLength;
    }

    public int getMaxLength() {
        return maxLength == null ? 0 : maxLength;
    }

    @Override
    public boolean isFilledOut() {
        // Filled out means the text differs from the default, for example default "" and text
        // "abc". When an expression exists, it must also evaluate to null with a null second
        // argument.
        return !Objects.equals(getDefaultValue(), getText()) &&
                (textExp == null || textExp.evaluateString(expressionRuntime, null, getUuid()) == null);
    }

    @Override
    public boolean isEditable() {
        // A field whose text comes from an expression can't be edited by the user.
        return super.isEditable() && textExp == null;
    }

    @Override
    public Value getNrxValue(){
        return new TextFieldValue(this);
    }

    @Override
    public boolean hasExpression() {
        return textExp != null || super.hasExpression();
    }

    public int getMultiLines() {
        // A missing value gives 1 line, 0 gives no limit (Integer.MAX_VALUE), a value above 1 is
        // used as is, and 1 or a negative value gives 1.
        if (multiline == null) {
            return 1;
        }
        if (multiline == 0) {
            return Integer.MAX_VALUE;
        }
        if (multiline > 1) {
            return multiline;
        }
        return 1;
    }

    @Override
    public void setValueFromEditScript(Edit edit, EditChangeFieldContent change) {
        // The new value from the edit script replaces the text directly; if textExp exists, the
        // next getText call overwrites it again.
        setText(change.getStringNewValue());
    }

    @Override
    public void setDirty() {
        super.setDirty();
        if (textExp != null) {
            textExp.setDirty(true);
        }
    }

    @Override
    protected FormElement findInvalidElement() {
        // A maxLength of 0 means there is no upper bound. With minlength 3 and maxlength 10, "ab"
        // makes this field the invalid element, while "abcd" passes the length check.
        int len = getText().length();
        return isVisible() && (getMaxLength() == 0 || len <= getMaxLength()) &&
                len >= getMinLength()?null:this;
    }

    @Override
    public void calculateAllExpressions() {
        super.calculateAllExpressions();
        getText();
    }

    @Override
    public void reset() {
        super.reset();
        // Restores the XML default, which may be null; getText then returns "".
        text = defaultValue;
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPTextField";
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_textfield;
    }

    @Override
    public boolean isSupportedByEditScript() {
        return true;
    }
}
