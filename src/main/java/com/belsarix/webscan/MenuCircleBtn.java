/*
 * Draws a round button with three stacked dots, using the _rect, _state and _tpaint of PushBtn.
 * setScrolled switches between a normal and a scrolled colour set; state 1 uses its own fill.
 */
package com.belsarix.webscan;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class MenuCircleBtn extends PushBtn
{
	protected Path _path=new Path();

	protected static final int ALPHA_MASK=0x55ffffff;
	protected int _backColor=ALPHA_MASK;
	protected int _faceColor=0xff210900;

	protected int _activeColor=0x66000000;

	protected int _backColorS=0xff5e5e5e;
	protected int _faceColorS=0xffdddfde;

	protected boolean _bScroll=false;

	public MenuCircleBtn(int id) {
		super(id);
		// Keeps the RGB and limits alpha to 0x55, giving 0x555e5e5e.
		_backColorS&=ALPHA_MASK;

	}
	public void setScrolled(boolean bScroll)
	{
		this._bScroll=bScroll;
	}
	


	@Override
	protected void drawBack(Canvas c)
	{
		try
		{
			float cx=(_rect.left+_rect.right)/2;
			float cy=(_rect.top+_rect.bottom)/2;
			// Radius is half the shorter side so the circle fits; 60x40 gives 20.
			float rad=_rect.width()>_rect.height()?_rect.height():_rect.width();

			rad/=2;

			if(_state==2)
			{
				if(_bScroll)
					_tpaint.setColor(_backColorS);
				else
					_tpaint.setColor(_backColor);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			else if(_state==1)
			{
				_tpaint.setColor(this._activeColor);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);	
			}
			else
			{
				if(_bScroll)
					_tpaint.setColor(_backColorS);
				else
					_tpaint.setColor(_backColor);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);			
			}
			c.drawCircle( cx, cy, rad, _tpaint);

		}	
		catch(Throwable er)
		{

		}
	}
	@Override
	protected void drawFace(Canvas c)
	{
		try{
			if(_bScroll)
				_tpaint.setColor(_faceColorS);
			else
				_tpaint.setColor(_faceColor);
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			// Dot radius is 1/16 of the height, at least 1, with centres 4 radii apart; height 48
			// gives radius 3, 12 px apart.
			int rad=_rect.height()/16;
			if(rad<1)
				rad=1;

			//three dots stacked vertically around the center
			int cx=(_rect.left+_rect.right)/2;
			int cy=(_rect.top+_rect.bottom)/2;
			int cDx=4*rad;
			c.drawCircle( cx, cy-cDx, rad, _tpaint);
			c.drawCircle( cx, cy, rad, _tpaint);	
			c.drawCircle( cx, cy+cDx, rad, _tpaint);		
		}
		catch(Throwable er)
		{

		}
	}
}
