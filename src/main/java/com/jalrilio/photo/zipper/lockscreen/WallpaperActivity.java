/*
 * Concrete wallpaper screen whose behaviour comes entirely from PWallpaperActivity.
 */
package com.jalrilio.photo.zipper.lockscreen;

import com.jalrilio.zipper.lock.PWallpaperActivity;

public class WallpaperActivity extends PWallpaperActivity {

}
