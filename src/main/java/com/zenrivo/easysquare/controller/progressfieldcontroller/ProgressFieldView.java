package com.zenrivo.easysquare.controller.progressfieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;

/**
 * View side of a progress field: the bar's value and colours.
 */
public interface ProgressFieldView extends BaseFieldView {

    void initView(int permissionAction, boolean hideImageButtons);

    void updateProgress(int progress);

    void updateProgressColorAndBackground(String customColor, String backgroundColor);

    void onPermissionGranted();
}
