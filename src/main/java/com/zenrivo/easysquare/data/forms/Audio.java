package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.Resource;

import org.simpleframework.xml.Root;

/**
 * The recording of an audio field: &lt;audio resourceId=".."/&gt;.
 */
@Root(strict = false)
public class Audio extends Resource {
    private static final long serialVersionUID = 9104416L;

    public Audio() {
    }
}
