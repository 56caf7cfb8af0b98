/*
 * Shows the scanner above a web view and turns each scanned code into a page load of the stored
 * URL with the code appended. The scanner starts in onResume and stops in onPause, so it runs only
 * while the activity is in the foreground. The URL lives in private preferences: getURL reads it
 * and setURL replaces it. Billing callbacks write into _productInfo, setting the unlock flag and
 * the price, while goPro, torch and the other public methods carry out the menu actions.
 */
package com.belsarix.webscan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.belsarix.barcodescansdk.BelsarixSDKListener;
import com.belsarix.barcodescansdk.BelsarixScanView;

import java.util.List;

/**
 * The app's start: the embedded scanner and a web view under the menu overlay. A scanned code
 * opens the set URL with the code appended; ScanWV calls the menu actions below.
 */
public class StartActivity extends Activity implements BelsarixSDKListener {

    public static final String BELSARIX_URL = "https://belsarix.com";
    /**
     * The default ends in an open query parameter, so appending a code fills in its value.
     */
    public static final String DEFAULT_URL = "https://belsarix.com/?code=";
    public static final String UNLOCK_PRODUCT = "unlock";
    private static final String PREFS = "webscan";
    private static final String KEY_URL = "url";

    /**
     * The purchase listener only ever sets _isPro to true, and getPrices fills _price.
     */
    public ProductInfo _productInfo = new ProductInfo();

    protected ScanWebView _webView = null;
    protected ScanWV _scanWV = null;
    protected BelsarixScanView _scanView = null;
    protected BillingClient _billing = null;
    protected boolean _torchOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        _webView = findViewById(R.id.webview);
        _scanView = findViewById(R.id.scanview);
        _scanWV = findViewById(R.id.scanwv);
        _scanWV.init(this);
        _billing = new BillingClient(this, new BillingClient.PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<String> purchasedProducts) {
                // Only an OK response whose list holds UNLOCK_PRODUCT marks the app as unlocked.
                if (responseCode == BillingClient.OK && purchasedProducts.contains(UNLOCK_PRODUCT))
                    _productInfo._isPro = true;
            }
        });
        // The camera permission is asked for with request code 100 whenever it isn't already
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity is passed both as the scan view's context and as its listener, so results
        // come back to onScanResult.
        _scanView.startScan(this, this);
    }

    @Override
    protected void onPause() {
        // Scanning stops before super.onPause, so the camera is released while the activity is
        // still pausing.
        _scanView.stopScan();
        super.onPause();
    }

    public String getURL() {
        // Falls back to DEFAULT_URL until setURL has stored a value.
        return getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_URL, DEFAULT_URL);
    }

    @Override
    public void onScanResult(final String code, String type) {
        // called from the scanner's thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The code is appended to the URL as scanned; with the default URL, code
                // 4006381333931 ends up as the parameter's value.
                _webView.loadUrl(getURL() + code);
            }
        });
    }

    @Override
    public void onAction1() {
    }

    @Override
    public void onAction2() {
    }

    @Override
    public String getAction1Text() {
        return null;
    }

    @Override
    public String getAction2Text() {
        return null;
    }

    public void showAbout() {
        // If the package lookup fails, the version stays empty and the dialog shows "Version" with
        // nothing after it.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(this)
                .setTitle("About")
                .setMessage(getString(R.string.app_name) + "\nVersion " + version)
                .setPositiveButton("OK", null)
                .show();
    }

    public void goPro() {
        // The toast only reports a launch that returned something other than OK; the purchase
        // outcome itself arrives through the listener set up in onCreate.
        if (_billing.launchBillingFlow(this, UNLOCK_PRODUCT) != BillingClient.OK)
            Toast.makeText(this, "The purchase could not be completed.", Toast.LENGTH_LONG).show();
    }

    public void setURL() {
        final EditText field = new EditText(this);
        field.setText(getURL());
        new AlertDialog.Builder(this)
                .setTitle("Set URL")
                .setView(field)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The URL is stored exactly as typed and opened at once; later scans
                        // append their codes to it.
                        String url = field.getText().toString();
                        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
                        editor.putString(KEY_URL, url).apply();
                        _webView.loadUrl(url);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public void torch() {
        // The torch state is kept here and flipped on each call, and the scan view only receives
        // the matching on or off call.
        _torchOn = !_torchOn;
        if (_torchOn)
            _scanView.torchOn();
        else
            _scanView.torchOff();
    }

    public void gotoBelsarix() {
        _webView.loadUrl(BELSARIX_URL);
    }

    public void getPrices() {
        _billing.queryPrice(UNLOCK_PRODUCT, new BillingClient.PriceListener() {
            @Override
            public void onPrice(int responseCode, String productId, String price) {
                // The reported price is stored in _productInfo whatever responseCode says.
                _productInfo._price = price;
            }
        });
    }
}
