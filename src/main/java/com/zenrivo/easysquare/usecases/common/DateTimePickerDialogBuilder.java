/*
 * Builds an AlertDialog that lets the user pick a date, a time, or both, and reports the choice
 * through DateTimePickerDialogListener. A static factory fixes the style and starting values,
 * setMaxDate can then cap the date, and create inflates the layout, hides the pickers the style
 * does not need and wires the buttons. While the dialog is open, each date or time change runs
 * updateLabels, which reads both pickers back into a LocalDateTime and refreshes the title,
 * weekday and year labels. Months are 1-based outside the class and 0-based inside it, and the
 * picker minute is multiplied by minuteResolution on the way out.
 */
package com.zenrivo.easysquare.usecases.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;
import com.zenrivo.easysquare.util.widget.IntervalTimePicker;

import org.threeten.bp.LocalDateTime;

public class DateTimePickerDialogBuilder {

    /**
     * Subtracted in the constructor and added back when reading the picker: March arrives as 3, is
     * stored as 2, comes back from getMonth() as 2 and is reported as 3.
     */
    private static final int MONTH_OFFSET = 1;

    /**
     * Starting values for the pickers; withDate leaves hour, minute and minuteResolution at 0, and
     * withTime leaves year and day at 0, so its month is stored as -1 after the offset.
     */
    private int year, month, day, hour, minute, minuteResolution;
    private Activity parentActivity;
    private DateTimePickerStyle dateTimePickerStyle;
    private EasysquareDateFormatter dateFormatter;
    /**
     * 0 means no upper limit; any other value is passed to DatePicker.setMaxDate, which takes
     * milliseconds since the epoch.
     */
    private long maxDate;

    public interface DateTimePickerDialogListener {
        /**
         * OnDateTimeSet is called when the user has chosen a date-/time-value.
         *
         * @param year  year, eg. 2015
         * @param month month, between 1 and 12
         * @param day   day of month, between 1 and 31
         * @param hour   hour of day
         * @param minute minute of hour
         */
        void onDateTimeSet(int year, int month, int day, int hour, int minute);

        /**
         * Fired by the neutral delete button instead of onDateTimeSet.
         */
        void onClearDate();
    }

    /**
     * DATE hides the time picker and divider; TIME hides the date picker, divider and the top row
     * with weekday and year; DATETIME keeps both pickers.
     */
    public enum DateTimePickerStyle {
        DATE,
        TIME,
        DATETIME;
    }

    // month is passed in 1-based and stored 0-based, as DatePicker expects it
    private DateTimePickerDialogBuilder(Activity parentActivity, int year, int month, int day, int hour, int minute, DateTimePickerStyle dateTimePickerStyle, int minuteResolution) {
        this.parentActivity = parentActivity;
        this.dateFormatter = new EasysquareDateFormatter(parentActivity.getBaseContext());
        this.year = year;
        this.month = month - MONTH_OFFSET;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.dateTimePickerStyle = dateTimePickerStyle;
        this.minuteResolution = minuteResolution;
    }

    /**
     * With minuteResolution 0, the minute reported from this dialog is always 0, because the
     * picker minute is multiplied by it.
     */
    public static DateTimePickerDialogBuilder withDate(Activity activity, int year, int month, int day) {
        return new DateTimePickerDialogBuilder(activity, year, month, day, 0, 0, DateTimePickerStyle.DATE, 0);
    }

    public static DateTimePickerDialogBuilder withTime(Activity activity, int hour, int minute, int minuteResolution) {
        return new DateTimePickerDialogBuilder(activity, 0, 0, 0, hour, minute, DateTimePickerStyle.TIME, minuteResolution);
    }

    public static DateTimePickerDialogBuilder withDateTime(Activity activity, int year, int month, int day, int hour, int minute, int minuteResolution) {
        return new DateTimePickerDialogBuilder(activity, year, month, day, hour, minute, DateTimePickerStyle.DATETIME, minuteResolution);
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    public AlertDialog create(DateTimePickerDialogListener listener) {

        // Inflated with a null parent because AlertDialog.Builder.setView attaches it to the
        // dialog later.
        LinearLayout content = (LinearLayout) LayoutInflater.from(parentActivity)
                .inflate(R.layout.fragment_date_time_picker, null, false);

        //Resolve views in content-view
        RelativeLayout topRow = content.findViewById(R.id.datetime_picker_toprow);
        TextView textViewWeekday = content.findViewById(R.id.datetime_picker_text_weekday);
        TextView textViewYear = content.findViewById(R.id.datetime_picker_text_year);
        TextView textViewDateTimeField = content.findViewById(R.id.datetime_picker_text_title);
        DatePicker datePicker = content.findViewById(R.id.datetime_picker_date);
        IntervalTimePicker timePicker = content.findViewById(R.id.datetime_picker_time);
        View divider = content.findViewById(R.id.datetime_picker_divider);

        //Remove time picker, if DateTimePickerStyle.DATE
        if (dateTimePickerStyle == DateTimePickerStyle.DATE) {
            timePicker.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        //Remove date picker, if DateTimePickerStyle.TIME
        if (dateTimePickerStyle == DateTimePickerStyle.TIME) {
            datePicker.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            topRow.setVisibility(View.GONE);
        }

        //Initialize date picker
        datePicker.init(year, month, day, ((view, selectedYear, monthOfYear, dayOfMonth) -> updateLabels(datePicker, timePicker, textViewDateTimeField, textViewWeekday, textViewYear)));

        //Set max date if present
        if (maxDate != 0L) {
            datePicker.setMaxDate(maxDate);
        }

        //Init time picker with given default time
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            timePicker.setCurrentHour(this.hour);
        } else {
            timePicker.setHour(this.hour);
        }
        timePicker.setIs24HourView(true);
        // Only the hour is set directly; the minute goes to IntervalTimePicker together with the
        // resolution.
        timePicker.setMinuteAndInterval(minute, minuteResolution);
        timePicker.setOnTimeChangedListener((view, hourOfDay, selectedMinute) -> updateLabels(datePicker, timePicker, textViewDateTimeField, textViewWeekday, textViewYear));

        //Update text at the beginning
        updateLabels(datePicker, timePicker, textViewDateTimeField, textViewWeekday, textViewYear);

        Resources resources = parentActivity.getApplicationContext().getResources();

        //Build AlertDialog
        AlertDialog.Builder adb = new AlertDialog.Builder(parentActivity);
        adb.setView(content);
        // The picker minute is a count of intervals: with resolution 15, a picker minute of 3 is
        // reported as 45, and the month gets the offset back, so the listener sees 1 to 12.
        adb.setPositiveButton(resources.getString(R.string.general_ok), (dialog, which) -> {
            int currentHour;
            int currentMinute;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                currentHour = timePicker.getCurrentHour();
                currentMinute = timePicker.getCurrentMinute();
            } else {
                currentHour = timePicker.getHour();
                currentMinute = timePicker.getMinute();
            }
            listener.onDateTimeSet(datePicker.getYear(), datePicker.getMonth() + MONTH_OFFSET, datePicker.getDayOfMonth(), currentHour, currentMinute * minuteResolution);
            dialog.dismiss();
        });
        // With a null listener the button only closes the dialog, and no listener callback runs.
        adb.setNegativeButton(resources.getString(R.string.general_cancel), null);

        initDeleteButton(adb, resources, listener);

        return adb.create();
    }

    /**
     * Added for every style, so each dialog offers a way to clear the value through onClearDate.
     */
    private void initDeleteButton(AlertDialog.Builder adb, Resources resources, DateTimePickerDialogListener listener) {
        adb.setNeutralButton(resources.getString(R.string.general_delete), (dialog, which) -> {
            listener.onClearDate();
            dialog.dismiss();
        });
    }

    /**
     * Reads both pickers the same way as the OK button, so the labels show exactly what OK would
     * report; seconds are fixed at 0.
     */
    private void updateLabels(DatePicker datePicker, TimePicker timePicker, TextView textViewDateTimeField, TextView textViewDateWeekday, TextView textViewDateYear) {
        int currentHour;
        int currentMinute;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            currentHour = timePicker.getCurrentHour();
            currentMinute = timePicker.getCurrentMinute();
        } else {
            currentHour = timePicker.getHour();
            currentMinute = timePicker.getMinute();
        }

        LocalDateTime dateTime = EasysquareDateFormatter.getLocalDateTime(datePicker.getYear(), datePicker.getMonth() + MONTH_OFFSET, datePicker.getDayOfMonth(), currentHour, currentMinute * minuteResolution, 0);
        textViewDateTimeField.setText(dateFormatter.getFormattedDateForDateTimePicker(dateTime, dateTimePickerStyle));
        textViewDateWeekday.setText(dateFormatter.getWeekday(dateTime));
        textViewDateYear.setText(dateFormatter.getYear(dateTime));
    }
}
