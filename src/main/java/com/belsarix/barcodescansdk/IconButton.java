package com.belsarix.barcodescansdk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Round button that draws a circular background and either an icon or a text label. Toggle-on-tap
 * is enabled.
 */
public class IconButton extends ScanButton {


    // GUI
    protected float m_textSize = 12f;
    protected Drawable m_iconDrawable = null;
    protected Drawable m_selectedIconDrawable = null;
    protected Rect m_iconBounds = new Rect();

    protected IconButton(int tag) {
        super(tag);
        m_textColor = 0x55ffffff;
        m_borderColor = 0x66000000;
        m_toggleOnTap = true;

    }

    protected void setBounds(Rect bounds) {
        m_bounds.set(bounds);
        int height = m_bounds.height();
        // Text starts at height/3.5 and may be shrunk permanently by drawLabel. It is reset only
        // when setBounds is called again.
        m_textSize = height / 3.5f;
        m_textPaint.setTextSize(m_textSize);
    }

    public void setIconDrawable(Drawable drawable) {
        m_iconDrawable = drawable;
    }

    /**
     * Returns true whenever a drawable was given, even if drawing threw, so the caller skips the
     * text label. The icon is inset by one seventh of the width on every side.
     */
    protected boolean drawIcon(Canvas canvas, Drawable drawable) {
        if (drawable == null) return false;
        try {
            int shrink = m_bounds.width() / 7;
            m_iconBounds.left = m_bounds.left + shrink;
            m_iconBounds.right = m_bounds.right - shrink;
            m_iconBounds.top = m_bounds.top + shrink;
            m_iconBounds.bottom = m_bounds.bottom - shrink;
            drawable.setBounds(m_iconBounds);
            drawable.draw(canvas);
        } catch (Throwable t) {
        }
        return true;
    }

    @Override
    protected void drawBackground(Canvas canvas) {
        try {
            float strokeWidth = m_textPaint.getStrokeWidth();

            // Integer division happens before the float conversion, so the center snaps to whole
            // pixels.
            float cx = (m_bounds.left + m_bounds.right) / 2;
            float cy = (m_bounds.top + m_bounds.bottom) / 2;
            // The radius is half the shorter side, so the circle always fits inside the bounds.
            float r = (float) (m_bounds.width() > m_bounds.height() ? m_bounds.height() : m_bounds.width()) / 2f;


            if (m_state == 2) {
                m_textPaint.setColor(m_borderColor);
            }
            else
            if (m_state == 1) {
                m_textPaint.setColor(m_borderColor);
            }
            else {
                m_textPaint.setColor(m_textColor);
            }
            m_textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawCircle(cx,cy,r,m_textPaint);
        }
        catch (Throwable t) {
        }
    }

    public void setSelectedIconDrawable(Drawable drawable) {
        m_selectedIconDrawable = drawable;
    }

    @Override
    protected void drawLabel(Canvas canvas) {
        try {
            Drawable drawable = m_iconDrawable;
            // States 1 and 2 both use the selected icon. A null selected icon falls through to the
            // text label.
            if (m_state == 2 || m_state == 1) {
                drawable = m_selectedIconDrawable;
            }
            if (drawIcon(canvas,drawable)) {
                return;
            }
            if (m_label == null) return;
            int length = m_label.length();
            if (length <= 0) return;
            int textColor = m_normalColor;
            if (m_state == 2 || m_state == 1) {
                textColor = m_textColor;
            }
            m_textPaint.setColor(textColor);
            m_textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            m_textPaint.getTextBounds(m_label, 0, length, m_textRect);
            int labelWidth = m_textRect.width();
            int buttonWidth = m_bounds.width();
            // shrink the text until the label fits the button width
            while (labelWidth > buttonWidth) {
                double scale = 0.8;
                m_textSize = (float) (m_textSize * scale);
                m_textPaint.setTextSize(m_textSize);
                m_textPaint.getTextBounds(m_label, 0, length, m_textRect);
                labelWidth = m_textRect.width();
            }
            int xx = m_bounds.left + (buttonWidth - labelWidth) / 2;
            int yy = m_bounds.bottom - (m_bounds.height() - m_textRect.height())/2;
            canvas.drawText(m_label,xx,yy, m_textPaint);
        }
        catch (Throwable t) {}
    }
}
