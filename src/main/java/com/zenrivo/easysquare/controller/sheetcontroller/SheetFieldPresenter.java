/*
 * Presenter for a sheet entry in a form: it fills the view with the subtitle, the computed icon
 * and the validity state, and it decides what a tap does. A sheet without a URL opens its own
 * content in the hosting FormActivity by uuid. A sheet with a URL passes it to a UrlHandler built
 * on the session's action executor.
 */
package com.zenrivo.easysquare.controller.sheetcontroller;

import android.content.Context;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.editsession.ActionExecutorImpl;
import com.zenrivo.easysquare.editsession.EditSessionProvider;
import com.zenrivo.easysquare.editsession.UrlHandler;
import com.zenrivo.easysquare.usecases.box.FormActivity;

public class SheetFieldPresenter extends BaseFieldPresenter<SheetFieldView> {

    private final Sheet fieldModel;
    private SheetFieldView view;

    SheetFieldPresenter(Sheet fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(SheetFieldView view) {
        this.view = view;
        this.view.initView();
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        view.updateSubTitleView(fieldModel.getSubtitle());
        view.updateIconState(fieldModel.getComputedIcon());
        super.updateView();
        // This runs after the base update so that the validity-based required state is the one
        // left on screen.
        view.updateRequiredState(!fieldModel.isValid());
    }


    void sheetButtonClicked() {
        Context context = view.getContext();

        // The view's context must be a FormActivity here, since it is cast without a check.
        if (fieldModel.getUrl().isEmpty()) {
            ((FormActivity) context).toSubContent(fieldModel.getUuid());
        } else {
            ActionExecutorImpl actionExecutor = (ActionExecutorImpl) EditSessionProvider.getInstance().getEditSession(view.getSessionId()).actionExecutor();
            new UrlHandler(actionExecutor, context).handleUrl(fieldModel.getUrl(), false, R.string.form_errorbutton1);

        }
    }

}
