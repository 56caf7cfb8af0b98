/*
 * Checks the library's entry points under Robolectric: the SDK calls behind the licence check, the
 * scan dialog, the embedded scan view, CameraActivity and ScanLauncher. Because setClientID fails
 * for the test client, each test builds the post-check state itself. preparedSession applies the
 * session settings, registerBackCamera adds a camera to the camera service, and field reads
 * private state by reflection. Frames drawn by Frames go into the session's analyzer, Listener
 * records what reaches the host, and tap and idle dispatch touches and drain the main looper so
 * posted UI work has run before each assertion.
 */
package com.belsarix.barcodescansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The library's hosts as the program joins them. The licence gate stays closed, so each try begins
 * behind it: on a session prepared as the host prepares it, with frames handed to its analyzer.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanHostsTest {

    static final String EAN13 = "4006381333931";

    /**
     * Host callbacks. Its two action texts become the dialog's second and third soft-key labels,
     * which the dialog test checks.
     */
    static class Listener implements BelsarixSDKListener {
        /**
         * scanEan13's loop polls code while the analyzer reports, so code and type are volatile.
         */
        volatile String code, type;
        int action1, action2;

        public void onAction1() { action1++; }
        public void onAction2() { action2++; }
        public void onScanResult(String code, String type) {
            this.code = code;
            this.type = type;
        }
        public String getAction1Text() { return "Scan"; }
        public String getAction2Text() { return "Lines"; }
    }

    static Object field(Object owner, String name) throws Exception {
        // Walks from the runtime class up through its superclasses and returns the first field
        // with that name, opened with setAccessible. It throws NoSuchFieldException only when no
        // class in the chain declares the field.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        throw new NoSuchFieldException(name);
    }

    static void idle() {
        // Runs the main looper's pending tasks, so work posted by views and dialogs is done before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // DOWN and UP share one timestamp and position, so the pair reads as a tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    /** The device's back camera, with a torch, through Robolectric's camera service. */
    public static void registerBackCamera(Context context) {
        // Camera "0" faces back, has a sensor orientation of 90 and a flash for the torch, and its
        // pixel array matches the test frames.
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadowOf(camera).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(camera).set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(Frames.W, Frames.H));
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
    }

    /** A session with the settings that BelsarixSDK.startScan applies after its licence check. */
    static ScanSession preparedSession(Listener listener) {
        ScanSession session = new ScanSession();
        session.setScanTitle("Scan a code");
        session.setCloseLabel("Close");
        // The symbology ids enabled for the host. switchedOffSymbologyIsNotReported relies on id 0
        // covering the EAN-13 frame.
        for (int id : new int[]{0, 1, 3, 4, 6, 5}) session.setSymbology(true, id);
        session.setQrEnabled(false);
        session.setListener(listener);
        return session;
    }

    static void scanEan13(BarcodeAnalyzer analyzer, Listener listener, long millis) throws InterruptedException {
        // prepare applies the camera frame settings to the given engine, and the feed stops once
        // the listener holds a code or the time runs out.
        Frames.feed(Frames.prepare(analyzer), () -> listener.code != null, Frames.bars(Frames.ean13(EAN13), 3), millis);
        analyzer.stopThreads();
    }

    static ScanDialog openDialog(ScanSession session) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The camera is registered before the dialog is created, so the camera service lists it
        // from the start.
        registerBackCamera(activity);
        ScanDialog dialog = new ScanDialog(activity, session);
        dialog.show();
        idle();
        return dialog;
    }

    @Test
    public void unlistedClientOpensNoDialog() {
        BelsarixSDK sdk = new BelsarixSDK();
        // Both the SDK and the embedded view refuse this client, so the licence check stays
        // closed.
        assertFalse(sdk.setClientID("Acme Scanning", "Example City"));
        assertFalse(new BelsarixScanView(Robolectric.buildActivity(Activity.class).setup().get()).setClientID("Acme Scanning", "Example City"));
        sdk.startScan(Robolectric.buildActivity(Activity.class).setup().get(), new Listener());
        idle();
        // With the check closed, startScan shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cameraPermissionIsRequested() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new BelsarixSDK().requestUserCameraPermission(activity);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void dialogShowsTitleCameraViewSoftKeysReportsCodesAndTogglesTheTorch() throws Exception {
        Listener listener = new Listener();
        ScanSession session = preparedSession(listener);
        ScanDialog dialog = openDialog(session);

        // The title text is read from the title view's private field.
        assertEquals("Scan a code", field(dialog.getTitleView(), "title"));
        CustomTextureView view = dialog.getCameraView();
        assertSame(session.getEngine(), view.getAnalyzer());
        // Soft keys in order: index 0 is the close key, and 1 and 2 carry the listener's action
        // texts.
        Object[] keys = (Object[]) field(field(view, "overlay"), "m_segments");
        assertEquals("Close", field(keys[0], "text"));
        assertEquals("Scan", field(keys[1], "text"));
        assertEquals("Lines", field(keys[2], "text"));

        scanEan13(session.getEngine(), listener, 5000);
        assertEquals(EAN13, listener.code);
        assertEquals("EAN13", listener.type);
        // The view also keeps the reported type name for display.
        assertEquals("EAN13", field(view, "resultTypeName"));

        // Two taps on the centre of the torch button's bounds turn the torch on, then off.
        Rect torch = (Rect) field(field(view, "torchButton"), "bounds");
        tap(view, torch.centerX(), torch.centerY());
        assertTrue((Boolean) field(view, "torchOn"));
        tap(view, torch.centerX(), torch.centerY());
        assertFalse((Boolean) field(view, "torchOn"));

        // A tap at the bottom-left corner lands on the close key and dismisses the dialog.
        tap(view, 5, view.getHeight() - 5);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void switchedOffSymbologyIsNotReported() throws Exception {
        Listener listener = new Listener();
        ScanSession session = preparedSession(listener);
        // Switches only id 0 off after preparedSession; the 1.5 s feed covers a case where no code
        // should arrive.
        session.setSymbology(false, 0);
        openDialog(session);
        scanEan13(session.getEngine(), listener, 1500);
        assertNull(listener.code);
    }

    @Test
    public void stopScanDismissesTheDialog() throws Exception {
        BelsarixSDK sdk = new BelsarixSDK();
        ScanDialog dialog = openDialog(preparedSession(new Listener()));
        // startScan stops at the licence check and never stores a dialog, so the test sets
        // BelsarixSDK's private dialog field before calling stopScan.
        Field f = BelsarixSDK.class.getDeclaredField("dialog");
        f.setAccessible(true);
        f.set(sdk, dialog);
        sdk.stopScan();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void embeddedViewIsTheSessionsDisplayReportsCodesAndTurnsTheTorchOnAndOff() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        registerBackCamera(activity);
        BelsarixScanView view = new BelsarixScanView(activity);
        Listener listener = new Listener();
        ScanSession session = preparedSession(listener);
        // startScan's wiring past its licence check
        session.attachActivity(activity);
        session.setViewProvider(view);
        session.initEngine();
        view.display().setSDKListener(listener);
        view.display().attach(activity, session);
        view.display().setAnalyzer(session.getEngine());
        // The view's private engine field is set to the session by reflection, finishing the
        // wiring above.
        Field engine = BelsarixScanView.class.getDeclaredField("engine");
        engine.setAccessible(true);
        engine.set(view, session);
        activity.setContentView(view);
        idle();

        // The session draws into the view's own texture view.
        assertSame(view.texture(), session.getTextureView());
        session.setProductInfo("Product", "Details");
        // Product info set on the session appears in the display's title.
        assertEquals("Product", field(view.display(), "titleText"));
        scanEan13(session.getEngine(), listener, 5000);
        assertEquals(EAN13, listener.code);

        // The camera opens on the registered device once the preview surface exists.
        view.texture().setSurfaceTexture(new SurfaceTexture(false));
        // Tells the controller the surface exists at frame size before openCamera.
        session.getEngineCore().onSurfaceTextureAvailable(view.texture().getSurfaceTexture(), Frames.W, Frames.H);
        session.openCamera();
        CameraPreviewController controller = session.getEngineCore();
        // Opening finishes on other threads, so the test polls for up to 100 × 20 ms = 2 s until
        // captureBuilder is set.
        for (int i = 0; i < 100 && field(controller, "captureBuilder") == null; i++) Thread.sleep(20);
        CaptureRequest.Builder request = (CaptureRequest.Builder) field(controller, "captureBuilder");
        // The torch writes FLASH_MODE into the controller's request builder.
        view.torchOn();
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request.get(CaptureRequest.FLASH_MODE));
        view.torchOff();
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) request.get(CaptureRequest.FLASH_MODE));

        // A restarted preview releases the surface it replaces; closing releases the rest.
        Surface first = (Surface) field(controller, "previewSurface");
        controller.startPreview();
        // Restarting the preview replaces previewSurface, and the old surface must no longer be
        // valid.
        assertFalse(first.isValid());
        Surface second = (Surface) field(controller, "previewSurface");
        ImageReader reader = (ImageReader) field(controller, "imageReader");
        session.stopEngine();
        assertFalse(second.isValid());
        // stopEngine releases both the current surface and the image reader; readerValid is a
        // field of Robolectric's reader shadow.
        assertFalse(((AtomicBoolean) field(Shadow.extract(reader), "readerValid")).get());

        // A camera that reports an error is closed.
        session.openCamera();
        // The device is set asynchronously again and is polled the same way.
        for (int i = 0; i < 100 && field(controller, "cameraDevice") == null; i++) Thread.sleep(20);
        CameraDevice device = (CameraDevice) field(controller, "cameraDevice");
        // Gives the error directly to a new inner CameraStateCallback; once that closes the
        // device, createCaptureRequest throws IllegalStateException.
        controller.new CameraStateCallback().onError(device, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
        try {
            device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            fail("the device is still open");
        } catch (IllegalStateException closed) {
            // closed, as expected
        }
        // Stops the engine so no camera work outlives the test.
        session.stopEngine();
    }

    @Test
    public void cameraActivityAsksPermissionAndValidatesEanPrefixOnceScanningIsOn() throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Start-up asks for the camera permission even though the licence check fails.
        assertFalse(activity.setClientID("Acme Scanning", "Example City"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // the user grants it
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The shadow grants the permission, then the result for request code 100 comes back
        // granted.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        CustomTextureView view = activity.getCameraView();
        BarcodeAnalyzer analyzer = view.getAnalyzer();

        // This host has QR decoding on, unlike preparedSession.
        assertTrue(analyzer.qrEnabled);
        // action 1 is the centre soft key, action 2 (target lines) the right one
        tap(view, view.getWidth() / 2f, view.getHeight() - 5);
        // scanningEnabled is a private flag, read by reflection.
        assertTrue((Boolean) field(activity, "scanningEnabled"));
        tap(view, view.getWidth() - 5, view.getHeight() - 5);
        assertTrue(analyzer.fastScanEnabled);

        // The first code is labelled Valid. The analyzer is prepared once and reused for the
        // second frame.
        Frames.feed(Frames.prepare(analyzer), () -> "Valid".equals(analyzer.getOutlineLabel()), Frames.bars(Frames.ean13(EAN13), 3), 5000);
        assertEquals("Valid", analyzer.getOutlineLabel());
        // A second EAN-13 code turns the label to Fail; each done check returns its feed as soon
        // as its label appears.
        Frames.feed(analyzer, () -> "Fail".equals(analyzer.getOutlineLabel()), Frames.bars(Frames.ean13("5012345678900"), 3), 5000);
        assertEquals("Fail", analyzer.getOutlineLabel());
        analyzer.stopThreads();
    }

    @Test
    public void scanLauncherStartsCameraActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts CameraActivity for a result with request code 7.
        assertTrue(new ScanLauncher().startScan(activity, 7, Intent.FLAG_ACTIVITY_NO_HISTORY, null));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        // The flags argument reaches the intent unchanged, with nothing added.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, started.getFlags());
    }
}
