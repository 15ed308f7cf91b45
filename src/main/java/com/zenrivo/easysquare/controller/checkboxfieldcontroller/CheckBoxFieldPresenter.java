package com.zenrivo.easysquare.controller.checkboxfieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.CheckBoxField;

/**
 * Presenter of a checkbox field: a tap flips the state and reports it to the edit session. The
 * session's change event rebuilds the form, which locks what a filled-out auto-lock box locks.
 */
public class CheckBoxFieldPresenter extends BaseFieldPresenter<CheckBoxFieldView> {

    private final CheckBoxField fieldModel;
    private CheckBoxFieldView view;

    CheckBoxFieldPresenter(CheckBoxField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(CheckBoxFieldView view) {
        this.view = view;
        this.view.initView();
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        view.updateCheckedView(fieldModel.isChecked());
        view.updateSubTitleView(fieldModel.getSubtitle());
        super.updateView();
    }

    void toggle() {
        boolean oldValue = fieldModel.isChecked();
        fieldModel.setChecked(!oldValue);
        editSession.fieldValueEdited(fieldModel, EditChange.withChangeValue(String.valueOf(oldValue), String.valueOf(!oldValue)));
        updateView();
    }
}
