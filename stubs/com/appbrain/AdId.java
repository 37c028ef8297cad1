/* Stand-in for the AppBrain SDK's ad id (not served): only the default id. */
package com.appbrain;

public final class AdId {

    public static final AdId DEFAULT = new AdId();

    private AdId() {
    }
}
