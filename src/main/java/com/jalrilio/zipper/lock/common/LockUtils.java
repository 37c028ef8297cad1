/*
 * Static helpers for the lock screen: wiring clicks, view animations with vibration, sound
 * playback, dp-to-pixel conversion, screen and status-bar measurement, reading and writing device
 * settings, and formatting the current time. Most nested classes keep no state. SystemUtil holds
 * one Handler. SoftKeyHelper keeps a soft-key height that only hasSoftKeys fills in, so
 * getScreenVisibleSize calls hasSoftKeys before getSoftKeyHeight. Setting changes go through the
 * context's ContentResolver, and a brightness change is also pushed to an Activity window or to
 * the Locker instance's window.
 */
package com.jalrilio.zipper.lock.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.jalrilio.zipper.lock.R;
import com.jalrilio.zipper.lock.lockscreen.Locker;

import java.lang.reflect.Method;
import java.util.Calendar;

public class LockUtils {

	/**
	 * Platform API level, read once at class load; version checks here compare against either this
	 * field or Build.VERSION.SDK_INT, which hold the same value.
	 */
	public static int API = Build.VERSION.SDK_INT;

	/**
	 * The touch listener returns false, so touches are not consumed and still reach normal click
	 * handling. Installing it replaces any touch listener set on the view earlier.
	 */
	public static void setOnClickListener(View v, View.OnClickListener onClickListener) {
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}

		});

		v.setOnClickListener(onClickListener);
	}

	/**
	 * 
	 * 
	 * Other Util classes
	 * 
	 * 
	 * */
	public static class AnimUtil {
		public static void animAlphaOut(Context c, View v) {
			v.startAnimation(AnimationUtils.loadAnimation(c, R.anim.alpha_out));
		}

		/**
		 * Plays the shake animation and, at the same time, a 500 ms vibration through
		 * DeviceUtil.runVibrate.
		 */
		public static void animShake(Context c, View v) {
			v.startAnimation(AnimationUtils.loadAnimation(c, R.anim.shake));
			DeviceUtil.runVibrate(c);
		}

		public static void animZoom(Context c, View v) {
			// Passing false lets each child animation keep its own interpolator instead of sharing
			// the set's.
			AnimationSet zoom = new AnimationSet(false);
			Animation zoomOut = AnimationUtils.loadAnimation(c, R.anim.zoom_out);
			Animation zoomIn = AnimationUtils.loadAnimation(c, R.anim.zoom_in);
			// Delays the zoom-in until the zoom-out ends, so the two play back to back; for
			// example, a 300 ms zoom-out makes the zoom-in start at 300 ms.
			zoomIn.setStartOffset(zoomOut.getDuration());
			// Keeps the zoom-in's starting transform from being applied during its start offset,
			// while the zoom-out is still running.
			zoomIn.setFillBefore(false);
			zoom.addAnimation(zoomOut);
			zoom.addAnimation(zoomIn);
			v.startAnimation(zoom);
		}
	}

	public static class DeviceUtil {

		public static void runVibrate(Context c) {
			Vibrator vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 500 ms; runVibrateDot below uses 50 ms for a short tick.
			vibrator.vibrate(500);
		}

		public static void runVibrateDot(Context c) {
			Vibrator vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(50);
		}

		public static void playSound(Context c) {
			try {
				// create returns null when the sound cannot be prepared; the resulting exception,
				// like any other failure here, is swallowed so the caller carries on silently.
				MediaPlayer player = MediaPlayer.create(c, R.raw.sound);
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Releases the player when playback ends, so each call's player frees its
						// own resources without the caller keeping a reference.
						mp.release();
					}
				});
				player.start();
			} catch (Exception e) {
			}
		}
	}

	public static class DpiUtil {

		public static float dipToPx(Context c, float dp) {
			Resources resources = c.getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			// Scales by screen density: 16 dp on a density-2.0 screen gives 32 px.
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
		}
	}

	public static class ScreenUtil {

		public static int getStatusBarHeight(Context c) {
			int id = 24;
			try {
				// Looks up the platform's status_bar_height dimension by name; the pixel size for
				// the current density is then read from that resource.
				id = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
			} catch (Exception ex) {
			}
			int result = id >= 1 ? id : 24;

			return c.getResources().getDimensionPixelSize(result);

		}

		/**
		 * Returns {width, height} in pixels. From API 17 it uses the real display size; on levels
		 * above 17 where SoftKeyHelper reports on-screen keys, their height is subtracted, e.g.
		 * 1920 minus 144 gives 1776. Below API 17 the display's reported size is used.
		 */
		public static int[] getScreenVisibleSize(Context c) {

			WindowManager windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			int width = 0, height = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

				display.getRealMetrics(outMetrics);
				width = outMetrics.widthPixels;
				height = outMetrics.heightPixels;
				if (API > Build.VERSION_CODES.JELLY_BEAN_MR1) {
					// hasSoftKeys must run first, because it is the call that stores the height
					// getSoftKeyHeight returns.
					boolean bSoftKeysDisplay = SoftKeyHelper.hasSoftKeys(c, windowManager);
					if (bSoftKeysDisplay) {
						int nSoftKeyHeight = SoftKeyHelper.getSoftKeyHeight();
						height -= nSoftKeyHeight;
					}
				}
			} else {
				width = display.getWidth();
				height = display.getHeight();

			}

			return new int[] { width, height };
		}

		public static int getScreenHeight(Context c) {
			WindowManager windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			return display.getHeight();
		}

		public static int getScreenWidth(Context c) {
			WindowManager windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			return display.getWidth();
		}

		/**
		 * Returns the full physical size {width, height}: getRealMetrics from API 17, reflection
		 * on API 14 to 16, and getWidth/getHeight on anything older.
		 */
		public static int[] getScreenSize(Activity c) {
			WindowManager windowManager = c.getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			int width = 0, height = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

				display.getRealMetrics(outMetrics);
				width = outMetrics.widthPixels;
				height = outMetrics.heightPixels;
			}

			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

				try {
					// The raw-size methods are looked up by name at runtime; if the lookup or the
					// call fails, the display's reported size is used instead.
					Method mGetRawW = Display.class.getMethod("getRawWidth");
					Method mGetRawH = Display.class.getMethod("getRawHeight");
					width = (Integer) mGetRawW.invoke(display);
					height = (Integer) mGetRawH.invoke(display);

				} catch (Exception e) {
					width = display.getWidth();
					height = display.getHeight();
				}

			} else {
				width = display.getWidth();
				height = display.getHeight();
			}
			return new int[] { width, height };
		}

	}

	public static class SystemUtil {
		/**
		 * Created when SystemUtil is first loaded, so it binds to that thread's Looper;
		 * setBrightness posts its work to that thread.
		 */
		static Handler handler = new Handler();

		/**
		 * Returns the brightness setting on the 0–255 scale, or 255 when the setting does not
		 * exist.
		 */
		public static int getBrightness(Context c) {

			int systemBrightness = 255;
			try {
				systemBrightness = Settings.System.getInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

			} catch (SettingNotFoundException e) {
				e.printStackTrace();
				systemBrightness = 255;
			}
			return systemBrightness;

		}

		/**
		 * True only when the brightness mode equals automatic; a missing setting counts as manual.
		 */
		public static boolean isAutoBrightness(Context c) {
			boolean automicBrightness = false;
			try {
				automicBrightness = Settings.System.getInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
			} catch (SettingNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			return automicBrightness;
		}

		/**
		 * Writes the brightness mode. Any failure, such as lacking permission to write system
		 * settings, is printed and ignored, so callers get no signal that nothing changed.
		 */
		public static void setAutoBrightness(Context c, boolean state) {
			try {

				int nAutoBrightMode = state ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
				Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, nAutoBrightMode);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public static boolean isAutoOrientaitonEnable(Context c) {
			// A missing rotation setting defaults to 0 and reads as disabled.
			return Settings.System.getInt(c.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
		}

		public static boolean isBluetoothEnble() {
			BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
			return bluetooth.isEnabled();

		}

		public static boolean isFlashSupported(PackageManager pm) {
			boolean flashSupported = false;
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				flashSupported = true;
			}
			return flashSupported;
		}

		/**
		 * Reads only the Settings.System copy of the airplane flag, while isAirplaneModeOn picks
		 * System or Global by API level.
		 */
		public static boolean isPlaneEnable(Context c) {
			return Settings.System.getInt(c.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		}

		public static boolean isSilentEnable(Context c) {

			AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);

			return am.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
		}
		
		/**
		 * Returns the raw AudioManager ringer constant, which updateRingerMode accepts back.
		 */
		public static int getRingMode(Context c) {

			AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);

			return am.getRingerMode();
		}

		public static boolean isWifiEnble(Context c) {
			WifiManager myWifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
			return myWifiManager.isWifiEnabled();
		}

		/**
		 * Writes the setting first, then broadcasts ACTION_AIRPLANE_MODE_CHANGED with the new
		 * value in the "state" extra so listeners learn of it.
		 */
		public static void setAirPlaneMode(Context c, boolean enable) {
			setAirplaneMode(c, enable ? 1 : 0);
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", enable);
			c.sendBroadcast(intent);
		}

		/**
		 * Reads the current flag, writes its opposite and broadcasts the new state; it returns
		 * true in every case.
		 */
		public boolean toggleAirplaneMode(Context c) {
			boolean isAirPlaneModeOn = isAirplaneModeOn(c);
			setAirplaneMode(c, isAirPlaneModeOn ? 0 : 1);
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", !isAirPlaneModeOn);
			c.sendBroadcast(intent);
			return true;
		}

		/**
		 * From API 17 the flag is read from Settings.Global, and earlier from Settings.System; a
		 * missing value reads as off.
		 */
		public static boolean isAirplaneModeOn(Context context) {
			return (API < Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0 : Settings.Global.getInt(
					context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
		}

		/**
		 * Writes 1 for on or 0 for off to the same location isAirplaneModeOn reads.
		 */
		public static void setAirplaneMode(Context context, int value) {
			if (API < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, value);
			} else {
				Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, value);
			}
		}

		public static void setAutoOrientationEnabled(Context context, boolean enabled) {
			Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
		}

		public static boolean getBluetooth() {
			return BluetoothAdapter.getDefaultAdapter().isEnabled();
		}

		/**
		 * Calls enable or disable only when the adapter is not already in the requested state, and
		 * returns that call's result; otherwise it returns true.
		 */
		public static boolean setBluetooth(boolean enable) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			boolean isEnabled = adapter.isEnabled();
			if (enable && !isEnabled) {
				return adapter.enable();
			} else if (!enable && isEnabled) {
				return adapter.disable();
			}
			// No need to change bluetooth state
			return true;
		}

		/**
		 * Stores brightness (0–255) in system settings, then applies it to a visible window. The
		 * work is posted to the class Handler, and the inner Runnable's run() is called directly,
		 * so the body executes on the Handler's thread, not on a new one.
		 */
		public static void setBrightness(final Context c, final int brightness) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					new Thread(new Runnable() {

						@Override
						public void run() {
							Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
							// Window brightness uses a 0.0–1.0 scale, so 128 becomes about 0.502.
							// An Activity gets its own window updated; otherwise the Locker
							// instance is used, and nothing more happens if there is none.
							if (c != null && c instanceof Activity) {
								WindowManager.LayoutParams param = ((Activity) c).getWindow().getAttributes();
								param.screenBrightness = brightness / 255.0f;
								((Activity) c).getWindow().setAttributes(param);
								return;
							} else if (Locker.getInstance() == null) {
								return;
							}
							// Only non-null Locker parameters are changed and pushed back through
							// updateLayoutParam.
							WindowManager.LayoutParams param = Locker.getInstance().getWindowLayoutParams();
							if (param != null) {
								param.screenBrightness = brightness / 255.0f;
								Locker.getInstance().updateLayoutParam(param);
							}

						}
					}).run();

				}

			});

		}

		public static void updateRingerMode(Context c, int mode) {
			AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setRingerMode(mode);

		}

		/**
		 * Calls setWifiEnabled only when the current state differs from the requested one.
		 */
		public static void toggleWiFi(Context c, boolean enable) {
			WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
			if (enable && !wifi.isWifiEnabled()) {
				wifi.setWifiEnabled(true);
			} else if (!enable && wifi.isWifiEnabled()) {
				wifi.setWifiEnabled(false);
			}
		}

	}

	public static class SoftKeyHelper {

		/**
		 * Soft-key height in pixels from the last hasSoftKeys call; it stays 0 until that method
		 * has run on API 17 or 18.
		 */
		private static int sSoftKeyHeight;

		public static int getSoftKeyHeight() {

			return sSoftKeyHeight;
		}

		
		
		
		/**
		 * Only on API 17 and 18, it compares the real display metrics with the app's metrics. Any
		 * width or height shortfall means on-screen keys take that space, and the height
		 * difference is saved. For example, real 1080x1920 against usable 1080x1776 stores 144 and
		 * returns true. Other levels return false and leave the stored height unchanged.
		 */
		public static boolean hasSoftKeys(Context c, WindowManager windowManager) {
			if ((API < Build.VERSION_CODES.KITKAT) && (API >= Build.VERSION_CODES.JELLY_BEAN_MR1)) {
				Display d = windowManager.getDefaultDisplay();

				DisplayMetrics realDisplayMetrics = new DisplayMetrics();
				d.getRealMetrics(realDisplayMetrics);

				int realHeight = realDisplayMetrics.heightPixels;
				int realWidth = realDisplayMetrics.widthPixels;

				DisplayMetrics displayMetrics = new DisplayMetrics();
				d.getMetrics(displayMetrics);

				int displayHeight = displayMetrics.heightPixels;
				int displayWidth = displayMetrics.widthPixels;
				sSoftKeyHeight = realHeight - displayHeight;
				return (realWidth - displayWidth) > 0 || sSoftKeyHeight > 0;
			} else {
				return false;
			}
		}

	}

	public static class TimeUtils {

		/**
		 * Returns {hour, minute, suffix} for the local time, with hour and minute zero-padded to
		 * two digits. In 12-hour mode, 0 becomes 12 AM, 12 stays 12 PM and 15 becomes 03 PM. In
		 * 24-hour mode the suffix is empty, so 9:05 gives {"09", "05", ""}.
		 */
		public static String[] getTimes(boolean is24Hour) {
			String[] times = new String[3];
			Calendar cal = Calendar.getInstance();
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			String prefix = "";
			if (!is24Hour) {

				if (hour >= 12) {
					if (hour > 12) {
						hour = hour - 12;
					}
					prefix = " PM";
				} else {
					prefix = " AM";
				}
				if (hour == 0) {
					hour = 12;
				}

			}
			prefix = is24Hour ? "" : prefix;
			if (hour < 10) {
				times[0] = "0" + String.valueOf(hour);
			} else {
				times[0] = String.valueOf(hour);
			}
			if (minute < 10) {
				times[1] = "0" + String.valueOf(minute);
			} else {
				times[1] = String.valueOf(minute);
			}
			times[2] = prefix;
			return times;

		}

		/**
		 * Formats hour:minute with only the minute zero-padded and no AM/PM; 21:05 in 12-hour mode
		 * gives "9:05", and midnight gives "12:" followed by the minutes.
		 */
		public static String getTimeAsString(boolean is24Hour) {
			Calendar cal = Calendar.getInstance();
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			if (!is24Hour) {
				if (hour > 12) {
					hour = hour - 12;
				}
				if (hour == 0) {
					hour = 12;
				}
			}
			if (minute < 10) {
				return String.valueOf(hour) + ":0" + String.valueOf(minute);
			} else {
				return String.valueOf(hour) + ":" + String.valueOf(minute);
			}

		}

	}
}
