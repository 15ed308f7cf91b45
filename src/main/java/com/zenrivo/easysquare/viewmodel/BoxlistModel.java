/*
 * Flattens either a box list section or a Box into one display row with title, icon, link, forms,
 * filter settings and position. Section rows carry no box id, use INVALID_INDEX as position and
 * are never selectable; box rows are selectable unless their type is hidden. Apart from
 * currentLocation, values are fixed once a factory method has built the model.
 */
package com.zenrivo.easysquare.viewmodel;

import android.location.Location;

import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.BoxlistSection;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.util.widget.IconTextView;

import java.util.ArrayList;
import java.util.List;

public class BoxlistModel
{
    private boolean isFullScreen;
    private String iconBgColor;
    private String iconColor;
    private String iconFontName;
    private String iconName;
    private String link;
    private String firstFormInBoxUUID;
    private String emptyBoxString;
    private String filterFormId;
    private Location currentLocation;

    private final String title;
    private final boolean selectable;
    private final int sectionIndex;

    private final int positionInParent;
    private final String boxId;
    private boolean isHidden = false;
    private String serviceId;
    private int numFormsInBox;
    private boolean filterOnStart;
    private boolean filtered;
    private boolean quickFilter;

    /**
     * Position given to section rows, which have no parent box.
     */
    private static final int INVALID_INDEX = -1;

    private ArrayList<FormHead> forms;


    /**
     * Private, so instances come only from fromBoxlistSection and fromBox.
     */
    private BoxlistModel(String boxId, String title, int sectionIndex, int positionInParent, boolean selectable)
    {
        this.boxId = boxId;
        this.title = title;
        this.sectionIndex = sectionIndex;
        this.positionInParent = positionInParent;
        this.selectable = selectable;
    }


    public static BoxlistModel fromBoxlistSection(BoxlistSection sectionAsBox, int sectionIndex)
    {
        // Only title and sectionIndex are filled; forms stays null until getForms replaces it with
        // an empty list.
        return new BoxlistModel(null, sectionAsBox.getTitle(), sectionIndex, INVALID_INDEX, false);
    }


    public static BoxlistModel fromBox(String serviceId, Box box, int sectionIndex, int positionInParent)
    {
        // selectable and isHidden both come from the hidden type, so for box rows they are always
        // opposite.
        BoxlistModel model = new BoxlistModel(box.getBoxid(), box.getTitle(), sectionIndex, positionInParent, box.getType() != Box.BoxType.hidden);
        model.iconColor = box.getIconColorCode();
        model.iconBgColor = box.getIconBackgroundColorCode();
        model.iconFontName = IconTextView.getFontName(box.getIconName());
        model.forms = box.getForms();
        model.filtered = box.isFiltered();
        model.iconName = IconTextView.getIconName(box.getIconName());
        model.isFullScreen = box.isFullscreen();
        model.isHidden = box.getType() == Box.BoxType.hidden;
        model.link = box.getLink();
        model.emptyBoxString = box.getEmptyBoxText();
        model.serviceId = serviceId;
        // Must be set before findFirstValidFormInBox, which returns early when the count is zero.
        model.numFormsInBox = box.getForms().size();
        model.filterFormId = box.getFilterFormId();
        model.filterOnStart = box.shouldFilterAtStart();
        findFirstValidFormInBox(box, model);
        model.quickFilter = box.hasQuickFilter();

        return model;
    }


    /**
     * Stores the id of the first form whose id is non-null. Example: ids null, "a", "b" give "a".
     * Each step overwrites the field, so when every id is null it ends null, as it stays for a box
     * with no forms.
     */
    private static void findFirstValidFormInBox(Box box, BoxlistModel model)
    {
        if (model.numFormsInBox == 0)
        {
            return;
        }

        ArrayList<FormHead> formsInBox = box.getForms();
        for (FormHead formHead : formsInBox)
        {
            model.firstFormInBoxUUID = formHead.getId();
            if (model.firstFormInBoxUUID != null)
            {
                break;
            }
        }
    }

    //***************************************** getter / setter *****************************************


    public int getIndexInParent()
    {
        return positionInParent;
    }

    public boolean hasLink()
    {
        return link != null;
    }

    public String getLink()
    {
        return link;
    }

    public boolean isSelectable()
    {
        return selectable;
    }

    public boolean isHidden()
    {
        return isHidden;
    }

    public String getIconName()
    {
        return iconName;
    }

    public String getIconFontName()
    {
        return iconFontName;
    }

    public String getIconColor()
    {
        return iconColor;
    }

    public String getIconBgColor()
    {
        return iconBgColor;
    }

    public String getFirstFormInBoxUUID()
    {
        return firstFormInBoxUUID;
    }

    public String getEmptyBoxMessage()
    {
        return emptyBoxString;
    }


    public String getFilterFormId()
    {
        return filterFormId;
    }


    public boolean shouldFilterAtStart()
    {
        return filterOnStart;
    }


    public boolean getIsFiltered()
    {
        return filtered;
    }

    public String getBoxId()
    {
        return boxId;
    }

    /**
     * Creates the list on first call for models that never received one, such as section rows, so
     * callers get an empty list instead of null.
     */
    public List<FormHead> getForms()
    {
        if(forms == null)
            forms = new ArrayList<>();

        return forms;
    }


    public boolean hasQuickFilter()
    {
        return quickFilter;
    }


    public Location getCurrentLocation()
    {
        return currentLocation;
    }


    /**
     * The only value that changes after a factory method returns.
     */
    public void setCurrentLocation(Location currentLocation)
    {
        this.currentLocation = currentLocation;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean isFullScreen()
    {
        return isFullScreen;
    }


    public int getSectionIndex()
    {
        return sectionIndex;
    }
}
