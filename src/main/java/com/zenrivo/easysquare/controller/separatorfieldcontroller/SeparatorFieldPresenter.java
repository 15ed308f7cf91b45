/*
 * Separator presenter with no state of its own: attachView initialises the view, runs the base
 * attach, then pushes the common field state.
 */
package com.zenrivo.easysquare.controller.separatorfieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.forms.SeparatorField;

/**
 * Presenter of a separator line.
 */
public class SeparatorFieldPresenter extends BaseFieldPresenter<SeparatorFieldView> {

    SeparatorFieldPresenter(SeparatorField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
    }

    @Override
    public void attachView(SeparatorFieldView view) {
        view.initView();
        super.attachView(view);
        updateView();
    }
}
