/*
 * Rotates full-screen ads from several networks through one static instance. init sets up each
 * network once and preloads an ad. After that, showAd picks a network by a call counter, and
 * shouldShowAd holds showAd back behind a second counter. Each show method reloads its ad after a
 * successful show so the next one is ready.
 */
package com.jalrilio.zipper.lock;

import android.app.Activity;
import android.os.Build;

import com.appbrain.AdId;
import com.appbrain.AppBrain;
import com.appbrain.InterstitialBuilder;
import com.appnext.ads.fullscreen.RewardedVideo;
import com.appnext.ads.interstitial.Interstitial;
import com.startapp.sdk.adsbase.StartAppAd;

public class AdContainer {
    /**
     * Modulus of the rotation. It is 2 by default and is raised to 5 on Lollipop and above when
     * the instance is built during class initialization.
     */
    public static int MAX = 2;
    private static int index = 0;
    private static AdContainer _instance = new AdContainer();

    private StartAppAd startAppAd;
    private InterstitialBuilder interstitialBuilder;

    private RewardedVideo rewardedVideo;
    private Interstitial interstitial;

    public static final String APPNEXT_PLACENTMENT = "YOUR_APPNEXT_PLACEMENT_ID";

    public static final String STARTAPPID = "YOUR_STARTAPP_APP_ID";

    /**
     * Until this runs, every show attempt finds no ad objects and returns false. Each call resets
     * the rotation counter to 0, replacing the start value of 2 set in the constructor.
     */
    public static void init(final Activity activity) {
        AppBrain.init(activity);
        _instance.initApp(activity);

        index = 0;
    }

    private void initApp(final Activity activity) {
        // A non-null StartApp ad means setup already happened, so repeat calls keep the first
        // setup and only the counter is reset.
        if (startAppAd != null) {
            return;
        }
        startAppAd = new StartAppAd(activity);
        startAppAd.loadAd();

        interstitialBuilder = InterstitialBuilder.create()
                .setAdId(AdId.DEFAULT)
                .setOnDoneCallback(new Runnable() {
                    @Override
                    public void run() {
                        interstitialBuilder.preload(activity);
                    }
                })
                .preload(activity);

        // AppNext ads are created only on Lollipop and above. Below that, their show methods find
        // null and return false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            interstitial = new Interstitial(activity, APPNEXT_PLACENTMENT);
            interstitial.loadAd();

            rewardedVideo = new RewardedVideo(activity, APPNEXT_PLACENTMENT);
            rewardedVideo.loadAd();
        }
    }

    /**
     * Example with MAX 5: index 1 tries StartApp, 3 tries the AppNext interstitial, and 5
     * (remainder 0) goes straight to AppBrain. A remainder that picks no network, or a failed try,
     * falls through to the rewarded video and then AppBrain. With MAX 2 the remainder 3 never
     * occurs, so odd counts try StartApp and even counts use AppBrain.
     */
    private static boolean showAds(Activity activity) {
        if (_instance == null) {
            return false;
        }
        index++;

        if (index % MAX == 0) {
            return _instance.showAppBrain(activity);
        }
        if (index % MAX == 1 && _instance.showStartApp()) {
            return true;
        }
        if (index % MAX == 3 && _instance.showInterstitial()) {
            return true;
        }
        if (_instance.showRewardView()) {
            return true;
        }
        return _instance.showAppBrain(activity);
    }

    public static void showAd(Activity activity) {
        if (showAds(activity)) {
            showAdIndex = 0;
        }
    }

    private static int showAdIndex;

    /**
     * Counting from 0, the sixth call is the first to try showAd. The counter is reset only when
     * an ad was actually shown, so after a failure every further call tries again.
     */
    public static void shouldShowAd(Activity activity) {
        showAdIndex++;
        if (showAdIndex > 5) {
            showAd(activity);
        }
    }


    private boolean showStartApp() {
        if (startAppAd != null && startAppAd.showAd()) {
            startAppAd.loadAd();
            return true;
        }
        return false;
    }

    private boolean showRewardView() {
        if (rewardedVideo != null && rewardedVideo.isAdLoaded()) {
            rewardedVideo.showAd();
            rewardedVideo.loadAd();
            return true;
        }
        return false;
    }

    private boolean showInterstitial() {
        if (interstitial != null && interstitial.isAdLoaded()) {
            interstitial.showAd();
            interstitial.loadAd();
            return true;
        }
        return false;
    }

    private boolean showAppBrain(Activity activity) {
        if (interstitialBuilder != null) {
            return interstitialBuilder.show(activity);
        }
        return false;
    }

    private AdContainer() {
        // Runs once during class initialization through _instance
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // MAX and index are declared above _instance, so their initializers run first and
            // these assignments replace them until init resets index.
            MAX = 5;
            index = 2;
        }
    }

}
