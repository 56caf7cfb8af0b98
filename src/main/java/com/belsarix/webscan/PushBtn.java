/*
 * Tracks one press at a time through handleTouchEvent and leaves all painting to subclasses,
 * because drawBack and drawFace do nothing here.
 */
package com.belsarix.webscan;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

/**
 * Base push button drawn on a canvas: bounds, a text and a press state (0 idle, 1 pressed).
 * A release inside the bounds after a press is a click, reported to the listener.
 */
public class PushBtn
{
	protected int _id=0;
	protected Rect _rect=new Rect();
	protected TextPaint _tpaint=new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected int _state=0;
	protected String _text="";
	protected ButtonListener _listener=null;

	public interface ButtonListener
	{
		void playClick(int id);
		void onClick(int id);
		void redraw();
	}

	public PushBtn(int id)
	{
		_id=id;
	}
	public void setText(String text)
	{
		_text=text;
	}
	public void setListener(ButtonListener listener)
	{
		_listener=listener;
	}
	public void setBounds(Rect rc)
	{
		_rect.set(rc);
	}
	public void draw(Canvas c)
	{
		drawBack(c);
		drawFace(c);
	}
	protected void drawBack(Canvas c)
	{
	}
	protected void drawFace(Canvas c)
	{
	}
	public boolean handleTouchEvent(MotionEvent event,int yOffset)
	{
		int x=(int)event.getX();
		// yOffset moves the event's y into the same coordinates as _rect.
		int y=(int)event.getY()+yOffset;
		boolean inside=_rect.contains(x,y);
		switch(event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// A press that starts outside is not consumed, so other buttons can take it.
			if(!inside)
				return false;
			_state=1;
			if(_listener!=null)
				_listener.redraw();
			return true;
		case MotionEvent.ACTION_UP:
			// An up event with no earlier press on this button is ignored.
			if(_state!=1)
				return false;
			_state=0;
			if(_listener!=null)
			{
				// Releasing outside the bounds only clears the press; a click calls playClick
				// before onClick.
				if(inside)
				{
					_listener.playClick(_id);
					_listener.onClick(_id);
				}
				_listener.redraw();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if(_state!=1)
				return false;
			_state=0;
			if(_listener!=null)
				_listener.redraw();
			return true;
		default:
			// Moves and other actions stay consumed while pressed, so the rest of the gesture
			// keeps coming to this button.
			return _state==1;
		}
	}
}
