/*
 * Separator row that only connects a separator model to its presenter; it looks up no widgets of
 * its own and reacts to no tap.
 */
package com.zenrivo.easysquare.controller.separatorfieldcontroller;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.SeparatorField;

/**
 * Form separator: a line between fields.
 */
public class SeparatorFieldViewGroup extends EsqFieldViewGroup<SeparatorFieldView, SeparatorFieldPresenter> implements SeparatorFieldView {

    private SeparatorField modelData;
    private SeparatorFieldPresenter presenter;

    public SeparatorFieldViewGroup(Context context) {
        super(context);
    }

    public SeparatorFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeparatorFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public SeparatorFieldPresenter createPresenter() {
        // The model is captured here, so setModelData must run before the first call; later calls
        // return the same instance.
        if (presenter == null) {
            presenter = new SeparatorFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement element) {
        this.modelData = (SeparatorField) element;
    }

    /**
     * A tap on the separator does nothing.
     */
    @Override
    public void onTouchExecuteMainTask() {
    }
}
