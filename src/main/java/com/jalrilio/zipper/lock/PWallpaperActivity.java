package com.jalrilio.zipper.lock;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.jalrilio.zipper.lock.common.ImageHelper;
import com.jalrilio.zipper.lock.common.ParallaxEffectTransformer;
import com.jalrilio.zipper.lock.common.PreferencesHelper;

public class PWallpaperActivity extends Activity {
    private ViewPager mPager;
    private CircularPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_wallpaper);

        mPager = findViewById(R.id.pager);
        int startPosition = PreferencesHelper.getInstance(this).getBgId();

        if (startPosition < 0 && startPosition >= ImageHelper.images.length) startPosition = 0;

        mAdapter = new CircularPagerAdapter(this);
        mPager.setPageTransformer(false, new ParallaxEffectTransformer(R.id.image));
        mPager.setOffscreenPageLimit(4);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(startPosition);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onBack(View v) {
        onBackPressed();
    }

    @Override
    public void onLowMemory() {
        Glide.get(getApplicationContext()).clearMemory();
        System.gc();
        super.onLowMemory();
    }

    private static class CircularPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private PWallpaperActivity activity;

        public CircularPagerAdapter(final PWallpaperActivity activity) {
            this.activity = activity;
            this.inflater = activity.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return ImageHelper.images.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = inflater.inflate(R.layout.layout_wallpaper_item, container, false);

            ImageView imageView = view.findViewById(R.id.image);
            Glide.with(activity)
                    .fromResource()
                    .load(ImageHelper.images[position])
                    .skipMemoryCache(true)
                    .dontAnimate()
                    .into(imageView);

            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    public void onDone(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.getMenuInflater().inflate(R.menu.speed, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.foreground)
                    setForeGround();
                else if (item.getItemId() == R.id.background)
                    setBackGround();
                return true;
            }
        });
        popupMenu.show();
    }

    private void setForeGround() {
        int position = mPager.getCurrentItem();
        if (position >= 0 && position < ImageHelper.images.length) {
            PreferencesHelper.getInstance(this).setBgId(position);
            Toast.makeText(this, R.string.change_success, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }
    }

    private void setBackGround() {
        int position = mPager.getCurrentItem();
        if (position >= 0 && position < ImageHelper.images.length) {
            PreferencesHelper.getInstance(this).setBackBgId(position);
            Toast.makeText(this, R.string.change_success, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }
    }
}
