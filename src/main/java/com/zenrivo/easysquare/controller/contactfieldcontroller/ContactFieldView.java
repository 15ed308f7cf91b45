package com.zenrivo.easysquare.controller.contactfieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;

/**
 * View side of a contact field: name, phone and e-mail.
 */
public interface ContactFieldView extends BaseFieldView {

    void updateContactView(String name, String phone, String email);
}
