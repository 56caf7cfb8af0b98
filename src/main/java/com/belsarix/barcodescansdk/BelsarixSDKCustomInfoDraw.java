package com.belsarix.barcodescansdk;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Callback a caller implements to draw its own content on a canvas within given bounds.
 */
public interface BelsarixSDKCustomInfoDraw
{
    public void drawCustomInfo ( Canvas canvas, Rect bounds, int center_x, int button_y );
}
