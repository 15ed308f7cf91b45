/*
 * Abstract base for form fields, holding the column span per screen orientation and the
 * modification-recording metadata (count, location, user name, timestamp), all read from optional
 * XML attributes. The copy constructor copies every one of these values. getModificationRecording
 * both reports the recording mode and clears the metadata that mode excludes, and the no-arg
 * constructor runs it once so that clearing applies to whatever values the fields hold at that
 * point. Subclasses supply the layout resource, set type to their own code and may override
 * auto-locking or the location callback.
 */
package com.zenrivo.easysquare.data.forms;

import android.location.Location;

import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.util.LocationController;

import org.simpleframework.xml.Attribute;

public abstract class Field extends FormElement implements LocationController.LocationAware {
    /**
     * Fallback span used when neither the orientation-specific span nor span is set.
     */
    public static final int DEFAULT_SPAN = 12;

    public enum ModificationRecordingType {
        /**
         * getModificationRecording only ever returns NONE, EXCLUDE_LOCATION or ALL; it never
         * produces FALSE or TRUE.
         */
        NONE, FALSE, EXCLUDE_LOCATION, ALL, TRUE
    }

    @Attribute(name = "span", required = false)
    private Integer span;
    @Attribute(name = "span.s", required = false)
    private Integer spanS;
    @Attribute(name = "span.m", required = false)
    private Integer spanM;
    @Attribute(name = "span.l", required = false)
    private Integer spanL;
    @Attribute(name = "modificationRecording", required = false)
    private String modificationRecording;
    @Attribute(name = "modificationCount", required = false)
    private Integer modificationCount;
    @Attribute(name = "modificationLat", required = false)
    private Float modificationLat;
    @Attribute(name = "modificationLon", required = false)
    private Float modificationLon;
    @Attribute(name = "modificationUserName", required = false)
    private String modificationUsername;
    @Attribute(name = "modificationTimestamp", required = false)
    private String modificationTimestamp;

    /**
     * Short type code, "f" here; subclasses such as DateField overwrite it with their own.
     */
    public String type = "f";

    public Field() {
        super();
        getModificationRecording();
    }

    Field(BaseElement original) {
        super(original);
        Field field = (Field) original;
        span = field.span;
        spanS = field.spanS;
        spanM = field.spanM;
        spanL = field.spanL;
        modificationRecording = field.modificationRecording;
        modificationCount = field.modificationCount;
        modificationLat = field.modificationLat;
        modificationLon = field.modificationLon;
        modificationUsername = field.modificationUsername;
        modificationTimestamp = field.modificationTimestamp;
    }

    public int getSpan(boolean landscape) {
        // Landscape reads span.m and portrait reads span.s; span.l is not consulted here.
        Integer spanByOrientation = landscape ? spanM : spanS;
        Integer returnValue = null != spanByOrientation ? spanByOrientation : span;
        // For example, landscape with span.m unset and span set to 6 gives 6, and with nothing set
        // it gives 12.
        return returnValue != null ? returnValue : DEFAULT_SPAN;
    }

    public ModificationRecordingType getModificationRecording() {
        // Both "all" and "true" mean full recording.
        if ("all".equals(modificationRecording) || "true".equals(modificationRecording)) {
            return ModificationRecordingType.ALL;
        } else if ("excludeLocation".equals(modificationRecording)) {
            // Location is dropped, but count, user name and timestamp are kept.
            modificationLat = null;
            modificationLon = null;
            return ModificationRecordingType.EXCLUDE_LOCATION;
        } else {
            // Null, "false", "none" or any unrecognised value disables recording and wipes all
            // stored metadata, so calling this getter changes the field.
            modificationLat = null;
            modificationLon = null;
            modificationCount = null;
            modificationTimestamp = null;
            modificationUsername = null;
            return ModificationRecordingType.NONE;
        }
    }


    String getModificationUsername() {
        return modificationUsername;
    }

    public void setModificationUsername(String modificationUsername) {
        this.modificationUsername = modificationUsername;
    }

    public int getModificationCount() {
        // A missing count reads as 0.
        return null != modificationCount ? modificationCount : 0;
    }

    public void setModificationCount(Integer modificationCount) {
        this.modificationCount = modificationCount;
    }

    public Float getModificationLat() {
        // Missing coordinates read as 0; the ternary unboxes and reboxes, so the result is Float
        // 0.0 and never null.
        return modificationLat != null ? modificationLat : 0;
    }

    public void setModificationLat(Float modificationLat) {
        this.modificationLat = modificationLat;
    }

    public Float getModificationLon() {
        return modificationLon != null ? modificationLon : 0;
    }

    public void setModificationLon(Float modificationLon) {
        this.modificationLon = modificationLon;
    }

    public String getModificationTimestamp() {
        // Unlike the count and the coordinates, a missing timestamp is returned as null.
        return modificationTimestamp;
    }

    public void setModificationTimestamp(String modificationTimestamp) {
        this.modificationTimestamp = modificationTimestamp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return Returns the resource ID of the layout to be used for this field.
     */
    public abstract int getLayoutID();

    /**
     * @return Should be overridden and return true, if the field should be locked on leave
     */
    public boolean isAutoLock() {
        // Fields do not auto-lock unless a subclass overrides this.
        return false;
    }

    @Override
    public void locationDetermined(Location location) {

    }

}
