package com.belsarix.barcodescansdk;

/**
 * Base scanner with defaults. Most queries throw, because calling "throw null" raises a
 * NullPointerException, so subclasses must override them.
 */
public class ScannerBase {


    public ScannerBase() {}

    public String toText(ScanLine bounds, boolean includeDebugInfo) {
        throw null;
    }

    /**
     * Defaults to no lookup result.
     */
    public String lookupText(String text, int maxDetails) {return null;}

    public boolean isReady() {return false;}

    public boolean isAcceptable(int token) {throw null;}

    public int getCount() {throw null;}

    public int getOffset() {throw null;}

    public int getLimit() {throw null;}

    public boolean enabled = true;

    public boolean hasData() {throw null;}

    public boolean isBusy() { return false; }

    public boolean isFinished() {throw null;}
}
