/* Stand-in for haibison's android-lockpattern UI helper (not served): narrows floating (dialog) windows on large screens. */
package haibison.android.lockpattern.utils;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

public class UI {

    private static final float LARGE_WIDTH_FRACTION = 0.6f;
    private static final float XLARGE_WIDTH_FRACTION = 0.5f;

    private UI() {
    }

    public static void adjustDialogSizeForLargeScreens(Window window) {
        if (window == null || !window.isFloating())
            return;
        Configuration config = window.getContext().getResources().getConfiguration();
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        float fraction;
        if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            fraction = XLARGE_WIDTH_FRACTION;
        else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE)
            fraction = LARGE_WIDTH_FRACTION;
        else
            return;
        DisplayMetrics metrics = window.getContext().getResources().getDisplayMetrics();
        window.setLayout((int) (metrics.widthPixels * fraction), WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
