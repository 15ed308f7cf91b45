/*
 * Lets the sheet presenter push subtitle text and an icon name into its view.
 */
package com.zenrivo.easysquare.controller.sheetcontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;

interface SheetFieldView extends BaseFieldView {

    void updateSubTitleView(String text);

    void updateIconState(String iconName);
}
