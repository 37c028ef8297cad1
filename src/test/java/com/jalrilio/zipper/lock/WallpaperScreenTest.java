package com.jalrilio.zipper.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;

import androidx.viewpager.widget.ViewPager;

import com.jalrilio.photo.zipper.lockscreen.WallpaperActivity;
import com.jalrilio.zipper.lock.common.PreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Settings (row 31) → Wallpaper: swipe to a wallpaper, Set, then foreground or background. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperScreenTest {
    private Application app;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private Activity start() {
        Intent intent = SecurityScreenTest.fromSettings(31);
        assertEquals(WallpaperActivity.class.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Button button(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Swipes to the page, taps Set and picks the popup's item. */
    private Activity setWallpaper(int page, int menuItem) {
        Activity activity = start();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(12, pager.getAdapter().getCount());
        pager.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        button(activity.getWindow().getDecorView(), "Set").performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        Menu menu = popup.getMenu();
        assertEquals("Foreground", menu.findItem(R.id.foreground).getTitle().toString());
        assertEquals("Background", menu.findItem(R.id.background).getTitle().toString());
        menu.performIdentifierAction(menuItem, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Wallpaper changed", ShadowToast.getTextOfLatestToast());
        return activity;
    }

    private PreferencesHelper stored() {
        AppState.reset();
        return PreferencesHelper.getInstance(app);
    }

    @Test
    public void foreground_storesThePage() {
        setWallpaper(5, R.id.foreground);
        assertEquals(5, stored().getBgId());
        assertNull(stored().getBgIdPath());
        assertEquals(-1, stored().getBackBgId());
    }

    @Test
    public void background_storesThePageAndTurnsOffNoBackground() {
        PreferencesHelper.getInstance(app).setBgId(2);
        assertEquals(2, ((ViewPager) start().findViewById(R.id.pager)).getCurrentItem());
        assertTrue(stored().isNoBackground());

        setWallpaper(11, R.id.background);
        assertFalse(stored().isNoBackground());
        assertEquals(11, stored().getBackBgId());
        assertEquals(2, stored().getBgId());
        assertEquals("shown under the zipper", View.VISIBLE,
                LockScreens.startPreview().findViewById(R.id.passcodeview).getVisibility());
    }
}
