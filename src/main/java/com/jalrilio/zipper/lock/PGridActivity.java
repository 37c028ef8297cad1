package com.jalrilio.zipper.lock;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jalrilio.zipper.lock.common.ImageHelper;
import com.jalrilio.zipper.lock.common.LockUtils;
import com.jalrilio.zipper.lock.common.PreferencesHelper;

public abstract class PGridActivity extends Activity {
    private GridView mWallGrid;
    int result = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid);

        final int type = getIntent().getIntExtra("type", 0);

        mWallGrid = findViewById(R.id.grid_wall);
        mWallGrid.setNumColumns(2);
        mWallGrid.setAdapter(new GridAdapter(this, type));
        mWallGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                result = -1;
                if (type == 0)
                    PreferencesHelper.getInstance(PGridActivity.this).setPendantId(position);
                else
                    PreferencesHelper.getInstance(PGridActivity.this).setZipperColor(ImageHelper.zipper_colors[position]);
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.tv_title)).setText(type == 0 ? "Select Pendant" : "Select Zipper");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class GridAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater mInflater;
        private int type, w, h;

        GridAdapter(Activity ctx, int type) {
            super();
            this.activity = ctx;
            this.type = type;
            this.mInflater = ctx.getLayoutInflater();
            w = (int) (LockUtils.ScreenUtil.getScreenWidth(ctx) / 2.1f);
            h = (int) (w * 1.5f);
        }

        @Override
        public int getCount() {
            return type == 0 ? ImageHelper.pendants_images.length : ImageHelper.zipper_colors.length;
        }

        @Override
        public Integer getItem(int position) {
            return type == 0 ? ImageHelper.pendants_images[position] : ImageHelper.zipper_colors[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_grid_zip, parent, false);
                // Fixed cell size for the grid item
                convertView.setLayoutParams(new AbsListView.LayoutParams(w, h));
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.position = position;

            if (type == 0) {
                Glide.with(activity.getApplicationContext()).load(getItem(position)).into(holder.image);
            } else {
                Glide.with(activity.getApplicationContext())
                        .fromResource()
                        .asBitmap()
                        .load(R.drawable.zipper_thumb)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                if (resource != null && holder.position == position) {
                                    Bitmap bitmap = fromColor(resource, ImageHelper.zipper_colors[position]);
                                    holder.image.setImageBitmap(bitmap);
                                }
                            }
                        });
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView image;
            int position;

            ViewHolder(View v) {
                image = v.findViewById(R.id.image);
            }
        }
    }

    private static Bitmap fromColor(final Bitmap bitmap, int color) {
        if (bitmap != null) {
            Bitmap finalBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(finalBitmap);
            Paint paint = new Paint();
            ColorFilter filter = new LightingColorFilter(color, 1);
            paint.setColorFilter(filter);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            return finalBitmap;
        }
        return null;
    }

    public void onBack(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        setResult(result);
        finish();
    }
}
