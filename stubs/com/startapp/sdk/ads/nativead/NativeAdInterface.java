/* Stand-in for the Start.io (StartApp) SDK's native ad handle (not served): an empty marker. */
package com.startapp.sdk.ads.nativead;

public interface NativeAdInterface {
}
