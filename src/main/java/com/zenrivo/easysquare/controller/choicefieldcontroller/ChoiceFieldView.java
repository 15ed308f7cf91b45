package com.zenrivo.easysquare.controller.choicefieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;

/**
 * View side of a choice field row: the selected choices.
 */
public interface ChoiceFieldView extends BaseFieldView {

    void updateSelectionView(String selectedText);
}
