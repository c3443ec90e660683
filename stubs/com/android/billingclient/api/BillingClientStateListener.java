package com.android.billingclient.api;

/**
 * Stand-in for Play Billing 1.x's connection listener.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
