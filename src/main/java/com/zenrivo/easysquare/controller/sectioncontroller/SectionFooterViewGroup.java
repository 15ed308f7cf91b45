/*
 * Section footer row that shows the text pushed by its presenter and removes the text from layout
 * when it is empty. The presenter is built once from the section given to setModelData.
 */
package com.zenrivo.easysquare.controller.sectioncontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.Section;

/**
 * Footer entry of a section: shows the footer text, hidden when empty.
 */
public class SectionFooterViewGroup extends EsqFieldViewGroup<SectionFooterView, SectionFooterPresenter> implements SectionFooterView {

    private Section modelData;
    private SectionFooterPresenter presenter;
    private TextView footerTextView;

    public SectionFooterViewGroup(Context context) {
        super(context);
    }

    public SectionFooterViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionFooterViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public SectionFooterPresenter createPresenter() {
        if (presenter == null) {
            presenter = new SectionFooterPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement modelData) {
        this.modelData = (Section) modelData;
    }

    @Override
    public void initView() {
        super.initView();
        footerTextView = findViewById(R.id.footer_text);
    }

    @Override
    public void updateFooterTextView(String text) {
        // If the layout has no footer_text view, updates are ignored.
        if (footerTextView != null) {
            footerTextView.setText(text);
            // GONE rather than INVISIBLE, so an empty footer takes no space; the text must not be
            // null.
            footerTextView.setVisibility(text.isEmpty() ? GONE : VISIBLE);
        }
    }

    /**
     * Taps on the footer do nothing.
     */
    @Override
    public void onTouchExecuteMainTask() {
    }
}
