/*
 * PDF field row whose button forwards to the presenter's openPdf; the presenter enables the button
 * from whether a document exists.
 */
package com.zenrivo.easysquare.controller.pdffieldcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.PDFField;

/**
 * PDF field: its title and a button that opens the document.
 */
public class PDFFieldViewGroup extends EsqFieldViewGroup<PDFFieldView, PDFFieldPresenter> implements PDFFieldView {

    private PDFField modelData;
    private PDFFieldPresenter presenter;
    private View openButton;

    public PDFFieldViewGroup(Context context) {
        super(context);
    }

    public PDFFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PDFFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public PDFFieldPresenter createPresenter() {
        // The model is captured once here, so setModelData must run first; later calls reuse the
        // same presenter.
        if (presenter == null) {
            presenter = new PDFFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement element) {
        this.modelData = (PDFField) element;
    }

    @Override
    public void initView() {
        super.initView();
        openButton = findViewById(R.id.pdf_open_button);
        openButton.setOnClickListener(v -> {
            // Any focused field in the form loses focus first, before the viewer opens.
            removeFocusFromAllViews();
            presenter.openPdf();
        });
    }

    @Override
    public void updateOpenButton(boolean enabled) {
        openButton.setEnabled(enabled);
    }

    /**
     * A tap on the row itself does nothing; only the button opens the document.
     */
    @Override
    public void onTouchExecuteMainTask() {
    }
}
