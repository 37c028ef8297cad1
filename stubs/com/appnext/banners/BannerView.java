/* Stand-in for Appnext's BannerView (the Appnext SDK is not served): a view whose ad loading answers "no ad". */
package com.appnext.banners;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

    public interface BannerListener {
        void onAdLoaded();

        void onError(String error);
    }

    public BannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
    }

    public void loadAd(BannerListener listener) {
        if (listener != null) {
            listener.onError("No Ads");
        }
    }
}
