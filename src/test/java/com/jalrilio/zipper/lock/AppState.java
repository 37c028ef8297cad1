package com.jalrilio.zipper.lock;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalrilio.zipper.lock.common.PreferencesHelper;
import com.jalrilio.zipper.lock.lockscreen.Locker;
import com.jalrilio.zipper.lock.services.LockActivity;
import com.jalrilio.zipper.lock.services.NotificationsListenerService;

import java.lang.reflect.Field;

/** Test helper: the app keeps singletons in statics, which outlive Robolectric's per-test application. */
public final class AppState {
    private AppState() {
    }

    public static void reset() {
        set(PreferencesHelper.class, "_instance", null);
        set(Locker.class, "lcView", null);
        set(BlankActivity.class, "mContext", null);
        LockActivity.started = false;
        NotificationsListenerService._notifications.clear();
    }

    /** Runs what is due on the main looper (Robolectric's paused looper mode). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void set(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
