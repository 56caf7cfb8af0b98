/*
 * Mutable holder for two ints, both starting at zero.
 */
package com.belsarix.barcodescansdk;

class IntPair {

    int first = 0;
    int second = 0;
}
