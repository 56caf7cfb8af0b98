/*
 * Draws a bar of up to three labelled touch segments and reports presses to a listener. Slot 0 is
 * the left segment, which init creates with action 203; slot 1 is the centre and slot 2 the right.
 * Each setter replaces its slot and re-runs the layout, which gives every labelled segment an
 * equal share of the width. Touch handling stores the pressed segment's action, not its slot
 * index, and draw highlights by that action. Until setBounds runs, the bounds are an empty Rect,
 * so touches are ignored and segments get zero width.
 */
package com.belsarix.barcodescansdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

public class SoftKeyBar {
    public interface SoftKeyListener {
        void onPressChanged();
        void onSegmentClicked(int index);
    }

    /**
     * width is in pixels and set by layoutSegments. A segment with null text gets width 0 and is
     * skipped by hit testing.
     */
    static class Segment {
        public int action = -1;
        public String text = null;
        public int width = 0;
        public boolean selected = false;
    }

    private String m_closeLabel = "Close";
    protected int m_touchX = 0;
    protected int m_touchY = 0;
    protected boolean m_pressed = false;
    private Rect m_bounds = new Rect();
    private Rect m_scratch = new Rect();
    private Rect m_labelBounds = new Rect();
    private TextPaint m_textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private float m_textSize = 10f;
    private int m_borderColor = 0xbbffffff;
    private int m_textColor = 0xffffffff;
    private SoftKeyListener m_listener = null;
    private int m_pressedIndex = -1;
    private Segment []m_segments = new Segment[3];

    /**
     * Divides by the number of labelled segments, but never by less than 2. A 300-wide bar with
     * only Close gives it 150 and leaves the right half empty; with three labels each gets 100.
     */
    private void layoutSegments() {
        try {
            int slotCount = m_segments.length;
            int activeCount = 0;
            for (int i = 0; i < slotCount; i++) {
                Segment seg = m_segments[i];
                if (seg == null) continue;
                if (seg.text != null) activeCount++;
            }
            if (activeCount < 2) activeCount = 2;
            int width = m_bounds.width() / activeCount;
            for (int i = 0; i < slotCount; i++) {
                Segment seg = m_segments[i];
                if (seg == null)
                    continue;

                if (seg.text == null) {
                    seg.width = 0;
                }
                else {
                    seg.width = width;
                }
            }
        }
        catch (Throwable t) {}
    }

    private void initSegments() {
        setLeftText(m_closeLabel);
    }

    public int getHeight() {
        if (m_bounds == null) {
            return 0;
        }
        return m_bounds.height();
    }

    /**
     * Returns the segment's action, or -1 for a point outside the bar or past the last labelled
     * segment. Segments lie left to right by accumulated width, so with Close at 150 in a 300-wide
     * bar, a touch at x = 200 gives -1.
     */
    protected int segmentAt(int touchX, int touchY) {
        int left = m_bounds.left;

        if (touchX < left) return -1;
        if (touchX > m_bounds.right) return -1;
        if (touchY < m_bounds.top) return -1;
        if (touchY > m_bounds.bottom) return -1;

        int slotCount = m_segments.length;
        for (int i = 0; i<slotCount; i++) {
            Segment s = m_segments[i];
            if (s == null) continue;
            if (s.text == null) continue;
            left += s.width;
            if (touchX < left) {
                return s.action;
            }
        }
        return -1;
    }

    public void init(Context context) {
        try {
            initSegments();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void draw(Canvas canvas) {
        int left = m_bounds.left;
        int top = m_bounds.top;
        m_textPaint.setColor(m_borderColor);
        int height = m_bounds.height();

        // Uses integer division: height 100 gives a 2-pixel line, and heights under 50 give 0,
        // which Paint draws as a hairline.
        float lineWidth = height / 50;
        m_textPaint.setColor(0x33000000);
        m_textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(m_bounds,m_textPaint);
        m_textPaint.setColor(m_borderColor);
        // The stroke width is saved and restored around each line so that text drawing keeps the
        // paint's own width.
        float strokeWidth = m_textPaint.getStrokeWidth();
        m_textPaint.setStrokeWidth(lineWidth);
        // top border line
        canvas.drawLine(m_bounds.left, m_bounds.top, m_bounds.right, m_bounds.top, m_textPaint);
        m_textPaint.setStrokeWidth(strokeWidth);

        float lineLeft = left;
        int nseg = m_segments.length;
        int lastIndex = nseg - 1;
        Segment lastSegment = m_segments[lastIndex];
        for (int i = 0; i<nseg; i++) {
            Segment segment = m_segments[i];
            if (segment == null) continue;
            m_scratch.left = left;
            m_scratch.right = left+segment.width;
            m_scratch.top = m_bounds.top;
            m_scratch.bottom = m_bounds.bottom;
            // Matches on action because m_pressedIndex holds the value that segmentAt returned.
            if (segment.action == m_pressedIndex) {
                m_textPaint.setColor(0xff222222);
                canvas.drawRect(m_scratch,m_textPaint);
            }
            if (i < lastIndex) {
                // The divider after the left segment is always drawn, but the one after the centre
                // only when the right segment has text. lineLeft advances only when a divider is
                // drawn.
                if (i == 0 || (lastSegment != null && lastSegment.text != null)) {
                    m_textPaint.setColor(m_borderColor);
                    m_textPaint.setStrokeWidth(lineWidth);
                    lineLeft += segment.width;
                    canvas.drawLine(lineLeft, m_bounds.top, lineLeft, m_bounds.bottom, m_textPaint);
                    m_textPaint.setStrokeWidth(strokeWidth);
                }
            }
            if (segment.text != null) {
                int selectionColor = segment.selected ? m_textColor : m_borderColor;
                m_textPaint.setColor(selectionColor);
                m_textPaint.getTextBounds(segment.text, 0, segment.text.length(), m_labelBounds);
                // Centres the text horizontally within the segment, with the baseline half the
                // spare height above the bottom.
                int xx = (segment.width - m_labelBounds.width()) / 2;
                int delta = (height - m_labelBounds.height()) / 2;
                int finalY = top + height - delta;
                canvas.drawText(segment.text, xx+left, finalY, m_textPaint);
            }
            // Null-text segments add their zero width, so later segments close the gap.
            left += segment.width;
        }
    }

    public void setBounds(Rect bounds) {
        m_bounds.set(bounds);
        int height = m_bounds.height();
        layoutSegments();
        // Uses integer division: height 90 gives size 30.
        m_textSize = height / 3;
        m_textPaint.setTextSize(m_textSize);
    }

    public void setListener(SoftKeyListener listener) {
        m_listener = listener;
    }

    /**
     * A null label falls back to "Close", so the left segment always has text and the fixed action
     * 203.
     */
    public void setLeftText(String label) {
        Segment seg = new Segment();
        seg.text = label != null ? label : "Close";
        seg.width = 10;
        seg.action = 203;
        m_segments[0] = seg;
        layoutSegments();
    }

    /**
     * A null label leaves this slot out of layout and hit testing, although the action is still
     * stored.
     */
    public void setCenterSegment(String label, int action) {
        Segment seg = new Segment();
        seg.text = label;
        seg.width = 10;
        seg.action = action;
        m_segments[1] = seg;
        layoutSegments();
    }

    /**
     * Returns whether the event is consumed. Moves and other actions are consumed only while a
     * press that began inside the bar is active, and any exception also returns true.
     */
    public boolean onTouchEvent(MotionEvent event) {
        try {
            int what = event.getActionMasked();
            int px = (int) event.getX();
            int py = (int) event.getY();
            switch (what) {
                case MotionEvent.ACTION_DOWN:
                    m_pressed = false;
                    m_pressedIndex = -1;
                    if (m_bounds.contains(px, py)) {
                        m_pressed = true;
                        m_touchX = px;
                        m_touchY = py;
                        // Can be -1 when the press lands on the empty part of the bar; the press
                        // is then still tracked but cannot click.
                        m_pressedIndex = segmentAt(px,py);
                        if (m_listener != null) {
                            m_listener.onPressChanged();
                        }
                    }
                    return m_pressed;
                case MotionEvent.ACTION_MOVE:
                    if (!m_pressed) {
                        return false;
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (!m_pressed) {
                        return false;
                    }
                    m_pressed = false;
                    m_pressedIndex = -1;
                    if (m_listener != null) {
                        m_listener.onPressChanged();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!m_pressed) {
                        return false;
                    }
                    if (m_pressedIndex >= 0) {
                        if (m_bounds.contains(px, py)){
                            // The segment is looked up again from the down position, so a layout
                            // change between down and up cancels the click. The release only has
                            // to land inside the bar, not on the same segment.
                            int pc = segmentAt(m_touchX,m_touchY);
                            if (m_pressedIndex == pc) {
                                if (m_listener != null)
                                    m_listener.onSegmentClicked(m_pressedIndex);
                            }
                        }
                    }
                    m_pressedIndex = -1;
                    if (m_listener != null) {
                        m_listener.onPressChanged();
                    }
                    return true;
                default:
                    return m_pressed;
            }
        }
        catch (Throwable t) {}
        return true;
    }

    /**
     * Works like the other setters but for slot 2; giving it text also turns on the divider after
     * the centre segment in draw.
     */
    public void setRightSegment(String p, int action) {
        Segment seg = new Segment();
        seg.text = p;
        seg.width = 10;
        seg.action = action;
        m_segments[2] = seg;
        layoutSegments();
    }

}
