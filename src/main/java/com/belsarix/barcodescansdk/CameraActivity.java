/*
 * Runs a barcode scanner screen. onCreate inflates the layout, binds a ScanSession engine to the
 * preview and camera views, turns on QR codes and checks a client ID with ChecksumValidator. Each
 * onResume checks the camera permission again, and once it is granted startAnalysis opens the
 * camera and attaches the engine as the view's analyzer; onPause stops the engine. Scan results
 * arrive in onScanResult, which ignores them unless scanningEnabled is set and reports a pass or
 * fail verdict back to the session. Several wrappers swallow any Throwable so their errors never
 * reach the caller.
 */
package com.belsarix.barcodescansdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class CameraActivity extends AppCompatActivity implements BelsarixSDKListener
{
    private ScanSession  scanner = new ScanSession();
	/**
	 * Hashes of the client name and city; whether they match any entry decides validated.
	 */
	private ChecksumValidator license = new ChecksumValidator();
	private boolean validated = false;
	/**
	 * Read only in onCreate, so a different layout must be set before onCreate runs.
	 */
	public int           _resourceID  = R.layout.activity_camera;
	private boolean      scanningEnabled = false;

    /**
     * The camera opens only if the session is already active or the client ID matched, but the
     * analyzer is attached in both cases.
     */
    private void 	startAnalysis()
    {  if(scanner.active || validated)
	   {  scanner.openCamera();
	   }
	   getCameraView().setAnalyzer(  scanner.getEngine()  );
    }

	private void keepScreenOn()
	{ try { getWindow().addFlags(  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON  ); } catch(Throwable t) {}
    }

	private void releaseScreenOn()
	{ try { getWindow().clearFlags(  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON  ); } catch(Throwable t) {}
	}

    /**
     * Request code 100 must match the case in onRequestPermissionsResult; if permission is already
     * held, analysis starts at once.
     */
    protected void checkPermission()
    {  if(ContextCompat.checkSelfPermission(  this, Manifest.permission.CAMERA  )  !=  PackageManager.PERMISSION_GRANTED)  ActivityCompat.requestPermissions(  this, new String[] { Manifest.permission.CAMERA  },  100  );
	   else startAnalysis();
    }

    protected CustomTextureView getCameraView() { return findViewById(  R.id.custom  );  }
    protected TextureView  	    getPreviewView() { return findViewById(  R.id.texture  );  }

	public String getAction1Text()
	{  return "Prototipe On/Off";
	}

	public String getAction2Text()
	{  return "Target";
	}

    public void barcodeValidationMode(boolean newState)
	{  try {  if(scanner != null)  scanner.setValidationMode(newState);  } catch(Throwable t) {}
	}

	public void beepOnlyOncePerCode(boolean newState)
	{  if(scanner != null)
	   {  scanner.setBeepOnce(newState);  // Play sound each time a new code is found or found only first one.
	   }
	}

	public void initQRCodes()
	{  setQRON(true);
	}

	public void msg(String text) { try { android.widget.Toast.makeText(this, text, android.widget.Toast.LENGTH_LONG).show(); } catch(Throwable t) {}}

	/**
	 * scanningEnabled starts false, so results are ignored until the first press; the same flag
	 * also drives validation mode.
	 */
	public void onAction1()
	{  scanningEnabled = ! scanningEnabled;
	   scanner.setValidationMode(  scanningEnabled );
	}

	public void onAction2()
	{  scanner.setTargetLines(  ! scanner.hasTargetLines()  );
	}

    @Override
    public void onCreate( Bundle savedInstanceState )
    {  super.onCreate( savedInstanceState );
       // The layout must be inflated before the findViewById lookups below can find their views.
       setContentView(  _resourceID  );
       keepScreenOn();
	   scanner.attachActivity(  this  );
	   scanner.initEngine();
	   initQRCodes();
       // The engine is initialized first, and then its core becomes the preview's surface texture
       // listener.
       getPreviewView ().setSurfaceTextureListener(  scanner.getEngineCore()  );
	   CustomTextureView view;
	   view = getCameraView  ();
	   view.setSDKListener(  this  );
	   view.attach(  this, scanner  );
	   view.setHasTorch(  scanner.isFlashSupported()  );
	   // Runs before the first onResume, so validated is already set when startAnalysis checks it.
	   setClientID("Acme Scanning", "Example City");
	   try { setVolumeControlStream(  AudioManager.STREAM_MUSIC  );  } catch(Throwable t) {}
    }

    @Override
    public void onDestroy()
    {  try { getCameraView().setSDKListener(  null  );
    	     super.onDestroy();
       } catch(Throwable t) {}
    }

    @Override
    public void onPause()
    {  try { releaseScreenOn();
    		 // Kept inside the try so super.onPause still runs if stopping the engine throws.
    		 scanner.stopEngine();  }
       catch(Throwable t) {}
       super.onPause();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {  switch ( requestCode )
       {  case 100 : if(  (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)  ) startAnalysis();
	  			     else 	                                                                                            msg(  "No permission to use the camera!"  );
       }
    }

    @Override
    public void onResume()
    {  super.onResume();
  	   try { keepScreenOn();
  	  	     // Runs on every resume, so analysis starts again after a pause once permission is
  	  	     // held.
  	  	     checkPermission();
  	  	   }
  	   catch(Throwable t) {}
    }

	@Override      //	Very simple validation
	public void onScanResult(String detectedText, String detectedFormat)
    {  if(     scanningEnabled
			== false)
	   {  return;
	   }
	   if(   (detectedText == null) ||
	         (detectedFormat == null)
	     )
	   {  return;
	   }
	   else if(  detectedFormat.startsWith(  "EAN"  )  )
       {  int 	  codePartOne = Integer.parseInt(  detectedText.substring(  0, 3  )  );
	 	  boolean codeIsValid;
	 	  codeIsValid = (codePartOne >= 400) && (codePartOne < 450);  // Almost zero validation logic.
          scanner.validateBarcode(  codeIsValid, codeIsValid ? "Valid" : "Fail"  );
       }
	}

    public boolean setClientID(String clientName, String clientCity)
	{  license.computeHashes(clientName, clientCity);
       // The result also decides whether startAnalysis may open the camera.
       validated = license.matchesAnyEntry();
	   scanner.setPreviewSize(license.getHashPrimary(), license.getHashSecondary());
	   return validated;
    }

    public void setProductInfo(String header, String text)
    {  try { if(scanner != null) scanner.setProductInfo(header, text);  } catch(Throwable t) {}
    }
    
	public void setQRON(boolean newQRON)
	{  scanner.setQrEnabled(newQRON);
	}

	public void validateBarcode(boolean validationState, String messageToShow)  // Interface where is possible extra verifications before saying :  OK / FAIL
	{  try { if(scanner != null) scanner.validateBarcode(validationState, messageToShow);  } catch(Throwable t) {}                            
	}      
}
