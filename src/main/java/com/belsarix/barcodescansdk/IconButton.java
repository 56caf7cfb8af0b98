/*
 * Draws a round button: a filled circle as background, then an icon inset within the bounds, or a
 * centred text label when the icon for the current state is null. States 1 and 2 use borderColor
 * for the circle and the selected icon, while other states use textColor and the normal icon.
 * setBounds ties the text size to the height, and drawLabel may shrink it further.
 */
package com.belsarix.barcodescansdk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class IconButton extends ScanButton {


    // GUI
    protected float m_textSize = 12f;
    protected Drawable m_iconDrawable = null;
    protected Drawable m_selectedIconDrawable = null;
    protected Rect m_iconBounds = new Rect();

    protected IconButton(int tag) {
        super(tag);
        textColor = 0x55ffffff;
        borderColor = 0x66000000;
        toggleOnTap = true;

    }

    /**
     * A 70-pixel-high button gets a text size of 70 / 3.5 = 20, which also undoes any shrinking
     * done earlier by drawLabel.
     */
    protected void setBounds(Rect bounds) {
        this.bounds.set(bounds);
        int height = bounds.height();
        m_textSize = height / 3.5f;
        textPaint.setTextSize(m_textSize);
    }

    public void setIconDrawable(Drawable drawable) {
        m_iconDrawable = drawable;
    }

    /**
     * The inset is one seventh of the width on all four sides, so a width of 70 gives 10. Any
     * non-null drawable returns true even if drawing throws, which tells drawLabel to skip the
     * text.
     */
    protected boolean drawIcon(Canvas canvas, Drawable drawable) {
        if (drawable == null) return false;
        try {
            int shrink = bounds.width() / 7;
            m_iconBounds.left = bounds.left + shrink;
            m_iconBounds.right = bounds.right - shrink;
            m_iconBounds.top = bounds.top + shrink;
            m_iconBounds.bottom = bounds.bottom - shrink;
            drawable.setBounds(m_iconBounds);
            drawable.draw(canvas);
        } catch (Throwable t) {
        }
        return true;
    }

    @Override
    protected void drawBackground(Canvas canvas) {
        try {
            float strokeWidth = textPaint.getStrokeWidth();

            // The coordinate sums are ints and are halved in integer arithmetic, so left 0 and
            // right 5 give cx = 2.
            float cx = (bounds.left + bounds.right) / 2;
            float cy = (bounds.top + bounds.bottom) / 2;
            // Uses half the shorter side so the circle fits inside non-square bounds.
            float r = (float) (bounds.width() > bounds.height() ? bounds.height() : bounds.width()) / 2f;


            if (state == 2) {
                textPaint.setColor(borderColor);
            }
            else
            if (state == 1) {
                textPaint.setColor(borderColor);
            }
            else {
                textPaint.setColor(textColor);
            }
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawCircle(cx,cy,r,textPaint);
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
            // If the selected icon was never set, states 1 and 2 fall through to the text label.
            if (state == 2 || state == 1) {
                drawable = m_selectedIconDrawable;
            }
            if (drawIcon(canvas,drawable)) {
                return;
            }
            if (label == null) return;
            int length = label.length();
            if (length <= 0) return;
            int textColor = normalColor;
            if (state == 2 || state == 1) {
                textColor = this.textColor;
            }
            textPaint.setColor(textColor);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.getTextBounds(label, 0, length, textRect);
            int labelWidth = textRect.width();
            int buttonWidth = bounds.width();
            // shrink the text until the label fits the button width
            while (labelWidth > buttonWidth) {
                // Each pass keeps 80 percent of the size, for example 20 to 16 to 12.8. The result
                // stays in m_textSize for later draws until setBounds resets it.
                double scale = 0.8;
                m_textSize = (float) (m_textSize * scale);
                textPaint.setTextSize(m_textSize);
                textPaint.getTextBounds(label, 0, length, textRect);
                labelWidth = textRect.width();
            }
            int xx = bounds.left + (buttonWidth - labelWidth) / 2;
            // The baseline sits half the spare height above the bottom: with height 60 and text
            // height 20, it is at bottom - 20.
            int yy = bounds.bottom - (bounds.height() - textRect.height())/2;
            canvas.drawText(label,xx,yy, textPaint);
        }
        catch (Throwable t) {}
    }
}
