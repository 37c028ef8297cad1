package com.jalrilio.zipper.lock;

import static com.jalrilio.zipper.lock.AppState.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.jalrilio.photo.zipper.lockscreen.GridActivity;
import com.jalrilio.photo.zipper.lockscreen.HomeActivity;
import com.jalrilio.photo.zipper.lockscreen.WallpaperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * The ad stand-ins answer "no ad" and record nothing, so the rotation is read from AdContainer's
 * static counters (index, showAdIndex).
 */
@RunWith(RobolectricTestRunner.class)
public class AdContainerTest {
    private Application app;
    private HomeActivity home;


    @Before
    public void setUp() {
        AppState.reset();
        AppState.set(AdContainer.class, "showAdIndex", 0);
        app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        idle();
        while (shadowOf(home).getNextStartedActivity() != null) ;
    }

    private static int counter(String name) {
        try {
            Field f = AdContainer.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void assertNothingShown() {
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void homeScreenInitialisesAdsAndNoAdIsShown() {
        assertEquals(5, AdContainer.MAX);
        assertEquals(0, counter("index"));
        for (int i = 1; i <= 2 * AdContainer.MAX; i++) {
            AdContainer.showAd(home); // index 1..10 passes every rotation slot, each network says no
            assertEquals(i, counter("index"));
        }
        assertNothingShown();
    }

    @Test
    public void returningFromWallpaperAndGridScreensAdvancesTheRotation() {
        int[] rows = {31, 35, 36}; // Settings -> Wallpaper, Pendant, Zipper
        String[] screens = {WallpaperActivity.class.getName(), GridActivity.class.getName(), GridActivity.class.getName()};
        for (int i = 0; i < rows.length; i++) {
            home.findViewById(rows[i]).performClick();
            ShadowActivity.IntentForResult sent = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(screens[i], sent.intent.getComponent().getClassName());
            shadowOf(home).getNextStartedActivity(); // the same start, in the plain list
            shadowOf(home).receiveResult(sent.intent, Activity.RESULT_OK, null);
            idle();
            assertEquals(i + 1, counter("index"));
        }
        assertEquals(3, counter("index"));
        assertNothingShown();
    }

    @Test
    public void shouldShowAdAsksOnlyAfterMoreThanFiveCallsAndKeepsAskingWhileNothingShows() {
        for (int i = 1; i <= 5; i++) {
            AdContainer.shouldShowAd(home);
            assertEquals(0, counter("index"));
        }
        AdContainer.shouldShowAd(home);
        assertEquals(1, counter("index"));
        AdContainer.shouldShowAd(home);
        assertEquals(2, counter("index"));
        assertEquals(7, counter("showAdIndex"));
        assertNothingShown();
    }
}
