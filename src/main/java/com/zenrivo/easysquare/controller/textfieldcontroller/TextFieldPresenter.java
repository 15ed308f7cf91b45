/*
 * Presents one text form field by pushing the model's text, line count and keyboard type into the
 * view on attach and taking edited text back into the model. updateText turns a calculator
 * expression into its number string and stores the value. It reports a change to the edit session
 * only when the stored text differs, then refreshes the view. attachView must run before
 * updateView or updateText, because both use the view it sets.
 */
package com.zenrivo.easysquare.controller.textfieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.NumberField;
import com.zenrivo.easysquare.data.forms.TextField;

public class TextFieldPresenter extends BaseFieldPresenter<TextFieldView> {

    /**
     * Null until attachView runs.
     */
    private TextFieldView view;
    private final TextField fieldModel;

    TextFieldPresenter(TextField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }


    @Override
    public void attachView(TextFieldView view) {
        this.view = view;
        this.view.initView();
        // Must come before initKeyboardType, because the view reads the line count back
        // (getMaxLines) to choose its multi-line input flags.
        this.view.initLineCount(fieldModel.getMultiLines());
        this.view.initKeyboardType(fieldModel.getKeyboardType());
        super.attachView(view);
        // Fills the edit text and clear icon from the model as soon as the view is attached.
        updateView();
    }

    @Override
    protected void updateView() {
        view.updateTextView(fieldModel.getText());
        view.updateClearIconVisibility(fieldModel.getText());
        super.updateView();
    }

    void updateText(String value) {
        if (fieldModel.getKeyboardType() == TextField.KeyboardType.Calculator && !value.isEmpty()) {
            // The calculator keyboard types an arithmetic expression; the field keeps its result.
            // Text that is no expression stays as typed.
            NumberField calculator = new NumberField();
            calculator.setNumber(calculator.getNumberFromText(value));
            if (calculator.getNumber() != null) value = calculator.getStringForNumber();
        }
        // Captured before setText so the change record holds both the old and the new text; the
        // check below compares against what the model actually stored.
        String oldText = fieldModel.getText();
        fieldModel.setText(value);
        if (!oldText.equals(fieldModel.getText())) {
            // if value has changed
            editSession.fieldValueEdited(fieldModel, EditChange.withChangeValue(oldText, value));
        }
        // Runs even when nothing changed, so a converted calculator result replaces the expression
        // still shown in the edit text.
        updateView();
    }
}
