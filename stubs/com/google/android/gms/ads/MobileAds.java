/*
 * Stand-in for the ad SDK's MobileAds, which no registry here serves: nothing is started.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
        // no ad service to start
    }
}
