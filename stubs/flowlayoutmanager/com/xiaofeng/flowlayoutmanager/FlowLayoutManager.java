// Stand-in for the FlowLayoutManager library (com.xiaofeng.flowlayoutmanager): a RecyclerView
// layout manager that puts items side by side and starts a new line when the next item does not
// fit or the line holds maxItemsPerLine items; lines are aligned left, right or centred, and the
// list scrolls vertically. All items are laid out (meant for short lists).
package com.xiaofeng.flowlayoutmanager;

import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;

public class FlowLayoutManager extends RecyclerView.LayoutManager {
    private int maxItemsPerLine = Integer.MAX_VALUE;
    private Alignment alignment = Alignment.LEFT;
    private int scrollOffset;
    private int contentHeight;

    public FlowLayoutManager maxItemsPerLine(int max) {
        maxItemsPerLine = max;
        requestLayout();
        return this;
    }

    public FlowLayoutManager setAlignment(Alignment alignment) {
        this.alignment = alignment;
        requestLayout();
        return this;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int right = getWidth() > 0 ? getWidth() - getPaddingRight() : Integer.MAX_VALUE;
        int top = getPaddingTop();
        List<View> line = new ArrayList<>();
        int lineWidth = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int width = widthOf(view);
            if (!line.isEmpty() && (line.size() >= maxItemsPerLine || getPaddingLeft() + lineWidth + width > right)) {
                top += placeLine(line, lineWidth, top, right);
                line.clear();
                lineWidth = 0;
            }
            line.add(view);
            lineWidth += width;
        }
        if (!line.isEmpty()) top += placeLine(line, lineWidth, top, right);
        contentHeight = top + getPaddingBottom();
        scrollOffset = Math.max(0, Math.min(scrollOffset, contentHeight - getHeight()));
        offsetChildrenVertical(-scrollOffset);
    }

    /** Lays one line out at top and gives its height. */
    private int placeLine(List<View> line, int lineWidth, int top, int right) {
        int left = getPaddingLeft();
        if (right != Integer.MAX_VALUE) {
            int free = right - getPaddingLeft() - lineWidth;
            if (alignment == Alignment.RIGHT) left += free;
            if (alignment == Alignment.CENTER) left += free / 2;
        }
        int height = 0;
        for (View view : line) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            height = Math.max(height, getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin);
        }
        for (View view : line) {
            int width = widthOf(view);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            layoutDecoratedWithMargins(view, left, top, left + width,
                    top + getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin);
            left += width;
        }
        return height;
    }

    private int widthOf(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int max = Math.max(0, contentHeight - getHeight());
        int target = Math.max(0, Math.min(max, scrollOffset + dy));
        int moved = target - scrollOffset;
        scrollOffset = target;
        offsetChildrenVertical(-moved);
        return moved;
    }
}
