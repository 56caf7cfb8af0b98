/*
 * Flips the bit where x + y is even, else keeps it.
 */
package com.belsarix.barcodescansdk;

class CheckerMaskPattern extends MaskPattern {

    @Override
    protected int applyMask(int x, int y, int mask) {
        return ((x + y) % 2 == 0) ? (1 ^ mask) : mask;
    }

}
