package com.zenrivo.easysquare.data.forms;

import org.simpleframework.xml.Root;

/**
 * Answer of the portal to a saved form. Its content is not used.
 */
@Root(strict = false)
public class SaveResult {
}
