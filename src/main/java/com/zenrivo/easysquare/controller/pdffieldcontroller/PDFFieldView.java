package com.zenrivo.easysquare.controller.pdffieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;

/**
 * View side of a PDF field.
 */
public interface PDFFieldView extends BaseFieldView {

    void updateOpenButton(boolean enabled);
}
