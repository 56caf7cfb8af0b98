package com.belsarix.webscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    static StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    static void touch(ScanWV view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(ScanWV view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    static void openMenu(ScanWV overlay) {
        Rect button = overlay._menuButton._rect;
        tap(overlay, button.centerX(), button.centerY());
    }

    @Test
    public void startsWithWebViewAndMenuOverlay() {
        StartActivity activity = start();
        assertNotNull(activity.findViewById(R.id.webview));
        ScanWV overlay = activity.findViewById(R.id.scanwv);
        assertTrue(overlay._menuButton._rect.width() > 0);
        assertFalse(overlay._menuVisible);
    }

    @Test
    public void menuOpensOnItsButtonListsItemsAndClosesOnOutsideTouch() {
        ScanWV overlay = start().findViewById(R.id.scanwv);
        openMenu(overlay);
        assertTrue(overlay._menuVisible);

        String[] expected = {"Unlock the app", "Set URL", "Light", "About", "Belsarix.com"};
        assertEquals(expected.length, overlay._menu.getVisibleItemsCount());
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], overlay._menu.getVisibleItem(i)._name);

        touch(overlay, MotionEvent.ACTION_DOWN, 5, overlay.getHeight() - 5);
        assertFalse(overlay._menuVisible);
    }
}
