/*
 * Full-screen dialog that hosts the camera preview for a ScanSession. The constructor links the
 * session to the activity and to this dialog. onStart starts the engine, wires both views to it
 * and opens the camera, and onStop stops the engine and unlinks everything. Errors in these steps
 * are caught; only onStart prints them.
 */
package com.belsarix.barcodescansdk;

import android.app.Activity;
import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.TextureView;
import android.view.WindowManager;

public class ScanDialog extends Dialog
{
    private ScanSession session = null;

    /**
     * Keeps the display awake during the preview; errors such as a null window are ignored.
     */
    private void enableKeepScreenOn()
    {
        try
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Throwable t)
        {

        }
    }

    private void disableKeepScreenOn()
    {
        try
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Throwable t)
        {

        }
    }

    /**
     * The session must be non-null; it receives the activity and this dialog before any view
     * exists.
     */
    protected ScanDialog(Activity context, ScanSession session)
    {
        super(context, R.style.full_screen_dialog);
        this.session = session;
        this.session.attachActivity(context);
        this.session.setOverlay(this);
    }

    /**
     * These lookups return null until onCreate has set the scandialog layout.
     */
    public CustomTextureView getCameraView()
    {
        return findViewById(R.id.customdlg);
    }

    public TextureView getTextureView()
    {
        return findViewById(R.id.texturedlg);
    }

    public ScanTitleView getTitleView() { return findViewById(R.id.title); }

    @Override
    public void dismiss()
    {
        super.dismiss();
    }

    /**
     * If inflation fails, the error is swallowed and the view lookups in onStart fail inside its
     * own catch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            setContentView(R.layout.scandialog);
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * The engine is created before its core becomes the texture listener, and the camera view gets
     * the session before openCamera; any failure skips the remaining steps, including the volume
     * setting.
     */
    @Override
    protected void onStart()
    {
        try
        {
            enableKeepScreenOn();
            session.initEngine();
            getTextureView().setSurfaceTextureListener(session.getEngineCore());
            CustomTextureView customTextureView = getCameraView();
            customTextureView.setSDKListener(session.getListener());
            customTextureView.attach(session.getActivity(), session);
            customTextureView.setHasTorch(session.isFlashSupported());
            session.openCamera();
            customTextureView.setAnalyzer(session.getEngine());
            getTitleView().setTitle(session.scanTitle);
        }
        catch (Throwable t)
        {

            t.printStackTrace();
            return;
        }
        try
        {
            // Routes the hardware volume keys to the music stream while the dialog is shown.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        catch (Throwable t1)
        {

        }
    }

    @Override
    protected void onStop()
    {
        try
        {
            // Cleared first so that the flag is released even if a session call below throws.
            disableKeepScreenOn();
            // Session references are dropped here, so this dialog cannot be started again after
            // it stops.
            session.stopEngine();
            session.setListener(null);
            session.attachActivity(null);
            session.setOverlay(null);
            session = null;
            // The view is cleared after the session is set to null, since this step does not
            // use the session.
            CustomTextureView customTextureView = getCameraView();
            customTextureView.setSDKListener(null);
        }
        catch (Throwable t)
        {

        }
    }
}
