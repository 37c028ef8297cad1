/* Stand-in for uCrop's entry point (uCrop is not served): starts CropActivity, which centre-crops to the asked ratio. */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Crop {

    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY";

    private final Uri mSource;
    private final Uri mDestination;
    private int mRatioX;
    private int mRatioY;

    private Crop(Uri source, Uri destination) {
        mSource = source;
        mDestination = destination;
    }

    public static Crop of(Uri source, Uri destination) {
        return new Crop(source, destination);
    }

    public Crop withAspectRatio(int x, int y) {
        mRatioX = x;
        mRatioY = y;
        return this;
    }

    /** The crop screen has no visible UI here, so there is no status bar to tint. */
    public Crop useInvertStatusBar() {
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CropActivity.class)
                .putExtra(EXTRA_INPUT_URI, mSource)
                .putExtra(EXTRA_OUTPUT_URI, mDestination)
                .putExtra(EXTRA_ASPECT_RATIO_X, mRatioX)
                .putExtra(EXTRA_ASPECT_RATIO_Y, mRatioY);
        activity.startActivityForResult(intent, requestCode);
    }
}
