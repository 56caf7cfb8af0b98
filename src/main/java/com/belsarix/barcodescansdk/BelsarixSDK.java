/*
 * Keeps scanner settings and shows a ScanDialog. Each setting is stored in a field and also sent
 * to the current ScanSession. startScan builds a fresh session, replays the stored fields into it
 * and shows the dialog, so values set before a scan reach it. setClientID must succeed before
 * startScan will show anything unless the new session reports itself active. Failures inside most
 * calls are caught and ignored.
 */
package com.belsarix.barcodescansdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class BelsarixSDK
{
	/**
	 * A session exists from construction, so setters reach one before any scan, but startScan
	 * replaces it and only values kept in fields carry over.
	 */
	private ScanSession engine = new ScanSession();
	private ScanDialog dialog = null;
	private String scanTitle = null;
	private ChecksumValidator validator = new ChecksumValidator ();
	/**
	 * Set only by setClientID; startScan returns early while this is false and the new session is
	 * not active.
	 */
	private boolean clientValid = false;

	private String closeActionText = "Close";

	private boolean ean13Upca = true;
	private boolean ean8 = true;
	private boolean upce = true;
	private boolean code128 = true;
	private boolean code39 = true;
	private boolean interleaved2of5 = true;
	private boolean qrEnabled = false;
	private BelsarixSDKCustomInfoDraw customInfoDraw = null;

	public int VERSION = 93;

	private boolean targetLines = false;
	private boolean aimedScan = false;
	private boolean beepOnce = false;
	
	/**
	 * The mode is not stored in a field, so it applies only to the current session and does not
	 * carry into the one startScan creates.
	 */
	public void barcodeValidationMode ( boolean code_enabled )
	{
		try
		{
			if ( engine == null )
				return;
			
			engine.setValidationMode(code_enabled);
		}
		catch(Throwable t)
		{
		}
	}
	
	public void beepOnlyOncePerCode(boolean b)
	{
		beepOnce = b;

		try
		{
			if ( engine != null )
				engine.setBeepOnce(b);
		}
		catch(Throwable t)
		{
		}
	}
	
	public void requestUserCameraPermission(Activity activity)
	{
		// Asks only when the camera permission is missing; 100 is the request code the activity
		// gets back in its permission result callback.
		if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 100);
	}
	
	public boolean setClientID(String client_id, String secret_key)
	{
		validator.computeHashes(client_id, secret_key);
		// The result is stored, so a later failing call also turns startScan off.
		clientValid = validator.matchesAnyEntry();

		return clientValid;
	}
	
	public void setCloseActionText(String source)
	{
		closeActionText = source;
	}

	public void setCustomProductInfoDrawer(BelsarixSDKCustomInfoDraw draw)
	{
		try
		{
			customInfoDraw = draw;

			if ( engine != null )
				engine.setCustomInfoDraw(draw);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Each symbology setter passes its own index, and startScan must use the same index for the
	 * same flag: EAN-13/UPC-A 0, EAN-8 1, UPC-E 3, Code 128 4, Interleaved 2 of 5 5, Code 39 6.
	 */
	public void setON_CODE128(boolean enabled)
	{
		try
		{
			code128 = enabled;

			if ( engine == null )
				return;

			engine.setSymbology(code128, 4);
		}
		catch(Throwable t)
		{
		}
	}

	public void setON_CODE39(boolean enabled)
	{
		try
		{
			code39 = enabled;

			if ( engine == null )
				return;

			engine.setSymbology(code39, 6);
		}
		catch(Throwable t)
		{
		}
	}

	public void setON_EAN13_UPCA(boolean enabled)
	{
		try
		{
			ean13Upca = enabled;

			if ( engine == null )
				return;

			engine.setSymbology(ean13Upca, 0);
		}
		catch(Throwable t)
		{
		}
	}

	public void setON_EAN8(boolean enabled)
	{
		try
		{
			ean8 = enabled;

			if ( engine == null )
				return;

			engine.setSymbology(ean8, 1);
		}
		catch(Throwable t)
		{
		}
	}
	
	public void setON_INTERLEAVED2of5(boolean enabled)
	{
		try
		{
			interleaved2of5 = enabled;

			if ( engine == null )
				return;

			engine.setSymbology(interleaved2of5, 5);
		}
		catch(Throwable t)
		{
		}
	}

	public void setON_QR(boolean enabled)
	{
		try
		{
			qrEnabled = enabled;

			if ( engine == null )
				return;

			engine.setQrEnabled(enabled);
		}
		catch(Throwable t)
		{
		}
	}

	public void setON_UPCE(boolean enabled)
	{
		try
		{
			upce = enabled;

			if ( engine == null )
				return;

			engine.setSymbology(upce, 3);
		}
		catch(Throwable t)
		{
		}
	}

	/**
	 * Like validation mode, product info is not stored, so it reaches only the current session.
	 */
	public void setProductInfo(String key, String info)
	{
		if ( engine == null )
			return;

		engine.setProductInfo(key, info);
	}

	/**
	 * Unlike the other setters this has no null check or catch, and it sends the title to the
	 * current session before storing it for startScan.
	 */
	public void setScanTitle(String text)
	{
		engine.setScanTitle(text);
		scanTitle = text;
	}
	
	public void startScan(Activity activity, final BelsarixSDKListener listener)
	{
		try
		{
			// Replaces any earlier session, so anything set only on the old one is lost.
			engine = new ScanSession();
			
			// Aimed scan takes precedence; target lines are applied only when aimed scan is off.
			if( aimedScan )
				engine.setAimedScan(aimedScan);
			else
				engine.setTargetLines(targetLines);
			
			engine.setCustomInfoDraw(customInfoDraw);

			// Returns without a dialog when the client was not validated and the session is not
			// active.
			if ( !clientValid && !engine.active )
				return;

			engine.setScanTitle(scanTitle);
			engine.setCloseLabel(closeActionText);
			engine.setBeepOnce(beepOnce);
			engine.setSymbology(ean13Upca, 0);
			engine.setSymbology(ean8, 1);
			engine.setSymbology(upce, 3);
			engine.setSymbology(code128, 4);
			engine.setSymbology(code39, 6);
			engine.setSymbology(interleaved2of5, 5);
			engine.setQrEnabled(qrEnabled);

			// An inactive session gets the listener only when the combined check matches;
			// otherwise the dialog is still shown but no listener is set.
			if ( !engine.active )
			{
				if ( validator.matchesEntryWithCombined())
				{
					engine.showMessage(validator.getHashPrimary(), validator.getHashSecondary());
					engine.setListener(listener);
				}
			}
			else
			{
				engine.setListener(listener);
			}

			// The dialog receives the fully configured session.
			dialog = new ScanDialog( activity, engine );
			dialog.show();
		}
		catch(Throwable t)
		{
		}
	}
	
	public void stopScan()
	{
		try
		{
			if ( dialog != null )
			{
				// The dialog reference is kept, so calling stopScan again dismisses the same
				// dialog once more.
				dialog.dismiss();
			}
		}
		catch(Throwable t)
		{
		}
	}

	public void useAimedScan(boolean useIt)
	{
		aimedScan = useIt;
		// Turning aimed scan on clears target lines; turning it off leaves target lines as they
		// were.
		if (useIt)
			targetLines = false;

		try
		{
			if ( engine != null )
				engine.setAimedScan(aimedScan);
		}
		catch(Throwable t)
		{
		}
	}

	public void useTargetLines(boolean b)
	{
		targetLines = b;
		
		try
		{
			// Turning target lines on clears aimed scan both in the field and on the session;
			// turning them off leaves aimed scan alone.
			if ( targetLines )
				aimedScan = false;
			
			if ( engine == null )
				return;
			
			if ( targetLines )
				engine.setAimedScan(false);
			
			engine.setTargetLines(targetLines);
		}
		catch(Throwable t)
		{
		}
	}
	
	public void validateBarcode ( boolean enforce, String key )
	{
		try
		{
			if ( engine == null )
				return;
			
			engine.validateBarcode(enforce, key);
		}
		catch(Throwable t)
		{
		}
	}
}
