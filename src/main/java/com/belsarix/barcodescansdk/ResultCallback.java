/*
 * Receivers for a redraw request and for a result's text, type, focus and decoded flag.
 */
package com.belsarix.barcodescansdk;

interface ResultCallback {
    void postInvalidate();
    void onResult(String text, int type, float focus, boolean decoded);
}
