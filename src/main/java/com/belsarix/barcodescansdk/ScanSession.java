package com.belsarix.barcodescansdk;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.view.TextureView;
import android.widget.Toast;

/**
 * One scan: joins the settings facades and the views (ScanDialog, CameraActivity or
 * BelsarixScanView) to the camera controller and its analyzer. The controller is created here, so
 * settings given before initEngine already reach the analyzer that the camera feeds.
 */
public class ScanSession
{
	/**
	 * Supplies the views of an embedded scanner.
	 */
	public interface DisplaySource
	{
		CustomTextureView display();
		TextureView texture();
	}

	/**
	 * Never null: every engine setter below goes through it, whether initEngine has run or not.
	 */
	private CameraPreviewController controller = new CameraPreviewController();
	private Activity activity = null;
	private ScanDialog overlay = null;
	private DisplaySource viewProvider = null;
	private TextureView textureView = null;
	private BelsarixSDKListener listener = null;
	private BelsarixSDKCustomInfoDraw customInfoDraw = null;
	/**
	 * Used until setCloseLabel; whatever is set, null included, is what getCloseLabel returns.
	 */
	private String closeLabel = "Close";

	protected String scanTitle = null;
	/** Beep only once per code. */
	protected boolean beepOnce = false;
	/** Focus of the last hit, where the lens starts when the camera opens again. */
	protected float lensFocus = 0;

	/** Licence: no trial is granted, so the session never opens the gate by itself. */
	protected boolean active = false;
	/** Reported in place of a code when an active session has no valid trial. */
	protected String tag = "Trial";
	private int clientHashPrimary = 0;
	private int clientHashSecondary = 0;

	public ScanSession()
	{
	}

	public boolean isTrialValid()
	{
		return false;
	}

	public void showMessage(int hashPrimary, int hashSecondary)
	{
		clientHashPrimary = hashPrimary;
		clientHashSecondary = hashSecondary;
	}

	public void setPreviewSize(int hashPrimary, int hashSecondary)
	{
		showMessage(hashPrimary, hashSecondary);
	}

	public void setViewProvider(DisplaySource provider)
	{
		viewProvider = provider;
	}

	public void setOverlay(ScanDialog dialog)
	{
		overlay = dialog;
	}

	public void attachActivity(Activity activity)
	{
		this.activity = activity;
	}

	public Activity getActivity()
	{
		return activity;
	}

	/** The camera view: the dialog's, else the provider's, else the attached activity's. */
	protected CustomTextureView getDisplayView()
	{
		// The order sets precedence: dialog over provider, provider over the activity layout. With
		// none of them the result is null, which setProductInfo allows for.
		if (overlay != null)
			return overlay.getCameraView();
		if (viewProvider != null)
			return viewProvider.display();
		if (activity != null)
			return activity.findViewById(R.id.custom);
		return null;
	}

	/**
	 * Same precedence as getDisplayView, so the display and the texture always come from one
	 * source.
	 */
	private TextureView findTextureView()
	{
		if (overlay != null)
			return overlay.getTextureView();
		if (viewProvider != null)
			return viewProvider.texture();
		if (activity != null)
			return activity.findViewById(R.id.texture);
		return null;
	}

	/** Settled by initEngine, since the camera thread reads it. */
	public TextureView getTextureView()
	{
		return textureView;
	}

	public void setListener(BelsarixSDKListener listener)
	{
		this.listener = listener;
	}

	public BelsarixSDKListener getListener()
	{
		return listener;
	}

	public void setScanTitle(String text)
	{
		scanTitle = text;
	}

	public void setCloseLabel(String text)
	{
		closeLabel = text;
	}

	public String getCloseLabel()
	{
		return closeLabel;
	}

	public void setCustomInfoDraw(BelsarixSDKCustomInfoDraw draw)
	{
		customInfoDraw = draw;
	}

	public BelsarixSDKCustomInfoDraw getCustomInfoDraw()
	{
		return customInfoDraw;
	}

	public void setValidationMode(boolean enabled)
	{
		getEngine().setCollectTrace(enabled);
	}

	/** The outline turns green or red and shows the text. */
	public void validateBarcode(boolean valid, String text)
	{
		getEngine().setValidationResult(valid, text);
	}

	/** Switches a symbology: 0 EAN13/UPCA, 1 EAN8, 3 UPCE, 4 CODE128, 5 I2of5, 6 CODE39. */
	public void setSymbology(boolean enabled, int id)
	{
		getEngine().setFormatEnabled(enabled, id);
	}

	public void setQrEnabled(boolean enabled)
	{
		getEngine().setQrEnabled(enabled);
	}

	public void setAimedScan(boolean enabled)
	{
		getEngine().setStrictMode(enabled);
	}

	public void setTargetLines(boolean enabled)
	{
		getEngine().fastScanEnabled = enabled;
	}

	public boolean hasTargetLines()
	{
		return getEngine().fastScanEnabled;
	}

	public void setBeepOnce(boolean enabled)
	{
		beepOnce = enabled;
	}

	/** Product info, shown by the camera view. */
	public void setProductInfo(String title, String text)
	{
		CustomTextureView view = getDisplayView();
		if (view != null)
			view.setLabels(title, text);
	}

	public void initEngine()
	{
		// Looked up before attach so the controller can read it. A view source set after
		// initEngine is not seen until initEngine runs again.
		textureView = findTextureView();
		controller.attach(this);
	}

	public CameraPreviewController getEngineCore()
	{
		return controller;
	}

	public BarcodeAnalyzer getEngine()
	{
		return controller.getDecoder();
	}

	public boolean isFlashSupported()
	{
		return controller.flashSupported;
	}

	public void openCamera()
	{
		controller.startCamera();
	}

	public void stopEngine()
	{
		controller.closeCamera();
	}

	public void torchOff()
	{
		controller.setFlash(false);
	}

	public void torchOn()
	{
		controller.setFlash(true);
	}

	public int getPreviewWidth()
	{
		return controller.getPreviewWidth();
	}

	public int getPreviewHeight()
	{
		return controller.getPreviewHeight();
	}

	public void setZoom(float zoom)
	{
		controller.setZoom(zoom);
	}

	/** A hit at this focus: kept for the next start, and the lens holds there. */
	public void setLensFocus(float focus)
	{
		lensFocus = focus;
		controller.setFocusTarget(focus);
	}

	/** A near miss at this focus: the sweep is limited to it. */
	public void setFocusLimit(float focus)
	{
		controller.setFocusLimit(focus);
	}

	public CameraManager getCameraManager()
	{
		// Needs attachActivity first; with no activity this throws NullPointerException.
		return (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
	}

	/** May be called from camera threads. */
	public void showToast(final String text)
	{
		// Read once into a local so the null check and the posted toast use the same activity. A
		// Toast has to be shown on the UI thread.
		final Activity a = activity;
		if (a == null)
			return;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(a, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** The Close soft key: the dialog is dismissed, else the activity finishes. */
	public void closeScanner()
	{
		// The dialog wins, as in the view lookups. With neither a dialog nor an activity nothing
		// happens.
		if (overlay != null)
			overlay.dismiss();
		else if (activity != null)
			activity.finish();
	}
}
