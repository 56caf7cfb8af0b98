package com.belsarix.webscan;

/**
 * What the app knows of its in-app product: whether the user has unlocked it.
 */
public class ProductInfo {
    public boolean _isPro = false;
}
