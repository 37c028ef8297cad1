/*
 * Loads and caches lock screen wallpaper images. A wallpaper comes either from a file path kept in
 * PreferencesHelper or from an index into the images array, and an out-of-range index maps to a
 * default drawable. loadBitmap decodes directly, while the loadCache overloads and
 * loadImageWithPlaceHolder go through Glide. resize and resizeWithoutRotation fit a bitmap to a
 * target size and keep its aspect ratio. createNewFile and createBackNewFile give the storage
 * locations for the front and back wallpaper files.
 */
package com.jalrilio.zipper.lock.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Environment;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.jalrilio.zipper.lock.Images;
import com.jalrilio.zipper.lock.R;

import java.io.File;

public class ImageHelper implements Images {

	public static int[] zipper_colors = {-10496, -54680, -41414, -13054, -16002280, -14851344, -10987818, -13948117,
			-50384, -27392, -13312, -11740828, -13325604, -7434605, -3684404, -526345, -46719, -4342078, -1, -7197,
			-3613, -29, -917533, -1835037, -1835023, -1835009, -1838593, -1842177, -924673, -7169, -7183, -12089, -7481,
			-2873, -327737, -1507385, -2687033, -3670070, -3670052, -3670034, -3670017, -3674369, -3678977, -3683585,
			-2701313, -1521665, -342017, -14348, -14366, -14384, -21846, -15190, -8790, -2134, -1048662, -2752598,
			-4390998, -5570637, -5570612, -5570586, -5570561, -5576961, -5583361, -5590017, -4478209, -2774273,
			-1135873, -21769, -21794, -21820, -24690, -15986, -7282, -327794, -2556018, -4784242, -7012466, -7405653,
			-7405619, -7405585, -7409665, -7418369, -7427073, -7041281, -4813057, -2584833, -356609, -28957, -28991,
			-29025, -36495, -25487, -14479, -3727, -1835151, -4653199, -7405711, -9306240, -9306198, -9306155, -9306113,
			-9316865, -9327873, -9338625, -7441921, -4689409, -1871361, -36367, -36409, -36452, -37035, -23979, -10923,
			-524459, -3866795, -7209131, -10551467, -11141248, -11141197, -11141146, -11147521, -11160577, -11173633,
			-10594817, -7252481, -3910145, -567809, -43563, -43614, -43665, -51144, -35784, -20424, -5064, -2556104,
			-6488264, -10420424, -13041844, -13041784, -13041724, -13041665, -13056769, -13072129, -13087489, -10471169,
			-6539009, -2606849, -50964, -51024, -51084, -49380, -31972, -14564, -721124, -5177572, -9634020, -14090468,
			-14876843, -14876775, -14876707, -14885377, -14902785, -14920193, -14148353, -9691905, -5235457, -779009,
			-58169, -58237, -58305, -65536, -45824, -26368, -6656, -3277056, -8323328, -13304064, -16711910, -16711834,
			-16711757, -16711681, -16731137, -16750593, -16770305, -13434625, -8388353, -3407617, -65306, -65382,
			-65459};
				
	/**
	 * The file path wins when the file exists and decodes, and its result is copied to RGB_565,
	 * which halves memory per pixel compared with the ARGB_8888 decode. Otherwise the drawable is
	 * center-cropped to exactly width x height, and the decoded source is recycled.
	 */
	public static Bitmap loadBitmap(Context context, PreferencesHelper prefer, int width, int height){ 
		int bgId = prefer.getBgId(); 
		String bgPath = prefer.getBgIdPath();  
		if (bgPath != null) { 
			File file = new File(bgPath);
			 
			if (file.exists()) { 
				 Bitmap orbitmap = BitmapFactory.decodeFile(bgPath, getOption()); 
				Bitmap resized = resize(orbitmap, width, height); 
				if (resized != null ) {
					return resized.copy(Bitmap.Config.RGB_565, true);
				}
			}
		}   
		// A negative or too-large saved index falls back to lock_wallpaper_1 instead of indexing
		// out of range.
		if(bgId < 0 || bgId >= images.length) bgId = R.drawable.lock_wallpaper_1;
		else bgId = images[bgId]; 
		Bitmap orbitmap = BitmapFactory.decodeResource(context.getResources(), bgId); 
		return ThumbnailUtils.extractThumbnail(orbitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT); 
	} 
	public static Bitmap loadBitmapDefault(Context context, int width, int height){ 
		Bitmap orbitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.top_bg);  
		return ThumbnailUtils.extractThumbnail(orbitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT); 
	} 
	private static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
	 /**
	  * Landscape images are rotated first, then scaled to match one side of the target: a wide
	  * target fixes the height, any other target fixes the width. For example, 1200x800 turns into
	  * 800x1200 (ratio 0.667), and with a 1080x1920 target rw stays 1080 while rh = 1080 / 0.667 =
	  * 1620. A null image or a non-positive size returns the input unchanged.
	  */
	 public static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) { 
			if(image == null || maxHeight <= 0 || maxWidth <= 0){
				return image;
			}
			
			// landscape images are turned upright first
			if (image.getWidth() > image.getHeight()) {
				image = rotateBitmap(image, 90);
			} 
			int ow = image.getWidth();
			int oh = image.getHeight();
	        float ratio = (float) ow / oh;
	        int rw = maxWidth;
	        int rh = maxHeight; 
	        if ((float) maxWidth / maxHeight > 1) { 
	            rw = (int) (ratio * maxHeight); 
	        } else {  
	            rh = (int) (maxWidth / ratio); 
	        } 
	        return Bitmap.createScaledBitmap(image, rw, rh, true); 
    } 
	/**
	 * Uses the same fit as resize but never rotates, so a 1200x800 image with a 1080x1920 target
	 * becomes 1080x720.
	 */
	public static Bitmap resizeWithoutRotation(Bitmap image, int maxWidth, int maxHeight) { 
		if(image == null || maxHeight <= 0 || maxWidth <= 0){
			return image;
		}
		 
		int ow = image.getWidth();
		int oh = image.getHeight();
        float ratio = (float) ow / oh;
        int rw = maxWidth;
        int rh = maxHeight; 
        if ((float) maxWidth / maxHeight > 1) { 
            rw = (int) (ratio * maxHeight); 
        } else {  
            rh = (int) (maxWidth / ratio); 
        } 
        return Bitmap.createScaledBitmap(image, rw, rh, true); 
} 
	private static BitmapFactory.Options getOption() {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return options;
	}
public static File createNewFile(Context context){
	
	// Uses the app's external files directory and switches to internal storage when external
	// storage is not mounted. The File is only named here, not created on disk.
	File iconFile = new File(context.getExternalFilesDir(null),"lock_wallpaper.jpg"); 
	if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
   	 iconFile =  new File(context.getFilesDir(),"lock_wallpaper.jpg"); 
	}
	return iconFile;
}
public static File createBackNewFile(Context context){
	
	File iconFile = new File(context.getExternalFilesDir(null),"lock_backwallpaper.jpg"); 
	if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

		iconFile =  new File(context.getFilesDir(),"lock_backwallpaper.jpg");
	}
	return iconFile;
}
	public static void loadCache(Context context, int bgIndex) {
		// Preloads a built-in wallpaper into Glide's cache, using bgIndex directly as the array
		// index.
		int id = images[bgIndex];
		Glide.with(context.getApplicationContext()).load(id).preload();
	}
	 
	public static void loadCache(final Context context, String path) { 
		if(path == null) return;
		final File file = new File(path);
		if(!file.exists()) return;
		// The disk cache must be cleared off the main thread, while clearing memory and starting
		// the load happen on it, hence the thread followed by runOnUiThread. With a non-Activity
		// context only the disk cache is cleared.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() { 
				Glide.get(context).clearDiskCache(); 
				if(context instanceof Activity){
					((Activity)context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() { 
							Glide.get(context).clearMemory();
							Glide.with(context.getApplicationContext()).load(file).dontAnimate().preload();
						}
					});
				}
			}
		});
		thread.start(); 
	} 
	/**
	 * Returns true when the saved file existed and was preloaded, or false when the built-in
	 * wallpaper was preloaded instead.
	 */
	public static boolean loadCache(Context context, PreferencesHelper prefs) {
		boolean isImg = false;
		String path = prefs.getBgIdPath();
		if(path != null){
			File file = new File(path);
			if(file.exists()){
				Glide.with(context.getApplicationContext()).load(file).dontAnimate().preload();
				isImg = true;
			}
		}
		if(!isImg){
			int id = prefs.getBgId();
			id = (id < 0 || id >= images.length) ? R.drawable.lock_wallpaper_1 : images[id];
			Glide.with(context.getApplicationContext()).load(id).dontAnimate().preload();
		}
		return isImg;
	}
	public static BitmapRequestBuilder loadImageWithPlaceHolder(Context context, PreferencesHelper prefs){
		int id = prefs.getBackBgId();  
		BitmapRequestBuilder builder = null;
		String path = prefs.getBackBgPath();
		// Returns null when there is no back wallpaper id and no existing back file. An existing
		// file takes priority over the id.
		if(id == -1 && (path == null || !new File(path).exists())){
			return builder;
		}
		RequestManager manager = Glide.with(context.getApplicationContext()); 
		if(path != null){
			File file = new File(path);
			if(file.exists()){
				return manager.load(file).asBitmap();
			}
		}
		return manager.load(images[id]).asBitmap();
	}
}
