package com.zenrivo.easysquare.controller.signaturefieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;
import com.zenrivo.easysquare.data.Image;

public interface SignatureFieldView extends BaseFieldView {

    void updateTimeStampTextView(String timeStamp);

    /**
     * @param image          the signature, or null when there is none
     * @param localDirtyPath the local file of a signature not yet uploaded, or null
     */
    void updateSignImageView(Image image, String localDirtyPath);
}
