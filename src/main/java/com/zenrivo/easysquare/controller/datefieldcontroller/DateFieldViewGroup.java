/*
 * Row view of a date field that builds a DateFieldPresenter lazily from the model element and the
 * session id, so setModelData must run before createPresenter. initView finds the date text view
 * and makes the row clickable. A completed tap calls pickerRequested, and the presenter answers
 * with showDateTimePicker. That method picks a DateTimePickerDialogBuilder by mode and routes the
 * dialog's set and clear callbacks back to the presenter, which then repaints the text through
 * updateDateTextView.
 */
package com.zenrivo.easysquare.controller.datefieldcontroller;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.DateField;
import com.zenrivo.easysquare.usecases.common.DateTimePickerDialogBuilder;

/**
 * Form date field: shows the date in the device's zone; a tap opens the date/time picker, whose
 * delete button clears the date.
 */
public class DateFieldViewGroup extends EsqFieldViewGroup<DateFieldView, DateFieldPresenter> implements DateFieldView {

    private TextView dateTextView;
    private DateField modelData;
    private DateFieldPresenter presenter;

    public DateFieldViewGroup(Context context) {
        super(context);
    }

    public DateFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public DateFieldPresenter createPresenter() {
        if (presenter == null) {
            presenter = new DateFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement element) {
        this.modelData = (DateField) element;
    }

    @Override
    public void initView() {
        super.initView();
        dateTextView = findViewById(R.id.date_text);
        // Clickable, so the row receives the whole gesture up to ACTION_UP.
        setClickable(true);
    }

    @Override
    public void updateDateTextView(String text) {
        // The null check covers updates made before initView has run.
        if (dateTextView != null) dateTextView.setText(text);
    }

    @Override
    public void updatePlaceholderView(String placeholder) {
        if (dateTextView != null) dateTextView.setHint(placeholder);
    }

    @Override
    public void showDateTimePicker(String pickerMode, int year, int month, int day, int hour, int minute, int minuteResolution) {
        // The cast requires the view to be inflated with an Activity context; any other context
        // type throws ClassCastException.
        Activity activity = (Activity) getContext();
        DateTimePickerDialogBuilder builder;
        // DATE passes only the date, TIME only the time with the minute resolution, and any other
        // mode passes both.
        switch (pickerMode) {
            case DateField.DATE:
                builder = DateTimePickerDialogBuilder.withDate(activity, year, month, day);
                break;
            case DateField.TIME:
                builder = DateTimePickerDialogBuilder.withTime(activity, hour, minute, minuteResolution);
                break;
            default:
                builder = DateTimePickerDialogBuilder.withDateTime(activity, year, month, day, hour, minute, minuteResolution);
                break;
        }
        // The anonymous listener captures the values the picker opened at, which the time-only
        // branch reuses.
        AlertDialog pickerDialog = builder.create(new DateTimePickerDialogBuilder.DateTimePickerDialogListener() {
            @Override
            public void onDateTimeSet(int y, int mo, int d, int h, int mi) {
                // A time-only picker reports no date; the day the picker opened at is kept.
                if (DateField.TIME.equals(pickerMode)) {
                    // Example: the picker opened on some day at 09:00 and the user picks 10:15, so
                    // the stored value is that same day at 10:15 and y, mo and d are ignored.
                    presenter.dateTimeSet(year, month, day, h, mi);
                } else {
                    presenter.dateTimeSet(y, mo, d, h, mi);
                }
            }

            @Override
            public void onClearDate() {
                presenter.dateCleared();
            }
        });
        pickerDialog.show();
    }

    @Override
    public void onTouchExecuteMainTask() {
        // The presenter ignores taps on non-editable fields, so nothing opens for them.
        presenter.pickerRequested();
    }
}
