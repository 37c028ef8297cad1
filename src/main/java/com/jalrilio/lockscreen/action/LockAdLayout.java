/*
 * Shows one StartApp native ad inside an inflated layout. init inflates the views and shows a
 * spinner, and loadAd requests a single ad and wires the close button to the parent ActionLayout.
 * onAdLoaded fills the title, description, icon, image and call-to-action, then registers them for
 * clicks. The parent's visibility follows the outcome: INVISIBLE when offline or when the request
 * fails, VISIBLE when an ad arrives. onDestroy clears the children and view references, so reset
 * is needed before views can be filled again; ad clicks reach the ActionLayout.IOnAction listener.
 */
package com.jalrilio.lockscreen.action;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalrilio.zipper.lock.R;
import com.jalrilio.zipper.lock.views.AppNextBanner;
import com.startapp.sdk.ads.nativead.NativeAdDetails;
import com.startapp.sdk.ads.nativead.NativeAdDisplayListener;
import com.startapp.sdk.ads.nativead.NativeAdInterface;
import com.startapp.sdk.ads.nativead.NativeAdPreferences;
import com.startapp.sdk.ads.nativead.StartAppNativeAd;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.util.ArrayList;
import java.util.List;

public class LockAdLayout extends RelativeLayout {


    public static final int PP_ICON_POSITION_BOTTOM_LEFT = 0;
    public static final int PP_ICON_POSITION_TOP_LEFT = 1;
    /**
     * The ad currently bound to the views. It is kept so its view registration can be undone
     * before another ad is bound or on destroy.
     */
    private NativeAdDetails mNativeAd;
    private ImageView icon, mediaView;
    private TextView title, desc, cta;
    private ProgressBar loadingView;
    private View topLayout, bodylayout;
    private ActionLayout.IOnAction actionListener;

    public LockAdLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public LockAdLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public LockAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LockAdLayout(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * attrs is ignored, so every constructor ends in the same inflation.
     */
    private void init(Context context, AttributeSet attrs) {
        init();
    }

    public void setListener(ActionLayout.IOnAction l) {
        this.actionListener = l;
    }

    private void init() {
        // Adds the inflated hierarchy under this view so the lookups below can find its children.
        LayoutInflater.from(getContext()).inflate(R.layout.ad_native_layout_ten, this, true);
        topLayout = findViewById(R.id.ll_ad_top);
        bodylayout = findViewById(R.id.fl_ad_body);
        icon = findViewById(R.id.iv_ad_icon);
        title = findViewById(R.id.tv_ad_title);
        desc = findViewById(R.id.tv_ad_detail);
        mediaView = findViewById(R.id.alpha_ad_media_view);
        cta = findViewById(R.id.tv_ad_action);
        loadingView = findViewById(R.id.ad_loading_view);
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Tears down and re-inflates, giving fresh views and a visible spinner after onDestroy has
     * cleared them.
     */
    public void reset() {
        onDestroy();

        init();
    }

    public void loadAd(ActionLayout parent) {

        // Below API 17 nothing happens: no close handler, no request, and the parent's visibility
        // is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            findViewById(R.id.close_action).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    parent.closeAd();
                }
            });

            // Offline, the parent is made INVISIBLE rather than GONE, so it keeps its space in the
            // layout.
            if (!AppNextBanner.isNetworkAvailable(getContext())) {
                parent.setVisibility(View.INVISIBLE);
                return;
            }

            loadingView.setVisibility(View.VISIBLE);
            final StartAppNativeAd nativeAd = new StartAppNativeAd(getContext());
            // Asks for exactly one ad with bitmap download off; the images are fetched later by
            // Glide from the ad's URLs.
            nativeAd.loadAd(
                    new NativeAdPreferences()
                            .setAdsNumber(1)                // Load 1 Native Ad
                            .setAutoBitmapDownload(false)
                            .setPrimaryImageSize(4)
                            .setSecondaryImageSize(1),
                    new AdEventListener(){
                        @Override
                        public void onReceiveAd(Ad ad) {
                            // An empty result returns without touching the parent's visibility, so
                            // the spinner stays shown.
                            if (nativeAd.getNativeAds().isEmpty()) {
                                return;
                            }

                            parent.setVisibility(View.VISIBLE);

                            NativeAdDetails details = nativeAd.getNativeAds().get(0);
                            onAdLoaded(details);
                        }

                        @Override
                        public void onFailedToReceiveAd(Ad ad) {
                            parent.setVisibility(View.INVISIBLE);
                        }
                    });
        }
    }

    public void onAdLoaded(final NativeAdDetails ad) {
        // Unbinds the previous ad first so its click tracking does not stay attached to views that
        // will show the new ad.
        if (mNativeAd != null) {
            mNativeAd.unregisterView();
        }

        // A null loadingView means onDestroy has run and the views are gone, so the ad is not
        // bound.
        if (loadingView == null) {
            return;
        }
        loadingView.setVisibility(GONE);
        topLayout.setVisibility(View.VISIBLE);
        bodylayout.setVisibility(View.VISIBLE);
        cta.setVisibility(View.VISIBLE);

        mNativeAd = ad;
        title.setText(mNativeAd.getTitle());
        if (desc != null) {
            desc.setText(mNativeAd.getDescription());
        }

        // isApp picks the button text: true gives Install Now, false gives Open Link.
        cta.setText(mNativeAd.isApp() ? "Install Now" : "Open Link");

        Glide.with(getContext()).load(ad.getSecondaryImageUrl()).into(icon);

        if (mediaView != null) {
            Glide.with(getContext()).load(ad.getImageUrl()).into(mediaView);
        }

        // The cta is passed separately below. The title, the icon and, when present, the media
        // image are extra click targets.
        final List<View> clickViews = new ArrayList<>();
        clickViews.add(title);
        clickViews.add(icon);
        if (mediaView != null) {
            clickViews.add(mediaView);
        }

        // Only adClicked does anything: it notifies the listener set through setListener, if there
        // is one.
        mNativeAd.registerViewForInteraction(cta, clickViews, new NativeAdDisplayListener() {
            @Override
            public void adDisplayed(NativeAdInterface nativeAdInterface) {

            }

            @Override
            public void adHidden(NativeAdInterface nativeAdInterface) {

            }

            @Override
            public void adClicked(NativeAdInterface nativeAdInterface) {
                if (actionListener != null) {
                    actionListener.onAction();
                }
            }

            @Override
            public void adNotDisplayed(NativeAdInterface nativeAdInterface) {

            }
        });
    }

    /**
     * After this runs, onAdLoaded returns early because loadingView is null, and reset is needed
     * to rebuild the views.
     */
    public void onDestroy() {
        removeAllViews();
        if (loadingView != null) {
            loadingView.setVisibility(GONE);
        }

        if (mNativeAd != null) {
            mNativeAd.unregisterView();
        }
        mNativeAd = null;
        icon = null;
        title = null;
        desc = null;
        cta = null;
        loadingView = null;
        topLayout = null;
        bodylayout = null;
    }
}
