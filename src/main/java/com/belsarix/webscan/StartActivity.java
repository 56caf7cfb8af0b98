package com.belsarix.webscan;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's start: a web view with the menu overlay on top. ScanWV calls the menu actions below.
 */
public class StartActivity extends Activity {

    public ProductInfo _productInfo = new ProductInfo();

    protected ScanWebView _webView = null;
    protected ScanWV _scanWV = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        _webView = (ScanWebView) findViewById(R.id.webview);
        _scanWV = (ScanWV) findViewById(R.id.scanwv);
        _scanWV.init(this);
    }

    public void showAbout() {
    }

    public void goPro() {
    }

    public void setURL() {
    }

    public void torch() {
    }

    public void gotoBelsarix() {
    }

    public void getPrices() {
    }
}
