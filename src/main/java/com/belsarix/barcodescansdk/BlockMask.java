/*
 * Flips the data bit in each cell where (yi / 2 + xi / 3) is even.
 */
package com.belsarix.barcodescansdk;

class BlockMask  extends MaskPattern {

	@Override
	protected int applyMask (int xi, int yi, int data)
	{
    	boolean invert = ((((yi / 2) + (xi / 3)) % 2) == 0);

        data = (invert) ? (data ^ 1) : data;
        return data;
	}
}
