package com.belsarix.barcodescansdk;

/**
 * Callbacks a caller implements: scan result with code and type, plus two actions and their
 * labels.
 */
public interface BelsarixSDKListener
{
    public void onAction1 ();
    public void onAction2 ();
    public void onScanResult ( String code, String type );

    public String getAction1Text ();
    public String getAction2Text ();
}
