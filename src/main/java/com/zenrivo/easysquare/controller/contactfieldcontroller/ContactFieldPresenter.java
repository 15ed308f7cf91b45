/*
 * Presenter that shows a contact field's name, phone and e-mail: attachView sets up the view, then
 * pushes the three values through updateView, followed by the base update.
 */
package com.zenrivo.easysquare.controller.contactfieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.forms.ContactField;

/**
 * Presenter of a contact field.
 */
public class ContactFieldPresenter extends BaseFieldPresenter<ContactFieldView> {

    private final ContactField fieldModel;
    private ContactFieldView view;

    ContactFieldPresenter(ContactField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(ContactFieldView view) {
        this.view = view;
        // The view's text views must exist before the base attach and the first updateView write
        // into them.
        this.view.initView();
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        // Passes the values as the model returns them, in name, phone, e-mail order.
        view.updateContactView(fieldModel.getName(), fieldModel.getPhone(), fieldModel.getEmail());
        super.updateView();
    }
}
