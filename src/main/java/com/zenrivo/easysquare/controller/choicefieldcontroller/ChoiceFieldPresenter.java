package com.zenrivo.easysquare.controller.choicefieldcontroller;

import android.content.Context;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.usecases.box.FormActivity;

/**
 * Presenter of a choice field row. A tap opens the field's choice list, where the selection is
 * edited; the row shows the selection.
 */
public class ChoiceFieldPresenter extends BaseFieldPresenter<ChoiceFieldView> {

    private final ChoiceField fieldModel;
    private ChoiceFieldView view;

    ChoiceFieldPresenter(ChoiceField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(ChoiceFieldView view) {
        this.view = view;
        this.view.initView();
        this.view.initFieldIcon(fieldModel.getFieldIcon(), v -> openChoiceList());
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        view.updateSelectionView(fieldModel.getSelectedText());
        super.updateView();
    }

    void openChoiceList() {
        Context context = view.getContext();
        if (context instanceof FormActivity) {
            ((FormActivity) context).toSubContent(fieldModel.getUuid());
        }
    }
}
