package com.belsarix.webscan;

/**
 * What the app knows of its in-app product: whether the user has unlocked it, and its price when
 * the store offers one.
 */
public class ProductInfo {
    public boolean _isPro = false;
    /**
     * Null until a price query answers.
     */
    public String _price = null;
}
