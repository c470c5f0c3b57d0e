package com.cybetia.kacylove.tools;

import android.app.Activity;

import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Rewarded video ads: watching one gives the user VIDEO_REWARD credits. mRewardedAd is null while
 * no ad is ready to be shown.
 */
public class MyAdmobObject {

    private static final String AD_UNIT_ID = "YOUR_ADMOB_REWARDED_AD_UNIT_ID";

    public RewardedAd mRewardedAd;

    public void loadAddIfNeed(Activity activity) {
        if (mRewardedAd != null) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(activity, AD_UNIT_ID, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;
            }
        });
    }

    /**
     * An ad is shown only once, so it is dropped here; with loadNext a new one is loaded at once,
     * ready for the next offer.
     */
    public void displayAd(Activity activity, boolean loadNext) {
        if (mRewardedAd == null) {
            return;
        }
        RewardedAd rewardedAd = mRewardedAd;
        mRewardedAd = null;
        rewardedAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                MyFirestore.addUserCredits(AppSingleton.VIDEO_REWARD, new MyFirestore.MyCallbackEdit() {
                    @Override
                    public void callBack(String error) {
                    }
                });
            }
        });
        if (loadNext) {
            loadAddIfNeed(activity);
        }
    }
}
