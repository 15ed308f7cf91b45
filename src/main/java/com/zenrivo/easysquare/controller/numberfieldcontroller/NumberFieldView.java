package com.zenrivo.easysquare.controller.numberfieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;
import com.zenrivo.easysquare.data.forms.TextField;

/**
 * View side of a number field: keyboard type and the number as text.
 */
public interface NumberFieldView extends BaseFieldView {

    void initKeyboardType(TextField.KeyboardType keyboardType);

    /**
     * @param editText the number as it is edited (no grouping, no unit)
     * @param shownText the number as it is shown when not edited (rounded, grouped, with unit)
     */
    void updateNumberView(String editText, String shownText);
}
