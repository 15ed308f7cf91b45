package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.util.widget.IconTextView;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.actions.SummaryActionType;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A signature: one image, plus who signed or cleared it, when, and where.
 */
@Root(strict = false)
public class SignatureField extends ImageField {
    @Attribute(name = "autolock", required = false)
    private Boolean autolock;
    @Attribute(name = "summary", required = false)
    private SummaryActionType.SummaryActionConfigurationOption summaryConfiguration;
    @Attribute(name = "signatureUserName", required = false)
    private String username;
    @Attribute(name = "signatureTimestamp", required = false)
    private String timestamp;
    @Attribute(name = "signatureLat", required = false)
    private Float latitude;
    @Attribute(name = "signatureLon", required = false)
    private Float longitude;

    public SignatureField() {
        super();
        this.type = "sf";
    }

    public SignatureField(BaseElement copy) {
        super(copy);
        SignatureField origin = (SignatureField) copy;
        autolock = origin.autolock;
        summaryConfiguration = origin.summaryConfiguration;
        username = origin.username;
        timestamp = origin.timestamp;
        latitude = origin.latitude;
        longitude = origin.longitude;
        this.type = "sf";
    }

    /**
     * The location of a signature is recorded only when the field records all modification data.
     */
    public boolean isShouldLocate() {
        return getModificationRecording() == ModificationRecordingType.ALL;
    }

    /**
     * Stores who signed (or cleared, with a null image), when and where. A new image replaces the
     * former signature; a null image leaves the images alone.
     */
    public void setSignatureImageWithUserNameDateAndLocation(Image image, String userName, String timestamp, Float lat, Float lon) {
        if (image != null) {
            getImages().clear();
            getImages().add(image);
        }
        this.username = userName;
        this.timestamp = timestamp;
        this.latitude = lat;
        this.longitude = lon;
    }

    public String getUsername() {
        return username == null ? "" : username;
    }

    public String getTimeStamp() {
        return timestamp;
    }

    public float getLatitude() {
        return latitude == null ? 0 : latitude;
    }

    public float getLongitude() {
        return longitude == null ? 0 : longitude;
    }

    /**
     * @return the summary shown before signing; short when the field names none
     */
    public SummaryActionType.SummaryActionConfigurationOption getSummaryConfiguration() {
        return summaryConfiguration == null ? SummaryActionType.SummaryActionConfigurationOption.SHORT : summaryConfiguration;
    }

    @Override
    public boolean isAutoLock() {
        return autolock != null && autolock;
    }

    /**
     * The icon opens the place of signing, so it is shown only when that place is known.
     */
    @Override
    public String getFieldIcon() {
        return latitude != null && longitude != null ? IconTextView.Defaults.LOCATION : "";
    }

    @Override
    public void reset() {
        super.reset();
        username = null;
        timestamp = null;
        latitude = null;
        longitude = null;
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPSignatureField";
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_signaturefield;
    }
}
