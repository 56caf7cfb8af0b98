package com.belsarix.barcodescansdk;

/**
 * Helper class, very similar to Android Point, but "simpler" for internal calculations.
 */
class IntPoint {
    /**
     * Public mutable fields, used as a plain value holder.
     */
    public int x = 0, y = 0;
}
