package com.zenrivo.easysquare.controller.checkboxfieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;

/**
 * View side of a checkbox field.
 */
public interface CheckBoxFieldView extends BaseFieldView {

    void updateCheckedView(boolean checked);

    void updateSubTitleView(String subtitle);
}
