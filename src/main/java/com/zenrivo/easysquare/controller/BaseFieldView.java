/*
 * Declares what a form field's presenter may call on its view: one-time setup, refreshes of each
 * shown state, clearing focus, and access to the session id, the model element and the Android
 * context.
 */
package com.zenrivo.easysquare.controller;

import android.content.Context;
import android.view.View;

import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.zenrivo.easysquare.data.BaseElement;

/**
 * View side shared by every form field: title, tooltip, placeholder, editable, required and
 * invalid marks, visibility and focus.
 */
public interface BaseFieldView extends MvpView {

    void initView();

    void initFieldIcon(String iconName, View.OnClickListener clickListener);

    void initTitleURLView(String url);

    void updatePlaceholderView(String placeholder);

    void updateTitleView(String title);

    void updateTooltipView(String tooltip);

    void updateVisibilityState(boolean isVisible);

    void updateEditableState(boolean isEditable);

    void updateRequiredState(boolean isRequired);

    void showInValidIcon(boolean show);

    void removeFocusFromAllViews();

    String getSessionId();

    void onTouchExecuteMainTask();

    /**
     * In the view groups here, this must run before createPresenter, because the presenter is
     * built from the element it stores.
     */
    void setModelData(BaseElement element);

    Context getContext();
}
