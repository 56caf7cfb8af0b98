/*
 * Draws decoding feedback over the camera preview and scales the preview to fill the view.
 * applyScale picks a factor for each axis from the video and view sizes, sets them as the texture
 * transform and stores them. mapX and mapY then combine the stored factors, the drawing rectangle
 * and the frame-to-display rotation to turn image coordinates into view coordinates. Each frame,
 * onDraw reads the analyzer's state and draws either the last scan line or a tracked code with its
 * outline and label, followed by any result text.
 */
package com.belsarix.barcodescansdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.TextureView;

public class ScanOverlayView extends CustomTextureView {

    /**
     * Last factors applied by applyScale and read by mapX and mapY; both stay 1 until a scale has
     * been applied.
     */
    private float scaleX = 1;
    private float scaleY = 1;

    protected ScanOverlayView(Context context) {
        super(context);
    }

    protected void applyScale(TextureView textureView, float videoWidth, float videoHeight, float viewWidth, float viewHeight) {

        // Any zero size returns without touching the transform, since the branches below divide by
        // these values.
        if (0 == videoWidth)
            return;
        if (0 == videoHeight)
            return;

        if (0 == viewWidth)
            return;
        if (0 == viewHeight)
            return;

        final float minScale = 2.0f;
        final float fillRatio = 1.9f;

        float scaleX;
        float scaleY;

        // Video larger on both axes: the axis of the view's longer side keeps factor 1, and the
        // other axis gets the size ratio, divided by fillRatio once it reaches minScale. For
        // example, 1920x1080 video in an 800x480 view gives X 1 and Y 2.25 / 1.9 ≈ 1.18.
        if ((videoWidth > viewWidth) && (videoHeight > viewHeight)) {

            scaleX = videoWidth / viewWidth;
            scaleY = videoHeight / viewHeight;

            if (viewWidth > viewHeight) {

                scaleX = 1;

                if (scaleY >= minScale)
                    scaleY /= fillRatio;
            } else {

                scaleY = 1;

                if (scaleX >= minScale)
                    scaleX /= fillRatio;
            }
        } else if ((videoWidth < viewWidth) && (videoHeight < viewHeight)) {

            // invert scale
            scaleX = viewHeight / videoHeight;
            // For example, 640x480 video in a 1080x1920 view gives X 1920/480 = 4 and Y 1080/640 =
            // 1.6875, each taken from the crossed axis.
            scaleY = viewWidth / videoWidth;
        } else if (viewWidth > videoWidth) {

            // View wider than the video but not larger on both axes: X stays 1 and Y is the ratio
            // of the two axis ratios. For example, 640x480 video in a 1080x400 view gives
            // (1080/640)/(400/480) ≈ 2.03.
            scaleX = 1;
            scaleY = (viewWidth / videoWidth) / (viewHeight / videoHeight);
        } else if (viewHeight > videoHeight) {

            // Mirror of the previous case for a taller view, stretching X instead of Y.
            scaleY = 1;
            scaleX = (viewHeight / videoHeight) / (viewWidth / videoWidth);
        } else {

            // Reached when the view is no larger than the video on either axis and equal on at
            // least one, so the preview stays unscaled.
            scaleX = 1;
            scaleY = 1;
        }

        // Scaling about the view centre makes the preview spill out equally on both sides, which
        // mapX and mapY undo by subtracting half the overflow.
        int pivotX = (int) (viewWidth / 2f);
        int pivotY = (int) (viewHeight / 2f);

        try {

            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY, pivotX, pivotY);

            this.scaleX = scaleX;
            this.scaleY = scaleY;

            textureView.setTransform(matrix);
        } catch (Throwable t) {

            return;
        }

        return;
    }

    // map image x from sensor frame to drawing frame
    @Override
    protected int mapX(int x, int y, int imageWidth, int imageHeight, int frameRotation) {

        // Adding 360 keeps the difference non-negative for rotations in 0..359; any result other
        // than 90, 180 or 270 falls into the unrotated case.
        int frameToDisplay = (frameRotation - displayRotation + 360) % 360;

        // These are the scaled width and half the part that spills past the view. For example,
        // width 1000 and scaleX 1.2 give 1200 and 100, so case 0 maps x 320 of a 640-wide image to
        // 320 * 1200 / 640 - 100 = 500.
        int padLeft = (int) (drawingRect.width() * scaleX);
        int padLeftDis = (padLeft - drawingRect.width()) / 2;

        switch (frameToDisplay) {
            default:
            case 0:
                return (x * padLeft / imageWidth) - padLeftDis;
            case 90:
                // The quarter-turn cases take the view x from the image's y axis, scaled by image
                // height.
                return ((imageHeight - y) * padLeft / imageHeight) - padLeftDis;
            case 180:
                x = imageWidth - x;
                return (x * padLeft / imageWidth) - padLeftDis;
            case 270:
                return (y * padLeft / imageHeight) - padLeftDis;
        }
    }

    // map image y from sensor frame to drawing frame
    @Override
    protected int mapY(int x, int y, int imageWidth, int imageHeight, int frameRotation) {

        // This is the same rotation difference as in mapX; here the view height and scaleY take
        // the place of width and scaleX.
        int frameToDisplay = (frameRotation - displayRotation + 360) % 360;

        int padRight = (int) (drawingRect.height() * scaleY);
        // For example, height 2000 with scaleY 1 gives no offset, so case 90 maps x 320 of a
        // 640-wide image to 1000.
        int padRightDis = (padRight - drawingRect.height()) / 2;

        switch (frameToDisplay) {
            default:
            case 0:
                return (y * padRight / imageHeight) - padRightDis;
            case 90:
                return (x * padRight / imageWidth) - padRightDis;
            case 180:
                return ((imageHeight - y) * padRight / imageHeight) - padRightDis;
            case 270:
                x = imageWidth - x;
                return (x * padRight / imageWidth) - padRightDis;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Without an analyzer nothing is drawn, including the result text.
        BarcodeAnalyzer analyzer = getAnalyzer();
        if (analyzer == null)
            return;

        // Refreshed before any mapping, since mapX and mapY read drawingRect.
        getDrawingRect(drawingRect);

        int frameRotation = analyzer.sensorOrientation;

        // With trace off, only the last scan line is drawn, in blue, and only when a code was
        // found.
        if (!analyzer.traceEnabled) {

            paint.setColor(0xFF00FF00);
            paint.setStrokeWidth(4);
            if (analyzer.codeFound) {

                paint.setColor(0xFF0000FF);

                ScanLine scanLine = analyzer.lastScan;

                int imageX0 = scanLine.startX;
                int imageY0 = scanLine.startY;
                int imageX1 = scanLine.endX;
                int imageY1 = scanLine.endY;

                int imageWidth = analyzer.imageWidth;
                int imageHeight = analyzer.imageHeight;

                int y0 = mapY(imageX0, imageY0, imageWidth, imageHeight, frameRotation);
                int x0 = mapX(imageX0, imageY0, imageWidth, imageHeight, frameRotation);

                int y1 = mapY(imageX1, imageY1, imageWidth, imageHeight, frameRotation);
                int x1 = mapX(imageX1, imageY1, imageWidth, imageHeight, frameRotation);

                canvas.drawLine(x0, y0, x1, y1, paint);
            }
        } else if (analyzer.hasTrackedCode()) {

            // With trace on, a translucent red line joins the two track points, and the corner
            // outline and label follow.
            paint.setColor(0x99FF0000);
            path.reset();

            int imageX0 = analyzer.getTrackX1();
            int imageY0 = analyzer.getTrackY1();
            int imageX1 = analyzer.getTrackX2();
            int imageY1 = analyzer.getTrackY2();
            int imageWidth = analyzer.imageWidth;
            int imageHeight = analyzer.imageHeight;

            int y0 = mapY(imageX0, imageY0, imageWidth, imageHeight, frameRotation);
            int x0 = mapX(imageX0, imageY0, imageWidth, imageHeight, frameRotation);

            int y1 = mapY(imageX1, imageY1, imageWidth, imageHeight, frameRotation);
            int x1 = mapX(imageX1, imageY1, imageWidth, imageHeight, frameRotation);

            paint.setStrokeWidth(6);
            canvas.drawLine(x0, y0, x1, y1, paint);

            paint.setColor(analyzer.getOutlineColor());
            paint.setStrokeWidth(2);

            // The corners are visited 0, 1, 3, 2 and back to 0, so 0-3 and 1-2 are the outline's
            // diagonals, which the label placement below relies on.
            imageX0 = analyzer.getCornerX0();
            imageY0 = analyzer.getCornerY0();
            int corner0X = mapX(imageX0, imageY0, imageWidth, imageHeight, frameRotation);
            int corner0Y = mapY(imageX0, imageY0, imageWidth, imageHeight, frameRotation);
            path.moveTo(corner0X, corner0Y);

            imageX0 = analyzer.getCornerX1();
            imageY0 = analyzer.getCornerY1();
            int corner1X = mapX(imageX0, imageY0, imageWidth, imageHeight, frameRotation);
            int corner1Y = mapY(imageX0, imageY0, imageWidth, imageHeight, frameRotation);
            path.lineTo(corner1X, corner1Y);

            imageX0 = analyzer.getCornerX3();
            imageY0 = analyzer.getCornerY3();
            int corner3X = mapX(imageX0, imageY0, imageWidth, imageHeight, frameRotation);
            int corner3Y = mapY(imageX0, imageY0, imageWidth, imageHeight, frameRotation);
            path.lineTo(corner3X, corner3Y);

            imageX0 = analyzer.getCornerX2();
            imageY0 = analyzer.getCornerY2();
            int corner2X = mapX(imageX0, imageY0, imageWidth, imageHeight, frameRotation);
            int corner2Y = mapY(imageX0, imageY0, imageWidth, imageHeight, frameRotation);
            path.lineTo(corner2X, corner2Y);

            path.lineTo(corner0X, corner0Y);

            canvas.drawPath(path, paint);

            String decodedText = analyzer.getOutlineLabel();
            if (decodedText != null) {

                int dx03 = corner3X - corner0X;
                int dx12 = corner2X - corner1X;

                // A vertical diagonal has no finite slope, so the label is skipped when either
                // diagonal has zero width.
                if ((dx03 != 0) && (dx12 != 0)) {

                    // place the text where the diagonals 0-3 and 1-2 intersect
                    float m1 = (corner3Y - corner0Y) / (float) dx03;
                    // Each diagonal is written as y = m x + b, and equating the two gives the
                    // crossing. For example, corners 0 (0,0), 3 (100,100), 1 (100,0) and 2 (0,100)
                    // give m1 1, b1 0, m2 -1 and b2 100, so the text sits at (50, 50).
                    float b1 = ((corner0Y * corner3X) - (corner3Y * corner0X)) / (float) dx03;

                    float m2 = (corner2Y - corner1Y) / (float) dx12;
                    float b2 = ((corner1Y * corner2X) - (corner2Y * corner1X)) / (float) dx12;

                    int textX = (int) ((b2 - b1) / (m1 - m2));
                    int textY = (int) (((m1 * b2) - (m2 * b1)) / (m1 - m2));
                    textPaint.getTextBounds(decodedText, 0, decodedText.length(), textBoundsRect);
                    // Shifting left by half the text width centres the label on the crossing;
                    // textY is its baseline.
                    canvas.drawText(decodedText, textX - (textBoundsRect.width() / 2), textY, textPaint);
                }
            }
        }

        // Read once into a local, so the null test and the draw see the same value.
        String resultText = this.resultText;
        if (null != resultText) {

            // This is integer division before the conversion to float: a 1010-pixel-high view
            // gives a size of 50.
            float fontSize = drawingRect.height() / 20;
            textPaint.setTextSize(fontSize);

            int descent = (int) textPaint.descent();
            int x = drawingRect.left;
            // The baseline is lifted by the descent so descenders stay inside the view; padding, a
            // quarter of the line spacing, insets the text from the left and bottom edges.
            int y = drawingRect.bottom - descent;
            int padding = (int) textPaint.getFontSpacing() / 4;

            textPaint.setColor(0xFFFFFFFF);

            canvas.drawText(resultText, x + padding, y - padding, textPaint);
        }
    }

    /**
     * Returning true consumes every touch, so none is passed on to the parent or to views behind
     * this one.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        return true;
    }
}
