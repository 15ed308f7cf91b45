package com.zenrivo.easysquare.controller.datefieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldView;

/**
 * View side of a date field: the shown date and the picker.
 */
public interface DateFieldView extends BaseFieldView {

    void updateDateTextView(String text);

    /**
     * Opens the picker at the given local date-time (month 1-12) with the field's mode and minute
     * resolution.
     */
    void showDateTimePicker(String pickerMode, int year, int month, int day, int hour, int minute, int minuteResolution);
}
