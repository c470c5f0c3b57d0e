// Stand-in for Google Play Billing (com.android.billingclient.api): a store whose products come from products.tsv and where no payment can be made.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    /** The payment step of every billing flow. It declines; a test may put an approving one here. */
    public static PaymentStep paymentStep = new PaymentStep() {
        @Override
        public boolean pay(Activity activity, SkuDetails skuDetails) {
            return false;
        }
    };

    // Paid products not consumed yet, by sku, with their purchase token (for this process).
    private static final Map<String, String> ownedTokens = new HashMap<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored; the library needs it to reach the Play Store billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Reports OK at once on the calling thread, where the library connects to Google Play and
        // may answer later or with an error.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        try {
            // Products come from products.tsv beside this class, and the answer is synchronous,
            // where the library asks Google Play.
            for (SkuDetails skuDetails : readProducts()) {
                if (params.skusList.contains(skuDetails.getSku()) && skuDetails.getType().equals(params.type)) {
                    found.add(skuDetails);
                }
            }
        } catch (IOException e) {
            responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ERROR, e.toString()), null);
            return;
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        BillingResult result;
        List<Purchase> purchases = null;
        // No Play purchase screen opens, unlike the library: paymentStep alone decides, and the
        // default one declines, giving ERROR.
        if (ownedTokens.containsKey(sku)) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "This product is already owned and not consumed yet.");
        } else if (paymentStep.pay(activity, params.skuDetails)) {
            String token = UUID.randomUUID().toString();
            ownedTokens.put(sku, token);
            purchases = Collections.singletonList(new Purchase(token));
            result = new BillingResult(BillingResponseCode.OK, "");
        } else {
            result = new BillingResult(BillingResponseCode.ERROR, "No payment can be made here.");
        }
        listener.onPurchasesUpdated(result, purchases);
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        if (ownedTokens.values().remove(params.purchaseToken)) {
            responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.purchaseToken);
        } else {
            responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No owned product has this purchase token."), params.purchaseToken);
        }
    }

    // One product a line after the '#' comment: sku, type, price text, price in micros, currency code (tab-separated).
    private List<SkuDetails> readProducts() throws IOException {
        InputStream in = getClass().getResourceAsStream("products.tsv");
        if (in == null) {
            throw new IOException("products.tsv not found beside " + getClass().getName());
        }
        List<SkuDetails> products = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                String[] cols = line.split("\t");
                products.add(new SkuDetails(cols[0], cols[1], cols[2], Long.parseLong(cols[3]), cols[4]));
            }
        } finally {
            reader.close();
        }
        return products;
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }
}
