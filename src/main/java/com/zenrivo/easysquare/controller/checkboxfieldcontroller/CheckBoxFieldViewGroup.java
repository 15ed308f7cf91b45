/*
 * Renders a checkbox field whose row, not the box, takes the tap, and passes it on through
 * onTouchExecuteMainTask to CheckBoxFieldPresenter.toggle. The CheckBoxField stored by
 * setModelData builds the presenter once; the presenter then pushes the checked state, the
 * subtitle and the editable state back through the update methods.
 */
package com.zenrivo.easysquare.controller.checkboxfieldcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.CheckBoxField;
import com.zenrivo.easysquare.util.widget.EsqTextView;

/**
 * Form checkbox field: a tap on the row or the box checks or unchecks it.
 */
public class CheckBoxFieldViewGroup extends EsqFieldViewGroup<CheckBoxFieldView, CheckBoxFieldPresenter> implements CheckBoxFieldView {

    private CheckBox checkBox;
    private EsqTextView subtitleTextView;
    private CheckBoxField modelData;
    private CheckBoxFieldPresenter presenter;

    public CheckBoxFieldViewGroup(Context context) {
        super(context);
    }

    public CheckBoxFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public CheckBoxFieldPresenter createPresenter() {
        // Created on first call and reused; it is built from modelData, so setModelData must come
        // before.
        if (presenter == null) {
            presenter = new CheckBoxFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement element) {
        this.modelData = (CheckBoxField) element;
    }

    @Override
    public void initView() {
        super.initView();
        checkBox = findViewById(R.id.checkbox);
        subtitleTextView = findViewById(R.id.subtitle_text);
        // The box itself takes no touch; the row's touch listener toggles it or shows the lock.
        if (checkBox != null) {
            checkBox.setClickable(false);
        }
        // Clickable, so the row receives the whole gesture up to ACTION_UP.
        setClickable(true);
    }

    @Override
    public void updateCheckedView(boolean checked) {
        // Each update checks for a missing view, so a layout without the checkbox or subtitle ids
        // only loses that part.
        if (checkBox != null) checkBox.setChecked(checked);
    }

    @Override
    public void updateSubTitleView(String subtitle) {
        if (subtitleTextView != null) {
            subtitleTextView.setText(subtitle);
            // The subtitle must be non-null; an empty one collapses the view with GONE so it takes
            // no space.
            subtitleTextView.setVisibility(subtitle.isEmpty() ? GONE : VISIBLE);
        }
    }

    @Override
    public void updateEditableState(boolean isEditable) {
        super.updateEditableState(isEditable);
        // The box and the subtitle follow the editable state along with what the base update
        // changes.
        if (checkBox != null) checkBox.setEnabled(isEditable);
        if (subtitleTextView != null) subtitleTextView.setEditable(isEditable);
    }

    @Override
    public void onTouchExecuteMainTask() {
        // The presenter flips the model's value, reports old and new as strings to the session and
        // pushes the new state back into updateCheckedView.
        presenter.toggle();
    }
}
