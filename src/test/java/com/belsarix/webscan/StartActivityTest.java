/*
 * Drives the WebScan StartActivity under Robolectric through its menu overlay, ScanWV. touch
 * builds MotionEvents and dispatches them to the overlay, and select opens the menu, taps the row
 * whose visible item has the given name, and idles the main looper so dialogs, toasts and page
 * loads have run. Tests then read package-visible state directly: the menu's items and scroll
 * position, the torch flag, product info, and the last URL the web view's shadow loaded.
 */
package com.belsarix.webscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.EditText;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    static StartActivity start() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    static void touch(ScanWV view, int action, float x, float y) {
        touch(view, 0, action, x, y);
    }

    /** A touch some milliseconds after now, as the events of a quick gesture come. */
    static void touch(ScanWV view, long later, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time is now and the event time now + later, so events with growing offsets read
        // as a gesture that took that long.
        MotionEvent e = MotionEvent.obtain(now, now + later, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(ScanWV view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    static void openMenu(ScanWV overlay) {
        // Taps the centre of the menu button's rectangle.
        Rect button = overlay._menuButton._rect;
        tap(overlay, button.centerX(), button.centerY());
    }

    /** Opens the menu and taps the named item's row. */
    static void select(ScanWV overlay, String name) {
        openMenu(overlay);
        Menu menu = overlay._menu;
        // Row i's centre is top + i·itemHeight + itemHeight / 2; with 40-pixel rows, row 2 is
        // tapped 100 pixels below the top. A name with no visible row taps nothing and leaves the
        // menu open.
        for (int i = 0; i < menu.getVisibleItemsCount(); i++)
            if (menu.getVisibleItem(i)._name.equals(name))
                tap(overlay, menu._bounds.centerX(), menu._bounds.top + i * menu._itemHeight + menu._itemHeight / 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastUrl(StartActivity activity) {
        // The last URL the web view's shadow recorded loading.
        return shadowOf(activity._webView).getLastLoadedUrl();
    }

    @Test
    public void startsWithWebViewAndMenuOverlay() {
        StartActivity activity = start();
        assertNotNull(activity.findViewById(R.id.webview));
        assertNotNull(activity.findViewById(R.id.scanview));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ScanWV overlay = activity.findViewById(R.id.scanwv);
        // A positive width shows the menu button has been laid out.
        assertTrue(overlay._menuButton._rect.width() > 0);
        assertFalse(overlay._menuVisible);
    }

    @Test
    public void menuOpensOnItsButtonListsItemsAndClosesOnOutsideTouch() {
        ScanWV overlay = start().findViewById(R.id.scanwv);
        openMenu(overlay);
        assertTrue(overlay._menuVisible);

        // Visible items in order; the unlock item comes first while the app is unpaid.
        String[] expected = {"Unlock the app", "Set URL", "Light", "About", "Belsarix.com"};
        assertEquals(expected.length, overlay._menu.getVisibleItemsCount());
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], overlay._menu.getVisibleItem(i)._name);

        // A DOWN alone at the bottom-left corner, outside the menu, closes it.
        touch(overlay, MotionEvent.ACTION_DOWN, 5, overlay.getHeight() - 5);
        assertFalse(overlay._menuVisible);
    }

    @Test
    public void setUrlThenAScannedCodeOpensTheUrlWithTheCode() {
        StartActivity activity = start();
        select(activity._scanWV, "Set URL");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        // The URL dialog's edit field starts with DEFAULT_URL.
        assertEquals(StartActivity.DEFAULT_URL, field.getText().toString());
        field.setText("https://example.org/find?ean=");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog loads the new URL at once.
        assertEquals("https://example.org/find?ean=", lastUrl(activity));

        // The scanned code is appended to the set URL, and the result is loaded.
        activity.onScanResult("4006381333931", "EAN13");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org/find?ean=4006381333931", lastUrl(activity));
    }

    @Test
    public void lightSwitchesTheTorchInTurn() {
        StartActivity activity = start();
        // Each selection of Light flips _torchOn.
        select(activity._scanWV, "Light");
        assertTrue(activity._torchOn);
        select(activity._scanWV, "Light");
        assertFalse(activity._torchOn);
    }

    @Test
    public void aboutShowsTheAppAndItsVersion() {
        StartActivity activity = start();
        select(activity._scanWV, "About");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is the app name and version on two lines.
        assertEquals("Belsarix WebScan\nVersion 1.0", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void belsarixOpensTheMakersPage() {
        StartActivity activity = start();
        select(activity._scanWV, "Belsarix.com");
        assertEquals(StartActivity.BELSARIX_URL, lastUrl(activity));
    }

    @Test
    public void unlockFailsUnpaidAndHidesOnceBought() {
        StartActivity activity = start();
        select(activity._scanWV, "Unlock the app");
        // Without a purchase, billing fails: no pro flag, no price, and a toast says so.
        assertFalse(activity._productInfo._isPro);
        assertNull(activity._productInfo._price);
        assertEquals("The purchase could not be completed.", ShadowToast.getTextOfLatestToast());

        // Marks the unlock product bought, so selecting Unlock again succeeds.
        activity._billing.markPurchased(StartActivity.UNLOCK_PRODUCT);
        select(activity._scanWV, "Unlock the app");
        assertTrue(activity._productInfo._isPro);
        openMenu(activity._scanWV);
        // Once pro, the unlock item is hidden, leaving four items headed by Set URL.
        assertEquals(4, activity._scanWV._menu.getVisibleItemsCount());
        assertEquals("Set URL", activity._scanWV._menu.getVisibleItem(0)._name);
    }

    @Test
    @Config(qualifiers = "w320dp-h160dp")
    public void aMenuTallerThanTheScreenScrollsWithADrag() throws Exception {
        // A 320×160 dp screen is too short for all five rows, so the menu scrolls.
        ScanWV overlay = start().findViewById(R.id.scanwv);
        openMenu(overlay);
        Rect menu = overlay._menu._bounds;
        touch(overlay, MotionEvent.ACTION_DOWN, menu.centerX(), menu.bottom - 5);
        // An upward drag of 40 pixels from near the menu bottom scrolls by exactly 40.
        touch(overlay, MotionEvent.ACTION_MOVE, menu.centerX(), menu.bottom - 45);
        assertEquals(40, overlay._menu._scrollY);
        touch(overlay, MotionEvent.ACTION_UP, menu.centerX(), menu.bottom - 45);
        // Lifting after a drag leaves the menu open instead of counting as a tap.
        assertTrue(overlay._menuVisible);

        // A quick drag leaves a fling running; a new drag takes the list over from it.
        int x = menu.centerX(), y = menu.bottom - 5;
        // Twenty pixels in 20 ms is a fast drag that starts a fling.
        touch(overlay, 0, MotionEvent.ACTION_DOWN, x, y);
        touch(overlay, 10, MotionEvent.ACTION_MOVE, x, y - 10);
        touch(overlay, 20, MotionEvent.ACTION_UP, x, y - 20);
        int flung = overlay._menu._scrollY;
        // The new DOWN stops the fling. Only the 15 pixels between the two moves count, and the 60
        // ms pause shows the fling adds nothing more.
        touch(overlay, MotionEvent.ACTION_DOWN, x, y);
        touch(overlay, MotionEvent.ACTION_MOVE, x, y - 10);
        touch(overlay, MotionEvent.ACTION_MOVE, x, y - 25);
        Thread.sleep(60);
        assertEquals(flung + 15, overlay._menu._scrollY);
        touch(overlay, MotionEvent.ACTION_CANCEL, x, y - 25);

        // The list ends at its last row, one row sooner once an item is hidden.
        touch(overlay, MotionEvent.ACTION_DOWN, x, y);
        // A 200-pixel drag runs to the end of the list, and end records that limit.
        touch(overlay, MotionEvent.ACTION_MOVE, x, y - 200);
        int end = overlay._menu._scrollY;
        touch(overlay, MotionEvent.ACTION_CANCEL, x, y - 200);
        // Hiding the unlock row lowers the limit by one row height.
        overlay._menu.makeItemVisible(ScanWV.MENU_GOPRO, false);
        touch(overlay, MotionEvent.ACTION_DOWN, x, y);
        touch(overlay, MotionEvent.ACTION_MOVE, x, y - 200);
        assertEquals(end - overlay._menu._itemHeight, overlay._menu._scrollY);
        touch(overlay, MotionEvent.ACTION_CANCEL, x, y - 200);

        // Touches go on when the host the menu redraws through is gone.
        overlay._menu._redraw = new java.lang.ref.WeakReference<>(null);
        // With the redraw reference empty, the menu must still track the drag: moving down 40 from
        // the limit scrolls back by 40.
        touch(overlay, MotionEvent.ACTION_DOWN, x, y - 40);
        touch(overlay, MotionEvent.ACTION_MOVE, x, y);
        assertEquals(end - overlay._menu._itemHeight - 40, overlay._menu._scrollY);
        touch(overlay, MotionEvent.ACTION_CANCEL, x, y);
    }
}
