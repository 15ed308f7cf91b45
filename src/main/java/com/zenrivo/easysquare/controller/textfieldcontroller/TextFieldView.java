package com.zenrivo.easysquare.controller.textfieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;
import com.zenrivo.easysquare.data.forms.TextField;

/**
 * View side of a text field: line count, keyboard type, text and clear icon.
 */
public interface TextFieldView extends BaseFieldView {

    void initLineCount(int multiLines);

    void initKeyboardType(TextField.KeyboardType keyboardType);

    void updateTextView(String text);

    void updateClearIconVisibility(String text);

    void onPermissionGranted();
}
