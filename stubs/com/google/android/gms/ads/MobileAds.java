// Stand-in for the Google Mobile Ads SDK's entry point, which no registry here serves. There is
// nothing to initialise: no ad server is reached.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
