/*
 * A title bar view that fills its area with a dark color, draws a faint fixed watermark text at
 * the top right and the title text left-aligned and vertically centered. The title's text size
 * comes from the view height in onSizeChanged. A null title leaves only the background and
 * watermark.
 */
package com.belsarix.barcodescansdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ScanTitleView extends View
{
	protected Rect bounds = new Rect();
	protected Paint fillPaint = new Paint ();
	
	protected Paint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected Rect textBounds = new Rect();
	private float textSize = 10;
	private String title = "Scan";
	
    public ScanTitleView(Context context)
    {
    	super(context);
    	this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public ScanTitleView(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    	this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public ScanTitleView(Context context, AttributeSet attrs, int defStyle)
    {
    	super(context, attrs, defStyle);
    	this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    
    protected void drawBackground ( Canvas canvas )
    {
        int color = 0xff1e2738;
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        canvas.drawRect(bounds, fillPaint);
    }

    protected void drawTitle ( Canvas canvas )
    {
    	// The watermark scales with height: 100 px tall gives size about 34.5 and a right inset of
    	// about 20 px (0.6 of the size), with its baseline one text height below the top.
    	float ts = bounds.height() / 2.9f;
        textPaint.setTextSize(ts);
    	textPaint.setColor(0x41ffffff);
    	String watermark = "lumacode";
        textPaint.getTextBounds(watermark, 0, watermark.length(), textBounds);
        int ofs = (int)(ts*0.6f);
        canvas.drawText(watermark, bounds.right-textBounds.width()-ofs, bounds.top+textBounds.height(), textPaint);

    	// A null title still leaves the watermark drawn.
    	if ( title == null )
    		return;
    	
        textPaint.setColor(0xfff0f0f0);

        textPaint.setTextSize(textSize);
        textPaint.getTextBounds(title, 0, title.length(), textBounds);
        
        // Example: view height 100 and text height 40 give baseline 40 + 30 = 70 and a left inset
        // of 40, so the gap before the text equals the text height.
        int th = textBounds.height();
    	int cy = bounds.top+th;
    	cy += (bounds.height()-th)/2;
    	int cx = bounds.left + th;

        canvas.drawText(title, cx, cy, textPaint);
    }

    @Override
    protected void onDraw ( Canvas canvas )
    {
    	try
    	{
	    	// Bounds are refreshed on every draw, so they follow size and scroll changes.
	    	getDrawingRect(bounds);
	    	
	        drawBackground(canvas);
	        drawTitle(canvas);
    	}
    	catch(Throwable t)
    	{
    	}
    }
    
    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
		super.onSizeChanged(w, h, oldw, oldh);

		// Integer math gives half the height rounded down, for example 75 gives 37.
		textSize = (h*2)/4;
		textPaint.setTextSize(textSize);
    }

    @Override
	public boolean onTouchEvent(MotionEvent env)
    {
		return super.onTouchEvent(env);
    }

	public void setTitle(String title)
	{
		// invalidate schedules a redraw with the new title.
		this.title = title;
		invalidate();
	}
}
