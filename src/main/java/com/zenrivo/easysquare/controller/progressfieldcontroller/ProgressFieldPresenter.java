/*
 * Feeds a progress bar. On each updateView the model's percentage, held as text, is rounded to an
 * int and pushed together with the bar and background colours. The common field state is pushed
 * after that.
 */
package com.zenrivo.easysquare.controller.progressfieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.forms.ProgressField;

import timber.log.Timber;

/**
 * Presenter of a progress field: pushes the model's progress (percent) and colours to the bar.
 */
public class ProgressFieldPresenter extends BaseFieldPresenter<ProgressFieldView> {

    private final ProgressField fieldModel;
    private ProgressFieldView view;

    ProgressFieldPresenter(ProgressField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(ProgressFieldView view) {
        this.view = view;
        this.view.initView();
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        view.updateProgress(parseProgress(fieldModel.getProgress()));
        view.updateProgressColorAndBackground(fieldModel.getProgressColor(), fieldModel.getBackgroundColor());
        super.updateView();
    }

    /**
     * The model holds the progress as text, e.g. "40" or "40.5"; anything unreadable shows 0.
     */
    private static int parseProgress(String progress) {
        if (progress == null || progress.trim().isEmpty()) {
            return 0;
        }
        try {
            // Rounds half up, e.g. "40.5" gives 41 and " 39.4 " gives 39; values outside 0 to 100
            // are passed on unchanged.
            return (int) Math.round(Double.parseDouble(progress.trim()));
        } catch (NumberFormatException e) {
            // Text such as "abc" is logged and shown as 0.
            Timber.e(e, "progress not readable: %s", progress);
            return 0;
        }
    }
}
