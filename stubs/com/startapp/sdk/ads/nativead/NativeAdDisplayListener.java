/* Stand-in for the Start.io (StartApp) SDK's native ad display listener (not served). */
package com.startapp.sdk.ads.nativead;

public interface NativeAdDisplayListener {

    void adDisplayed(NativeAdInterface nativeAdInterface);

    void adHidden(NativeAdInterface nativeAdInterface);

    void adClicked(NativeAdInterface nativeAdInterface);

    void adNotDisplayed(NativeAdInterface nativeAdInterface);
}
