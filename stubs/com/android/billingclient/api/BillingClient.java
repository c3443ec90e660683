/*
 * Every call answers with a fixed code, either posted to the main looper or returned at once.
 * setListener drops its listener and newBuilder ignores its context, so onPurchasesUpdated is
 * never called, unlike the library, which delivers purchase updates there.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Stand-in for Play Billing 1.x's BillingClient: nothing is sold. It connects (reports OK on the main
 * looper), holds no purchase, and a purchase flow does not start (SERVICE_UNAVAILABLE): the app stays
 * unpaid.
 */
public class BillingClient {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface BillingResponse {
        int OK = 0;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static class Builder {
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, Collections.<Purchase>emptyList());
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        return BillingResponse.SERVICE_UNAVAILABLE;
    }
}
