/*
 * Base mask that returns data unchanged; subclasses override applyMask to flip the bit by cell
 * position.
 */
package com.belsarix.barcodescansdk;

class MaskPattern {

    protected int applyMask (int xi, int yi, int data)
    {
    	return data;
    }
}
