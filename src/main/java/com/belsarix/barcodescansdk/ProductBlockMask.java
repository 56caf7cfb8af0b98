/*
 * Flips the bit where (xi*yi) mod 2 + (xi*yi) mod 3 is even; for example, xi=2, yi=2 gives 0+1, so
 * the bit is kept.
 */
package com.belsarix.barcodescansdk;

class ProductBlockMask extends MaskPattern {

	@Override
	protected int applyMask (int xi, int yi, int data)
	{
    	int hi = (xi * yi);
        int lo1 = hi % 2;
        int lo2 = hi % 3;

        boolean invert = (((lo1 + lo2) % 2) == 0);

        data = (invert) ? (data ^ 1) : data;
        return data;
	}
}
