/* Stand-in for the Reprint fingerprint library (not served): hands authentication on to the platform FingerprintManager. */
package com.github.ajalt.reprint;

import android.content.Context;
import android.os.CancellationSignal;

public class Reprint {

    private static MarshmallowReprintModule sModule;
    private static CancellationSignal sCancellationSignal;

    private Reprint() {
    }

    public static void initialize(Context context) {
        Context app = context.getApplicationContext();
        sModule = new MarshmallowReprintModule(app != null ? app : context, ReprintInternal.NULL_LOGGER);
    }

    public static boolean isHardwarePresent() {
        return sModule != null && sModule.isHardwarePresent();
    }

    public static boolean hasFingerprintRegistered() {
        return sModule != null && sModule.hasFingerprintRegistered();
    }

    public static void authenticate(AuthenticationListener listener) {
        if (sModule == null || !sModule.isHardwarePresent()) {
            listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true,
                    "No fingerprint hardware.", MarshmallowReprintModule.TAG, 0);
            return;
        }
        if (!sModule.hasFingerprintRegistered()) {
            listener.onFailure(AuthenticationFailureReason.NO_FINGERPRINTS_REGISTERED, true,
                    "No fingerprints registered.", MarshmallowReprintModule.TAG, 0);
            return;
        }
        cancelAuthentication();
        sCancellationSignal = new CancellationSignal();
        sModule.authenticate(sCancellationSignal, listener);
    }

    public static void cancelAuthentication() {
        if (sCancellationSignal != null) {
            sCancellationSignal.cancel();
            sCancellationSignal = null;
        }
    }
}
