package com.jalrilio.zipper.lock.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.jalrilio.zipper.lock.AppState;
import com.jalrilio.zipper.lock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The lock screen's wallpaper rule: index out of range → first wallpaper; an existing custom file wins. */
@RunWith(RobolectricTestRunner.class)
public class ImageHelperTest {
    private Application app;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private int centreOfLoaded(int bgId, String path) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(PrefConstants._P_KEY_BG, bgId).putString(PrefConstants._P_KEY_BG_PATH, path).commit();
        AppState.reset();
        Bitmap bitmap = ImageHelper.loadBitmap(app, PreferencesHelper.getInstance(app), 90, 160);
        return bitmap.getPixel(45, 80);
    }

    private int centreOf(int drawable) {
        Bitmap b = BitmapFactory.decodeResource(app.getResources(), drawable);
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void indexOutOfRange_fallsBackToFirstWallpaper() {
        int first = centreOf(R.drawable.lock_wallpaper_1);
        assertNotEquals(first, centreOfLoaded(1, null));
        assertEquals(centreOf(R.drawable.lock_wallpaper_2), centreOfLoaded(1, null));
        assertEquals(first, centreOfLoaded(12, null));
        assertFalse(ImageHelper.loadCache(app, PreferencesHelper.getInstance(app)));
        assertEquals(first, centreOfLoaded(-1, null));
    }

    @Test
    public void existingCustomPath_winsOverTheIndex() throws Exception {
        File file = new File(app.getFilesDir(), "custom.png");
        Bitmap magenta = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        magenta.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            magenta.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(Color.MAGENTA, centreOfLoaded(3, file.getPath()));
        assertEquals(centreOf(R.drawable.lock_wallpaper_4),
                centreOfLoaded(3, new File(app.getFilesDir(), "missing.png").getPath()));
    }
}
