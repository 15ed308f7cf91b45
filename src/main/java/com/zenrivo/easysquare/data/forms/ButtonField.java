package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A button that opens a link (url) or runs an action of the form (action = the action id). It
 * stays usable when the fields around it are locked.
 */
@Root(strict = false)
public class ButtonField extends Field {
    @Attribute(name = "url", required = false)
    private String url;
    @Attribute(name = "action", required = false)
    private String action;
    @Attribute(name = "icon", required = false)
    private String icon;

    public ButtonField() {
        super();
        this.type = "bf";
    }

    public ButtonField(BaseElement copy) {
        super(copy);
        ButtonField origin = (ButtonField) copy;
        url = origin.url;
        action = origin.action;
        icon = origin.icon;
        this.type = "bf";
    }

    public String getUrl() {
        return url == null ? "" : url;
    }

    public String getAction() {
        return action == null ? "" : action;
    }

    @Override
    public String getFieldIcon() {
        return icon == null ? "" : icon;
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPButtonField";
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_button;
    }
}
