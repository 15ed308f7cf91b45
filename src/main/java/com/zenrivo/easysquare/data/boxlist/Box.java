/*
 * Maps a box element of the box list. Attributes and child texts land in raw string or boolean
 * fields, and the getters turn the strings into enums or defaults when read, so unknown or missing
 * values never fail parsing. The box's actions and its inline formhead entries are kept in lists
 * that start empty, so a box without them still answers with empty lists. contains builds on the
 * getFormHead lookup.
 */
package com.zenrivo.easysquare.data.boxlist;

import com.zenrivo.easysquare.data.actions.Action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A box of a box list: its look, its map and list settings, its actions and the heads of its
 * forms. An empty box (no XML) answers with empty values.
 */
@Root(name = "box", strict = false)
public class Box implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum FormWidthType {
        LIMITED,
        FULL
    }

    public enum MapSetting {
        NONE,
        SHOW,
        SHOWFIRST
    }

    /**
     * The constants are lower-case. getType returns hidden only for the attribute "hidden" in any
     * case, and standard for anything else.
     */
    public enum BoxType {
        standard,
        hidden
    }

    /**
     * These are raw attribute strings; the typed getters below parse them on every call.
     */
    @Attribute(name = "id", required = false)
    private String boxid;
    @Attribute(name = "type", required = false)
    private String type;
    @Attribute(name = "map", required = false)
    private String mapSetting;
    @Attribute(name = "quicktoggle", required = false)
    private String quicktoggle;
    @Attribute(name = "formwidth", required = false)
    private String formWidth;
    @Attribute(name = "style", required = false)
    private String style;
    /**
     * Boolean attributes are false when missing.
     */
    @Attribute(name = "filtered", required = false)
    private boolean filtered;
    @Attribute(name = "filteratstart", required = false)
    private boolean filterAtStart;
    @Attribute(name = "filterformid", required = false)
    private String filterFormId;
    @Attribute(name = "fullscreen", required = false)
    private boolean fullscreen;

    @Element(name = "title", required = false)
    private String title;
    @Element(name = "subtitle", required = false)
    private String subtitle;
    @Element(name = "icon", required = false)
    private String iconName;
    @Element(name = "iconcolor", required = false)
    private String iconColorCode;
    @Element(name = "iconbgcolor", required = false)
    private String iconBackgroundColorCode;
    @Element(name = "link", required = false)
    private String link;
    @Element(name = "emptytext", required = false)
    private String emptyBoxText;
    /**
     * Actions are wrapped in an actions element with action entries, while forms are inline
     * formhead children of the box itself.
     */
    @ElementList(name = "actions", entry = "action", required = false)
    private ArrayList<Action> actions = new ArrayList<>();
    @ElementList(entry = "formhead", inline = true, required = false)
    private ArrayList<FormHead> forms = new ArrayList<>();

    public Box() {
    }

    /**
     * Returns "" instead of null so that Boxlist.getBoxWithId can call equals on it.
     */
    public String getBoxid() {
        return boxid != null ? boxid : "";
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public ArrayList<Action> getActions() {
        return actions;
    }

    public ArrayList<FormHead> getForms() {
        return forms;
    }

    public boolean contains(String formId) {
        return getFormHead(formId) != null;
    }

    /**
     * The head of the form with this id, or null.
     */
    public FormHead getFormHead(String formId) {
        // Searches linearly in list order, and the first match wins when ids repeat. Heads without
        // an id never match, and a null formId matches nothing.
        for (FormHead formHead : forms) {
            if (formHead.getId() != null && formHead.getId().equals(formId)) {
                return formHead;
            }
        }
        return null;
    }

    public boolean isSingleForm() {
        return forms.size() == 1;
    }

    public String getFilterFormId() {
        return filterFormId;
    }

    /**
     * "none" (or nothing) hides the map, "show" offers it next to the list, "showfirst" opens it
     * first.
     */
    public MapSetting getMapSetting() {
        // Example: " ShowFirst " trims to a match for SHOWFIRST, while "off" matches no constant
        // and falls through to NONE, as does a missing attribute.
        if (mapSetting != null) {
            for (MapSetting setting : MapSetting.values()) {
                if (setting.name().equalsIgnoreCase(mapSetting.trim())) {
                    return setting;
                }
            }
        }
        return MapSetting.NONE;
    }

    public boolean showMapFeature() {
        return getMapSetting() != MapSetting.NONE;
    }

    /**
     * How the favourite toggle shows: "visible..." offers it, "...showmarked" starts with only the
     * marked forms; empty when not sent.
     */
    public String getQuicktoggle() {
        // Lower-cased with the root locale so that the prefix test in hasQuickFilter does not
        // depend on the device language.
        return quicktoggle != null ? quicktoggle.toLowerCase(Locale.ROOT) : "";
    }

    public boolean hasQuickFilter() {
        return getQuicktoggle().startsWith("visible");
    }

    public FormWidthType getFormWidthType() {
        // Only "full" in any case gives FULL; a missing or other value gives LIMITED.
        return "full".equalsIgnoreCase(formWidth) ? FormWidthType.FULL : FormWidthType.LIMITED;
    }

    public BoxType getType() {
        return "hidden".equalsIgnoreCase(type) ? BoxType.hidden : BoxType.standard;
    }

    /**
     * Compared ignoring case, so "Style1" also matches; null gives false.
     */
    public boolean isStyle1() {
        return "style1".equalsIgnoreCase(style);
    }

    public boolean isFiltered() {
        return filtered;
    }

    public boolean shouldFilterAtStart() {
        return filterAtStart;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public String getIconName() {
        return iconName;
    }

    public String getIconColorCode() {
        return iconColorCode;
    }

    public String getIconBackgroundColorCode() {
        return iconBackgroundColorCode;
    }

    public String getLink() {
        return link;
    }

    public String getEmptyBoxText() {
        return emptyBoxText;
    }
}
