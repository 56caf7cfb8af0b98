/*
 * Opens the library's camera activity for a result with flags supplied by the caller, and reports
 * failure as false instead of throwing; ScanCallback declares no methods.
 */
package com.belsarix.barcodescansdk;

import android.app.Activity;
import android.content.Intent;

public class ScanLauncher {

    /**
     * Starts the library's scanning activity for a result; returns whether it started.
     */
    public boolean startScan (Activity activity, int requestCode, int flags, ScanCallback callback) {

        try {
            // The result comes back through the calling activity's onActivityResult, tagged with
            // requestCode.
            Intent intent = new Intent(activity, CameraActivity.class);
            intent.setFlags(flags);
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public interface ScanCallback {
    }
}
