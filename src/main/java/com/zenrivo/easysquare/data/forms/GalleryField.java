package com.zenrivo.easysquare.data.forms;

import android.widget.ImageView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Pictures sent by the portal for viewing: &lt;galleryfield zoom="true" scale="fit"&gt;.
 */
@Root(strict = false)
public class GalleryField extends ImageField {
    @Attribute(name = "zoom", required = false)
    private Boolean zoom;
    @Attribute(name = "scale", required = false)
    private String scale;

    public GalleryField() {
        super();
        this.type = "gf";
    }

    public GalleryField(BaseElement copy) {
        super(copy);
        GalleryField origin = (GalleryField) copy;
        zoom = origin.zoom;
        scale = origin.scale;
        this.type = "gf";
    }

    /**
     * Pictures open full screen on tap unless zoom="false".
     */
    public boolean canZoom() {
        return zoom == null || zoom;
    }

    /**
     * "fill" crops to the frame, "stretch" distorts to it, "center" shows the picture unscaled;
     * anything else fits the whole picture in.
     */
    public ImageView.ScaleType getScale() {
        if (scale == null) {
            return ImageView.ScaleType.FIT_CENTER;
        }
        switch (scale) {
            case "fill":
                return ImageView.ScaleType.CENTER_CROP;
            case "stretch":
                return ImageView.ScaleType.FIT_XY;
            case "center":
                return ImageView.ScaleType.CENTER;
            default:
                return ImageView.ScaleType.FIT_CENTER;
        }
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public String getFieldIcon() {
        return "";
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPGalleryField";
    }

    @Override
    public boolean isSupportedByEditScript() {
        return false;
    }

    @Override
    public int getLayoutID() {
        return R.layout.viewgroup_formelement_galleryfield;
    }
}
