package com.jalrilio.zipper.lock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jalrilio.zipper.lock.common.PreferencesHelper;
import com.jalrilio.zipper.lock.lockscreen.Locker;
import com.jalrilio.zipper.lock.services.LockActivity;
import com.jalrilio.zipper.lock.services.NotificationsListenerService;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Test helper: the app keeps singletons in statics, which outlive Robolectric's per-test application. */
public final class AppState {
    private AppState() {
    }

    public static void reset() {
        set(PreferencesHelper.class, "_instance", null);
        set(Locker.class, "instance", null);
        set(BlankActivity.class, "instance", null);
        LockActivity.started = false;
        NotificationsListenerService._notifications.clear();
    }

    /** Runs what is due on the main looper (Robolectric's paused looper mode). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fails unless the action has receivers and all of them are registered as not exported (other apps can't reach them). */
    public static void assertNotExported(String action) {
        int found = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.intentFilter.hasAction(action)) {
                found++;
                assertTrue(action, (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
            }
        assertTrue(action, found > 0);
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
