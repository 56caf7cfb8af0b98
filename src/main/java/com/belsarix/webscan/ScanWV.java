/*
 * A custom view that draws a menu button in its top-right corner and, while open, a menu panel
 * below it, passing touches and menu choices to the hosting StartActivity. init must be called
 * with the activity before use: it stores the activity weakly, makes this view the button's
 * listener and fills the menu. Touches go first to the open menu, then to the button, then to a
 * check that closes the menu on an outside tap. Layout is worked out from the view width whenever
 * the size changes. Showing and hiding only flip _menuVisible and ask for a redraw.
 */
package com.belsarix.webscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class ScanWV extends View implements PushBtn.ButtonListener, Menu.IRedraw {

    /**
     * Built with MENU_BTN as its id, which onClick compares against to toggle the menu.
     */
    protected MenuCircleBtn _menuButton = new MenuCircleBtn(MENU_BTN);
    protected Menu _menu = new Menu(this);
    /**
     * Controls both drawing and touch handling of the menu panel; it is true only between showMenu
     * and hideMenu.
     */
    protected boolean _menuVisible = false;

    /**
     * Held weakly so the view does not keep the activity alive; stays null until init runs, and
     * activity() returns null in that case.
     */
    protected WeakReference<StartActivity> _activity = null;
    /**
     * Scratch rectangles reused by layout so that no new Rect is allocated on each size change.
     */
    protected Rect _drawRect = new Rect();
    protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected Rect _tmpRect = new Rect();


    /**
     * Ids pair each menu label added in loadMenu with its case in onMenuItemSelected.
     */
    public static final int MENU_ABOUT = 102;
    public static final int MENU_MORE = 106;
    public static final int MENU_GOPRO = 110;
    public static final int MENU_URL = 111;
    public static final int MENU_TORCH = 112;

    private static final int MENU_BTN = 1;


    public ScanWV(Context context) {
        super(context);
    }

    public ScanWV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScanWV(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The weak reference must be set before loadMenu runs, because loadMenu reads the activity
     * back through activity() and returns early on null.
     */
    public void init(final StartActivity activity) {
        _tpaint.setColor(Color.WHITE);
        _activity = new WeakReference<StartActivity>(activity);
        _menuButton.setText("Menu");
        _menuButton.setListener(this);
        loadMenu(activity);
    }

    public StartActivity activity(){
        if(_activity == null) return null;
        return _activity.get();
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        _menuButton.draw(canvas);
        // The panel is drawn after the button, so it paints over anything drawn earlier.
        if(_menuVisible) _menu.draw(canvas);

    }

    @Override
    public boolean onTouchEvent(final MotionEvent inEvent) {
        // Order matters: an open menu gets the event first, then the button, and only then can a
        // tap outside the panel close the menu; the first handler that consumes the event ends the
        // chain.
        if(_menuVisible && _menu.handleTouchEvent(inEvent))return true;
        if(_menuButton.handleTouchEvent(inEvent, 0))return true;
        else if(hideMenuIfNeeded(inEvent)) return true;

        return super.onTouchEvent(inEvent);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setMenuBounds();
    }
    protected void setMenuBounds(){
        try{
            getDrawingRect(_drawRect);
            int w = _drawRect.width();

            // Example: width 1000 gives size 100 and margin 25, so the button is 100x100 with its
            // left edge 125 in from the right and its top 25 below the view's top.
            int size = w/10;
            int margin = size/4;
            if(margin < 0)margin = 0;

            // menu button sits in the top-right corner
            int left = _drawRect.right - (size+margin);
            int top = _drawRect.top + margin;

            _tmpRect.set(left, top, left+size, top+size);
            _menuButton.setBounds(_tmpRect);


            // With width 1000 the panel spans from 650 in from the right to 12 in from the right,
            // and from 137 below the top to the bottom of the view, starting just under the
            // button's bottom at 125.
            int menuWidth = (int)(w*0.65f);

            // menu panel opens below the button, down to the bottom edge
            int menuL = _drawRect.right - menuWidth;
            int menuT = _drawRect.top + margin + size+margin/2;
            int menuR = _drawRect.right - margin/2;

            _tmpRect.set(menuL, menuT, menuR,  _drawRect.bottom );
            _menu.setBounds(_tmpRect);

            postInvalidate();
        }
        catch (Throwable e){
        }
    }

    @Override
    public void playClick(int id){

    }

    @Override
    public void onClick(int menuID) {

        // Clicks are ignored before init has supplied an activity and after the activity has been
        // collected.
        if(activity() == null)return;

        // Only the menu button's id toggles the panel; any other id is ignored.
        if(menuID == MENU_BTN){
            try{
                if(_menuVisible)hideMenu();
                else showMenu();
            }
            catch(Throwable e){
            }
        }

    }

    @Override
    public void redraw() {
        postInvalidate();
    }

    public void doredraw(){
        postInvalidate();
    }

    /**
     * Only a down event outside the panel closes the menu and is consumed. Moves, ups and taps
     * inside fall through, and nothing is consumed while the menu is hidden.
     */
    protected boolean hideMenuIfNeeded(final MotionEvent inEvent) {
        if(!_menuVisible) return false;

        if(inEvent.getActionMasked() == MotionEvent.ACTION_DOWN){
            int x = (int)inEvent.getX();
            int y = (int)inEvent.getY();

            if(!_menu.isPointInside(x,y)){
                hideMenu();
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on each opening and resets item visibility, so the unlock item appears only while the
     * activity reports it is not pro. It stays hidden when the activity is gone.
     */
    public void prepareMenu() {
        try{
            if (_menu == null) return;

            _menu.makeItemVisible(MENU_URL, true);
            _menu.makeItemVisible(MENU_TORCH, true);
            _menu.makeItemVisible(MENU_ABOUT, true);

            _menu.makeItemVisible(MENU_MORE, true);

            _menu.makeItemVisible(MENU_GOPRO, false);

            StartActivity a =activity();
            if(a != null && !(a._productInfo._isPro)){
                _menu.makeItemVisible(MENU_GOPRO, true);
            }

        }catch(Throwable e){
            e.printStackTrace();
        }
    }
    /**
     * The list is cleared before the items are added, so a second init does not duplicate them.
     */
    private void loadMenu(final Context inContext) {
        try{
            final StartActivity activity = activity();
            if(activity == null)return;

            _menu.init(activity);
            _menu.clearList();

            _menu.addItem("Unlock the app", MENU_GOPRO);

            _menu.addItem("Set URL", MENU_URL);
            _menu.addItem("Light", MENU_TORCH);

            _menu.addItem("About", MENU_ABOUT);
            _menu.addItem("Belsarix.com", MENU_MORE);

        }catch(Throwable e){
            e.printStackTrace();
        }
    }
    @Override
    public void postRedraw() {
        postInvalidate();
    }

    @Override
    public void onMenuItemSelected(int menuID) {
        try{
            // The panel is closed before the action runs. An id with no matching case only closes
            // the menu.
            hideMenu();
            System.gc();

            switch(menuID){
                case MENU_ABOUT:
                    activity().showAbout();
                    break;
                case MENU_GOPRO:
                    activity().goPro();
                    break;
                case MENU_URL:
                    activity().setURL();
                    break;
                case MENU_TORCH:
                    activity().torch();
                    break;
                case MENU_MORE:
                    activity().gotoBelsarix();
                    break;

            }
        }catch(Throwable e){
            e.printStackTrace();
        }
    }

    public void showMenu() {
        try{
            _menuVisible = true;
            prepareMenu();

            StartActivity a = activity();
            // Runs on every opening for a non-pro activity, matching the condition under which
            // prepareMenu shows the unlock item.
            if (a != null && !(a._productInfo._isPro))
                a.getPrices();

            postInvalidate();
        }
        catch(Throwable e){
        }
    }

    public void hideMenu() {
        try{
            // Only the flag changes; items and bounds stay as they are for the next showMenu.
            _menuVisible = false;

            postInvalidate();
        }
        catch(Throwable e){
        }
    }




}
