// Stand-in for the dragndroplist library's list view: a ListView whose rows are reordered by
// dragging a row's handle. A touch that goes down on the handle of row A and comes up over
// row B moves A's item to position B. No floating image follows the finger.
package com.terlici.dragndroplist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {

    private DragNDropSimpleAdapter dragAdapter;
    private int dragFrom = INVALID_POSITION;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragNDropAdapter(DragNDropSimpleAdapter adapter) {
        dragAdapter = adapter;
        setAdapter(adapter);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && dragFrom == INVALID_POSITION) {
            startDrag(event);
        }
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                int to = dropPosition(event);
                int from = dragFrom;
                dragFrom = INVALID_POSITION;
                if (to != INVALID_POSITION) {
                    dragAdapter.move(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragFrom = INVALID_POSITION;
                break;
            default:
                break;
        }
        return true;
    }

    /** Starts a drag if the touch is on the handle of a row. */
    private boolean startDrag(MotionEvent event) {
        dragFrom = INVALID_POSITION;
        if (dragAdapter == null) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(dragAdapter.getHandlerId());
        if (handle == null || !handle.isShown()) {
            return false;
        }
        Rect bounds = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        offsetDescendantRectToMyCoords(handle, bounds);
        if (!bounds.contains(x, y)) {
            return false;
        }
        dragFrom = position;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    /**
     * The row at the finger's height (wherever the finger is sideways); above or below the rows,
     * the first or last visible row.
     */
    private int dropPosition(MotionEvent event) {
        int x = Math.max(getPaddingLeft(), Math.min((int) event.getX(), getWidth() - getPaddingRight() - 1));
        int y = (int) event.getY();
        int position = pointToPosition(x, y);
        if (position != INVALID_POSITION || getChildCount() == 0) {
            return position;
        }
        if (y < getChildAt(0).getTop()) {
            return getFirstVisiblePosition();
        }
        if (y >= getChildAt(getChildCount() - 1).getBottom()) {
            return getLastVisiblePosition();
        }
        return INVALID_POSITION;
    }
}
