/*
 * Base scanner whose methods give fixed results here. describe returns null, isReady and
 * isChecksumValid return false, and enabled starts true. Each other method throws a
 * NullPointerException through throw null.
 */
package com.belsarix.barcodescansdk;

public class ScannerBase {


    public ScannerBase() {}

    public String toText(ScanLine line, boolean quietZone) {
        throw null;
    }

    public String describe(String text, int formatId) {return null;}

    public boolean isReady() {return false;}

    public boolean supportsFormat(int formatId) {throw null;}

    public int getEndOffset() {throw null;}

    public int getStartOffset() {throw null;}

    public int getFormatId() {throw null;}

    public boolean enabled = true;

    public boolean hasData() {throw null;}

    public boolean isChecksumValid() { return false; }

    public boolean isFinished() {throw null;}
}
