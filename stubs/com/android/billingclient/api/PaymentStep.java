// Stand-in for Google Play Billing (com.android.billingclient.api): the payment step of the billing flow.
package com.android.billingclient.api;

import android.app.Activity;

/**
 * Says whether the product of a billing flow was paid. The step in use is
 * {@link BillingClient#paymentStep}: it declines, since no payment can be made here.
 */
public interface PaymentStep {

    boolean pay(Activity activity, SkuDetails skuDetails);
}
