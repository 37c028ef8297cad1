package com.jalrilio.zipper.lock;

import static com.jalrilio.zipper.lock.SecurityScreenTest.idle;
import static com.jalrilio.zipper.lock.SecurityScreenTest.rowTitle;
import static com.jalrilio.zipper.lock.SecurityScreenTest.start;
import static com.jalrilio.zipper.lock.SecurityScreenTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jalrilio.zipper.lock.common.PreferencesHelper;

import haibison.android.lockpattern.widget.LockPatternUtils;
import haibison.android.lockpattern.widget.LockPatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Creating a pattern (SetPatternLockFragment) and verifying it (PatternLockFragment). */
@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {
    private static final int[] L_SHAPE = {0, 1, 2, 5};
    private Application app;
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    private static List<LockPatternView.Cell> cells(int... dots) {
        List<LockPatternView.Cell> list = new ArrayList<>();
        for (int d : dots) list.add(new LockPatternView.Cell(d / 3, d % 3));
        return list;
    }

    /** Drags a finger over the centres of the given dots (0..8, row by row) and lets LoadingView finish. */
    private void draw(Activity activity, int... dots) {
        View view = activity.findViewById(R.id.patternView);
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = (dots[i] % 3 + 0.5f) * view.getWidth() / 3f;
            float y = (dots[i] / 3 + 0.5f) * view.getHeight() / 3f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, x, y, 0));
            if (i == dots.length - 1)
                view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_UP, x, y, 0));
        }
        executor.runAll();
        idle(Duration.ZERO);
    }

    private Activity openCreatePattern() {
        Activity activity = start(app, false);
        activity.findViewById(4).performClick();
        idle(Duration.ZERO);
        assertEquals("Draw an unlock pattern", text(activity, R.id.keypad_title));
        return activity;
    }

    private Activity startWithPattern(int... dots) {
        PreferencesHelper prefs = PreferencesHelper.getInstance(app);
        prefs.setPattern(LockPatternUtils.patternToSha1(cells(dots)).toCharArray());
        prefs.setLockStyle(1);
        AppState.reset();
        return start(app, false);
    }

    private PreferencesHelper stored() {
        AppState.reset();
        return PreferencesHelper.getInstance(app);
    }

    @Test
    public void drawContinueRedrawConfirm_storesPattern() {
        Activity activity = openCreatePattern();
        View done = activity.findViewById(R.id.done);
        draw(activity, L_SHAPE);
        assertEquals("Pattern recorded", text(activity, R.id.keypad_title));
        assertTrue(done.isEnabled());
        done.performClick();
        assertEquals("Confirm", text(activity, R.id.done));
        assertFalse(done.isEnabled());

        draw(activity, L_SHAPE);
        assertEquals("Your new unlock pattern", text(activity, R.id.keypad_title));
        done.performClick();

        assertTrue(activity.isFinishing());
        assertArrayEquals(LockPatternUtils.patternToSha1(cells(L_SHAPE)).toCharArray(), stored().getPattern());
        assertEquals(1, stored().getLockStyle());
    }

    @Test
    public void tooFewDotsOrADifferentRedraw_isRefused() {
        Activity activity = openCreatePattern();
        View done = activity.findViewById(R.id.done);
        draw(activity, 0, 1, 2);
        assertEquals("Connect at least 4 dots", text(activity, R.id.keypad_title));
        assertFalse(done.isEnabled());
        idle(Duration.ofSeconds(1));
        assertEquals("Draw an unlock pattern", text(activity, R.id.keypad_title));
        assertTrue(((LockPatternView) activity.findViewById(R.id.patternView)).getPattern().isEmpty());

        draw(activity, L_SHAPE);
        done.performClick();
        draw(activity, 0, 3, 6, 7);
        assertEquals("Draw pattern again to confirm", text(activity, R.id.keypad_title));
        assertFalse(done.isEnabled());
        idle(Duration.ofSeconds(1));
        assertTrue(((LockPatternView) activity.findViewById(R.id.patternView)).getPattern().isEmpty());
        assertNull(stored().getPattern());
        assertEquals(-1, stored().getLockStyle());
    }

    @Test
    public void patternSet_isVerifiedFirst() {
        Activity activity = startWithPattern(L_SHAPE);
        assertNull(activity.findViewById(1));
        draw(activity, L_SHAPE);
        assertEquals("None", rowTitle(activity, 1));
        assertTrue(SecurityScreenTest.marked(activity, 4));
    }

    @Test
    public void fiveWrongPatterns_endTheScreen() {
        Activity activity = startWithPattern(L_SHAPE);
        for (int i = 0; i < 4; i++) {
            draw(activity, 0, 3, 6, 7);
            assertEquals("Try again", text(activity, R.id.keypad_title));
            assertFalse(activity.isFinishing());
            idle(Duration.ofSeconds(1));
        }
        draw(activity, 0, 3, 6, 7);
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(1));
    }
}
