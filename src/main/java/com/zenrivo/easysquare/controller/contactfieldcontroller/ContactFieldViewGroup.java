/*
 * Read-only row view of a contact field that builds a ContactFieldPresenter lazily from the model
 * element and the session id. setModelData must run before createPresenter, which takes whatever
 * model is set at that moment. initView looks up the name, phone and e-mail text views, and
 * updateContactView fills each one through Utils.setTextViewValueAndVisibility. Unlike the choice
 * and date rows, this row is not made clickable, and its main touch task does nothing.
 */
package com.zenrivo.easysquare.controller.contactfieldcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.ContactField;
import com.zenrivo.easysquare.util.Utils;

/**
 * Form contact field: name, phone and e-mail; the phone number dials and the address mails (the
 * layout links them).
 */
public class ContactFieldViewGroup extends EsqFieldViewGroup<ContactFieldView, ContactFieldPresenter> implements ContactFieldView {

    private TextView nameTextView;
    private TextView phoneTextView;
    private TextView emailTextView;
    private ContactField modelData;
    private ContactFieldPresenter presenter;

    public ContactFieldViewGroup(Context context) {
        super(context);
    }

    public ContactFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public ContactFieldPresenter createPresenter() {
        // One presenter per view; later calls return the same instance.
        if (presenter == null) {
            presenter = new ContactFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement element) {
        this.modelData = (ContactField) element;
    }

    @Override
    public void initView() {
        super.initView();
        nameTextView = findViewById(R.id.contact_name);
        phoneTextView = findViewById(R.id.contact_phone);
        emailTextView = findViewById(R.id.contact_email);
    }

    @Override
    public void updateContactView(String name, String phone, String email) {
        // Each value goes with its own text view, in the same order as the presenter's call.
        Utils.setTextViewValueAndVisibility(nameTextView, name);
        Utils.setTextViewValueAndVisibility(phoneTextView, phone);
        Utils.setTextViewValueAndVisibility(emailTextView, email);
    }

    /**
     * No row-level task runs, since this field has nothing to pick or edit.
     */
    @Override
    public void onTouchExecuteMainTask() {
    }
}
