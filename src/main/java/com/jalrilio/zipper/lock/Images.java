package com.jalrilio.zipper.lock;

public interface Images {
    int defaultResId = R.drawable.lock_wallpaper_1;

    int[] images = new int[]{
            R.drawable.lock_wallpaper_1,
            R.drawable.lock_wallpaper_2,
            R.drawable.lock_wallpaper_3,
            R.drawable.lock_wallpaper_4,
            R.drawable.lock_wallpaper_5,
            R.drawable.lock_wallpaper_6,
            R.drawable.lock_wallpaper_7,
            R.drawable.lock_wallpaper_8,
            R.drawable.lock_wallpaper_9,
            R.drawable.lock_wallpaper_10,
            R.drawable.lock_wallpaper_11,
            R.drawable.lock_wallpaper_12,
    };

    int[] pendants_images = {
            R.drawable.pendant1,
            R.drawable.pendant2,
            R.drawable.pendant3,
            R.drawable.pendant4,
            R.drawable.pendant5,
            R.drawable.pendant6,
            R.drawable.pendant7,
            R.drawable.pendant8,
            R.drawable.pendant9
    };
}
