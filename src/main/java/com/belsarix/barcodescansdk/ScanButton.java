/*
 * Base for a button drawn onto a canvas rather than a View. It holds bounds, colors, a label and a
 * state: 0 released, 1 while a press that began inside is held, and 2 after a tap that leaves it
 * held, or after disable. onTouch turns motion events into state changes and notifies a
 * ButtonListener. Subclasses supply the drawing by overriding drawBackground and drawLabel, which
 * draw wraps in a canvas save and restore.
 */
package com.belsarix.barcodescansdk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

public class ScanButton
{
	protected Rect bounds = new Rect();
	protected Rect textRect = new Rect();
	protected TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	
	protected int normalColor = 0xff000000;
	protected int textColor = 0x00ffffff;
	protected int borderColor = 0x22ffffff;
	/**
	 * 0 released, 1 pressed, 2 held; prevState remembers the value before a press so a cancel or a
	 * release outside can restore it.
	 */
	protected int state = 0;
	protected int prevState = 0;
	protected int index = 0;
	protected boolean toggleOnTap = false;
	protected ButtonListener listener = null;
	protected String label = "";
	/**
	 * Never changed here, so a tap on a held button always releases it.
	 */
	private boolean keepPressed = true;
	
	public interface ButtonListener
	{
		void onTapped(int index);
		void onStateChanged();
		void onAction(int index);
	}

	/**
	 * The index is what the listener receives in onTapped and onAction.
	 */
	protected ScanButton(int state_source)
	{
		this.index = state_source;
	}

	public void resetState()
	{
		state = 0;
	}
	
	public void draw(Canvas canvas)
	{
		try
		{
	        // Restoring to the saved count keeps any transform or clip a subclass sets from
	        // affecting later drawing.
	        int saveCount = canvas.save();

	        drawBackground(canvas);
	        drawLabel(canvas);

	        canvas.restoreToCount(saveCount);
        }
        catch(Throwable t)
        {
        }
	}

	protected void drawBackground(Canvas canvas)
	{
		
	}

	protected void drawLabel(Canvas canvas)
	{
		
	}
	
	protected void setListener(ButtonListener listener)
	{
		this.listener = listener;
	}
	
	protected void setLabel(String label)
	{
		this.label = label;
	}

	protected boolean hitTest(int x, int y)
	{
		if (bounds.contains(x, y))
			return true;
		
		return false;
	}

	public boolean onTouch(MotionEvent me, int y_add)
	{
		try
		{
	        int action = me.getActionMasked();
	        int cx = (int) me.getX();
	        // y_add shifts the touch into the coordinate space of bounds.
	        int cy = (int) me.getY()+y_add;
	
	        if ( action == MotionEvent.ACTION_DOWN)
	        {
		        // A press outside the bounds leaves the state unchanged, and the final return then
		        // reports false.
		        if ( hitTest(cx, cy))
		        {
		            prevState = state;
		        	state = 1;
					if ( listener != null )
						listener.onStateChanged();
		        }
	        }
	        else if ( action == MotionEvent.ACTION_UP)
	        {
	            // A release or cancel counts only if the press began inside.
	            if ( state != 1 )
	                return false;
	
	            if ( hitTest(cx, cy))
	            {
	            	// Example with toggleOnTap false: a first tap from 0 gives 2, and the next tap
	            	// sees prevState 2 and returns to 0. With toggleOnTap true, every tap ends at
	            	// 0.
	            	if ( toggleOnTap || (keepPressed && prevState != 0))
	            		state = 0;
	            	else
	            		state = 2;
	            	
					if ( listener != null )
					{
						listener.onTapped(index);
						listener.onAction(index);
					}
	            }
	            else
	                state = prevState;
				// Runs after both a hit and a miss, since only the line above belongs to the else.
				if ( listener != null )
					listener.onStateChanged();
	
	            return true;
	        }
	        else if ( action == MotionEvent.ACTION_CANCEL )
	        {
	            if ( state != 1 )
	                return false;
	
	            state = prevState;
				if ( listener != null )
					listener.onStateChanged();
	
	            return true;
	        }
	        
	        // Returning true for moves while pressed keeps the rest of the gesture coming.
	        return state == 1;
        }
        catch(Throwable t)
        {
        }

		return state == 1;
	}
	
	/**
	 * Touches are still handled afterwards; a tap sees prevState 2 and releases the button to 0.
	 */
	public void disable()
	{
		state = 2;
	}
}
