/*
 * Adds two custom drawable states to a text view. Each setter stores its flag and refreshes the
 * drawable state, and onCreateDrawableState merges R.attr.state_required and R.attr.state_editable
 * into the state array, so that selectors in the view's colours and drawables can react to them.
 */
package com.zenrivo.easysquare.util.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenrivo.easysquare.R;

/**
 * Text of a form element (title, subtitle), and the base of IconTextView. It carries the required
 * and editable states so that colour selectors can follow them.
 */
public class EsqTextView extends AppCompatTextView {

    private final static int[] STATE_REQUIRED = {R.attr.state_required};
    private final static int[] STATE_EDITABLE = {R.attr.state_editable};

    private boolean isRequired;
    private boolean isEditable;

    public EsqTextView(Context context) {
        super(context);
    }

    public EsqTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EsqTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRequired(boolean required) {
        // Refreshes only when the value changes, while setEditable refreshes on every call.
        if (isRequired != required) {
            isRequired = required;
            refreshDrawableState();
        }
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
        refreshDrawableState();
    }

    public boolean isRequired() {
        return isRequired;
    }

    public boolean isEditable() {
        return isEditable;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for two extra slots, one for each custom state that may be merged below, because
        // mergeDrawableStates writes into the free slots of this array.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (isRequired) {
            mergeDrawableStates(drawableState, STATE_REQUIRED);
        }
        if (isEditable) {
            mergeDrawableStates(drawableState, STATE_EDITABLE);
        }
        return drawableState;
    }
}
