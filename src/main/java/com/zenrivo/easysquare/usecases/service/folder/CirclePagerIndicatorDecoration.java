package com.zenrivo.easysquare.usecases.service.folder;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws one dot per carousel page below the pager, the current page in the active colour, and
 * keeps room for the dots under every page.
 */
class CirclePagerIndicatorDecoration extends RecyclerView.ItemDecoration {
    private static final float DP = Resources.getSystem().getDisplayMetrics().density;
    private static final int INDICATOR_HEIGHT = (int) (DP * 16);
    private static final float DOT_RADIUS = DP * 3;
    private static final float DOT_SPACING = DP * 10;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int activeColor;
    private final int inactiveColor;

    CirclePagerIndicatorDecoration(int activeColor, int inactiveColor) {
        this.activeColor = activeColor;
        this.inactiveColor = inactiveColor;
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        RecyclerView.Adapter adapter = parent.getAdapter();
        int count = adapter != null ? adapter.getItemCount() : 0;
        if (count < 2) return;

        int active = RecyclerView.NO_POSITION;
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            active = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (active == RecyclerView.NO_POSITION) active = layoutManager.findFirstVisibleItemPosition();
        }

        float totalWidth = (count - 1) * DOT_SPACING;
        float startX = (parent.getWidth() - totalWidth) / 2f;
        float y = parent.getHeight() - INDICATOR_HEIGHT / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == active ? activeColor : inactiveColor);
            c.drawCircle(startX + i * DOT_SPACING, y, DOT_RADIUS, paint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.bottom = INDICATOR_HEIGHT;
    }
}
