package com.android.billingclient.api;

/**
 * Stand-in for Play Billing 1.x's BillingFlowParams: the stand-in client starts no purchase flow, so
 * the sku and type are not kept.
 */
public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
