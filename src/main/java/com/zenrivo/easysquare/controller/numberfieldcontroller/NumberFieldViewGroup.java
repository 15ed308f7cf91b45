/*
 * Number entry row that swaps between two texts supplied by its presenter: the plain edit value
 * while the edit text has focus, and the rounded display value otherwise. On gaining focus an
 * enabled field loads the edit value, puts the caret at the end and, for the Calculator type,
 * binds the shared in-app keyboard; a disabled field drops focus and plays the locked animation.
 * On losing focus the field hides both keyboards and passes the typed text to the presenter's
 * updateNumber. The presenter then calls updateNumberView, which writes the display text because
 * focus is already gone.
 */
package com.zenrivo.easysquare.controller.numberfieldcontroller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.controller.NumberFieldKeyboard;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.NumberField;
import com.zenrivo.easysquare.data.forms.TextField;
import com.zenrivo.easysquare.util.AppConstants;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.widget.FormElementEditText;

/**
 * Form number field. While focused it shows the plain number for editing; otherwise the rounded
 * number with its unit. The Calculator keyboard type uses the in-app NumberFieldKeyboard.
 */
public class NumberFieldViewGroup extends EsqFieldViewGroup<NumberFieldView, NumberFieldPresenter> implements NumberFieldView {

    /**
     * Set in initView; it stays null when the inflated layout has no R.id.edit_txt.
     */
    private FormElementEditText editText;
    /**
     * Shared keyboard from the root view, bound to one edit text at a time through setEditText;
     * null when the window has no custom_keyboard.
     */
    private NumberFieldKeyboard keyboard;
    private NumberField modelData;
    private NumberFieldPresenter presenter;
    /**
     * Last plain number from the presenter; it is written into the edit text each time the field
     * gains focus.
     */
    private String editValue = "";
    /**
     * Rounded display text with grouping and unit; it is shown whenever the edit text does not
     * have focus.
     */
    private String shownValue = "";

    public NumberFieldViewGroup(Context context) {
        super(context);
    }

    public NumberFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public NumberFieldPresenter createPresenter() {
        // The model is captured once here, so setModelData must run before the first call; later
        // calls return the same presenter that the focus listener reports to.
        if (presenter == null) {
            presenter = new NumberFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement element) {
        this.modelData = (NumberField) element;
    }

    @Override
    public void initView() {
        super.initView();
        editText = findViewById(R.id.edit_txt);
        // Looked up from the root view because the keyboard is laid out outside this row.
        keyboard = getRootView().findViewById(R.id.custom_keyboard);
        // Clickable, so the row receives the whole gesture up to ACTION_UP.
        setClickable(true);
        // Without an edit text no focus listener is set, so the field never reports a number.
        if (editText == null) return;
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (isEnabled) {
                    // Replace the display text with the plain edit value and put the caret after
                    // its last character, ready for typing.
                    editText.setText(editValue);
                    editText.setSelection(editText.length());
                    openKeyboard();
                } else {
                    // A non-editable field gives up focus at once, so no keyboard opens, and the
                    // lock animation explains why.
                    editText.clearFocus();
                    showLockedAnimation();
                }
            } else {
                Utils.hideKeyboard(editText.getContext(), editText);
                // Release the keyboard only while it is still bound to this edit text, so losing
                // focus here does not close it for another field.
                if (keyboard != null && keyboard.getEditText() == editText) {
                    keyboard.setVisibility(GONE);
                    keyboard.setInputConnection(null);
                    keyboard.setEditText(null);
                }
                // Hand the raw text over last; the presenter evaluates it, stores the number and
                // pushes new texts back through updateNumberView.
                presenter.updateNumber(String.valueOf(editText.getText()));
            }
        });
    }

    private void openKeyboard() {
        // Only the Calculator type uses the phone input class, and an already visible keyboard is
        // left bound to its current field.
        if (editText.getInputType() == InputType.TYPE_CLASS_PHONE && keyboard != null && keyboard.getVisibility() == GONE) {
            keyboard.setEditText(editText);
            // This input connection is what lets the custom keys type into this edit text.
            keyboard.setInputConnection(editText.onCreateInputConnection(new EditorInfo()));
            keyboard.setVisibility(VISIBLE);
        }
    }

    @Override
    public void initKeyboardType(TextField.KeyboardType keyboardType) {
        if (editText == null) return;
        // Any keyboard type not listed falls to default, which allows a sign and a decimal point.
        switch (keyboardType) {
            case NumberPad:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case DecimalPad:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case Calculator:
                // The phone class marks the calculator; the system keyboard gives way to the custom one.
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                editText.setShowSoftInputOnFocus(false);
                break;
            default:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
        }
        // Every branch ends with Done as the keyboard's action key.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    @Override
    public void updateNumberView(String editText, String shownText) {
        editValue = editText;
        shownValue = shownText;
        // While the user is editing, the typed text is kept; the new values take effect at the
        // next focus change.
        if (this.editText != null && !this.editText.hasFocus()) {
            this.editText.setText(shownValue);
        }
    }

    @Override
    public void updatePlaceholderView(String placeholder) {
        if (editText != null) editText.setHint(placeholder);
    }

    @Override
    public void updateEditableState(boolean isEditable) {
        super.updateEditableState(isEditable);
        if (editText != null) {
            editText.setEditable(isEditable);
            // Without focusability a read-only field cannot take focus from a touch, so the
            // listener's edit path is not entered.
            editText.setFocusable(isEditable);
            editText.setFocusableInTouchMode(isEditable);
        }
    }

    @Override
    public void onTouchExecuteMainTask() {
        // Focus is requested after AppConstants.DELAY_TIME on the main looper, and the focus
        // listener then opens the keyboard; a field that already has focus is left as it is.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!editText.hasFocus()) editText.requestFocus();
        }, AppConstants.DELAY_TIME);
    }
}
