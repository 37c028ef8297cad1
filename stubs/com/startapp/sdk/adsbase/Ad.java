/* Stand-in for the Start.io (StartApp) SDK's ad base class (not served): carries nothing. */
package com.startapp.sdk.adsbase;

public class Ad {
}
