// Stand-in for Google Mobile Ads (com.google.android.gms.ads.rewarded): the reward of a watched ad (the app grants its own amount).
package com.google.android.gms.ads.rewarded;

public class RewardItem {

    RewardItem() {
    }
}
