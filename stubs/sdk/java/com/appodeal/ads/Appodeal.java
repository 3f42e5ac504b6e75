// Stand-in for the Appodeal ads SDK, which is not served here: no ad ever fills.
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * No ad ever loads. Interstitial callbacks hear onInterstitialFailedToLoad() (on the main looper)
 * when they are registered and whenever an interstitial is shown, so whatever waits for the ad
 * goes on.
 */
public class Appodeal {

    public static final int INTERSTITIAL = 3;
    public static final int BANNER = 4;
    public static final int BANNER_VIEW = 64;

    private static InterstitialCallbacks interstitialCallbacks;
    private static boolean failurePosted;

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static boolean show(Activity activity, int adTypes, String placement) {
        if (adTypes == INTERSTITIAL) {
            postInterstitialFailure();
        }
        return false;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
        postInterstitialFailure();
    }

    /**
     * Posted rather than called, so callbacks registered right after show() are the ones told.
     */
    private static void postInterstitialFailure() {
        if (failurePosted) {
            return;
        }
        failurePosted = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                failurePosted = false;
                if (interstitialCallbacks != null) {
                    interstitialCallbacks.onInterstitialFailedToLoad();
                }
            }
        });
    }

    public static List<NativeAd> getNativeAds(int count) {
        return new ArrayList<>();
    }

    public static int getAvailableNativeAdsCount() {
        return 0;
    }

    public static void setBannerViewId(int bannerViewId) {
    }

    public static void destroy(int adTypes) {
    }
}
