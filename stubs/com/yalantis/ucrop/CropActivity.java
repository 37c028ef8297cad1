/* Stand-in for uCrop's crop screen (uCrop is not served): centre-crops the source to the ratio, saves JPEG, no UI. */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropActivity extends Activity {

    private static final int JPEG_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(Crop.EXTRA_INPUT_URI);
        Uri destination = intent.getParcelableExtra(Crop.EXTRA_OUTPUT_URI);
        int ratioX = intent.getIntExtra(Crop.EXTRA_ASPECT_RATIO_X, 0);
        int ratioY = intent.getIntExtra(Crop.EXTRA_ASPECT_RATIO_Y, 0);

        boolean saved = false;
        if (source != null && destination != null) {
            try {
                Bitmap bitmap = decode(source);
                if (bitmap != null) {
                    Bitmap cropped = centreCrop(bitmap, ratioX, ratioY);
                    saved = save(cropped, destination);
                    if (cropped != bitmap)
                        cropped.recycle();
                    bitmap.recycle();
                }
            } catch (IOException | SecurityException e) {
                saved = false;
            }
        }

        if (saved)
            setResult(RESULT_OK, new Intent().putExtra(Crop.EXTRA_OUTPUT_URI, destination));
        else
            setResult(RESULT_CANCELED);
        finish();
    }

    private Bitmap decode(Uri source) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null)
            return null;
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /** The largest centred rectangle of ratio x:y; the whole bitmap when the ratio is not positive. */
    private static Bitmap centreCrop(Bitmap bitmap, int ratioX, int ratioY) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (ratioX <= 0 || ratioY <= 0)
            return bitmap;
        int cropWidth = width;
        int cropHeight = height;
        if ((long) width * ratioY > (long) height * ratioX)
            cropWidth = (int) Math.max(1, (long) height * ratioX / ratioY);
        else
            cropHeight = (int) Math.max(1, (long) width * ratioY / ratioX);
        if (cropWidth == width && cropHeight == height)
            return bitmap;
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);
    }

    private boolean save(Bitmap bitmap, Uri destination) throws IOException {
        OutputStream out = getContentResolver().openOutputStream(destination);
        if (out == null)
            return false;
        try {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } finally {
            out.close();
        }
    }
}
