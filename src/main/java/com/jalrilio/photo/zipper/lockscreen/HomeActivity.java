/*
 * Points PHomeActivity's navigation hooks at this package's secure, wallpaper and grid screens by
 * returning explicit intents for each.
 */
package com.jalrilio.photo.zipper.lockscreen;

import android.content.Intent;

import com.jalrilio.zipper.lock.PHomeActivity;

public class HomeActivity extends PHomeActivity {

    @Override
    protected Intent getSecureIntent() {
        return new Intent(this, SecureActivity.class);
    }

    @Override
    protected Intent getWallIntent() {
        return new Intent(this, WallpaperActivity.class);
    }

    @Override
    protected Intent getGridIntent() {
        return new Intent(this, GridActivity.class);
    }
}
