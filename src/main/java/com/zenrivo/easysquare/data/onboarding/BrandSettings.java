package com.zenrivo.easysquare.data.onboarding;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Brand parameters of a portal (registration method, editable phone number), stored in Realm.
 */
@Root(name = "BRANDPARAMETER", strict = false)
public class BrandSettings extends RealmObject {
    @PrimaryKey
    public String key;

    @Element(name = "REG_METHOD", required = false)
    private String regMethod;

    @Element(name = "PHONENUMBER_EDITABLE", required = false)
    private Boolean phoneNumberEditable;

    public String getRegMethod() {
        return regMethod;
    }

    /**
     * Editable unless the portal says otherwise.
     */
    public boolean isPhoneNumberEditable() {
        return phoneNumberEditable == null || phoneNumberEditable;
    }
}
