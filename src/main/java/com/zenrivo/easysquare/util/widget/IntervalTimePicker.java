package com.zenrivo.easysquare.util.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.Locale;

import timber.log.Timber;

/**
 * A spinner TimePicker whose minute wheel steps by an interval (e.g. 15: 00, 15, 30, 45). The
 * minute it reports is the wheel index; callers multiply it by the interval.
 */
public class IntervalTimePicker extends TimePicker {

    public IntervalTimePicker(Context context) {
        super(context);
    }

    public IntervalTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntervalTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param minute   minute of the hour, 0-59; it is rounded down to the interval
     * @param interval minutes per wheel step; 0 or 1 keeps every minute
     */
    @SuppressWarnings("deprecation")
    public void setMinuteAndInterval(int minute, int interval) {
        int step = interval > 1 ? interval : 1;
        NumberPicker minutePicker = findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        if (step > 1 && minutePicker != null) {
            String[] values = new String[60 / step];
            for (int i = 0; i < values.length; i++) {
                values[i] = String.format(Locale.getDefault(), "%02d", i * step);
            }
            minutePicker.setMinValue(0);
            minutePicker.setDisplayedValues(null);
            minutePicker.setMaxValue(values.length - 1);
            minutePicker.setDisplayedValues(values);
        } else if (step > 1) {
            Timber.e("minute wheel not found, interval %d not applied", step);
        }
        int index = Math.min(minute, 59) / step;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setCurrentMinute(index);
        } else {
            setMinute(index);
        }
    }
}
