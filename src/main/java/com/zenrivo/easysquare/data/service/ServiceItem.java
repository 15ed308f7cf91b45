/*
 * Describes one service tile, read from XML and persisted in Realm as class SI, keyed by its
 * service id. Most XML elements are optional, so getters turn missing Booleans into false and a
 * missing status into unknown. getCachingStrategy() combines the preload flag with the app's
 * usecache preference to choose an EsqService caching strategy. As an ItemModel it reports the
 * fixed type 2.
 */
package com.zenrivo.easysquare.data.service;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.usecases.service.ItemModel;
import com.zenrivo.easysquare.util.widget.IconTextView;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@RealmClass(name = "SI")
public class ServiceItem extends RealmObject implements Serializable, ItemModel {

    /**
     * SERVICEID is both the XML element and the Realm primary key, stored in the column named key,
     * so it must be unique among stored items.
     */
    @PrimaryKey
    @Element(name = "SERVICEID", required = false)
    @RealmField(name = "key")
    private String serviceId;

    @Element(name = "TITLE", required = false)
    private String title;
    @Element(name = "APP", required = false)
    private String app;
    @Element(name = "SERVICE", required = false)
    private String service;

    @Element(name = "ICON", required = false)
    private String icon;

    @Element(name = "ICON_BG_COLOR", required = false)
    private String iconBackgroundColor;

    @Element(name = "XUCLASS", required = false)
    private String xuClass;

    @Element(name = "FSCSTATUS", required = false)
    private String fscStatus;

    /**
     * Kept as a Boolean so an absent element stays null; getPreloadContent() and
     * getCachingStrategy() fold null into false.
     */
    @Element(name = "PRELOAD_CONTENT", required = false)
    private Boolean preloadContent;

    @Element(name = "NEEDSLOCATION", required = false)
    private Boolean needsLocation;

    @Element(name = "NOTIF_SINGULAR", required = false)
    private String notificationSingular;
    @Element(name = "NOTIF_PLURAL", required = false)
    private String notificationPlural;

    @Element(name = "TILE_SHOW_MORE_TEXT", required = false)
    private String tileClosedStateText;
    @Element(name = "TILE_CLOSE_TEXT", required = false)
    private String tileOpenedStateText;

    @Element(name = "TILE_OPEN_ICON", required = false)
    private String openTile;

    @Element(name = "PINNED", required = false)
    private Boolean pinned;

    /**
     * Read from an attribute of the item's element rather than a child element; its presence alone
     * makes isWidget() true.
     */
    @Attribute(name = "widget", required = false)
    private String widgetType;

    @Element(name = "WIDGET_DATA", required = false)
    private WidgetData widgetData;

    @Element(name = "ICON_COLOR", required = false)
    private String iconColor;

    /**
     * Static, so Realm ignores it; getType() returns it for the ItemModel contract.
     */
    @Ignore
    public static final int TYPE = 2;

    /**
     * Names widget kinds, while widgetType itself stays a plain string.
     */
    public enum WidgetType {
        DEFAULT,
        HEAD
    }

    /**
     * Constant names are lowercase because getFSCStatus() matches the raw FSCSTATUS text against
     * them by name.
     */
    public enum FS_CODE_STATUS {
        needed,
        requested,
        activated,
        unknown
    }

    /**
     * No-argument constructor for Realm and Simple XML to create instances; fields stay null until
     * parsed or set.
     */
    public ServiceItem() {}

    public String getServiceId() {
        return serviceId;
    }

    public String getTitle() {
        return title;
    }

    public String getApp() {
        return app;
    }

    public String getService() {
        return service;
    }

    /**
     * The font name and the icon name are both derived from the single icon string by
     * IconTextView.
     */
    public String getFontName() {
        return IconTextView.getFontName(icon);
    }

    public String getIconName() {
        return IconTextView.getIconName(icon);
    }

    public String getIcon() {
        return icon;
    }

    public String getIconBackgroundColor() {
        return iconBackgroundColor;
    }

    public String getXuClass() {
        return xuClass;
    }

    public String getFscStatus() {
        return fscStatus;
    }

    public FS_CODE_STATUS getFSCStatus() {
        // A null status gives unknown. Any other text must match a constant name exactly, because
        // Enum.valueOf is case-sensitive and throws IllegalArgumentException otherwise, for
        // example on "Needed".
        return fscStatus != null ? FS_CODE_STATUS.valueOf(fscStatus) : FS_CODE_STATUS.unknown;
    }

    public EsqService.CachingStrategy getCachingStrategy(Context context) {
        // The usecache preference defaults to true and overrides everything. When it is false, the
        // result is NO_CACHING even if preloadContent is true.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("usecache", true)) {
            return EsqService.CachingStrategy.NO_CACHING;
        } else if (preloadContent != null && preloadContent) {
            return EsqService.CachingStrategy.CACHING_AND_SYNC;
        } else {
            return EsqService.CachingStrategy.CACHING_WITHOUT_SYNC;
        }
    }

    public boolean getPreloadContent() {
        return preloadContent != null && preloadContent;
    }

    public boolean isNeedsLocation() {
        return needsLocation != null && needsLocation;
    }

    public String getNotificationSingular() {
        return notificationSingular;
    }

    public String getNotificationPlural() {
        return notificationPlural;
    }

    public String getTileClosedStateText() {
        return tileClosedStateText;
    }

    public String getTileOpenedStateText() {
        return tileOpenedStateText;
    }

    public String getOpenTile() {
        return openTile;
    }

    public boolean getPinned() {
        return pinned != null && pinned;
    }

    public WidgetData getWidgetData() {
        return widgetData;
    }

    public String getWidgetType() {
        return widgetType;
    }

    public boolean isWidget() {
        // Only checks that the attribute was present; the value is never compared with WidgetType.
        return widgetType != null;
    }

    public String getIconColor() { return iconColor; }

    public void setIconColor(String iconColor) { this.iconColor = iconColor; }

    public void setWidgetData(WidgetData widgetData) {
        this.widgetData = widgetData;
    }

    public void setWidgetType(String widgetType) {
        this.widgetType = widgetType;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setIconBackgroundColor(String iconBackgroundColor) {
        this.iconBackgroundColor = iconBackgroundColor;
    }

    public void setXuClass(String xuClass) {
        this.xuClass = xuClass;
    }

    public void setFscStatus(String fscStatus) {
        this.fscStatus = fscStatus;
    }

    /**
     * Null is accepted; getPreloadContent() then reads false, and caching runs without sync.
     */
    public void setPreloadContent(Boolean preloadContent) {
        this.preloadContent = preloadContent;
    }

    public void setNeedsLocation(Boolean needsLocation) {
        this.needsLocation = needsLocation;
    }

    public void setNotificationSingular(String notificationSingular) {
        this.notificationSingular = notificationSingular;
    }

    public void setNotificationPlural(String notificationPlural) {
        this.notificationPlural = notificationPlural;
    }

    public void setTileClosedStateText(String tileClosedStateText) {
        this.tileClosedStateText = tileClosedStateText;
    }

    public void setTileOpenedStateText(String tileOpenedStateText) {
        this.tileOpenedStateText = tileOpenedStateText;
    }

    public void setOpenTile(String openTile) {
        this.openTile = openTile;
    }

    /**
     * Null is accepted, and getPinned() reads it back as false.
     */
    public void setPinned(Boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public int getType() {
        // Always 2 for every service item, whatever its widget type.
        return TYPE;
    }
}
