package com.belsarix.barcodescansdk;

import android.app.Activity;
import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.TextureView;
import android.view.WindowManager;

public class ScanDialog extends Dialog
{
    private ScanSession controller = null;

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

    protected ScanDialog(Activity context, ScanSession controller)
    {
        super(context, R.style.full_screen_dialog);
        this.controller = controller;
        // The session is told of the activity and this dialog before anything starts; onStop
        // clears both again.
        this.controller.attachActivity(context);
        this.controller.setOverlay(this);
    }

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

    @Override
    protected void onStart()
    {
        try
        {
            enableKeepScreenOn();
            // Engine setup must come before the texture listener and camera view, which take
            // objects from it; any failure stops startup but leaves the dialog shown.
            controller.initEngine();
            getTextureView().setSurfaceTextureListener(controller.getEngineCore());
            CustomTextureView customTextureView = getCameraView();
            customTextureView.setSDKListener(controller.getListener());
            customTextureView.attach(controller.getActivity(), controller);
            customTextureView.setHasTorch(controller.isEngineReady());
            controller.openCamera();
            customTextureView.setAnalyzer(controller.getEngine());
            getTitleView().setTitle(controller.brand);
        }
        catch (Throwable t)
        {

            t.printStackTrace();
            return;
        }
        try
        {
            // Hardware volume keys then adjust the music stream, which the scanning sounds are
            // expected to use.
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
            disableKeepScreenOn();
            // Controller references are dropped here, so this dialog cannot be started again after
            // it stops.
            controller.stopEngine();
            controller.setListener((BelsarixSDKListener)null);
            controller.attachActivity((Activity)null);
            controller.setOverlay((ScanDialog)null);
            controller = null;
            // The view is cleared after the controller is set to null, since this step does not
            // use the controller.
            CustomTextureView customTextureView = getCameraView();
            customTextureView.setSDKListener(null);
        }
        catch (Throwable t)
        {

        }
    }
}
