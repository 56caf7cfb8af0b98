/*
 * Flips the data bit on every even row yi and leaves odd rows unchanged.
 */
package com.belsarix.barcodescansdk;

class RowParityMask  extends MaskPattern {

	@Override
	protected int applyMask (int xi, int yi, int data)
	{
		boolean invert = (((yi) % 2) == 0);

		data = invert ? (data ^ 1) : data;

		return data;
	}
}
