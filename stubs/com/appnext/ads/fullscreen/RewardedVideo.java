/* Stand-in for the Appnext SDK's rewarded video (not served): loads no ad and answers "no ad". */
package com.appnext.ads.fullscreen;

import android.content.Context;

public class RewardedVideo {

    public RewardedVideo(Context context, String placementId) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void showAd() {
    }
}
