package com.zenrivo.easysquare.controller.audiofieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;

/**
 * View side of an audio field.
 */
public interface AudioFieldView extends BaseFieldView {

    void updateButtons(boolean canPlay, boolean playing, boolean canRecord, boolean recording);
}
