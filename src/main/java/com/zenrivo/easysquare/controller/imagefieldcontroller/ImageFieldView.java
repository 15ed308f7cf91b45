package com.zenrivo.easysquare.controller.imagefieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;
import com.zenrivo.easysquare.data.Image;

import java.util.List;

/**
 * View side of an image or gallery field.
 */
public interface ImageFieldView extends BaseFieldView {

    void updateImages(List<Image> images, String serviceId);

    void updateAddButton(boolean visible);
}
