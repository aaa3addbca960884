package biz.renretec.nevnap;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/**
 * Sets up the banner of a screen: starts the ad SDK and loads an ad into the view.
 */
public final class AdViewHelper {

    private AdViewHelper() {
    }

    public static void setup(AdView adView, Context context) {
        MobileAds.initialize(context);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
