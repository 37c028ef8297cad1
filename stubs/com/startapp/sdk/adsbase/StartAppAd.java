/* Stand-in for the Start.io (StartApp) SDK's interstitial (not served): loads no ad and answers "no ad". */
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public void loadAd() {
    }

    public boolean showAd() {
        return false;
    }
}
