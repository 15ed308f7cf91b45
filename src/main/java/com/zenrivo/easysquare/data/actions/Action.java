package com.zenrivo.easysquare.data.actions;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * An action of a form or a box: it opens a summary (summary element), follows a link (url) or
 * sends its id as a command to the server, after an optional confirmation.
 */
@Root(name = "action", strict = false)
public class Action implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ActionStyleType {
        DEFAULT,
        EMPHASIZED,
        ACCEPT,
        REJECT,
        TRANSPARENT
    }

    @Attribute(name = "id", required = false)
    private String id;
    @Attribute(name = "title", required = false)
    private String title;
    @Attribute(name = "icon", required = false)
    private String icon;
    @Attribute(name = "includeInMenu", required = false)
    private boolean includeInMenu = true;
    @Attribute(name = "includeInQuick", required = false)
    private boolean includeInQuick;
    @Attribute(name = "style", required = false)
    private ActionStyleType style;
    @Attribute(name = "url", required = false)
    private String url;
    @Attribute(name = "params", required = false)
    private String params;

    @Element(name = "confirmation", required = false)
    private Confirmation confirmation;
    @Element(name = "summary", required = false)
    private SummaryActionType summaryAction;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isIncludeInMenu() {
        return includeInMenu;
    }

    public boolean getIncludeInQuick() {
        return includeInQuick;
    }

    public Confirmation getConfirmation() {
        return confirmation;
    }

    public SummaryActionType getSummaryAction() {
        return summaryAction;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The server command of this action: its id, with its params.
     */
    public ServerActionType getServerActionType() {
        return new ServerActionType(id, params);
    }
}
