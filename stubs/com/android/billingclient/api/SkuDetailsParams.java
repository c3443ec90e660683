package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing 1.x's SkuDetailsParams: BillingManager fills a builder it never sends, so
 * nothing is kept.
 */
public class SkuDetailsParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSkusList(List<String> skusList) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }
    }
}
