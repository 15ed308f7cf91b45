/*
 * Item decoration that reserves and paints a separator bar for the list entries whose view tag
 * appears in the separator list. getItemOffsets makes room of the separator thickness above or to
 * the left of a tagged entry. onDraw then paints a bar exactly into that room, so both must use
 * the same mode and thickness. The list can be swapped later without recreating the decoration.
 */
package com.zenrivo.easysquare.controller.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;

import java.util.ArrayList;

/**
 * Draws a separator line above (mode 0) or left of (mode 1) the entries of the form list whose
 * element uuid is in the separator list. The sheet adapters tag each entry with its uuid.
 */
public class CustomizableDivider extends RecyclerView.ItemDecoration {

    public static final int TOP = 0;
    public static final int LEFT = 1;

    private ArrayList<String> separatorList;
    private final int mode;
    private final int thickness;
    private final Paint paint = new Paint();

    public CustomizableDivider(Context context, ArrayList<String> separatorList, int mode) {
        this.separatorList = separatorList;
        this.mode = mode;
        // Pixel size of the separator dimension, used both as the reserved offset and as the bar's
        // height or width.
        this.thickness = context.getResources().getDimensionPixelSize(R.dimen.form_separator_size);
        paint.setColor(ContextCompat.getColor(context, R.color.form_separator));
    }

    public void setSeparatorList(ArrayList<String> separatorList) {
        // The new list applies from the next layout and draw pass; offsets already computed stay
        // until then.
        this.separatorList = separatorList;
    }

    private boolean hasSeparator(View view) {
        // Untagged views never get a separator; the tag is matched by equals against each uuid in
        // the list.
        return view.getTag() != null && separatorList.contains(view.getTag());
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (!hasSeparator(view)) return;
        // Any mode other than TOP is treated as LEFT here and in onDraw.
        if (mode == TOP) outRect.top = thickness;
        else outRect.left = thickness;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasSeparator(child)) continue;
            // Example: with a thickness of 2 and a child top at 100, the bar covers 98 to 100,
            // which is the gap that getItemOffsets reserved.
            if (mode == TOP)
                canvas.drawRect(child.getLeft(), child.getTop() - thickness, child.getRight(), child.getTop(), paint);
            else
                canvas.drawRect(child.getLeft() - thickness, child.getTop(), child.getLeft(), child.getBottom(), paint);
        }
    }
}
