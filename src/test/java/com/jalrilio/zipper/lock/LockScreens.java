package com.jalrilio.zipper.lock;

import static com.jalrilio.zipper.lock.AppState.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.jalrilio.zipper.lock.services.LockActivity;
import com.jalrilio.zipper.lock.widget.ZipperViewLayout;

import java.time.Duration;

import org.robolectric.*;

/** Test support: drives the lock screen as the app and the user do. */
public final class LockScreens {
    private LockScreens() {
    }


    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Settings → Preview: LockActivity.startLock sends the intent, Android starts the activity. */
    public static LockActivity startPreview() {
        LockActivity.startLock(RuntimeEnvironment.getApplication(), true);
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    public static LockActivity start(Intent sent) {
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, sent).setup().get();
        idle();
        return lock;
    }

    public static ZipperViewLayout zipper(Activity lock) {
        return (ZipperViewLayout) lock.findViewById(R.id.sp_unlock).getParent();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void click(Activity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
    }

    /** The screen going off resets the zipper; returns the centre of the pendant's pixels, in window coordinates. */
    public static float[] pendantCentre(Activity lock) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("locker.poweroff"));
        idle();
        ImageView pendant = lock.findViewById(R.id.imageViewPendant);
        Bitmap b = ((BitmapDrawable) pendant.getDrawable()).getBitmap();
        int minX = Integer.MAX_VALUE, maxX = -1, minY = Integer.MAX_VALUE, maxY = -1;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (b.getPixel(x, y) != 0) {
                    minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                }
        if (maxX < 0) throw new AssertionError("no pendant drawn");
        int[] at = new int[2];
        pendant.getLocationInWindow(at);
        return new float[]{at[0] + (minX + maxX) / 2f, at[1] + (minY + maxY) / 2f};
    }

    /** A finger drag on the whole lock window from (x, y) down by dy, in three steps. */
    public static void drag(Activity a, float x, float y, float dy) {
        View root = a.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x, y + dy, 0));
        idle();
    }

    /** Pulls the pendant down by the given share of the zipper's height. */
    public static void pullZipper(Activity lock, float share) {
        float[] p = pendantCentre(lock);
        drag(lock, p[0], p[1], share * lock.findViewById(R.id.imageViewZipper).getHeight());
    }
}
