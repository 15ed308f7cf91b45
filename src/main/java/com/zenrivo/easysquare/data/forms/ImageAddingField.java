package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.Resource;

/**
 * A field to which the user adds pictures or files (image, signature, gallery and attachment
 * fields).
 */
public abstract class ImageAddingField extends Field {

    public ImageAddingField() {
        super();
    }

    public ImageAddingField(BaseElement original) {
        super(original);
    }

    /**
     * Quality of new pictures when the field does not name one.
     */
    public ImageField.ImageQuality getImageQuality() {
        return ImageField.ImageQuality.medium;
    }

    /**
     * @param selectedPosition row of the quality dialog (low, medium, high, original)
     */
    public ImageField.ImageQuality getImageQuality(int selectedPosition) {
        ImageField.ImageQuality[] qualities = ImageField.ImageQuality.values();
        if (selectedPosition >= 0 && selectedPosition < qualities.length) {
            return qualities[selectedPosition];
        }
        return getImageQuality();
    }

    public abstract void addResource(Resource resource);
}
