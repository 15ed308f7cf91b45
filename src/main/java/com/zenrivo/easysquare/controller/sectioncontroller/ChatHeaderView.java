package com.zenrivo.easysquare.controller.sectioncontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;
import com.zenrivo.easysquare.data.forms.Alignment;

/**
 * View side of a section header in a chat sheet.
 */
public interface ChatHeaderView extends BaseFieldView {

    void updateSubTitleTextView(String subtitle, Alignment alignment);
}
