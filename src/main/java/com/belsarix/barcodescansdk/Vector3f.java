package com.belsarix.barcodescansdk;

/**
 * Class representing simple vector of floats, used for internal calculations only.
 */
class Vector3f {
    protected float x = 0, y = 0, size = 0;

    /**
     * Copies the values field by field; no references are shared.
     */
    protected void copyFrom(Vector3f src) {
        x = src.x;
        y = src.y;
        size = src.size;
    }

}
