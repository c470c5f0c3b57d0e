// Stand-in for Google Mobile Ads (com.google.android.gms.ads): the SDK entry point; the stand-in ads need no set-up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
        // Nothing to start: stand-in ads are made on the device when loaded.
    }
}
