package com.zenrivo.easysquare.controller.sectioncontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;

/**
 * View side of a section footer.
 */
public interface SectionFooterView extends BaseFieldView {

    void updateFooterTextView(String text);
}
