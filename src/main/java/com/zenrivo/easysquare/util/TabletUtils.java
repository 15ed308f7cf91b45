package com.zenrivo.easysquare.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Limits the width of the form content on wide screens.
 */
public class TabletUtils {

    /**
     * Every child of the container gets the given maximum width; children constrained to both
     * sides of the container stay centred.
     */
    public static void adjustContentWidth(ConstraintLayout container, int widthPx) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof ConstraintLayout.LayoutParams)
                ((ConstraintLayout.LayoutParams) params).matchConstraintMaxWidth = widthPx;
        }
        container.requestLayout();
    }
}
