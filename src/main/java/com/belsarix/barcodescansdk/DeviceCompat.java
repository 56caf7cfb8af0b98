/*
 * Decides whether the running device needs the library's workaround by testing the platform
 * version and the build's device, brand, manufacturer and model strings against fixed lists.
 * needsWorkaround is the entry point: its first call runs checkDevice under the class lock, and
 * later calls only return the cached flag. The checks run in a fixed order and the first rule that
 * matches returns, so a device that fits several rules gets the outcome of the earliest one.
 * isMako is a side result recorded along the way.
 */
package com.belsarix.barcodescansdk;

import android.os.Build;

public class DeviceCompat {

    /**
     * Cached answer; it stays false until checkDevice sets it.
     */
    private static boolean workaround = false;
    /**
     * Set before any test runs, so a detection that throws part way is never retried.
     */
    private static boolean checked = false;
    /**
     * Within this class only checkDevice sets it, and only on platform version 28 or lower with a
     * non-null device string, so it reads false until needsWorkaround has run once.
     */
    public static boolean isMako = false;

    /**
     * Called only from needsWorkaround, whose class lock serializes the writes to these static
     * flags.
     */
    static private void checkDevice () {

        try {

            // Marked checked first, so if a later step throws, needsWorkaround does not repeat the
            // detection and returns whatever workaround holds at that point.
            checked = true;
            workaround = false;

            // A null device string leaves the workaround off, since most of the later tests call a
            // method on it.
            if (Build.DEVICE == null)
                return;

            // Any platform version above 28 turns the workaround on and returns before the isMako
            // test, so version 29 gives true for every non-null device string.
            if ((Build.VERSION.SDK_INT) > 28) {

                workaround = true;
                return;
            }

            // This is an exact, case-sensitive match; it only records isMako and does not change
            // the workaround flag by itself.
            int compare = Build.DEVICE.compareTo ("mako");
            if (compare == 0)
                isMako = true;

            // Brand is tested with a case-sensitive prefix, while the test below matches the whole
            // manufacturer string ignoring case; either one is enough.
            if ((Build.BRAND != null) && Build.BRAND.startsWith ("Sony")) {

                workaround = true;
                return;
            }

            if ((Build.MANUFACTURER != null) && (Build.MANUFACTURER.compareToIgnoreCase ("Sony") == 0)) {

                workaround = true;
                return;
            }

            // This manufacturer gets the workaround unless the device string begins with one of
            // the two prefixes below, which reset the flag to false before returning.
            if ((Build.MANUFACTURER != null) && (Build.MANUFACTURER.compareToIgnoreCase ("Samsung") == 0)) {

                workaround = true;

                if (Build.DEVICE.startsWith ("klte"))
                    workaround = false;

                if (Build.DEVICE.startsWith ("kmini"))
                    workaround = false;

                return;
            }

            // Reached when the manufacturer string did not match but the brand starts with the
            // same name; the same two device prefixes are exempt.
            if ((Build.BRAND != null) && (Build.BRAND.startsWith ("Samsung"))) {

                workaround = true;

                if (Build.DEVICE.startsWith ("klte"))
                    workaround = false;

                if (Build.DEVICE.startsWith ("kmini"))
                    workaround = false;

                return;
            }

        	// From here on, each rule is a device-string prefix, and the first prefix that matches
        	// turns the workaround on and returns.
        	if (Build.DEVICE.startsWith ("PD1610")) {

                workaround = true;
                return;
            }

            if (Build.DEVICE.startsWith ("cedric")) {

                workaround = true;
                return;
            }

            if (Build.DEVICE.startsWith ("potter")) {

                workaround = true;
                return;
            }
            
            if (Build.DEVICE.startsWith ("montana")) {

                workaround = true;
                return;
            }
            
            if (Build.DEVICE.startsWith ("sanders")) {

                workaround = true;
                return;
            }

            if (Build.DEVICE.startsWith ("ASUS_Z")) {

                workaround = true;
                return;
            }

            if (Build.DEVICE.startsWith ("ASUS_T")) {

                workaround = true;
                return;
            }

            if (Build.DEVICE.startsWith ("ASUS_X")) {

                workaround = true;
                return;
            }

            if (Build.DEVICE.startsWith ("walleye")) {

                workaround = true;
                return;
            }
            if (Build.DEVICE.startsWith ("taimen")) {

                workaround = true;
                return;
            }
            
            if (Build.DEVICE.startsWith ("htc_hayd")) {

                workaround = true;
                return;
            }

            if (Build.DEVICE.startsWith ("htc_ocnuhl")) {

                workaround = true;
                return;
            }

            if (Build.DEVICE.startsWith ("htc_ocl")) {

                workaround = true;
                return;
            }     
            
            if (Build.DEVICE.startsWith ("htc_ocm")) {

                workaround = true;
                return;
            }

            if (Build.DEVICE.startsWith ("601SO")) {

                workaround = true;
                return;
            }

            if (Build.DEVICE.startsWith ("601SO")) {

                workaround = true;
                return;
            }

            if (Build.DEVICE.startsWith ("F833")) {

                workaround = true;
                return;
            }

            if (Build.DEVICE.startsWith ("SO-01J")) {

                workaround = true;
                return;
            }
            
            if (Build.DEVICE.startsWith ("SOV34")) {

                workaround = true;
                return;
            }
            
            if (Build.DEVICE.startsWith ("G81")) {

                workaround = true;
                return;
            }

            if (Build.DEVICE.startsWith ("G83")) {

                workaround = true;
                return;
            }

            // These three prefix branches return even when the model test fails, so a matching
            // device whose model lacks the listed substring ends with false and never reaches the
            // later rules.
            if (Build.DEVICE.startsWith ("hero")) {

            	if ((Build.MODEL != null) && (Build.MODEL.contains ("SM-G93")))
            		workaround = true;
            	
                return;
            }

            if (Build.DEVICE.startsWith ("dream")) {

            	if ((Build.MODEL != null) && (Build.MODEL.contains ("SM-G95")))
            		workaround = true;
            	
                return;
            }

            if (Build.DEVICE.startsWith ("star")) {

            	if ((Build.MODEL != null) && (Build.MODEL.contains ("SM-G96")))
            		workaround = true;
            	
                return;
            }

            if (Build.DEVICE.startsWith ("cepheus")) {

                workaround = true;
                return;
            }

            if (Build.DEVICE.startsWith ("grus")) {

                workaround = true;
                return;
            }
            
            // The last rule tests the model string instead of the device string; a device that
            // matches no rule ends with the workaround off.
            if ((Build.MODEL != null) && (Build.MODEL.startsWith ("MI 9"))) {

                workaround = true;
                return;
            }
        }
        catch (Throwable t) {

            // Any exception leaves workaround at its value when thrown, and because checked is
            // already true it stays that way.
            return; // ignore exception
        }
    }

    /**
     * Synchronized, so a concurrent first call waits until checkDevice has set the flags.
     */
    static synchronized public boolean needsWorkaround () {

        // Later calls skip detection and return the cached flag, including after a detection that
        // threw part way.
        if (!checked) {

            checkDevice ();
        }

        return workaround;
    }
}
