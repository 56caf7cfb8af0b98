/*
 * Flips the data bit in every column whose xi is a multiple of three.
 */
package com.belsarix.barcodescansdk;

class ColumnModThreeMask extends MaskPattern {

    @Override
    protected int applyMask (int xi, int yi, int data)
    {
    	boolean invert = (xi % 3) == 0;
        data = (invert) ? (data ^ 1) : data;

        return data;
    }
}
