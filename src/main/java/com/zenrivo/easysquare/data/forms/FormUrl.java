package com.zenrivo.easysquare.data.forms;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Answer of the portal to a server action: &lt;formUrl oppcUrl="..."/&gt;, the link to follow
 * afterwards (may be absent).
 */
@Root(name = "formUrl", strict = false)
public class FormUrl {
    @Attribute(name = "oppcUrl", required = false)
    private String oppcUrl;

    public String getOppcUrl() {
        return oppcUrl;
    }
}
