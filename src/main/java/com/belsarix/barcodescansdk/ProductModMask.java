/*
 * Flips the bit only when xi*yi is a multiple of six, because both remainders must be zero; every
 * cell on row 0 qualifies.
 */
package com.belsarix.barcodescansdk;

class ProductModMask extends MaskPattern {

	@Override
	protected int applyMask (int xi, int yi, int data)
    {
        int hi = (xi * yi);
        int lo1 = hi % 2;
        int lo2 = hi % 3;

        boolean invert = ((lo1 + lo2) == 0);
        data = (invert) ? (data ^ 1) : data;

        return data;
	}
}
