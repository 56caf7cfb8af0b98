package com.belsarix.barcodescansdk;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;

/**
 * Keeps the brightness of the frames' bright pixels in range through the camera's exposure
 * compensation, one step at a time.
 */
class ExposureController {
    protected boolean supported = false;
    private static final double DARKEST = 120, BRIGHTEST = 230;
    private int lower = 0, upper = 0, compensation = 0;

    /**
     * A missing or empty range, such as 0 to 0, counts as unsupported. Every call resets
     * compensation to 0, so each camera starts unadjusted.
     */
    protected void readRange(CameraCharacteristics characteristics) {
        Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        supported = range != null && range.getLower() < range.getUpper();
        if (supported) {
            lower = range.getLower();
            upper = range.getUpper();
        }
        compensation = 0;
    }

    /** True when the brightness is out of range and the compensation can still move against it. */
    protected boolean isOutOfRange(double brightness) {
        return (brightness < DARKEST && compensation < upper) || (brightness > BRIGHTEST && compensation > lower);
    }

    protected void adjust(double brightness, CaptureRequest.Builder builder) {
        // The compensation moves one step per call. In range or at a limit, it stays the same but
        // is still written to the builder.
        if (brightness < DARKEST && compensation < upper)
            compensation++;
        else if (brightness > BRIGHTEST && compensation > lower)
            compensation--;
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, compensation);
    }
}
