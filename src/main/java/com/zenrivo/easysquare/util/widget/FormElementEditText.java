/*
 * Adds an editable drawable state and focus handling to an edit text. setEditable stores the flag
 * and refreshes the state, onCreateDrawableState merges R.attr.state_editable, and both the IME
 * Done action and the back key drop focus.
 */
package com.zenrivo.easysquare.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

import com.zenrivo.easysquare.R;

/**
 * Edit text of a form field. It carries the editable state for colour selectors, and leaves the
 * field (so that its value is committed) on the Done action and on back.
 */
public class FormElementEditText extends AppCompatEditText {

    private final static int[] STATE_EDITABLE = {R.attr.state_editable};

    private boolean isEditable;

    public FormElementEditText(Context context) {
        super(context);
    }

    public FormElementEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormElementEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
        refreshDrawableState();
    }

    @Override
    public void onEditorAction(int actionCode) {
        // super runs first, so the default editor action handling happens before focus is cleared.
        super.onEditorAction(actionCode);
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            clearFocus();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Clears focus only on key release and only while focused. The event still goes to super,
        // so clearing focus does not consume it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && hasFocus()) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot for the single custom state that may be merged below.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isEditable) {
            mergeDrawableStates(drawableState, STATE_EDITABLE);
        }
        return drawableState;
    }
}
