// Stand-in for Google Mobile Ads (com.google.android.gms.ads.rewarded): a plain ad, loaded at once, shown as a dialog that gives its reward when closed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        // Calls onAdLoaded at once on the caller's thread and never fails, whereas Google Mobile
        // Ads loads asynchronously and can report a failed load.
        loadCallback.onAdLoaded(new RewardedAd());
    }

    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        new AlertDialog.Builder(activity)
                .setTitle("Publicité")
                .setMessage("Ceci est une publicité. Fermez-la pour recevoir votre récompense.")
                .setCancelable(false)
                .setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rewardListener.onUserEarnedReward(new RewardItem());
                    }
                })
                .show();
    }
}
