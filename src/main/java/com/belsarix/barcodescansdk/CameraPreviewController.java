/*
 * Finds the rear camera when attach is called, picks a frame size and pixel format, then opens the
 * camera through Camera2 on a background handler thread and streams each frame both to the host's
 * TextureView and to an ImageReader. The calls run in a fixed chain: attach sets cameraId and
 * previewSize, startCamera creates the reader and opens the device, onOpened calls startPreview,
 * and onConfigured sets the focus mode and zoom, which sends the first repeating request. Each
 * frame copied from the reader goes through processFrame, which runs the locator, corrects
 * exposure and submits hits to the decoder. Capture results and processFrame share focusLocked,
 * focusPending and frameCounter to pace the manual focus sweep.
 */
package com.belsarix.barcodescansdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * Controller of the camera, performs auto focus and processes camera preview frames.
 */
public class CameraPreviewController implements TextureView.SurfaceTextureListener {

    /**
     * Held weakly so the controller does not keep the ScanSession alive; getHost returns null
     * before attach or once the host has been collected.
     */
    protected WeakReference<ScanSession> hostRef = null;

    // Id of the rear camera used for barcode scanning.
    protected String cameraId = null; // rear

    // Width and height of the preview frame, to which barcode codes are located.
    protected Size previewSize = new Size(0, 0);

    // Cached camera device used for capturing preview frames.
    protected CameraDevice cameraDevice = null;

    // Camera hardware orientation in degrees (valid values are: 0, 90, 180 and 270)
    protected int sensorOrientation = 0; // landscape; 90 - portrait

    // These two are used to process camera callbacks on background thread.
    private Handler cameraHandler = null;
    /**
     * Created by startBackgroundThread and set back to null by stopBackgroundThread, so it exists
     * only between startCamera and closeCamera.
     */
    private HandlerThread cameraThread = null;

    // Capture requests and session used to request preview frames from the camera.
    private CaptureRequest.Builder captureBuilder = null;
    /**
     * Assigned only in onConfigured; updateRepeatingRequest sends every request change through it.
     */
    private CameraCaptureSession captureSession = null;

    // True when Android system notified our TextureView that it created OpenGL surface used for frame preview.
    private boolean surfaceReady = false;

    /**
     * Set when startPreview runs before the texture surface exists; onSurfaceTextureAvailable
     * consumes it and starts the preview then.
     */
    private boolean pendingStart = false;

    // Camera frames obtain via this ImageReader.
    private ImageReader imageReader = null;
    // Preview target of the capture session; released when a new one replaces it and on close.
    private Surface previewSurface = null;
    // Frame source buffer currently being processed.
    private ByteBuffer frameBuffer = null;

    // Called when auto focus state changes (we need to wait until refocus completes).
    private CaptureResultCallback captureCallback = new CaptureResultCallback();

    // Decoder of barcodes (core functionality of barcode reader)
    private BarcodeAnalyzer decoder = new BarcodeAnalyzer();

    // Barcode locator (core functionality of barcode reader)
    private BarcodeLocator frameProcessor = new BarcodeLocator();

    /**
     * True when the camera reports the manual sensor capability; forced false by the device
     * workaround or QR mode, and it selects both the AF mode in onConfigured and whether capture
     * results drive refocus.
     */
    private boolean manualFocus = false;
    /**
     * Replaced in attach by the camera's minimum focus distance when manual sensor control is
     * supported.
     */
    private float minFocusDistance = 10;
    /**
     * Its currentValue is the lens distance written into requests and passed to the decoder with
     * each located frame.
     */
    private ValueSweeper focusController = new ValueSweeper();

    /**
     * Counts processed frames and serves as the clock for focus pacing; it wraps to 0 past
     * 1,000,000 together with lastAdjustTime and lastFocusTime.
     */
    private long frameCounter = 0;
    /**
     * Frame count at the last refocus step; compared with focusDelay in the capture callback.
     */
    private long lastAdjustTime = 0;
    /**
     * Frame count at the last sweep retarget; refocus retargets only after more than 31 frames
     * since this value.
     */
    private long lastFocusTime = 0;
    /**
     * Minimum number of frames between refocus steps: 1 after a failed frame, 4 after a successful
     * one.
     */
    private long focusDelay = 3;
    /**
     * Set by processFrame after a frame is analysed with the lens locked; the capture callback
     * refocuses only while it is true.
     */
    private boolean focusPending = false;
    /**
     * True while the lens is stationary, or always under continuous autofocus; processFrame passes
     * it to the locator and touches focus state only when it is true.
     */
    private boolean focusLocked = false;

    /**
     * Refreshed from the camera's maximum digital zoom on each setZoom call and used as the upper
     * clamp.
     */
    private float maxZoom = 1.0f;
    /**
     * Reused for every crop request so setZoom allocates no new Rect.
     */
    private Rect cropRegion = new Rect();
    /**
     * Read in attach from FLASH_INFO_AVAILABLE; setFlash does nothing while it is false.
     */
    public boolean flashSupported = false;
    /**
     * Chosen by chooseOutputSize and used for both the ImageReader and decoder.configure, so the
     * reader and decoder always agree.
     */
    private int imageFormat = ImageFormat.YUV_420_888;

    /**
     * Its range is read in attach only with manual sensor control; processFrame adjusts exposure
     * only when it reports support.
     */
    private ExposureController exposureController = new ExposureController();

    /**
     * Chooses the size that best fits our barcode analyzer.
     */

    private Size chooseOutputSize(CameraCharacteristics characteristics) {
        StreamConfigurationMap map;
        map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Without a stream map the current previewSize, which is the sensor pixel array size from
        // attach, is kept.
        if(map == null) {
            return previewSize;
        }

        // YV12 replaces YUV_420_888 only where the camera lists it: below Android M on any device,
        // from M on only when DeviceCompat.isMako.
        imageFormat = ImageFormat.YUV_420_888;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(DeviceCompat.isMako) {
                if(map.isOutputSupportedFor(ImageFormat.YV12)) {
                    imageFormat = ImageFormat.YV12;
                }
            }
        }else {
            if(map.isOutputSupportedFor(ImageFormat.YV12)) {
                imageFormat = ImageFormat.YV12;
            }
        }

        // Null means the camera lists no sizes for the chosen format, so the size from attach is
        // kept.
        Size[] outputSizes = map.getOutputSizes(imageFormat);
        if(outputSizes == null) {
            reportError("Camera not supported format " + imageFormat);
            return previewSize;
        }

        int size = outputSizes.length;

        // Widths above 3000 are skipped, so any accepted delta is at most 500 and always beats
        // this start value; the size with the smallest excess over 2500 wins.
        int targetDelta = 1000;

        int maxWidth = 0;

        Size targetSize = null, sizeLargest = null;
        // Example with sizes 4000x3000, 2592x1944 and 1920x1080: 4000 is skipped, 2592 gives delta
        // 92 and is returned; with only 1920x1080 and 1280x720 none exceeds 2500 and the largest,
        // 1920x1080, is returned.
        for (int i = 0; i < size; i++) {
            Size s = outputSizes[i];
            int width  = s.getWidth();
            int height = s.getHeight();
            // Square sizes are skipped in this first pass.
            if(width == height) {
                continue;
            }

            // The longer side is compared, so a size listed in portrait ranks the same as its
            // landscape twin.
            if(width < height) {
                width = height;
            }

            if (width > 3000) {
                continue;
            }

            if (width > 2500) {
                int delta = width - 2500;
                if (delta < targetDelta) {
                    targetSize  = s;
                    targetDelta = delta;
                }
            }

            if (width > maxWidth) {
                maxWidth = width;
                sizeLargest = s;
            }
        }

        // No size between 2501 and 3000, so the largest long side up to 3000 is used.
        if(targetSize == null) {
            targetSize = sizeLargest;
        }
        if (targetSize != null) {
            return targetSize;
        }else {
            // Reached only when the first pass found no non-square size with a long side up to
            // 3000; the same selection runs again with square sizes allowed.
            targetDelta = 1000;
            maxWidth = 0;
            targetSize = null;
            sizeLargest = null;
            for (int i = 0; i < size; i++) {
                Size s = outputSizes[i];
                int width = s.getWidth();
                int height = s.getHeight();
                if (width < height) {
                    width = height;
                }

                if (width > 3000) {
                    continue;
                }

                if (width > 2500) {
                    int delta = width - 2500;
                    if (delta < targetDelta) {
                        targetSize = s;
                        targetDelta = delta;
                    }
                }

                if (width > maxWidth) {
                    maxWidth = width;
                    sizeLargest = s;
                }
            }

            if(targetSize == null) {
                targetSize = sizeLargest;
            }

            // Every size was longer than 3000, so previewSize stays unchanged.
            if(targetSize == null) {
                return previewSize;
            }
        }
        return targetSize;
    }

    /**
     * Transforms the frame so that it's displayed correctly in the preview texture view.
     */
    private void applyTransform(TextureView textureView) {
        if (null == textureView) {
            return;
        }

        try {
            Context context = textureView.getContext();
            if(context == null) {
                return;
            }
            // Display rotation as a Surface.ROTATION_ constant from 0 to 3.
            int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            Matrix matrix = new Matrix();

            if(rotation == 0) {
                textureView.setTransform(null);
            }

            float viewWidth  = textureView.getWidth(),
                  viewHeight = textureView.getHeight();

            float previewHeight = previewSize.getHeight(),
                  previewWidth  = previewSize.getWidth();

            // Stops before a zero size can reach the scale division or the rect mapping.
            if(viewWidth <= 0 || viewHeight <= 0 || previewHeight <= 0 || previewWidth <= 0) {
                return;
            }

            RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
            RectF textureRect;
            // At sensor orientation 90 or 270 the buffer dimensions are swapped so the texture
            // rect lines up with a portrait view.
            if (sensorOrientation == 0 || sensorOrientation == 180) {
                textureRect = new RectF(0, 0, previewWidth, previewHeight);
            } else {
                textureRect = new RectF(0, 0, previewHeight, previewWidth);
            }

            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();

            float textureCenterX = textureRect.centerX();
            float textureCenterY = textureRect.centerY();

            // For landscape rotations the view is mapped onto a centred texture rect, scaled and
            // rotated by 90*(rotation-2): ROTATION_90 gives -90 degrees and ROTATION_270 gives 90.
            if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {

                textureRect.offset(centerX - textureCenterX, centerY - textureCenterY);
                matrix.setRectToRect(viewRect, textureRect, Matrix.ScaleToFit.FILL);

                // The larger ratio makes the preview cover the view and crop the overflow; a
                // 1920x1080 view with a 2592x1944 preview gives max(0.556, 0.741) = 0.741.
                float scale = Math.max(
                        viewHeight / previewHeight,
                        viewWidth / previewWidth);

                matrix.postScale(scale, scale, centerX, centerY);
                matrix.postRotate(90 * (rotation - 2), centerX, centerY);
            } else if (Surface.ROTATION_180 == rotation) {
                matrix.postRotate(180, centerX, centerY);
            }
            textureView.setTransform(matrix);
        }catch(Throwable e) {

        }
    }

    /**
     * Returns true if camera supports manual sensor control.
     */
    private boolean supportsManualSensor(CameraCharacteristics characteristics) {
        int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        // Missing capability data counts as no manual sensor support.
        if(capabilities == null) {
            return false;
        }
        for (int capability : capabilities) {
            if (capability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the camera.
     */
    private void openCamera2() {
        try {
            // Needs cameraHandler from startBackgroundThread; the result arrives asynchronously in
            // CameraStateCallback on that thread.
            getHost().getCameraManager().openCamera(cameraId, new CameraStateCallback(), cameraHandler);
        }catch(SecurityException e) {
            // A missing camera permission surfaces as SecurityException and is shown to the user
            // as a toast.
            reportError("No permission to use the camera");
            e.printStackTrace();
        }catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Processes available frame looking for the barcodes.
     */
    protected void processFrame() {
        // frameBuffer is set only by the image listener while an Image is held, so calls from
        // elsewhere do nothing.
        if(frameBuffer == null) {
            return;
        }

        // Copies the remaining plane bytes into a new array, so the decoder can keep the frame
        // after the Image is closed; the copy advances the buffer position.
        byte[] frame = new byte[frameBuffer.remaining()];
        frameBuffer.get(frame);

        // The locator is told whether the lens is settled; a true result sends the frame on to the
        // decoder.
        boolean result = frameProcessor.locate(frame, focusLocked);

        // While the lens is settled, a detection bounces the focus sweep, and focusPending lets
        // the next stationary capture result step the focus.
        if(focusLocked) {
            if (frameProcessor.detected) {
                focusController.bounce();
            }
            focusPending = true;
        }

        // When the locator's brightness sum falls outside the controller's range, exposure is
        // changed and the request is re-sent at once.
        if(exposureController.supported) {
            if (exposureController.isOutOfRange(frameProcessor.brightSum)) {
                exposureController.adjust(frameProcessor.brightSum, captureBuilder);
                updateRepeatingRequest();
            }
        }

        if(result) { // succeeded
            // A hit with a settled lens slows the sweep to a 4-frame delay so focus stays near the
            // value that worked.
            if(focusLocked) {
                setSlowFocusDelay();
            }

            // The frame goes with the locator's phase, step and contrast results and the current
            // lens distance, all taken from this same frame.
            decoder.submitAnalyzeFrame(
                    frame,
                    frameProcessor.foundBySecondary,
                    frameProcessor.columnPhase, frameProcessor.rowPhase,
                    frameProcessor.columnStep, frameProcessor.rowStep,
                    focusController.currentValue,
                    frameProcessor.highContrast
            );

            if(decoder.traceEnabled || decoder.qrEnabled) {
                decoder.updateTracker();
            }
        }else { // failed
            // A miss with a settled lens drops the delay to 1 frame so the sweep moves on quickly.
            if(focusLocked) {
                resetFocusDelay();
                if(decoder.traceEnabled || decoder.qrEnabled) {
                    decoder.updateTracker();
                }
            }
        }

        frameCounter++;

        // All three counters reset together so the frame differences used for pacing stay valid
        // after the wrap.
        if(frameCounter > 1000000) {
            frameCounter = 0;
            this.lastAdjustTime = 0;
            this.lastFocusTime = 0;
        }
    }

    /**
     * Sets limit for camera focus.
     */
    protected void setFocusLimit(float focusLimit) {
        // Starts a transition of the focus sweep toward the limit; refocus then reads the
        // resulting distances.
        focusController.startTransition(focusLimit);
    }

    /**
     * Attaches view controller to the UI created by the host layout.
     */
    public void attach(ScanSession host) {
        try {
            // Must be set before getHost is used further down in this method.
            hostRef = new WeakReference<>(host);
            float lensFocus = host.lensFocus;
            // Surface availability arrives through onSurfaceTextureAvailable, which can complete a
            // deferred startPreview.
            host.getTextureView().setSurfaceTextureListener(this);

            CameraManager manager = getHost().getCameraManager();
            String[] cameras = manager.getCameraIdList();
            // The first back-facing camera wins because of the break; a failure while reading one
            // camera skips only that camera.
            for (String id : cameras) {
                if (id == null) {
                    continue;
                }

                try {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    Integer cameraLensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    // The Integer is unboxed for the comparison, so a camera with no LENS_FACING
                    // value throws and is skipped by the inner catch.
                    if (cameraLensFacing == CameraMetadata.LENS_FACING_BACK) {
                        cameraId = id;
                        // The pixel array size is the fallback chooseOutputSize returns when no
                        // usable output size is found.
                        previewSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
                        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                        previewSize = chooseOutputSize(characteristics);

                        manualFocus = supportsManualSensor(characteristics);

                        flashSupported = false;
                        Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        if (available != null) {
                            flashSupported = available;
                        }

                        // Starts locked so the first frames get focus bookkeeping before any
                        // capture result arrives.
                        focusLocked = true;

                        // Exposure range, minimum focus distance and the sweep are set up only
                        // with manual sensor control; a positive lensFocus from the host starts a
                        // slow transition toward it.
                        if (manualFocus) {
                            exposureController.readRange(characteristics);
                            minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                            focusController.reset(minFocusDistance);

                            if (lensFocus > 0) {
                                focusController.startSlowTransition(lensFocus);
                            }
                        }
                        // Runs after the setup above, so on affected devices the sweep is
                        // initialised but continuous autofocus is used.
                        if(DeviceCompat.needsWorkaround()) {
                            manualFocus = false;
                        }
                        break;
                    }
                }catch(Throwable e) {
                    e.printStackTrace();
                }
            }

        }catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows (sends to the host Activity) error message.
     */
    protected void reportError(String message) {
        ScanSession host = getHost();
        // Without a host the message is dropped.
        if(host == null) {
            return;
        }
        host.showToast(message);
    }

    /**
     * Sets both flash on (when set to true) and off (when set to false).
     */
    public void setFlash(boolean flash) {
        if(!flashSupported) {
            return;
        }
        try {
            // Torch mode keeps the flash lit across preview frames; the change takes effect
            // through the repeating request.
            if(flash) {
                captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }else {
                captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
            // captureBuilder exists only after startPreview; before that the call fails inside the
            // try and is only logged.
            updateRepeatingRequest();
        }catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests camera to refocus lens.
     */
    protected void refocus() {
        boolean retarget = false;

        // Retargets at most once every 32 frames: with lastFocusTime 100 the first retarget comes
        // at frame 132.
        if(this.frameCounter - this.lastFocusTime > 31) {
            lastFocusTime = this.frameCounter;
            retarget = true;
        }

        float distance = focusController.advance(retarget);

        // With AF off in manual mode the lens follows this distance on the next repeating request.
        captureBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);
        updateRepeatingRequest();
    }

    /**
     * Requests camera to set lens focus value.
     */
    protected void setFocusTarget(float focusTarget) {
        // Holds the sweep at the target; the lens moves there on later refocus calls.
        focusController.startHold(focusTarget);
    }

    /**
     * Starts preview of the camera. View must be created. Preview size is chosen in attach function as an optimal for our barcode analyzer.
     */
    protected void startPreview() {
        try {
            ScanSession host = getHost();
            if (host == null) {
                return;
            }

            TextureView previewView = host.getTextureView();
            // Covers a surface created before this controller registered as listener.
            if (previewView.isAvailable()) {
                surfaceReady = true;
            }

            if (!surfaceReady) {
                // start the preview once the surface becomes available.
                this.pendingStart = true;
                return;
            }

            // Any previous session is closed before a new one is built on the fresh surface.
            if(captureSession != null) {
                captureSession.close();
                captureSession = null;
            }

            SurfaceTexture previewTexture = previewView.getSurfaceTexture();
            if(previewTexture == null) {
                return;
            }

            // The preview buffer is sized to previewSize, which is also the ImageReader size.
            previewTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            applyTransform(previewView);

            // The Surface from the previous call is released before it is replaced.
            if (previewSurface != null) {
                previewSurface.release();
            }
            previewSurface = new Surface(previewTexture);

            // The builder targets both the preview and the reader, and the session must list every
            // target surface.
            captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            captureBuilder.addTarget(previewSurface);

            captureBuilder.addTarget(imageReader.getSurface());

            List<Surface> surfaces = new LinkedList<>();
            surfaces.add(imageReader.getSurface());
            surfaces.add(previewSurface);

            // A null handler delivers session callbacks on the calling thread's looper;
            // captureSession is set only when onConfigured runs.
            cameraDevice.createCaptureSession(surfaces, new SessionStateCallback(), null);
        }catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Zooms camera image in/out.
     */
    public void setZoom(float zoom) {
        try {
            CameraManager manager = getHost().getCameraManager();
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // The requested zoom is clamped to the camera's maximum digital zoom.
            if(zoom > maxZoom) {
                zoom = maxZoom;
            }

            float maxW = rect.width(),
                  maxH = rect.height();

            // Builds a centred crop of the active array shrunk by 1/zoom, with offsets rounded
            // down to a multiple of 4; 4000x3000 at zoom 1.2 gives dx 333 to 332 and dy 250 to
            // 248, so crop (332, 248, 3668, 2752).
            int minW = (int) (maxW / zoom),
                minH = (int) (maxH / zoom),
                dx = (int) ((maxW - minW) / 2.0f),
                dy = (int) ((maxH - minH) / 2.0f),
                dxa = dx & 3,
                dya = dy & 3;

            dx = dx - dxa;
            dy = dy - dya;

            cropRegion.set(dx, dy, (int) maxW - dx, (int) maxH - dy);
            captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);

            // The focus sweep gets the zoom factor in use.
            focusController.setScale(zoom);

            // Called from onConfigured, this is the first repeating request and starts the frame
            // flow.
            updateRepeatingRequest();
        }catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Teleports auto focus to "reset" state.
     */
    protected void resetFocusDelay() {
        // Fastest pacing: a refocus step may follow after one frame.
        focusDelay = 1;
        focusController.recomputeSpeed();
    }

    public BarcodeAnalyzer getDecoder() {
        return decoder;
    }

    /**
     * Returns current preview height.
     */
    protected int getPreviewHeight() {
        // The decoder's image height wins once it is positive; otherwise the chosen preview size
        // is used.
        if(previewSize == null) {
            return 0;
        }

        if(this.decoder != null) {
            if (decoder.imageHeight > 0) {
                return decoder.imageHeight;
            }
        }

        return previewSize.getHeight();
    }

    /**
     * Returns current preview width.
     */
    protected int getPreviewWidth() {
        // The decoder's image width wins once it is positive; otherwise the chosen preview size is
        // used.
        if(previewSize == null) {
            return 0;
        }

        if(this.decoder != null) {
            if (decoder.imageWidth > 0) {
                return decoder.imageWidth;
            }
        }

        return previewSize.getWidth();
    }

    /**
     * Resizes the texture buffer and reapplies the display transform without rebuilding the
     * capture session.
     */
    protected void updatePreviewSize() {
        try {
            ScanSession host = getHost();
            if (host == null) {
                return;
            }

            TextureView previewView = host.getTextureView();

            SurfaceTexture previewTexture = previewView.getSurfaceTexture();
            if(previewTexture == null) {
                return;
            }

            previewTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            applyTransform(previewView);
        }catch(Throwable e) {
            e.printStackTrace();
        }
    }

    // Returns anchor class (and owner of controller)
    protected ScanSession getHost() {
        // Null before attach, or once the host has been collected.
        if(hostRef == null) {
            return null;
        }

        return hostRef.get();
    }

    /**
     * Start "sloppy" refocus.
     */
    protected void setSlowFocusDelay() {
        // Slower pacing after a hit: a refocus step waits more than 4 frames.
        focusDelay = 4;
        focusController.recomputeSlowSpeed();
    }

    /**
     * Opens camera and creates image reader that is used to obtain frame bytes.
     */
    public void startCamera() {
        try {
            // Does nothing unless attach found a rear camera.
            if (cameraId == null) {
                return;
            }

            // In QR mode, manual focus is turned off and continuous autofocus is used
            // instead.
            if (decoder.qrEnabled) {
                manualFocus = false;
            }

            // The thread must exist first because the reader listener and openCamera2 both use
            // cameraHandler.
            startBackgroundThread();

            // Holds at most two images; the listener takes only the latest, so older frames are
            // dropped when processing falls behind.
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), imageFormat, 2 /*max images*/);
            imageReader.setOnImageAvailableListener(new ImageAvailableListener(), cameraHandler);

            // The decoder is configured with the same format, size and orientation as the reader.
            decoder.configure(imageFormat, previewSize.getWidth(), previewSize.getHeight(), sensorOrientation);

            openCamera2();
        }catch(Throwable e) {
            e.printStackTrace();
        }
    }

    protected void startBackgroundThread() {
        try {
            // Any earlier thread is stopped first so repeated starts leave only one camera thread
            // running.
            stopBackgroundThread();
            cameraThread = new HandlerThread("CameraThread");
            cameraThread.start();

            cameraHandler = new Handler(cameraThread.getLooper());
        }catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops camera and closes all resources allocated with it.
     */
    public void closeCamera() {
        try {
            if(decoder != null) {
                // Decoder threads stop first, then the session, device, reader and surface, and
                // the handler thread last.
                decoder.stopThreads();
            }
            if(captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            // Cleared so the next startPreview checks the view's availability again.
            surfaceReady = false;
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            if (previewSurface != null) {
                previewSurface.release();
                previewSurface = null;
            }
            stopBackgroundThread();
        } catch (Throwable e) {
            // nothing to do, we are closing it anyways
        }
    }

    protected void stopBackgroundThread() {
        if(cameraThread == null) {
            return;
        }
        try {
            // quitSafely lets messages already due run before the looper exits; both fields are
            // cleared either way.
            cameraThread.quitSafely();
        }catch(Throwable e) { }
        cameraThread = null;
        cameraHandler = null;
    }

    protected void updateRepeatingRequest() {
        // Skipped without an open device; before onConfigured the call fails inside the try and is
        // only logged.
        if (null == cameraDevice) {
            return;
        }
        try {
            // Capture results are delivered on cameraHandler, the same thread that processes
            // frames.
            captureSession.setRepeatingRequest(captureBuilder.build(), captureCallback, cameraHandler);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
        // Runs a preview deferred by startPreview; pendingStart is cleared either way.
        surfaceReady = true;
        if(pendingStart) {
            startPreview();
        }
        pendingStart = false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }


    /**
     * On open the device is stored and the preview started; a disconnect closes everything, and an
     * error closes the device and reports any code other than camera-in-use.
     */
    class CameraStateCallback extends CameraDevice.StateCallback {

        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            closeCamera();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            if(error != CameraDevice.StateCallback.ERROR_CAMERA_IN_USE) {
                reportError("Camera session failed " + error);
            }
        }

    }

    class SessionStateCallback extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            // The session is not kept when the host is gone.
            if(getHost() == null) {
                // activity is not actual anymore.
                return;
            }

            captureSession = cameraCaptureSession;

            // Without manual focus continuous autofocus runs; otherwise AF is off and the lens
            // starts at the sweep's current value.
            if (!manualFocus) {
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else {
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                captureBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusController.currentValue);
            }

            // Sets the crop and sends the first repeating request with the focus settings above.
            setZoom(1.2f);
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            reportError("Camera config error");
        }
    }

    /**
     * Called whenever the new frame from the camera is available for processing.
     */
    class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(ImageReader imageReader)  {
            try {
                // Returns null when no new image is queued; older queued images are dropped.
                Image img = imageReader.acquireLatestImage();
                if (img == null) {
                    return;
                }

                Image.Plane[] planes = img.getPlanes();
                if(planes == null) {
                    return;
                }

                int size = planes.length;
                if(size <= 0) {
                    return;
                }

                // Only the first plane is read, which for YUV formats is luma; its row stride goes
                // to the decoder and locator because rows can be padded.
                Image.Plane plane = planes[0];
                frameBuffer = plane.getBuffer();

                int rowStride = plane.getRowStride();

                decoder.rowStride = rowStride;
                frameProcessor.stride = rowStride;

                // Processing is synchronous, so the Image is closed only after the frame bytes
                // were copied.
                processFrame();

                img.close();
                frameBuffer = null;
            }catch(Throwable e) {
                e.printStackTrace();
            }
        }

    }

    class CaptureResultCallback extends CameraCaptureSession.CaptureCallback {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // called every time when camera notifies (by a callback) that the frame is available
            if(!manualFocus) {
                // Under autofocus the lens counts as always settled, so every frame gets focus
                // bookkeeping.
                focusLocked = true;
                return;
            }

            if(result == null) {
                return;
            }

            if(result.get(CaptureResult.LENS_STATE) == null) {
                return;
            }

            // A stationary lens marks focus settled; with a step pending, refocus runs once more
            // than focusDelay frames have passed, e.g. lastAdjustTime 50 and delay 4 first allow
            // frame 55.
            if (result.get(CaptureResult.LENS_STATE) == CaptureResult.LENS_STATE_STATIONARY) {
                // focus is set to desired value and stays there.
                focusLocked = true;
                if (focusPending) {
                    if (frameCounter > lastAdjustTime + focusDelay) {
                        lastAdjustTime = frameCounter;
                        refocus();
                    }else {
                        // Pulls lastAdjustTime back when it is ahead of the counter, so the delay
                        // check can pass again.
                        if(lastAdjustTime > frameCounter) {
                            lastAdjustTime = frameCounter;
                        }
                    }
                }
            }else {
                // focus is being changed right now
                focusLocked = false;
            }
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
        }

    }
}
