package com.zenrivo.easysquare.data.forms;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * &lt;ResourceResult&gt;text&lt;/ResourceResult&gt;: sent with a local file path when a resource is
 * saved, answered with the new resource id; when a resource is loaded, it names the cache key of
 * the downloaded file.
 */
@Root(name = "ResourceResult", strict = false)
public class ResourceResult {
    @Text(required = false)
    private String resourceUrl;

    public ResourceResult() {
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }
}
