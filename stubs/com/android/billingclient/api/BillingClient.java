package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Google Play billing, a store service that isn't here. It answers as the store does
 * for a user who has not paid: no price is offered and no purchase completes. Only a test's own
 * call to markPurchased makes a product bought.
 */
public class BillingClient {

    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;

    /** Told of completed purchases. */
    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<String> purchasedProducts);
    }

    /** Told of a product's price, or of why none is offered. */
    public interface PriceListener {
        void onPrice(int responseCode, String productId, String price);
    }

    private final PurchasesUpdatedListener listener;
    private final Set<String> purchased = new HashSet<>();

    public BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the product counts as bought from now on. */
    public void markPurchased(String productId) {
        purchased.add(productId);
    }

    public void queryPrice(String productId, PriceListener priceListener) {
        priceListener.onPrice(ITEM_UNAVAILABLE, productId, null);
    }

    /** Completes only for a product already bought; otherwise the store is unavailable. */
    public int launchBillingFlow(Activity activity, String productId) {
        if (!purchased.contains(productId))
            return BILLING_UNAVAILABLE;
        // Calls the listener before returning and shows no screen; Google Play reports purchases
        // only after its purchase screen.
        listener.onPurchasesUpdated(OK, new ArrayList<>(Collections.singletonList(productId)));
        return OK;
    }
}
