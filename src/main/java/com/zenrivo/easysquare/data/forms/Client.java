package com.zenrivo.easysquare.data.forms;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * The "client" element of a form. The app does not read its content; the element is kept so a
 * form written back still carries it.
 */
@Root(strict = false)
public class Client implements Serializable {
    private static final long serialVersionUID = 1185532L;
}
