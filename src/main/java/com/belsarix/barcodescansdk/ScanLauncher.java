package com.belsarix.barcodescansdk;

import android.app.Activity;

public class ScanLauncher {

    public boolean startScan (Activity activity, int requestCode, int flags, ScanCallback callback) {

        // Always throws a NullPointerException.
        throw null;
    }

    public interface ScanCallback {
    }
}
