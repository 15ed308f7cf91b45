/*
 * Presenter for a section footer: on attach it initializes the view, hands it to the base
 * presenter, and then shows the section's footer text followed by the base field update.
 */
package com.zenrivo.easysquare.controller.sectioncontroller;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.forms.Section;

public class SectionFooterPresenter extends BaseFieldPresenter<SectionFooterView> {

    private Section fieldModel;
    private SectionFooterView view;

    SectionFooterPresenter(Section fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(SectionFooterView view) {
        this.view = view;
        this.view.initView();
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        // The footer text is set before the base update on every refresh.
        view.updateFooterTextView(fieldModel.getFooter());
        super.updateView();
    }

}
