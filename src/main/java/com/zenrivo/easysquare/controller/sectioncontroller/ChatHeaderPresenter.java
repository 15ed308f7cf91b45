/*
 * Presenter for a section's chat header: on attach it initializes the view and then pushes the
 * section's chat subtitle and alignment into it before the base field update runs.
 */
package com.zenrivo.easysquare.controller.sectioncontroller;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.forms.Section;

public class ChatHeaderPresenter extends BaseFieldPresenter<ChatHeaderView> {

    private final Section fieldModel;
    private ChatHeaderView view;

    ChatHeaderPresenter(Section fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(ChatHeaderView view) {
        // The view is stored before initView so that updateView can reach it.
        this.view = view;
        this.view.initView();
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        view.updateSubTitleTextView(fieldModel.getChatSubtitle(), fieldModel.getAlignment());
        super.updateView();
    }
}
