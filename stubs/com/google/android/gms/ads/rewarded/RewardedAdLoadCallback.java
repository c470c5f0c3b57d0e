// Stand-in for Google Mobile Ads (com.google.android.gms.ads.rewarded): told when a rewarded ad is loaded.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {

    public void onAdLoaded(RewardedAd rewardedAd) {
    }
}
