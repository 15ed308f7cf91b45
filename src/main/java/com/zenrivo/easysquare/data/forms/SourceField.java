package com.zenrivo.easysquare.data.forms;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * &lt;sourcefield source="uid"/&gt; inside an image field: the field shows the images of the
 * image field with that uid.
 */
@Root(strict = false)
public class SourceField implements Serializable {
    private static final long serialVersionUID = 5520193L;

    @Attribute(name = "source", required = false)
    String source;
}
