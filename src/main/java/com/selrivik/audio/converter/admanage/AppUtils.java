package com.selrivik.audio.converter.admanage;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Banner and full-screen ads. The ad classes are the stand-ins in stubs/, which load nothing, so
 * no ad is ever shown.
 */
public class AppUtils {

    private static InterstitialAd interstitialAd;

    public static void showBannerAd(AdView adView, Context context) {
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Starts loading the full-screen ad that showFullScreenAd shows once it has loaded.
     */
    public static void viewNowFullScreenAd(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public static void showFullScreenAd(Context context) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
