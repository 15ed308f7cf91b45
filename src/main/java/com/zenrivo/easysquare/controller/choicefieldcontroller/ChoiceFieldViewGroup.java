/*
 * Row view of a choice field that hands its work to a ChoiceFieldPresenter, which it builds lazily
 * from the model element and the session id. setModelData must run before createPresenter, because
 * the presenter takes whatever modelData holds at that moment. initView finds the selection text
 * view and makes the row clickable. The presenter pushes the selection text and the placeholder
 * back through the two update methods, and a completed tap reaches onTouchExecuteMainTask, which
 * asks the presenter to open the choice list.
 */
package com.zenrivo.easysquare.controller.choicefieldcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.ChoiceField;

/**
 * Form choice field row: shows the selection; a tap opens the choice list.
 */
public class ChoiceFieldViewGroup extends EsqFieldViewGroup<ChoiceFieldView, ChoiceFieldPresenter> implements ChoiceFieldView {

    private TextView selectionTextView;
    private ChoiceField modelData;
    private ChoiceFieldPresenter presenter;

    public ChoiceFieldViewGroup(Context context) {
        super(context);
    }

    public ChoiceFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChoiceFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public ChoiceFieldPresenter createPresenter() {
        // Keeps one presenter per view, so repeated calls return the same instance and its state.
        if (presenter == null) {
            presenter = new ChoiceFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement element) {
        this.modelData = (ChoiceField) element;
    }

    @Override
    public void initView() {
        super.initView();
        selectionTextView = findViewById(R.id.selection_text);
        // Clickable, so the row receives the whole gesture up to ACTION_UP.
        setClickable(true);
    }

    @Override
    public void updateSelectionView(String selectedText) {
        // Guards against updates that arrive before initView has found the text view.
        if (selectionTextView != null) selectionTextView.setText(selectedText);
    }

    @Override
    public void updatePlaceholderView(String placeholder) {
        if (selectionTextView != null) selectionTextView.setHint(placeholder);
    }

    @Override
    public void onTouchExecuteMainTask() {
        // Uses the field set by createPresenter, so that must have run before the first tap.
        presenter.openChoiceList();
    }
}
