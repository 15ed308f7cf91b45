/*
 * Links a button field to the edit session's ActionExecutor. attachView sets up the view and its
 * icon before the base attach; a press looks up the named action by its name's hash and runs it,
 * repeating through a confirmation dialog when the executor asks for one, and otherwise passes the
 * field's URL to UrlHandler.
 */
package com.zenrivo.easysquare.controller.buttonfieldcontroller;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.forms.ButtonField;
import com.zenrivo.easysquare.editsession.ActionExecutor;
import com.zenrivo.easysquare.editsession.UrlHandler;

/**
 * Presenter of a button field: a press runs the form action the button names, or else opens its
 * link.
 */
public class ButtonFieldPresenter extends BaseFieldPresenter<ButtonFieldView> {

    private final ButtonField fieldModel;
    private ButtonFieldView view;

    ButtonFieldPresenter(ButtonField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(ButtonFieldView view) {
        this.view = view;
        this.view.initView();
        this.view.initButton(fieldModel.getFieldIcon());
        super.attachView(view);
        updateView();
    }

    void buttonPressed() {
        ActionExecutor actionExecutor = editSession.actionExecutor();
        // Actions are registered under the hash of their id, as the menu items carry them.
        Action action = fieldModel.getAction().isEmpty() || actionExecutor == null ? null : actionExecutor.getActionWithIdHash(fieldModel.getAction().hashCode());
        // A null action, from an empty name, no executor or no match, sends the press to
        // UrlHandler with the possibly null executor and R.string.form_errorbutton1.
        if (action != null) {
            runAction(actionExecutor, action, false);
        } else {
            new UrlHandler(actionExecutor, view.getContext()).handleUrl(fieldModel.getUrl(), false, R.string.form_errorbutton1);
        }
    }

    private void runAction(ActionExecutor actionExecutor, Action action, boolean isConfirmed) {
        // The first call passes isConfirmed false; on CONFIRMATION_DIALOG_REQUESTED the dialog's
        // confirm reruns the same action with true. Any other response needs nothing more here.
        if (actionExecutor.processAction(action, isConfirmed) == ActionExecutor.ActionResponse.CONFIRMATION_DIALOG_REQUESTED) {
            view.showConfirmation(action.getConfirmation(), () -> runAction(actionExecutor, action, true));
        }
    }
}
