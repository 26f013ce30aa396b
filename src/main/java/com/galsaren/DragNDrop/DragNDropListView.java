/*
 * Drags list rows by their handle and lets a translucent copy of the row follow the finger. A down
 * touch on the handle is intercepted in onInterceptTouchEvent, and start_drag records the start
 * position and a snapshot of the row. While m_from is non-negative, onTouchEvent handles every
 * event: moves update m_y for dispatchDraw, and up or cancel clear the state and report the drop.
 * The drag listener hears start, each move and stop.
 */
package com.galsaren.DragNDrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dordetec.R;

/**
 * A list whose rows are dragged by their handle (the row's ivOrder view): a copy of the row follows the
 * finger, and letting go tells the drop listener the old and the new position. No gesture removes a row
 * here, so the remove listener is only kept.
 */
public class DragNDropListView extends ListView {
    private DropListener m_drop;
    private RemoveListener m_remove;
    private DragListener m_drag;
    /**
     * -1 means no drag; onTouchEvent and dispatchDraw use this and m_image to tell a drag apart
     * from normal list use.
     */
    private int m_from = -1;
    private View m_item;
    private Bitmap m_image;
    /**
     * m_offset keeps the copy at the same place under the finger: a touch at y 130 on a row whose
     * top is 100 gives 30, so a finger at 200 draws the copy from 170.
     */
    private int m_y, m_offset;
    private final Paint m_paint = new Paint();

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 200 of 255 lets the rows beneath show faintly through the dragged copy.
        m_paint.setAlpha(200);
    }

    public void setDropListener(DropListener listener) { m_drop = listener; }

    public void setRemoveListener(RemoveListener listener) { m_remove = listener; }

    public void setDragListener(DragListener listener) { m_drag = listener; }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX(), y = (int) ev.getY();
        int pos = pointToPosition(x, y);

        if (ev.getAction() == MotionEvent.ACTION_DOWN && pos != INVALID_POSITION) {
            // getChildAt takes the index among the shown rows, not the adapter position: position
            // 12 with 10 shown first is child 2.
            View row = getChildAt(pos - getFirstVisiblePosition());
            View handle = row.findViewById(R.id.ivOrder);

            if (handle != null) {
                Rect r = new Rect();
                // The drawing rect is in the handle's own coordinates; the offset moves it into
                // the list's, where the event's x and y are.
                handle.getDrawingRect(r);
                offsetDescendantRectToMyCoords(handle, r);
                if (r.contains(x, y)) {
                    start_drag(pos, row, y);
                    // Returning true takes over the gesture, so the following moves reach
                    // onTouchEvent rather than the row.
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (m_from < 0) return super.onTouchEvent(ev);

        int x = (int) ev.getX(), y = (int) ev.getY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            m_y = y;
            if (m_drag != null) m_drag.onDrag(x, y, this);
            // Redraws so dispatchDraw paints the copy at the new m_y.
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            int from = m_from, to = pointToPosition(x, y);
            // dropped beyond the rows: to the first or last one shown
            if (to == INVALID_POSITION) to = y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
            // State is cleared before the listeners run, so dispatchDraw no longer draws the copy.
            m_from = -1;
            m_image = null;
            if (m_drag != null) m_drag.onStopDrag(m_item);
            invalidate();
            // A cancel ends the drag the same way but reports no drop, and neither does a release
            // on the start row.
            if (ev.getAction() == MotionEvent.ACTION_UP && to != from && m_drop != null) m_drop.onDrop(from, to);
            break;
        }
        return true;
    }

    private void start_drag(int pos, View row, int y) {
        m_from = pos;
        m_item = row;
        m_y = y;
        m_offset = y - row.getTop();
        // The row draws itself into a bitmap of its own size, giving the copy that dispatchDraw
        // paints.
        m_image = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(m_image));
        if (m_drag != null) m_drag.onStartDrag(row);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Painted after the children so it lies on top; x stays 0, so the copy moves only up and
        // down.
        if (m_image != null) canvas.drawBitmap(m_image, 0, m_y - m_offset, m_paint);
    }
}
