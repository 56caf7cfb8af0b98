/*
 * Embeds a scanner in a layout: a TextureView for the camera preview with a ScanOverlayView
 * stacked on top. The view implements ScanSession.DisplaySource, so the session reaches both
 * through display() and texture(). Symbology flags are kept in fields and replayed into each new
 * session. startScan tears down any earlier session, builds a new one, wires it to both views,
 * fits the preview and opens the camera. stopScan unlinks the session and drops it. Unlike
 * BelsarixSDK, there is no session until startScan runs.
 */
package com.belsarix.barcodescansdk;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class BelsarixScanView extends FrameLayout implements ScanSession.DisplaySource
{
    private TextureView textureView = null;
    private ScanOverlayView overlayView = null;
    /**
     * Null before startScan and after stopScan; setters then only store their flag, and torch
     * calls do nothing.
     */
    private ScanSession engine = null;
    private ChecksumValidator validator = new ChecksumValidator ();
    private boolean clientValid = false;

    private boolean ean13Upca = true;
    private boolean ean8 = true;
    private boolean upce = true;
    private boolean code128 = true;
    private boolean code39 = true;
    private boolean interleaved2of5 = true;
    private boolean qrEnabled = false;

    public BelsarixScanView(Context context)
    {
        super(context);
        createViews(context);
    }

    public BelsarixScanView(Context context, AttributeSet set)
    {
        super(context, set);
        createViews(context);
    }

    public BelsarixScanView(Context context, AttributeSet set, int defStyle)
    {
        super(context, set, defStyle);
        createViews(context);
    }

    /**
     * Both children fill the frame; the overlay is added second, so it draws over the preview.
     */
    private void createViews (Context context)
    {
        textureView = new TextureView(context);
        overlayView = new ScanOverlayView(context);

        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        textureView.setLayoutParams(tlp);
        overlayView.setLayoutParams(slp);

        addView(textureView);
        addView(overlayView);
    }

    /**
     * Not stored in a field, so it reaches only the current session and is not replayed by
     * startScan.
     */
    public void barcodeValidationMode(boolean code_enabled)
    {
        try
        {
            if (engine == null)
                return;

            engine.setValidationMode(code_enabled);
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    public CustomTextureView display()
    {
        return overlayView;
    }

    @Override
    protected void onSizeChanged(int width, int height, int old_width, int old_height)
    {
        super.onSizeChanged(width, height, old_width, old_height);

        try
        {
            if (engine == null)
                return;

            // Preview dimensions go in height-first order, the same order startScan uses.
            overlayView.applyScale(textureView, engine.getPreviewHeight(), engine.getPreviewWidth(), width, height);
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Refits the preview to this view's current size when the surface size changes; here the
     * surface width is passed first.
     */
    public void onSurfaceChanged(int surface_width, int surface_height)
    {
        try
        {
            if (engine == null)
                return;

            overlayView.applyScale(textureView, surface_width, surface_height, getWidth(), getHeight());
        }
        catch (Throwable t)
        {
        }
    }

    public boolean setClientID(String client_id, String secret_key)
    {
        validator.computeHashes(client_id, secret_key);
        // The result is stored and gates startScan.
        clientValid = validator.matchesAnyEntry();

        return clientValid;
    }

    /**
     * Symbology indices match those used in startScan: EAN-13/UPC-A 0, EAN-8 1, UPC-E 3, Code 128
     * 4, Interleaved 2 of 5 5, Code 39 6.
     */
    public void setON_CODE128(boolean enabled)
    {
        try
        {
            code128 = enabled;

            if (engine == null)
                return;

            engine.setSymbology(code128, 4);
        }
        catch (Throwable t)
        {
        }
    }

    public void setON_CODE39(boolean enabled)
    {
        try
        {
            code39 = enabled;

            if (engine == null)
                return;

            engine.setSymbology(code39, 6);
        }
        catch (Throwable t)
        {
        }
    }

    public void setON_EAN13_UPCA(boolean enabled)
    {
        try
        {
            ean13Upca = enabled;

            if (engine == null)
                return;

            engine.setSymbology(ean13Upca, 0);
        }
        catch (Throwable t)
        {
        }
    }

    public void setON_EAN8(boolean enabled)
    {
        try
        {
            ean8 = enabled;

            if (engine == null)
                return;

            engine.setSymbology(ean8, 1);
        }
        catch (Throwable t)
        {
        }
    }

    public void setON_INTERLEAVED2of5(boolean enabled)
    {
        try
        {
            interleaved2of5 = enabled;

            if (engine == null)
                return;

            engine.setSymbology(interleaved2of5, 5);
        }
        catch (Throwable t)
        {
        }
    }

    public void setON_UPCE(boolean enabled)
    {
        try
        {
            upce = enabled;

            if (engine == null)
                return;

            engine.setSymbology(upce, 3);
        }
        catch (Throwable t)
        {
        }
    }

    public void startScan(Activity activity, final BelsarixSDKListener listener)
    {
        try
        {
            // Tearing down first keeps an earlier session from staying linked to these views.
            stopScan();

            engine = new ScanSession();

            // On this early return the new session stays in engine without camera, views or
            // listener, so later setters and stopScan still act on it.
            if (!clientValid && !engine.active)
                return;

            engine.setSymbology(ean13Upca, 0);
            engine.setSymbology(ean8, 1);
            engine.setSymbology(upce, 3);
            engine.setSymbology(code128, 4);
            engine.setSymbology(code39, 6);
            engine.setSymbology(interleaved2of5, 5);
            engine.setQrEnabled(qrEnabled);

            // An inactive session gets the listener only when the combined check matches.
            if (!engine.active)
            {
                if (validator.matchesEntryWithCombined())
                {
                    engine.showMessage(validator.getHashPrimary(), validator.getHashSecondary());
                    engine.setListener(listener);
                }
            }
            else
                engine.setListener(listener);

            // The session gets the activity and this view before initEngine; afterwards its core
            // becomes the texture's surface listener, so preview surface events reach it.
            engine.attachActivity(activity);
            engine.setViewProvider(this);
            engine.initEngine();

            textureView.setSurfaceTextureListener(engine.getEngineCore());
            overlayView.setSDKListener(listener);
            overlayView.attach(activity, engine);
            overlayView.setHasTorch(engine.isFlashSupported());

            // Before layout these sizes are 0; onSizeChanged refits once the view is measured,
            // because engine is set by then.
            int w = overlayView.getWidth();
            int h = overlayView.getHeight();

            overlayView.applyScale(textureView, engine.getPreviewHeight(), engine.getPreviewWidth(), w, h);

            // The camera opens only after the scale is set, and the analyzer is handed to the
            // overlay after opening.
            engine.openCamera();
            overlayView.setAnalyzer(engine.getEngine());

            // Hardware volume keys in this activity then adjust the media stream.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        catch (Throwable t)
        {
        }
    }

    public void stopScan()
    {
        try
        {
            if (engine == null)
                return;

            // The view provider is cleared before stopping and again afterwards, along with the
            // other links.
            engine.setViewProvider(null);
            engine.stopEngine();

            engine.setListener(null);
            engine.attachActivity(null);
            engine.setOverlay(null);
            engine.setViewProvider(null);

            // With engine null, setters only store flags and torch calls do nothing until the next
            // startScan.
            engine = null;
            // The overlay stops passing events to the caller's listener.
            overlayView.setSDKListener(null);
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    public TextureView texture()
    {
        return textureView;
    }

    /**
     * Both torch switches do nothing without a session.
     */
    public void torchOff()
    {
        if (engine == null)
            return;

        try
        {
            engine.torchOff();
        }
        catch(Throwable t)
        {
        }
    }

    public void torchOn()
    {
        if (engine == null)
            return;

        try
        {
            engine.torchOn();
        }
        catch(Throwable t)
        {
        }
    }

    public void validateBarcode(boolean enforce, String key)
    {
        try
        {
            if (engine == null)
                return;

            // Like validation mode, this reaches only the current session.
            engine.validateBarcode(enforce, key);
        }
        catch (Throwable t)
        {
        }
    }
}
