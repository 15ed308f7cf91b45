/*
 * Shows a button field as one Button labelled with the field title and hands presses to
 * ButtonFieldPresenter. The ButtonField stored by setModelData builds the presenter once; initView
 * wires the button, initButton makes the field icon click the same button, and the editable state
 * only changes the button's alpha.
 */
package com.zenrivo.easysquare.controller.buttonfieldcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.actions.Confirmation;
import com.zenrivo.easysquare.data.forms.ButtonField;
import com.zenrivo.easysquare.usecases.common.DialogManager;
import com.zenrivo.easysquare.util.AppConstants;

/**
 * Form button: labelled with the field's title; a press runs its action or opens its link.
 */
public class ButtonFieldViewGroup extends EsqFieldViewGroup<ButtonFieldView, ButtonFieldPresenter> implements ButtonFieldView {

    private Button button;
    private ButtonField modelData;
    private ButtonFieldPresenter presenter;

    public ButtonFieldViewGroup(Context context) {
        super(context);
    }

    public ButtonFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public ButtonFieldPresenter createPresenter() {
        if (presenter == null) {
            presenter = new ButtonFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement element) {
        this.modelData = (ButtonField) element;
    }

    @Override
    public void initView() {
        super.initView();
        button = findViewById(R.id.field_button);
        // A layout without field_button is tolerated by initView, the title and the editable
        // update, which skip the button when absent.
        if (button != null) {
            button.setOnClickListener(v -> {
                removeFocusFromAllViews();
                // isEnabled is inherited; a disabled button still takes the tap but shows the
                // locked animation instead of acting.
                if (isEnabled) {
                    presenter.buttonPressed();
                } else {
                    showLockedAnimation();
                }
            });
        }
    }

    @Override
    public void initButton(String icon) {
        // The icon replays the button's click, so it gets the same focus, enabled and locked
        // handling.
        initFieldIcon(icon, v -> button.performClick());
    }

    @Override
    public void updateTitleView(String title) {
        // The title becomes the button's label; super is not called, so the base title view is
        // left as it is.
        if (button != null) button.setText(title);
    }

    @Override
    public void updateEditableState(boolean isEditable) {
        super.updateEditableState(isEditable);
        // Alpha only changes the look; whether a tap acts is decided by isEnabled in the click
        // listener.
        if (button != null) button.setAlpha(isEditable ? AppConstants.BUTTON_ALPHA_ENABLED : AppConstants.BUTTON_ALPHA_DISABLED);
    }

    @Override
    public void showConfirmation(Confirmation confirmation, Runnable onConfirmed) {
        // The negative choice only dismisses; only the positive one runs onConfirmed.
        DialogManager.showConfirmationDialog(getContext(), confirmation,
                (dialog, which) -> onConfirmed.run(), (dialog, which) -> dialog.dismiss());
    }

    @Override
    public void onTouchExecuteMainTask() {
    }
}
