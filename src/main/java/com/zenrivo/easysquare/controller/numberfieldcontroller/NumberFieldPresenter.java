package com.zenrivo.easysquare.controller.numberfieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.NumberField;

import java.util.Objects;

/**
 * Presenter of a number field. Typed text (an arithmetic expression is allowed) is evaluated,
 * rounded by the model and reported to the edit session when the number changed.
 */
public class NumberFieldPresenter extends BaseFieldPresenter<NumberFieldView> {

    private final NumberField fieldModel;
    private NumberFieldView view;

    NumberFieldPresenter(NumberField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(NumberFieldView view) {
        this.view = view;
        this.view.initView();
        this.view.initKeyboardType(fieldModel.getKeyboardType());
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        view.updateNumberView(fieldModel.getStringForNumber(), fieldModel.getConcatenatedNumber());
        super.updateView();
    }

    void updateNumber(String text) {
        Double oldNumber = fieldModel.getNumber();
        // Empty text clears the number; text that cannot be evaluated keeps the old number.
        Double newNumber = text.trim().isEmpty() ? null : fieldModel.getNumberFromText(text.trim());
        if (newNumber != null || text.trim().isEmpty()) {
            fieldModel.setNumber(newNumber);
        }
        if (!Objects.equals(oldNumber, fieldModel.getNumber())) {
            editSession.fieldValueEdited(fieldModel, EditChange.withChangeValue(toEditString(oldNumber), toEditString(fieldModel.getNumber())));
        }
        updateView();
    }

    private static String toEditString(Double number) {
        return number == null ? "" : String.valueOf(number);
    }
}
