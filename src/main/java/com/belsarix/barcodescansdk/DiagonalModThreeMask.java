package com.belsarix.barcodescansdk;

class DiagonalModThreeMask extends MaskPattern {

    @Override
    protected int applyMask (int xi, int yi, int data)
    {
        // Inverts the low bit where x plus y is a multiple of 3.
        data = (((xi + yi) % 3) == 0) ? (data ^ 1) : data;
        return data;
    }
}
