/*
 * Holds a contact from the form's name, phone and email attributes. The getters return "" for any
 * missing attribute, and the copy constructor copies all three values and sets the type code "cf".
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A contact shown in the form: &lt;contactfield name=".." phone=".." email=".."/&gt;.
 */
@Root(strict = false)
public class ContactField extends Field {
    @Attribute(name = "name", required = false)
    private String name;
    @Attribute(name = "phone", required = false)
    private String phone;
    @Attribute(name = "email", required = false)
    private String email;

    public ContactField() {
        super();
        this.type = "cf";
    }

    public ContactField(BaseElement copy) {
        super(copy);
        // The source has to be a ContactField; any other element fails with a ClassCastException.
        ContactField origin = (ContactField) copy;
        name = origin.name;
        phone = origin.phone;
        email = origin.email;
        // The type code is set again after the base copy, so the copy is always tagged "cf".
        this.type = "cf";
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getPhone() {
        return phone == null ? "" : phone;
    }

    public String getEmail() {
        return email == null ? "" : email;
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPContactField";
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_contactfield;
    }
}
