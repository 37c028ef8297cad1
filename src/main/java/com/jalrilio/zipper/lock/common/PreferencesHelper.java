/*
 * Keeps a single in-memory copy of the lock screen settings, backed by the default shared
 * preferences. The constructor assigns a default to each field and works out two derived defaults:
 * whether the app has been updated since install, and whether a fingerprint can be used. It then
 * calls reloadPref, which reads each key and falls back to the field's current value. Most getters
 * return the cached field. Each setter updates the field and then commits the key synchronously.
 * The background setters also clear the matching path and pass the new value to
 * ImageHelper.loadCache. The pattern is the one setting never cached: it is read from storage on
 * each call.
 */
package com.jalrilio.zipper.lock.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;

/**
 * Implementing PrefConstants lets the key constants be used without qualification.
 */
public class PreferencesHelper implements PrefConstants {

	private SharedPreferences mPref;
	private Context context;

	/**
	 * Created lazily by getInstance and then returned to every caller.
	 */
	private static PreferencesHelper _instance;

	private boolean isNotification, isSound, isVibrate, isLockEnabled, isEmergencyEnabled, isCustomText,
			isShowTime, isShowBattery, isShowNetwork, is24, isRandomLock,isNoBack;
    private String pinPassword;
    /**
     * -1 means no secure lock style is set. Any value of 0 or more counts as secured (see
     * isSecuredLockEnabled).
     */
    int lockStyle;
    private int bgId;
    private String bg_path;
    private int back_bgId;
    private String back_bg_path;
    private int pendantId;
    private int timeTextColor;
    private int dateTextColor;
    private int lockTextColor;
    private int batteryColor;
    private int networkColor;
    private int zipperColor;
    private int passcodeThemeColor;
    /**
     * True once the app has been updated after its first install. It is the default for the
     * home-key lock when that key was never saved.
     */
    private boolean isUpgrade = false;
	private boolean hasFingerPrint = false;
    private boolean lockHomeKey;
    
    private boolean userFingerprint;
    /**
     * The defaults must be assigned before reloadPref runs, because reloadPref passes these fields
     * as fallbacks for keys that were never written.
     */
    private PreferencesHelper(final Context context) {
		isLockEnabled = false;
		isEmergencyEnabled = true;
		isNotification = true;
		is24=true;
		isSound = true;
		isVibrate = true;
		isCustomText=true;
		isRandomLock=false;
        timeTextColor=Color.WHITE;
		dateTextColor=Color.WHITE;
		lockTextColor=Color.WHITE;
		passcodeThemeColor = Color.WHITE;
		bg_path=null;
        bgId=0;
        pinPassword = "";
		lockStyle =-1;
		networkColor=Color.WHITE;
		batteryColor=Color.WHITE;
		isShowTime=true;
		isShowNetwork=true;
		isNoBack=true;
        zipperColor=Color.WHITE;
        pendantId=0;
		isShowBattery=true;
		back_bgId=0;
		back_bg_path=null;
		mPref = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
        lockHomeKey =false;
        userFingerprint =false;

		// On a fresh install firstInstallTime equals lastUpdateTime, so isUpgrade is false. After
		// an update lastUpdateTime is later, so it is true. Any exception is ignored and leaves
		// isUpgrade false.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			isUpgrade = packageInfo.firstInstallTime < packageInfo.lastUpdateTime;
		} catch (Exception e) {
		}

		// Used only as the default for the use-fingerprint setting in reloadPref.
		hasFingerPrint =
				FingerPrintManager.canUseFingerprint(context);
		reloadPref();

	}

	/**
	 * The application context is stored so the singleton does not keep an Activity alive. On later
	 * calls the context argument is ignored.
	 */
	public static PreferencesHelper getInstance(Context context) {
		if ( _instance == null) {
			_instance = new PreferencesHelper(context
					.getApplicationContext());
		}
		return _instance;
	}
	
	/**
	 * Each field is read with its current in-memory value as the fallback, so a missing key keeps
	 * the value already held. Three settings are the exception. lockStyle always falls back to -1.
	 * lockHomeKey falls back to isUpgrade, and userFingerprint falls back to hasFingerPrint,
	 * regardless of their current values.
	 */
	public void reloadPref(){
        lockHomeKey=mPref.getBoolean(_P_KEY_HOMEKEY,isUpgrade);
        userFingerprint=mPref.getBoolean(_P_KEY_USERFINGER,hasFingerPrint);

		isLockEnabled = mPref.getBoolean(_P_KEY_LOCK, isLockEnabled);
		// Example: if nothing was ever saved, the fallback gives -1, and isSecuredLockEnabled
		// returns false.
		lockStyle =mPref.getInt(_P_KEY_SECURESTYLE,-1);
		isEmergencyEnabled = mPref.getBoolean(_P_KEY_EMERGENCY, isEmergencyEnabled);
		isRandomLock=mPref.getBoolean(_P_KEY_RANDOM_LOCK,isRandomLock);
		is24=mPref.getBoolean(_P_KEY_FORMAT_24, is24);
        bgId=mPref.getInt(_P_KEY_BG, bgId);
        passcodeThemeColor = mPref.getInt(_P_KEY_COLOR_THEMEPASSCODE, passcodeThemeColor);
		isCustomText=mPref.getBoolean(_P_KEY_IS_LOCKNAME,isCustomText);
        timeTextColor = mPref.getInt(_P_KEY_COLOR_TIME, timeTextColor);
		dateTextColor=mPref.getInt(_P_KEY_COLOR_DATE, dateTextColor);
        lockTextColor = mPref.getInt(_P_KEY_COLOR_LOCKBTN_TEXT, lockTextColor);
        isNotification = mPref.getBoolean(_P_KEY_SHOW_NOTIFICATION, isNotification);
        bg_path=mPref.getString(_P_KEY_BG_PATH, bg_path);
        pinPassword = mPref.getString(_P_KEY_PASSCODE, pinPassword);
		isSound = mPref.getBoolean(_P_KEY_SOUND, isSound);
		isVibrate = mPref.getBoolean(_P_KEY_VIBRATE, isVibrate);
		isEmergencyEnabled = mPref.getBoolean(_P_KEY_EMERGENCY, isEmergencyEnabled);
		isShowTime=mPref.getBoolean(_P_KEY_SHOW_TIME, isShowTime);
		isShowNetwork=mPref.getBoolean(_P_KEY_SHOW_NETWORK, isShowNetwork);
		isRandomLock=mPref.getBoolean(_P_KEY_RANDOM_LOCK,isRandomLock);
		is24=mPref.getBoolean(_P_KEY_FORMAT_24, is24);
        bgId=mPref.getInt(_P_KEY_BG, bgId);
		back_bgId=mPref.getInt(_P_KEY_BACK_BG, back_bgId);
		pendantId=mPref.getInt(_P_KEY_PENDANT, pendantId);
		zipperColor=mPref.getInt(_P_KEY_ZIPPER, zipperColor);
		isNoBack=mPref.getBoolean(_P_KEY_NO_BACK, isNoBack);
		isShowBattery = mPref.getBoolean(_P_KEY_IS_SHOWBATTERY, isShowBattery);
		batteryColor = mPref.getInt(_P_KEY_BATTERY_COLOR, batteryColor);
		networkColor = mPref.getInt(_P_KEY_NETWORK_COLOR, networkColor);
		bg_path=mPref.getString(_P_KEY_BG_PATH, bg_path);
		back_bg_path=mPref.getString(_P_KEY_BACK_BG_PATH, back_bg_path);

	}
	
	/**
	 * The field changes before commit, so getters see the new value right away. commit writes
	 * synchronously on the calling thread. The setters below follow the same pattern.
	 */
	public void setNotification(boolean enabled) {
		isNotification = enabled;
		mPref.edit().putBoolean(_P_KEY_SHOW_NOTIFICATION, isNotification)
				.commit();
	}

	public boolean isNotificationEnabled() {
		return isNotification;
	}

	public boolean isLockEnabled() {
		return isLockEnabled;
	}
	
	public boolean isSound() {
		return isSound;
	}

	public boolean isVibrate() {
		return isVibrate;
	}

	public void setVibrate(boolean isVibrate) {
		this.isVibrate = isVibrate;
		mPref.edit().putBoolean(_P_KEY_VIBRATE, isVibrate).commit();
	}

	public void setSound(boolean sound) {
		this.isSound = sound;
		mPref.edit().putBoolean(_P_KEY_SOUND, sound).commit();
	}

	public void setLockEnabled(boolean enabled) {
		isLockEnabled = enabled;
		mPref.edit().putBoolean(_P_KEY_LOCK, enabled).commit();
	}

	/**
	 * Example: after setLockStyle(0) this returns true; after setLockStyle(-1) it returns false.
	 */
	public boolean isSecuredLockEnabled() {
		return lockStyle>=0;
	}

	public int getLockStyle() {
		return lockStyle;
	}

	public void setLockStyle(int lockStyle) {
		this.lockStyle = lockStyle;
		mPref.edit().putInt(_P_KEY_SECURESTYLE,lockStyle).commit();
	}
	public boolean isEmergencyEnabled() {
		return isEmergencyEnabled;
	}

	public void setEmergencyEnabled(boolean enabled) {
		isEmergencyEnabled = enabled;
		mPref.edit().putBoolean(_P_KEY_EMERGENCY, isEmergencyEnabled)
				.commit();
	}

	public boolean isIs24() {
		return is24;
	}

	public void setIs24(boolean is24) {
		this.is24 = is24;
		mPref.edit().putBoolean(_P_KEY_FORMAT_24, is24)
				.commit();
	}

    public int getBgId(){
        return bgId;
    }

	public void setPasscodeThemeColor(int color) {
		passcodeThemeColor=color;
		mPref.edit().putInt(_P_KEY_COLOR_THEMEPASSCODE, color).commit();
	}

	public int getPasscodeThemeColor() {
		return passcodeThemeColor;
	}

	/**
	 * Passing null to putString removes the path key, so a later reloadPref also leaves bg_path
	 * null and the id stands alone. The in-memory path is cleared too.
	 */
	public void setBgId(int bgId) {
		this.bgId = bgId;
		this.bg_path=null;
        mPref.edit().putInt(_P_KEY_BG,bgId)
        .putString(_P_KEY_BG_PATH, null)
        .commit();
		ImageHelper.loadCache(context, bgId);

	}

	public String getBgIdPath(){
        return bg_path;
    }

	/**
	 * bgId is left unchanged, so both an id and a path can be held at once.
	 */
	public void setBgPath(String path) {
		this.bg_path = path;
		mPref.edit().putString(_P_KEY_BG_PATH, path).commit();
		ImageHelper.loadCache(context, path);
	}


	public boolean isCustomText() {
		return isCustomText;
	}
	
	public void setCustomTextEnable(boolean status) {
		isCustomText = status;
		mPref.edit().putBoolean(_P_KEY_IS_LOCKNAME, isCustomText)
			.commit();
	}
	
	public int getTimeTextColor(){
		return  timeTextColor;
	}
	
	public int getDateTextColor(){
		return  dateTextColor;
	}
	
	public void setDateTextColor(int color){
		dateTextColor=color;
		mPref.edit().putInt(_P_KEY_COLOR_DATE, dateTextColor).commit();
	}
	public void setTimeTextColor(int timeTextColor) {
		this.timeTextColor = timeTextColor;
		mPref.edit().putInt(_P_KEY_COLOR_TIME, timeTextColor).commit();
	}

	public int getLockTextColor() {
		return lockTextColor;
	}

    public void setLockTextColor(int lockTextColor) {
        this.lockTextColor = lockTextColor;
        mPref.edit().putInt(_P_KEY_COLOR_LOCKBTN_TEXT, lockTextColor).commit();
    }

	public boolean isRandomLock() {
		return isRandomLock;
	}

	public void setRandomLock(boolean isRandom) {
		this.isRandomLock = isRandom;
		mPref.edit().putBoolean(_P_KEY_RANDOM_LOCK, isRandom)
				.commit();
	}
	
	public String getPinPassword() {
        return pinPassword;
    }

    public void setPinPassword(String pinPassword) {
        this.pinPassword = pinPassword;
        mPref.edit().putString(_P_KEY_PASSCODE,pinPassword)
                .commit();
    }
    
    /**
     * Read from storage on every call rather than cached. Returns null when no pattern was ever
     * saved or it was cleared.
     */
    public char[] getPattern(){
    	String pattern=mPref.getString(_P_KEY_PATTERN,null);
    	return pattern!=null ? pattern.toCharArray() : null;
    }

    /**
     * A null pattern removes the key, so getPattern returns null afterwards.
     */
    public void setPattern(char[] patternLock) {
    	mPref.edit().putString(_P_KEY_PATTERN,patternLock!=null ? new String(patternLock) : null)
                .commit();
    }
    /**
     * While the no-back flag is set, this returns -1 whatever id is stored. That flag defaults to
     * true, so the result is -1 until setBackBgId or setNoBackground(false) is called.
     */
    public int getBackBgId() {
		if(isNoBack){
			return -1;
		}else{
			return back_bgId;
		}
    }
	public String getBackBgPath() {
		return back_bg_path;
	}
	/**
	 * Unlike setBackBgId, this leaves the no-back flag as it is, and getBackBgPath ignores that
	 * flag.
	 */
	public void setBackBgPath(String path) {
		this.back_bg_path = path;
		mPref.edit().putString(_P_KEY_BACK_BG_PATH, path).commit();
		ImageHelper.loadCache(context, path);
	}
	/**
	 * Clears the stored back path and turns the no-back flag off with a second commit. Example:
	 * after setBackBgId(3), getBackBgId returns 3 instead of -1.
	 */
	public void setBackBgId(int bgId) {
		this.back_bgId = bgId;
		this.back_bg_path=null;
        mPref.edit().putInt(_P_KEY_BACK_BG,bgId)
        .putString(_P_KEY_BACK_BG_PATH, null)
        .commit();
		setNoBackground(false);
		ImageHelper.loadCache(context, bgId);
	}

	public boolean isShowNetwork() {
		return isShowNetwork;
	}

	public void setShowNetwork(boolean isShowNetwork) {
		this.isShowNetwork = isShowNetwork;
		mPref.edit().putBoolean(_P_KEY_SHOW_NETWORK, isShowNetwork)
		.commit();
	}

	public boolean isNoBackground() {
		return isNoBack;
	}
	

	public void setNoBackground(boolean isNoBack) {
		this.isNoBack = isNoBack;
		mPref.edit().putBoolean(_P_KEY_NO_BACK, isNoBack)
		.commit();
	}

	public int getPendantId() {
		return pendantId;
	}

	/**
	 * Saved under _P_KEY_PENDANT, which is the key reloadPref reads back into pendantId.
	 */
	public void setPendantId(int pendantId) {
		this.pendantId = pendantId;
		mPref.edit().putInt(_P_KEY_PENDANT, pendantId)
		.commit();
	}

	public int getZipperColor() {
		return zipperColor;
	}

	/**
	 * Saved under _P_KEY_ZIPPER, which is the key reloadPref reads back into zipperColor.
	 */
	public void setZipperColor(int color) {
		this.zipperColor = color;
		mPref.edit().putInt(_P_KEY_ZIPPER, zipperColor)
		.commit();
	}

	public boolean isShowBattery() {
		return isShowBattery;
	}
	public void setShowBattery(boolean isShow) {
		isShowBattery = isShow;
		mPref.edit().putBoolean(_P_KEY_IS_SHOWBATTERY, isShowBattery)
				.commit();
	}

	public int getNetworkColor() {
		return networkColor;
	}

	public boolean isShowTime() {
		return isShowTime;
	}

	public void setShowTime(boolean isShowTime) {
		this.isShowTime = isShowTime;
		mPref.edit().putBoolean(_P_KEY_SHOW_TIME, isShowTime)
				.commit();
	}

    public void setNetworkColor(int network_color) {
        this.networkColor = network_color;
        mPref.edit().putInt(_P_KEY_NETWORK_COLOR, networkColor)
                .commit();
    }

	/**
	 * Not backed by any key; always returns false.
	 */
	public boolean isPatternHidden() {
		return false;
	}
     
	public int getBatteryColor() {
		return batteryColor;
	}

	public void setBatteryColor(int battery_color) {
		this.batteryColor = battery_color;
		mPref.edit().putInt(_P_KEY_BATTERY_COLOR, batteryColor)
				.commit();
	}

    /**
     * If the key was never saved, this is isUpgrade: true only when the app has been updated since
     * install.
     */
    public boolean canLockHomeKey(){
        return lockHomeKey;
    }

    public void setCanLockHomeKey(boolean lockHomeKey){
        this.lockHomeKey=lockHomeKey;
        mPref.edit().putBoolean(_P_KEY_HOMEKEY, lockHomeKey).commit();
    }

	/**
	 * If the key was never saved, this is whether the device could use a fingerprint when the
	 * singleton was created.
	 */
	public boolean canUserFingerprint(){
		return userFingerprint;
	}

	public void setCanUserFingerprint(boolean canUser){
		this.userFingerprint=canUser;
		mPref.edit().putBoolean(_P_KEY_USERFINGER, canUser).commit();
	}
    
    
}
