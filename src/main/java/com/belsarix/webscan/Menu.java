/*
 * Draws and drives a vertically scrolling list of named, id-tagged rows inside a bounds rectangle,
 * with touch highlighting, tap selection and fling scrolling. Items live in a full list and in a
 * list of those marked visible. Drawing, hit testing and the scroll limit all work on the visible
 * list, with each row _itemHeight pixels tall and shifted up by _scrollY. init must run before
 * setBounds and touch handling, since it sets the row height and creates the Scroller.
 * handleTouchEvent either drags the content, flings it with a Scroller polled on a background
 * Timer, or on a clean tap picks a row and reports its id through the weakly held IRedraw, which
 * is also asked to redraw after visible changes.
 */
package com.belsarix.webscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.VelocityTrackerCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Menu {

	/**
	 * Area the menu occupies, set by setBounds; drawing, hit tests and the scroll limit are all
	 * measured from it.
	 */
	protected Rect _bounds=new Rect();
	protected RectF _rctF=new RectF();
	/**
	 * Scratch rectangle shared by loadActualBoundsInTmpRect and drawItem, so its contents are only
	 * valid right after the call that fills it.
	 */
	protected Rect _tmpRect=new Rect();

	//textbounds (used in draw functions)
	protected Rect _textRect=new Rect();

	//scroll data
	protected int _firstVisibleItem=0;

	//container actual scrolling
	protected int _scrollY=0;
	//maximum Y
	protected int _maxY=0;
	//maximum visible pixels for scrolling
	protected int _maxScrollY =0;
	//actual height when scrolling is allowed
	protected int actualHeight=0;

	//actual item height
	protected int _itemHeight=0;

	//actual item padding
	protected int _itemPadding=0;


	/**
	 * Frame stroke width, derived in setBounds from the row height and never below 1.
	 */
	protected float _stroke=1;


	protected Paint _paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	protected TextPaint _tpaint=new TextPaint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Touch position at down, or of the pointer that took over the drag; drag distance is measured
	 * from it.
	 */
	protected int _oldX=0;
	protected int _oldY=0;
	/**
	 * True once a down lands inside the drawn rows; while false, later events of the gesture are
	 * not claimed.
	 */
	protected boolean _isSelected=false;
	/**
	 * Set when the finger moves sideways at least one row height before scrolling starts, which
	 * cancels the tap.
	 */
	protected boolean _isMovedByX=false;

	////////////////////////many props needed for scrolling////////////////////////////
	protected VelocityTracker _velocityTracker =null;
	/**
	 * Held weakly so the menu does not keep its host alive. Callers check both the reference and
	 * what get() returns for null.
	 */
	protected WeakReference<IRedraw> _redraw=null;
	protected boolean  _isScrolling=false;
	/**
	 * Vertical travel in pixels a drag must exceed to count as scrolling; replaced in init by 3
	 * points.
	 */
	protected int _scrollDelta=20;
	/**
	 * _scrollY at the moment the drag reference point was taken; the drag position is this plus
	 * the finger travel.
	 */
	protected int _startScrollY=0;
	protected float _maxVelocity=10;
	/**
	 * Last vertical velocity with its sign flipped, so a finger moving up gives a positive fling
	 * toward larger _scrollY.
	 */
	protected int _velocity=0;
	protected int _activePointerId=0;
	protected Scroller _scroller=null;
	protected boolean _isTablet=false;
	/**
	 * Non-null only while a fling runs; ACTION_UP uses this to treat a tap that stops a fling as
	 * no click.
	 */
	private Timer _timer =null;

	protected class MenuItem
	{
		protected String _name="";
		protected int _id=0;
		protected boolean _visible=true;
	}
	/**
	 * All items in insertion order; _visibleItems holds the ones with _visible set, in the same
	 * order.
	 */
	private ArrayList<MenuItem> _items	=new ArrayList<MenuItem>();
	private ArrayList<MenuItem> _visibleItems	=new ArrayList<MenuItem>();

	/**
	 * Index into _visibleItems, not an id; -1 means no selection.
	 */
	private int _selectedItem=-1;
	/**
	 * Row under the finger while pressed, drawn highlighted; -1 when none.
	 */
	private int _hitItem=-1;


	/**
	 * With a null rd no redraws are posted and setSelection does nothing.
	 */
	public Menu(IRedraw rd)
	{
		_redraw=null;

		if(rd!=null)
			_redraw=new WeakReference<IRedraw>(rd);
	}

	/** Callback used to redraw the menu*/
	public interface IRedraw
	{
		/** called when the item from menu is selected*/
		void onMenuItemSelected(int id);
		/** called when the menu has to be redrawn*/
		void postRedraw();
	}

	public int getVisibleItemsCount()
	{
		return _visibleItems.size();
	}

	public void clearList()
	{
		try
		{	
			_items.clear();
			_maxScrollY =0;
			_scrollY=0;
			_selectedItem=-1;
			_visibleItems.clear();
		}
		catch(Throwable c)
		{

		}
	}
	/**
	 * Returns null for any index outside the visible list instead of throwing.
	 */
	public MenuItem getVisibleItem(int i)
	{
		if(i<0)
			return null;
		try
		{
			if(i>=_visibleItems.size())
				return null;
			return _visibleItems.get(i);
		}
		catch(Throwable c)
		{

		}
		return null;
	}
	/**
	 * Null names are ignored; duplicate ids are kept as separate rows. The scroll limit is
	 * recomputed because the content height changed.
	 */
	public void addItem(String itemName,int id)
	{
		if(itemName==null)
			return;

		try
		{

			MenuItem item=new MenuItem();
			item._name=itemName;
			item._id=id;
			item._visible=true;
			_items.add(item);
			_visibleItems.add(item);	
			initScroll();
		}
		catch(Throwable c)
		{

		}
	}

	/** it is called in scrolling logic*/
	private void initScroll() {
		// Example: 10 rows of 40 px in 200 px bounds give 400-200=200, plus 200/5=40, so 240; the
		// last row can rise 40 px above the bottom edge. When the rows fit, the limit is 0 and
		// nothing scrolls.
		_maxScrollY =_visibleItems.size()*_itemHeight;
		_maxScrollY-=_bounds.height();//the visible area
		//create scroll-up hole
		if(_maxScrollY <0)
		{
			_maxScrollY =0;
		}
		else
		{
			_maxScrollY +=_bounds.height()/5;//the scroll-up hole
		}
	}
	protected float _scale=1;
	public void init(Context ctx)
	{
		// pointToPx converts points (1/72 inch) to pixels on a 160 dpi base times density; at
		// density 2, 17 pt gives 17*160/72*2 = 75.5, truncated to 75.
		_scale=ctx.getResources().getDisplayMetrics().density;
		_scrollDelta=(int)pointToPx(3);
		_maxVelocity=(int)pointToPx(1000);
		_itemHeight=(int)pointToPx(17);	
		// Row height is clamped to 10..23 points.
		_maxItemHeight=(int)pointToPx(23);	
		if(_itemHeight>_maxItemHeight)
			_itemHeight=_maxItemHeight;

		if(_itemHeight<(int)pointToPx(10))
			_itemHeight=(int)pointToPx(10);
		// startScroll and stopScroll use this Scroller, so touch events before init would fail.
		_scroller=new Scroller(ctx);
		_tpaint.setColor(COLOR_TEXT);
	}
	protected float pointToPx(float pt)
	{
		return (pt*160/72)*_scale;
	}
	public void draw(Canvas c)
	{
		try
		{
			// Clipping keeps rows partly scrolled past the top or bottom from drawing outside the
			// bounds.
			int sh=c.save();
			c.clipRect(_bounds);
			drawBack(c);
			drawFace(c);	
			c.restoreToCount(sh);
		}
		catch(Throwable th)
		{

		}
	}
	/** used by draw function*/
	protected void loadActualBoundsInTmpRect()
	{
		// Bounds are copied, then the bottom is pulled up to the end of the last row, so the
		// background and touch area cover only real rows; 3 rows of 40 px in 200 px bounds give
		// bottom = top+120.
		_tmpRect.left=_bounds.left;
		_tmpRect.right=_bounds.right;
		_tmpRect.top=_bounds.top;
		_tmpRect.bottom=_bounds.bottom;

		//calculate how much space is used actually and resize the rect bottom
		int s=getVisibleItemsCount()*_itemHeight;
		if(_tmpRect.height()>s)
		{
			_tmpRect.bottom=_tmpRect.top+s;
		}
	}

	private final static int COLOR_BACK=0xf529292a;
	private final static int COLOR_TEXT=0xffdddfde;
	private final static int COLOR_SELECTION=0x55ffffff;
	private final static int COLOR_FRAME=0xf529292a;



	protected void drawBack(Canvas c)
	{
		try{
			_tpaint.setColor(COLOR_BACK);
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);

			loadActualBoundsInTmpRect();

			// Corner radius is a quarter of the row height.
			int rad=_itemHeight/4;
			_rctF.set(_tmpRect);
			c.drawRoundRect(_rctF, rad,rad, _tpaint);
		}
		catch(Throwable c2)
		{

		}

	}
	protected void drawFrame(Canvas c)
	{
		try{

			float oldStroke=_tpaint.getStrokeWidth();
			_tpaint.setStrokeWidth(_stroke);
			_tpaint.setColor(COLOR_FRAME);
			_tpaint.setStyle(Paint.Style.STROKE);

			loadActualBoundsInTmpRect();

			c.drawRect(_tmpRect, _tpaint);
			_tpaint.setStrokeWidth(oldStroke);
		}
		catch(Throwable c2)
		{

		}
	}	
	/**
	 * counter is the top of row i in content coordinates; a row is drawn at counter-_scrollY below
	 * the bounds top. Example: rows of 40, _scrollY 50: row 0 ends at 40<50 and is skipped, row 1
	 * is drawn at -10 and clipped.
	 */
	protected void drawFace(Canvas c)
	{
		int size=_visibleItems.size();
		_tpaint.setTypeface(Typeface.DEFAULT);
		int counter=0;
		int max=_bounds.height();
		//draw from top until we get to maximum or visible area is full
		for(int i=0;i<size;i++)
		{
			//item entirely above the visible area, skip it
			if((counter+_itemHeight)<_scrollY)
				counter+=_itemHeight;
			else//at least partially have to draw this
			{

				drawItem(c,i,counter-_scrollY);
				counter+=_itemHeight;
			}
			if(counter>(max+_scrollY))//leave
				break;
		}
	}	
	/**
	 * Gives the on-screen rectangle of the selected row, taking the current scroll into account.
	 */
	protected void getSelectedItemBounds(Rect rc)
	{
		if(rc==null)
			return;
		int top=_selectedItem*_itemHeight;
		rc.left=_bounds.left;
		rc.right=_bounds.right;
		rc.top=_bounds.top+top-_scrollY;
		rc.bottom=rc.top+_itemHeight;
	}

	/**
	 * adapterPosition indexes _visibleItems; top is the offset from _bounds.top, negative for a
	 * row partly scrolled off the top.
	 */
	protected void drawItem(Canvas c,int adapterPosition,int top)
	{
		try{
			_tmpRect.left=_bounds.left;
			_tmpRect.right=_bounds.right;
			_tmpRect.top=_bounds.top+top;
			_tmpRect.bottom=_tmpRect.top+_itemHeight;

			if(adapterPosition==_hitItem)
			{
				_paint.setColor(COLOR_SELECTION);
				_paint.setStyle(Paint.Style.FILL_AND_STROKE);
				int rr=_itemHeight/4;
				_rctF.set(_tmpRect);
				c.drawRoundRect(_rctF, rr, rr, _paint);
			}

			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			String itemName=_visibleItems.get(adapterPosition)._name;
			// Half a row height serves as the left text indent.
			int m =_itemHeight/2;
			_tpaint.setColor(COLOR_TEXT);

			// Baseline example: row 40 px, text 16 px tall: top+40-(24/2) = top+28.
			_tpaint.getTextBounds(itemName,0, itemName.length(), _textRect);
			//text is vertically centered in the item
			c.drawText(itemName,_tmpRect.left+m,_tmpRect.top+_itemHeight-((_itemHeight-_textRect.height())/2), _tpaint);
		}
		catch(Throwable cth)
		{
		}
	}

	/**
	 * Replaced in init by 23 points; on tablets setBounds raises the row height to it.
	 */
	private int _maxItemHeight=24;
	/**
	 * Text size, padding and stroke all scale with row height; a 75 px row gives text 75*14/30=35
	 * px and stroke 75/40=1.875. The scroll limit is recomputed because it depends on the bounds
	 * height.
	 */
	public void setBounds(Rect rc)
	{
		_bounds.set(rc);
		if(_isTablet)
		{
			if(_maxItemHeight>_itemHeight)
				_itemHeight=_maxItemHeight;
		}
		_tpaint.setTextSize(_itemHeight*14/30);
		if(_isTablet)
		{
			_itemPadding=_itemHeight/18;
		}
		else
		{
			_itemPadding=_itemHeight/15;
		}
		_stroke=_itemHeight/40.0f;
		if(_isTablet)
			_stroke/=2.0f;

		if(_stroke<1)
			_stroke=1;

		initScroll();
	}


	/*NECESARRY FOR MOVED BY TOUCH*/
	public void scrollTo(int y)
	{
		// Clamps to 0.._maxScrollY and posts a redraw only on a real change; during a fling this
		// runs on the Timer thread.
		int oldY=_scrollY;
		_scrollY=y;
		if(_scrollY<0)
		{
			_scrollY=0;
		}
		if(_scrollY> _maxScrollY)
		{
			_scrollY= _maxScrollY;
		}
		if(oldY==_scrollY)//not changed
			return;

		WeakReference<IRedraw> rd=_redraw;
		IRedraw red=rd!=null?rd.get():null;
		if(red!=null)
			red.postRedraw();

	}
	/**
	 * When the tracked pointer lifts, the other of the first two takes over; resetting _oldY and
	 * _startScrollY to now keeps the content from jumping, and clearing the tracker keeps the old
	 * finger out of the fling velocity.
	 */
	private void onSecondaryPointerUp(MotionEvent ev) {
		final int pointerIndex = ev.getActionIndex();
		final int pointerId = ev.getPointerId(pointerIndex);
		if (pointerId == _activePointerId) {
			// This was our active pointer going up. Choose a new
			// active pointer and adjust accordingly.
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			_oldX = (int)ev.getX(newPointerIndex);
			_oldY = (int)ev.getY(newPointerIndex);
			_startScrollY = _scrollY;
			_activePointerId = ev.getPointerId(newPointerIndex);
			if (_velocityTracker != null) {
				_velocityTracker.clear();
			}
		}
	}
	/**
	 * Returns true while the gesture started inside the rows, so the host knows it was consumed.
	 * The velocity tracker is obtained lazily and recycled at up or cancel.
	 */
	public boolean handleTouchEvent(MotionEvent event) {

		if(_velocityTracker ==null)
		{
			_velocityTracker =VelocityTracker.obtain();
		}
		_velocityTracker.addMovement(event);
		final int actionMasked = event.getActionMasked();

		int x=(int)event.getX();
		int y=(int)event.getY();


		switch (actionMasked) {
		case MotionEvent.ACTION_DOWN:
		{
			_isScrolling=false;
			_isSelected=false;
			_isMovedByX=false;
			_hitItem=-1;

			// Uses the rows-only rectangle, so taps on empty space below a short list are not
			// claimed.
			loadActualBoundsInTmpRect();


			if(_tmpRect.contains(x,y))
			{
				_isSelected=true;
				_oldX=x;
				_oldY=y;
				_activePointerId= event.getPointerId(MotionEventCompat.getActionIndex(event));
				_startScrollY=_scrollY;
				// Highlights the touched row at once, before it is known whether this is a tap or
				// a drag.
				hitItemOnDown(_oldX,_oldY);
				WeakReference<IRedraw> rd=_redraw;
				IRedraw red=rd!=null?rd.get():null;
				if(red!=null)
					red.postRedraw();
			}
		}
		break;
		// A second finger only takes over the drag once scrolling has started.
		case MotionEvent.ACTION_POINTER_DOWN: {

			if(!_isSelected)
				return false;

			if(_isScrolling==false)
				return false;
			final int pointerIndex = event.getActionIndex();

			_oldX=(int)event.getX(pointerIndex);
			_oldY=(int)event.getY(pointerIndex);
			_startScrollY=_scrollY;

			// Save the ID of this pointer (for dragging)
			_activePointerId = event.getPointerId(pointerIndex);
		}
		break;		
		case MotionEvent.ACTION_UP:{
			if(!_isSelected)
			{
				_hitItem=-1;
				WeakReference<IRedraw> rd=_redraw;
				IRedraw red=rd!=null?rd.get():null;
				if(red!=null)
					red.postRedraw();
				return false;
			}
			boolean bClick=false;
			if(_isScrolling)
			{
				// Applies the final drag position, then flings from it with the last measured
				// velocity.
				scrollTo(_startScrollY+_oldY-y);
				startScroll();
			}
			else
			{
				// Read before stopScroll clears _timer: a tap that stops a running fling does not
				// select.
				bClick=_timer ==null && !_isMovedByX;
				stopScroll();
			}
			_isScrolling=false;

			if(_velocityTracker !=null)
			{
				_velocityTracker.recycle();
				_velocityTracker =null;
			}
			// Selection uses the down position, not where the finger lifted.
			if(bClick)
				hit(_oldX,_oldY);
			_isMovedByX=false;
			WeakReference<IRedraw> rd=_redraw;
			IRedraw red=rd!=null?rd.get():null;
			if(red!=null)
				red.postRedraw();
		}
		return true;

		case MotionEvent.ACTION_POINTER_UP:
		{
			if(!_isSelected)
				return false;

			if(_isScrolling==false)
				return false;
			onSecondaryPointerUp(event);
			break;
		}
		case MotionEvent.ACTION_MOVE:
		{
			if(!_isSelected)
				return false;

			// Follows the tracked pointer; if its id is gone the primary pointer's y is kept.
			int activeIndex=event.findPointerIndex(_activePointerId);
			if(activeIndex>=0)
				y=(int)event.getY(activeIndex);
			int absdy=y-_oldY;
			if(absdy<0)
			{
				absdy=-absdy;
			}	
			// At density 2, _scrollDelta is 3*160/72*2 = 13 px, so a 14 px move starts scrolling
			// and drops the highlight.
			if(absdy> _scrollDelta)
			{
				_isScrolling=true;
				_hitItem=-1;
				if(_timer!=null)
				{
					// The finger takes over a running fling where the fling has left the list.
					stopScroll();
					// Chosen so that _startScrollY+_oldY-y equals the current _scrollY, letting
					// the drag continue from where the fling stopped.
					_startScrollY=_scrollY+y-_oldY;
				}
				WeakReference<IRedraw> rd=_redraw;
				IRedraw red=rd!=null?rd.get():null;
				if(red!=null)
					red.postRedraw();			
			}
			if(_isScrolling)
			{
				// Velocity in pixels per 1000 ms, capped at _maxVelocity.
				_velocityTracker.computeCurrentVelocity(1000,  _maxVelocity);
				_velocity=(int)VelocityTrackerCompat.getYVelocity(
						_velocityTracker, _activePointerId);
				_velocity=-_velocity;
				// Content follows the finger: moving up 30 px from the reference raises _scrollY
				// by 30.
				scrollTo(_startScrollY+_oldY-y);
			}
			else//not scrolling: track horizontal movement
			{
				int absdx=x-_oldX;
				if(absdx<0)
				{
					absdx=-absdx;
				}	
				//a large horizontal move cancels the click
				if(absdx>=_itemHeight)
				{	
					_isMovedByX=true;
				}
			}
		}
		break;		
		case MotionEvent.ACTION_CANCEL:

			// The highlight is cleared even when the gesture was not claimed; a cancel never
			// selects.
			_hitItem=-1;
			WeakReference<IRedraw> rd=_redraw;
			IRedraw red=rd!=null?rd.get():null;
			if(red!=null)
				red.postRedraw();			


			if(!_isSelected)
				return false;

			_isSelected=false;
			_isScrolling=false;
			_isMovedByX=false;

			if(_velocityTracker !=null)
			{
				_velocityTracker.recycle();
				_velocityTracker =null;
			}
			return true;

		default:
			if(_isSelected)
				return true;
			else
				return false;
		}
		if(_isSelected)
			return true;
		return false;
	}

	/**
	 * Returns -1 when nothing is selected or the index no longer fits the visible list.
	 */
	public int getSelectedItemId()
	{
		if(_selectedItem<0)
			return -1;
		if(_selectedItem>=_visibleItems.size())
			return -1;
		MenuItem mi=_visibleItems.get(_selectedItem);
		if(mi==null)
			return -1;
		return mi._id;
	}
	public String getSelectedItemName()
	{
		if(_selectedItem<0)
			return null;
		if(_selectedItem>=_visibleItems.size())
			return null;
		MenuItem mi=_visibleItems.get(_selectedItem);
		if(mi==null)
			return null;
		return mi._name;
	}

	public void clearVisibleSelection()
	{
		_hitItem=-1;
		WeakReference<IRedraw> rd=_redraw;
		IRedraw red=rd!=null?rd.get():null;
		if(red!=null)
			red.postRedraw();			
	}
	private void startTimer()
	{
		// Any running timer is cancelled first, so only one fling worker exists; the daemon timer
		// calls onTimerScroll every 15 ms starting at once.
		stopTimer();
		_timer = new Timer(true);
		TimeScrollWorker tst = new TimeScrollWorker();
		_timer.schedule(tst, 0, 15);
	}
	private void stopTimer() 
	{
		if(_timer==null)
			return;
		_timer.cancel();
		_timer.purge();
		_timer = null;
	}


	class TimeScrollWorker extends TimerTask
	{
		@Override
		public void run() {
			onTimerScroll();
		}
	}
	protected void startScroll()
	{
		// Fling starts at the current offset and is bounded to 0.._maxScrollY.
		_scroller.fling(0, _scrollY,0, _velocity, 0, 0, 0, _maxScrollY);
		startTimer();
	}

	protected void stopScroll()
	{
		stopTimer();
		if (!_scroller.isFinished()) {
			_scroller.forceFinished(true);
		} 
	}
	/**
	 * Runs on the Timer thread: advances the Scroller, applies its position and stops the timer
	 * once the fling ends.
	 */
	protected void onTimerScroll() {
		if (_scroller.isFinished())
		{
			stopScroll();
			return;
		}

		boolean bhas=_scroller.computeScrollOffset();

		scrollTo( _scroller.getCurrY());
		if(!bhas)
		{
			stopScroll();
		}

	}	


	/*NECESARRY FOR MOVED BY TOUCH end*/
	protected void hit(int x,int y)
	{
		if(!_bounds.contains(x, y))
			return;

		// Converts to content coordinates. Example: bounds.top 100, _scrollY 50, touch 130 gives
		// 80; row 0 ends at 40<80, row 1 ends at 80>=80, so row 1. A y exactly on a boundary goes
		// to the upper row; below the last row nothing is chosen.
		y+=_scrollY;
		y-=_bounds.top;

		int size=_visibleItems.size();
		int top=0;
		int max=_bounds.height();

		//walk the items from the top until the touched one is found
		for(int i=0;i<size;i++)
		{
			if((top+_itemHeight)>=y)
			{
				setSelection(i);
				break;
			}
			else
			{
				top+=_itemHeight;
			}
			if(top>(max+_scrollY))//leave
				break;
		}

	}

	/**
	 * Same row mapping as hit, but only sets the highlight and never reports a selection.
	 */
	protected void hitItemOnDown(int x,int y)
	{
		_hitItem=-1;
		if(!_bounds.contains(x, y))
			return;

		y+=_scrollY;
		y-=_bounds.top;

		int size=_visibleItems.size();
		int top=0;
		int max=_bounds.height();

		//walk the items from the top until the touched one is found
		for(int i=0;i<size;i++)
		{
			if((top+_itemHeight)>=y)
			{
				_hitItem=i;
				break;
			}
			else
			{
				top+=_itemHeight;
			}
			if(top>(max+_scrollY))//leave
				break;
		}
	}

	public void setSelection(int position)
	{
		// Without a live callback nothing changes. The index is stored even when out of range; the
		// callback fires only for an existing row, with that row's id.
		try{

			WeakReference<IRedraw> rd=_redraw;
			if(rd==null)
				return;
			IRedraw red=rd.get();
			if(red==null)
				return;
			_selectedItem=position;
			red.postRedraw();	
			MenuItem item=this.getVisibleItem(_selectedItem);
			if(item==null)
				return;
			_hitItem=-1;
			red.onMenuItemSelected(item._id);
		}
		catch(Throwable c)
		{

		}
	}
	/**
	 * Moves _scrollY just enough to bring the selected row inside the bounds; with h 200, rows 40
	 * and row 6 selected, 280>200 gives _scrollY 80. No redraw is posted here.
	 */
	public void makeSelectionVisible()
	{
		try{
			int size=this._visibleItems.size();
			int top=0;
			int h=this._bounds.height();
			for(int i=0;i<size;i++)
			{
				if(_selectedItem==i)
				{
					if(top<this._scrollY)
					{
						this._scrollY=top;
					}
					else if((top+this._itemHeight)>(this._scrollY+h))
					{
						this._scrollY=top+_itemHeight-h;
					}
					break;
				}
				else
				{
					top+=this._itemHeight;
				}
			}
		}
		catch(Throwable c)
		{

		}					
	}

	/**
	 * Empties both lists and the highlight, leaving scroll and selection values as they are.
	 */
	private void clearItems()
	{
		if(_items!=null)
			_items.clear();

		_hitItem=-1;
		if(_visibleItems!=null)
			_visibleItems.clear();


	}

	public boolean isPointInside(int x, int y)
	{
		if(_bounds==null)
			return false;
		// Same rows-only rectangle as the down test.
		loadActualBoundsInTmpRect();
		return (_tmpRect.contains(x,y));
	}

	/**
	 * Rebuilds the visible list in _items order, skipping null and hidden items; selection and
	 * scroll limit are not adjusted here.
	 */
	public void reloadVisibleItems()
	{
		try{
			int size=_items.size();
			_visibleItems.clear();
			for(int i=0;i<size;i++)
			{
				MenuItem item=_items.get(i);
				if(item==null)
					continue;
				if(!item._visible)
					continue;
				_visibleItems.add(item);

			}
		}
		catch(Throwable c)
		{
			c.printStackTrace();
		}
	}
	public void makeItemVisible(int id,boolean visible)
	{
		try{
			// The selected item object is captured before the lists change so its new index can be
			// found; every item with the id is changed, and indexOf gives -1 if the selected one
			// was hidden.
			MenuItem selected=getVisibleItem(_selectedItem);
			int size=_items.size();
			for(int i=0;i<size;i++)
			{
				MenuItem item=_items.get(i);
				if(item==null)
					continue;
				if(item._id!=id)
					continue;
				item._visible=visible;
			}
			reloadVisibleItems();
			// The selection follows its item, and the scroll limit the rows now shown.
			_selectedItem=_visibleItems.indexOf(selected);
			initScroll();
		}
		catch(Throwable c)
		{
			c.printStackTrace();
		}
	}

}
