/*
 * Mutable holder for one public int, starting at 0.
 */
package com.belsarix.barcodescansdk;

class ValueHolder {
    public int value = 0;

    public ValueHolder() {}
}
