/* Stand-in for the Start.io (StartApp) SDK's loaded native ad (not served): the members the app reads; nothing implements it. */
package com.startapp.sdk.ads.nativead;

import android.view.View;

import java.util.List;

public interface NativeAdDetails {

    String getTitle();

    String getDescription();

    boolean isApp();

    String getSecondaryImageUrl();

    String getImageUrl();

    void registerViewForInteraction(View view, List<View> clickableViews, NativeAdDisplayListener listener);

    void unregisterView();
}
