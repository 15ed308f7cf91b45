/*
 * Shows a sheet entry as a tappable row with a title, a subtitle and an icon, and acts as the view
 * for SheetFieldPresenter. The presenter is created once and cached. initView makes the whole
 * group clickable and forwards taps to the presenter, so createPresenter must run before the first
 * tap. The presenter then sets the subtitle, the icon and the required state, and each of these
 * updates is skipped when its widget is missing from the layout.
 */
package com.zenrivo.easysquare.controller.sheetcontroller;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.util.widget.EsqTextView;
import com.zenrivo.easysquare.util.widget.IconTextView;

public class SheetFieldViewGroup extends EsqFieldViewGroup<SheetFieldView, SheetFieldPresenter> implements SheetFieldView {

    private Sheet modelData;
    private SheetFieldPresenter presenter;

    private EsqTextView subtitleTextView;
    private IconTextView sheetIcon;

    public SheetFieldViewGroup(Context context) {
        super(context);
    }

    public SheetFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SheetFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public SheetFieldPresenter createPresenter() {
        if (presenter == null) {
            presenter = new SheetFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement modelData) {
        this.modelData = (Sheet) modelData;
    }

    @Override
    public void initView() {
        super.initView();
        // Focus is cleared before the presenter acts on the tap.
        setOnClickListener(v -> {
            removeFocusFromAllViews();
            presenter.sheetButtonClicked();
        });

        sheetIcon = findViewById(R.id.sheet_document_icon);
        subtitleTextView = findViewById(R.id.subtitle_text);
    }

    @Override
    public void updateIconState(String iconName) {
        if (sheetIcon != null) {
            // An empty icon name hides the icon, though setIcon still receives the empty name.
            sheetIcon.setVisibility(iconName.isEmpty() ? GONE : VISIBLE);
            sheetIcon.setIcon(iconName);
        }
    }

    @Override
    public void updateSubTitleView(String text) {
        if (subtitleTextView != null) {
            // An empty subtitle hides the text view; the text must not be null, because isEmpty is
            // called on it.
            subtitleTextView.setVisibility(text.isEmpty() ? GONE : VISIBLE);
            subtitleTextView.setText(text);
        }
    }

    @Override
    public void updateEditableState(boolean isEditable) {
        super.updateEditableState(isEditable);
        if (subtitleTextView != null) {
            subtitleTextView.setEditable(isEditable);
        }
        if (titleTextView != null) {
            titleTextView.setBackgroundColor(getContext().getResources().getColor(R.color.colorClear));
        }
        if (sheetIcon != null) {
            sheetIcon.setEditable(isEditable);
        }
    }

    @Override
    public void updateRequiredState(boolean isRequiredAndEmpty) {
        super.updateRequiredState(isRequiredAndEmpty);
        if (subtitleTextView != null) {
            subtitleTextView.setRequired(isRequiredAndEmpty);
        }
        if (titleTextView != null) {
            // Every widget that is present gets marked, and the title background is cleared after
            // its required marking so it stays clear.
            titleTextView.setRequired(isRequiredAndEmpty);
            titleTextView.setBackgroundColor(getContext().getResources().getColor(R.color.colorClear));
        }
        if (sheetIcon != null) {
            sheetIcon.setRequired(isRequiredAndEmpty);
        }
    }

    @Override
    public void onTouchExecuteMainTask() {
    }

    @Override
    public void showInValidIcon(boolean show) {
    }

}
