package com.zenrivo.easysquare.data.forms;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A form the portal delivers as a web page instead of a form XML:
 * &lt;urlform id="..." url="..."/&gt;.
 */
@Root(name = "urlform", strict = false)
public class UrlForm {
    @Attribute(name = "id", required = false)
    private String id;

    @Attribute(name = "url", required = false)
    private String url;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url == null ? "" : url;
    }
}
