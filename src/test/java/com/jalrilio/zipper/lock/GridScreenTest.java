package com.jalrilio.zipper.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.jalrilio.photo.zipper.lockscreen.GridActivity;
import com.jalrilio.zipper.lock.common.ImageHelper;
import com.jalrilio.zipper.lock.common.PreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings → Pendant (row 35, type 0) or Zipper (row 36, type 1). */
@RunWith(RobolectricTestRunner.class)
public class GridScreenTest {
    private Application app;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Opens the grid as the settings panel does, checks title and size, and taps the item. */
    private Activity pick(int type, String title, int count, int position) {
        Intent intent = SecurityScreenTest.fromSettings(35 + type);
        assertEquals(GridActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getIntExtra("type", -1));
        Activity activity = Robolectric.buildActivity(GridActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(title, ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        GridView grid = activity.findViewById(R.id.grid_wall);
        assertEquals(count, grid.getAdapter().getCount());
        android.view.View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        assertNotNull(cell);
        grid.performItemClick(cell, position, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AppState.reset();
        return activity;
    }

    @Test
    public void pendants_clickStoresPendantId() {
        pick(0, "Select Pendant", 9, 3);
        assertEquals(3, PreferencesHelper.getInstance(app).getPendantId());
        assertEquals(-1, PreferencesHelper.getInstance(app).getZipperColor());
    }

    @Test
    public void zipperColours_clickStoresThatColour() {
        pick(1, "Select Zipper", ImageHelper.zipper_colors.length, 2);
        assertEquals(ImageHelper.zipper_colors[2], PreferencesHelper.getInstance(app).getZipperColor());
        assertEquals(0, PreferencesHelper.getInstance(app).getPendantId());
    }
}
