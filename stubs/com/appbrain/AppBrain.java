/* Stand-in for the AppBrain SDK (not served): initialising does nothing. */
package com.appbrain;

import android.content.Context;

public final class AppBrain {

    private AppBrain() {
    }

    public static void init(Context context) {
    }
}
