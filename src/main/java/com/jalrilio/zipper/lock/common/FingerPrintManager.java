/*
 * Wraps the Reprint fingerprint library for an activity, running one authentication session at a
 * time and turning its outcomes into calls on an IFingerCallback. The constructor checks once
 * whether the device can use fingerprints. init or onResume then start listening, and stopListener
 * cancels. The running flag, shared by these methods and the listeners, keeps a second session
 * from starting. Each error shown is cleared by onReset after a delay on the main thread, unless a
 * new error or a success comes first.
 */
package com.jalrilio.zipper.lock.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.jalrilio.zipper.lock.R;
import com.github.ajalt.reprint.AuthenticationFailureReason;
import com.github.ajalt.reprint.AuthenticationListener;
import com.github.ajalt.reprint.MarshmallowReprintModule;
import com.github.ajalt.reprint.Reprint;
import com.github.ajalt.reprint.ReprintInternal;
import com.github.ajalt.reprint.SpassReprintModule;

public class FingerPrintManager {

    private final IFingerCallback mCallback;
    private final boolean isPermitted;

    /**
     * Delay before onReset clears a shown error, which is 1.6 seconds.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    /**
     * Bound to the main looper, so the reset runs on the UI thread whatever thread posts it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    boolean running = false;
    private Activity mActivity;

    public interface IFingerCallback {
        void showError(CharSequence error);
        void onReset();
        void onAuthenticated();
    }

    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mCallback.onReset();
        }
    };

    public FingerPrintManager(Activity activity, IFingerCallback callback) {
        this.mCallback = callback;
        mActivity = activity;
        // Computed once here, while isFingerprintAuthAvailable rechecks hardware and enrollment
        // through Reprint on each call.
        isPermitted = canUseFingerprint(activity);
    }

    public boolean isFingerprintAuthAvailable() {
        // noinspection ResourceType
        return isPermitted
                && Reprint.isHardwarePresent()
                && Reprint.hasFingerprintRegistered();
    }

    public void onResume() {
        if (isFingerprintAuthAvailable() && !running) {
            running = true;
            Reprint.authenticate(new AuthenticationListener() {
                @Override
                public void onSuccess(int moduleTag) {
                    running = false;
                    onAuthenticationSucceeded();
                }
                @Override
                public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
                    // The flag is cleared before dispatching, so a session can be started again
                    // from within the handlers. A rejected finger shows the not-recognized text, a
                    // timeout shows its message and closes the activity, and any other reason only
                    // shows the message.
                    running = false;
                    if (failureReason == AuthenticationFailureReason.AUTHENTICATION_FAILED)
                        FingerPrintManager.this.onAuthenticationFailed();
                    else if (failureReason == AuthenticationFailureReason.TIMEOUT) {
                        showError(errorMessage);
                        try { mActivity.finish(); } catch (Exception e) {}
                    }
                    else
                        showError(errorMessage);
                }
            });
        } else {
            Toast.makeText(mActivity, R.string.fingerprint_not_supporting, Toast.LENGTH_LONG).show();
        }
    }

    public void init() {
        if (isFingerprintAuthAvailable()) {
            // Here an already running session makes the call return quietly, and the toast appears
            // only when fingerprint use is not available.
            if (running) return;
            running = true;
            Reprint.authenticate(new AuthenticationListener() {
                @Override
                public void onSuccess(int moduleTag) {
                    running = false;
                    onAuthenticationSucceeded();
                }
                @Override
                public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
                    running = false;
                    if (failureReason == AuthenticationFailureReason.AUTHENTICATION_FAILED)
                        FingerPrintManager.this.onAuthenticationFailed();
                    else if (failureReason == AuthenticationFailureReason.TIMEOUT) {
                        showError(errorMessage);
                        try { mActivity.finish(); } catch (Exception e) {}
                    }
                    else
                        showError(errorMessage);
                }
            });
        } else {
            Toast.makeText(mActivity, R.string.fingerprint_not_supporting, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancels only when a session is running, and clears the flag so init or onResume can start
     * again.
     */
    public void stopListener() {
        if (running) {
            running = false;
            Reprint.cancelAuthentication();
        }
    }

    public void onAuthenticationFailed() {
    	showError(mActivity.getResources().getString(R.string.fingerprint_not_recognized));
    }

    private void showError(CharSequence error) {
    	mCallback.showError(error);
        // Removing before posting restarts the timer. An error shown 1 second after another stays
        // up the full 1.6 seconds instead of being cleared 0.6 seconds later.
        mHandler.removeCallbacks(mResetErrorTextRunnable);
        mHandler.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    public void onAuthenticationSucceeded() {
        // Cancels any pending reset, so an earlier error's onReset does not fire after success.
        mHandler.removeCallbacks(mResetErrorTextRunnable);
        mCallback.onAuthenticated();
    }

    public static boolean canUseFingerprint(Context context) {
        // Below API 17 the answer is false. APIs 17 to 22 ask the Spass module, and API 23 and
        // above need the USE_FINGERPRINT permission before the Marshmallow module is asked. Any
        // exception from a module counts as unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                SpassReprintModule module = new SpassReprintModule(context, ReprintInternal.NULL_LOGGER);
                return module.isHardwarePresent() && module.hasFingerprintRegistered();
            } catch (Exception e) { e.printStackTrace(); }
            return false;
        }

        boolean granted = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
        if (!granted) return false;
        granted = false;

        try {
            MarshmallowReprintModule module = new MarshmallowReprintModule(context, ReprintInternal.NULL_LOGGER);
            granted = module.isHardwarePresent() && module.hasFingerprintRegistered();
        } catch (Exception e) { e.printStackTrace(); }
        return granted;
    }
}
