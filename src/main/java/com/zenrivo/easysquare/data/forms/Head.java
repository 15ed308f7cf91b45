package com.zenrivo.easysquare.data.forms;

import org.simpleframework.xml.Root;

/**
 * <p>
 * The element "head" is not used by the application, so its content is ignored.
 * </p>
 *
 */
@SuppressWarnings("unused")
@Root(strict=false)
class Head {

}
