/*
 * Sets the spacing around RecyclerView items by adapter position. Position 0 gets no offsets. Odd
 * positions get spacing on both sides, even positions only on the right, and positions above 2
 * also get top spacing.
 */
package com.quaratro.ldsg.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item 间距
 * <p>
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private int topSpacing;

    public ItemSpacingDecoration(int spacing, int topSpacing) {
        this.spacing = spacing;
        this.topSpacing = topSpacing;
    }

    /**
     * 确定间隔
     * 也就是确定上下左右位置
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);

        // The first item keeps zero offsets on every side.
        if (position == 0) return;


        // Odd positions get a left gap and even positions none; every shown item gets a right gap.
        // For example, position 1 has left = right = spacing, and position 2 has left 0 and right
        // = spacing.
        outRect.left = position % 2 == 1 ? spacing : 0;
        outRect.right = spacing;
        // Positions 1 and 2 get no top gap. From position 3 on, each item is pushed down by
        // topSpacing.
        if (position > 2) {
            outRect.top = topSpacing;
        }
    }
}
