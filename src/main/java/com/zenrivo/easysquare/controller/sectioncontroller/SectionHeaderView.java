package com.zenrivo.easysquare.controller.sectioncontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;

/**
 * View side of a section header: subtitle and the add/remove icons of copyable sections.
 */
public interface SectionHeaderView extends BaseFieldView {

    void initAddIcon(boolean isCopyableSection);

    void initRemoveIcon(boolean isCopiedSection);

    void updateSubTitleTextView(String text);

    void showDeleteConfirmationDialog();
}
