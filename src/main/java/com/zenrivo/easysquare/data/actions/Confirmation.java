/*
 * Holds the optional texts of the dialog shown before an action runs. The Simple XML library reads
 * them from a confirmation element whose title, message, accept and cancel children each fill one
 * field, and strict=false lets unknown children pass.
 */
package com.zenrivo.easysquare.data.actions;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The question asked before an action runs. Every text is optional.
 */
@Root(name = "confirmation", strict = false)
public class Confirmation implements Serializable {
    private static final long serialVersionUID = 1L;

    @Element(name = "title", required = false)
    private String title;
    @Element(name = "message", required = false)
    private String message;
    /**
     * Each getter returns null when its element was absent.
     */
    @Element(name = "accept", required = false)
    private String acceptButtonTitle;
    @Element(name = "cancel", required = false)
    private String cancelButtonTitle;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getAcceptButtonTitle() {
        return acceptButtonTitle;
    }

    public String getCancelButtonTitle() {
        return cancelButtonTitle;
    }
}
