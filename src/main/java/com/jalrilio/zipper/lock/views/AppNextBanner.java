package com.jalrilio.zipper.lock.views;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.appnext.banners.BannerView;
import com.jalrilio.zipper.lock.BuildConfig;

public class AppNextBanner extends FrameLayout {

    private BannerView bannerView;

    public AppNextBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        bannerView = new BannerView(context);
        bannerView.setPlacementId(BuildConfig.APPNEXT_PLACENTMENT);
        addView(bannerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Nothing is shown until an ad has actually been loaded.
        setVisibility(View.GONE);
    }

    public void reload() {
        if (!isNetworkAvailable(getContext())) {
            setVisibility(View.GONE);
            return;
        }
        bannerView.loadAd(new BannerView.BannerListener() {
            @Override
            public void onAdLoaded() {
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String error) {
                setVisibility(View.GONE);
            }
        });
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
