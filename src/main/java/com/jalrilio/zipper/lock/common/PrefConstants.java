/*
 * Keys under which the lock screen's settings are saved in the app's default shared preferences,
 * read and written by PreferencesHelper. Their string values are what is stored on the device.
 */
package com.jalrilio.zipper.lock.common;

public interface PrefConstants {
	
	/**
	 * Changing any of these strings makes values already saved under the old string unreachable,
	 * and the setting falls back to its default.
	 */
	String _P_KEY_SHOW_NOTIFICATION = "pref_show_notification";
    String _P_KEY_LOCK = "zipper_pref_key_lock";
    String _P_KEY_EMERGENCY = "zipper_pref_key_emergency_exit";
    String _P_KEY_SOUND = "zipper_pref_key_sound";
    String _P_KEY_VIBRATE = "zipper_pref_key_vibrate";
    String _P_KEY_TEXT_LOCKNAME = "zipper_pref_key_lock_screen_text";
    String _P_KEY_DATE_FORMAT = "zipper_pref_key_dateFormat";
    String _P_KEY_SHOW_TIME = "zipper_pref_key_show_time";
    String _P_KEY_FORMAT_24 = "zipper_pref_key_format";
    String _P_KEY_HOMEKEY="pref_lock_homekey";
    String _P_KEY_USERFINGER="pref_use_fingerprint";
    
    /**
     * In an interface every field is implicitly public static final, so the final here changes
     * nothing.
     */
    final String _P_KEY_BG = "zipper_pref_key_bg";
    String _P_KEY_IS_SHOWBATTERY = "zipper_pref_key_key_battery";
    final String _P_KEY_THEME_COLOR = "zipper_pref_key_auto_theme_color";
    final String _P_KEY_IS_LOCKNAME = "zipper_pref_key_key_status";
    final String _P_KEY_COLOR_TIME = "zipper_pref_key_timeTextColor";
    final String _P_KEY_COLOR_DATE = "zipper_pref_key_dateTextColor";
    final String _P_KEY_COLOR_LOCKBTN_TEXT = "zipper_pref_key_lockTextColor";
    String _P_KEY_RANDOM_LOCK = "zipper_pref_key_isRandomLock";
    /**
     * PreferencesHelper saves the passcode under this key as a String.
     */
    String _P_KEY_PASSCODE = "zipper_pref_key_passcode";
    String _P_KEY_PATTERN = "zipper_pref_key_pattern";
    String _P_KEY_COLOR_THEMEPASSCODE="zipper_pref_key_passcodeThemeColor";
    /**
     * PreferencesHelper reads a missing value as -1, which it treats as no secure lock style.
     */
    String _P_KEY_SECURESTYLE="zipper_pref_key_sec_lock_style";
    String _P_KEY_BATTERY_COLOR="zipper_pref_key_battery_color";
    String _P_KEY_NETWORK_COLOR="zipper_pref_key_network_color";
    String _P_KEY_BG_PATH="zipper_pref_key_bg_path";
    
    String _P_KEY_SHOW_NETWORK = "zipper_pref_key_show_network";
    String _P_KEY_NO_BACK = "zipper_pref_key_no_back";
    String _P_KEY_BACK_BG = "zipper_pref_key_back_bg";
    String _P_KEY_BACK_BG_PATH="zipper_pref_key_back_bg_path";
    /**
     * The constant names and their string values do not line up word for word. PreferencesHelper
     * saves the zipper color under _P_KEY_ZIPPER and the pendant id under _P_KEY_PENDANT, so the
     * stored strings must stay as they are.
     */
    String _P_KEY_ZIPPER = "zipper_pref_key_pendant";
    String _P_KEY_PENDANT = "zipper_pref_key_zipper";

    
    
}
