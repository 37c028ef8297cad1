/* Stand-in for Reprint's Marshmallow module (Reprint is not served): hands on to the platform FingerprintManager. */
package com.github.ajalt.reprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

@SuppressWarnings({"deprecation", "MissingPermission"})
public class MarshmallowReprintModule {

    public static final int TAG = 1;

    private final Context mContext;
    private final ReprintInternal.Logger mLogger;

    public MarshmallowReprintModule(Context context, ReprintInternal.Logger logger) {
        mContext = context;
        mLogger = logger != null ? logger : ReprintInternal.NULL_LOGGER;
    }

    private FingerprintManager manager() {
        try {
            return mContext.getSystemService(FingerprintManager.class);
        } catch (RuntimeException e) {
            mLogger.logException(e, "FingerprintManager unavailable");
            return null;
        }
    }

    public boolean isHardwarePresent() {
        FingerprintManager manager = manager();
        try {
            return manager != null && manager.isHardwareDetected();
        } catch (SecurityException e) {
            mLogger.logException(e, "isHardwareDetected");
            return false;
        }
    }

    public boolean hasFingerprintRegistered() {
        FingerprintManager manager = manager();
        try {
            return manager != null && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            mLogger.logException(e, "hasEnrolledFingerprints");
            return false;
        }
    }

    /** Starts an authentication; results reach the listener unless the signal was cancelled. */
    void authenticate(final CancellationSignal cancellationSignal, final AuthenticationListener listener) {
        FingerprintManager manager = manager();
        if (manager == null) {
            listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true,
                    "No fingerprint hardware.", TAG, 0);
            return;
        }
        FingerprintManager.AuthenticationCallback callback = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (!cancellationSignal.isCanceled())
                    listener.onSuccess(TAG);
            }

            @Override
            public void onAuthenticationFailed() {
                if (!cancellationSignal.isCanceled())
                    listener.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false,
                            "Fingerprint not recognized.", TAG, 0);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (!cancellationSignal.isCanceled())
                    listener.onFailure(reasonFor(errorCode), true, errString, TAG, errorCode);
            }
        };
        try {
            manager.authenticate(null, cancellationSignal, 0, callback, null);
        } catch (SecurityException e) {
            mLogger.logException(e, "authenticate");
            listener.onFailure(AuthenticationFailureReason.HARDWARE_UNAVAILABLE, true,
                    "Fingerprint permission denied.", TAG, 0);
        }
    }

    static AuthenticationFailureReason reasonFor(int errorCode) {
        switch (errorCode) {
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                return AuthenticationFailureReason.HARDWARE_UNAVAILABLE;
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
            case FingerprintManager.FINGERPRINT_ERROR_NO_SPACE:
                return AuthenticationFailureReason.SENSOR_FAILED;
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                return AuthenticationFailureReason.TIMEOUT;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                return AuthenticationFailureReason.LOCKED_OUT;
            default:
                return AuthenticationFailureReason.UNKNOWN;
        }
    }
}
