/*
 * Wraps a Play Billing client for one-off in-app products. A caller connects with init, which
 * calls back only when setup returns OK, then fetches SkuDetails with loadProducts and starts a
 * purchase with purchaseProduct. The purchase result does not come back from purchaseProduct
 * itself: it arrives at the purchases listener built in the constructor, which consumes the
 * purchase and reports through the callback that purchaseProduct stored. That stored callback is
 * the state shared by the purchase flow and the consume step.
 */
package com.cybetia.kacylove.tools.Divers;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Play Billing wrapper used by the credits, premium and promotion screens. Every product is
 * consumed once paid, so it can be bought again.
 */
public class MyPurchaseObject {

    /**
     * The one client; its purchases listener is fixed here in the constructor, so every billing
     * flow launched through this object reports to that listener.
     */
    private BillingClient billingClient;
    /**
     * Set by purchaseProduct and read by both the purchases listener and the consume response; a
     * later purchaseProduct call replaces it.
     */
    private MyCallbackPurchase callbackPurchase;

    public MyPurchaseObject(Context context) {
        billingClient = BillingClient.newBuilder(context)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // Consumption happens only for an OK response with at least one purchase;
                        // any other response, a user cancel included, reaches the callback with a
                        // null purchase and the billing debug message.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
                            // Only the first purchase of the list is consumed and reported.
                            consumePurchase(purchases.get(0));
                        } else {
                            callbackPurchase.callBack(null, billingResult.getDebugMessage());
                        }
                    }
                })
                .enablePendingPurchases()
                .build();
    }

    public void init(final MyCallbackInit callbackInit) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any non-OK setup result leaves callbackInit uncalled, so the caller gets no
                // signal of the failure.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    callbackInit.callBack();
                }
            }
        });
    }

    public void loadProducts(List<String> skuList, final MyCallbackLoadProducts callbackLoadProducts) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        // Only INAPP products are queried. The callback receives the details list on OK and null
        // on any other code, so a null argument means the query failed.
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    callbackLoadProducts.callBack(skuDetailsList);
                } else {
                    callbackLoadProducts.callBack(null);
                }
            }
        });
    }

    public void purchaseProduct(Activity activity, SkuDetails skuDetails, MyCallbackPurchase callbackPurchase) {
        // Stored before the flow starts, because the outcome arrives later and asynchronously at
        // the listener set in the constructor.
        this.callbackPurchase = callbackPurchase;
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        billingClient.launchBillingFlow(activity, params);
    }

    private void consumePurchase(final Purchase purchase) {
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // Consuming the token is what lets the same product be bought again. The purchase counts
        // as a success only once consumption is OK; a paid purchase whose consume fails reaches
        // the callback as an error message.
        billingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    callbackPurchase.callBack(purchase, null);
                } else {
                    callbackPurchase.callBack(null, billingResult.getDebugMessage());
                }
            }
        });
    }

    public interface MyCallbackInit {
        public void callBack();
    }

    public interface MyCallbackLoadProducts {
        public void callBack(List<SkuDetails> skuDetailsList);
    }

    /**
     * Receives the consumed purchase and a null error on success, or a null purchase and the
     * billing debug message otherwise.
     */
    public interface MyCallbackPurchase {
        public void callBack(Purchase purchase, String error);
    }
}
