/* Stand-in for Reprint's Samsung Pass module (Reprint is not served): Samsung's pre-23 API is not rebuilt, so it reports no sensor. */
package com.github.ajalt.reprint;

import android.content.Context;

public class SpassReprintModule {

    public static final int TAG = 2;

    public SpassReprintModule(Context context, ReprintInternal.Logger logger) {
    }

    public boolean isHardwarePresent() {
        return false;
    }

    public boolean hasFingerprintRegistered() {
        return false;
    }
}
