/*
 * Stand-in for com.github.ybq:Android-SpinKit's SpinKitView (the library is not served by Maven
 * Central): a plain indeterminate spinning indicator, tinted with the SpinKit_Color attribute.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.zenrivo.easysquare.R;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context) {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyle);
        setIndeterminate(true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpinKitView);
        if (a.hasValue(R.styleable.SpinKitView_SpinKit_Color)) {
            setIndeterminateTintList(ColorStateList.valueOf(a.getColor(R.styleable.SpinKitView_SpinKit_Color, 0)));
        }
        a.recycle();
    }
}
