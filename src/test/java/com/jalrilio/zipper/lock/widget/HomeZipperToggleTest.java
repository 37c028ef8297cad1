package com.jalrilio.zipper.lock.widget;

import static com.jalrilio.zipper.lock.AppState.idle;
import static com.jalrilio.zipper.lock.HomeKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.jalrilio.photo.zipper.lockscreen.HomeActivity;
import com.jalrilio.photo.zipper.lockscreen.SecureActivity;
import com.jalrilio.zipper.lock.AppState;
import com.jalrilio.zipper.lock.R;
import com.jalrilio.zipper.lock.common.PreferencesHelper;
import com.jalrilio.zipper.lock.services.ScreenRecieverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The home zipper (HomeZipperViewHelper): pulled down the lock is off, pulled back up it is on. */
@RunWith(RobolectricTestRunner.class)
public class HomeZipperToggleTest {
    private HomeActivity home;

    @Before
    public void setUp() {
        AppState.reset();
        laterRun();
        PreferencesHelper.getInstance(app()).setLockEnabled(true);
    }

    @Test
    public void pullingPendantDownDisablesLock() {
        home = start();
        pullPendant(1);
        assertEquals("Lock Disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(stored().isLockEnabled());
        assertEquals(ScreenRecieverService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pullingPendantBackUpEnablesLock() {
        home = start();
        pullPendant(1);
        assertEquals(180f, home.findViewById(R.id.arrow).getRotation(), 0f);
        shadowOf(app()).clearStartedServices();
        pullPendant(-1);
        assertEquals("Lock Enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(stored().isLockEnabled());
        assertEquals(0f, home.findViewById(R.id.arrow).getRotation(), 0f);
        assertEquals(ScreenRecieverService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void shortPullSpringsBackAndKeepsLock() {
        home = start();
        int h = home.findViewById(R.id.relZiper).getHeight();
        int[] p = pendant();
        pull(p[0], p[1], (int) (0.3 * h)); // springs back
        assertTrue(stored().isLockEnabled());
        assertEquals(0f, home.findViewById(R.id.arrow).getRotation(), 0f);
        assertArrayEquals(p, pendant());
    }

    @Test
    public void secureLockIsVerifiedBeforeDisabling() {
        PreferencesHelper prefs = PreferencesHelper.getInstance(app());
        prefs.setLockStyle(0);
        prefs.setPinPassword("1234");
        home = start();
        pullPendant(1);
        ShadowActivity.IntentForResult verify = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SecureActivity.class.getName(), verify.intent.getComponent().getClassName());
        assertEquals(103, verify.requestCode);
        assertTrue(verify.intent.getBooleanExtra("unlock", false));
        assertEquals("Verify Passcode/Pattern to disable lock", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.isLockEnabled());

        SecureActivity secure = Robolectric.buildActivity(SecureActivity.class, verify.intent).setup().get();
        idle();
        for (int key : new int[]{R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_key_4}) {
            secure.findViewById(key).performClick();
        }
        idleFor(600);
        assertTrue(secure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(secure).getResultCode());
        shadowOf(home).receiveResult(verify.intent, Activity.RESULT_OK, shadowOf(secure).getResultIntent());
        idle();
        assertFalse(stored().isLockEnabled());
        assertEquals(180f, home.findViewById(R.id.arrow).getRotation(), 0f);
        int[] open = pendant();
        Bitmap zipper = bitmap(R.id.imageViewZipper);
        home = start(); // the lock is off now: a new start draws the zipper open
        assertArrayEquals("pendant drawn in the open position", pendant(), open);
        assertTrue("only the open zipper is drawn", bitmap(R.id.imageViewZipper).sameAs(zipper));
    }

    private Bitmap bitmap(int view) {
        return ((BitmapDrawable) ((ImageView) home.findViewById(view)).getDrawable()).getBitmap();
    }

    /** A pixel of the pendant as drawn: the middle one, in scan order, of the opaque pixels. */
    private int[] pendant() {
        Bitmap b = bitmap(R.id.imageViewPendant);
        int w = b.getWidth();
        int[] px = new int[w * b.getHeight()];
        b.getPixels(px, 0, w, 0, 0, w, b.getHeight());
        int count = 0;
        for (int c : px) if (c != 0) count++;
        for (int i = 0, n = 0; i < px.length; i++) {
            if (px[i] != 0 && n++ == count / 2) return new int[]{i % w, i / w};
        }
        throw new AssertionError("no pendant drawn");
    }

    /** Takes the pendant and pulls it just past 0.58 of the zipper's height, down (1) or up (-1). */
    private void pullPendant(int direction) {
        int[] p = pendant();
        pull(p[0], p[1], direction * ((int) Math.ceil(0.58 * home.findViewById(R.id.relZiper).getHeight()) + 2));
    }

    /** A finger on (x, y) of the zipper area, moved by dy in ten steps and lifted, sent through the window. */
    private void pull(int x, int y, int dy) {
        int[] at = new int[2];
        home.findViewById(R.id.relZiper).getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    at[0] + x, at[1] + y + dy * Math.min(i, 10) / 10, 0);
            home.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }
}
