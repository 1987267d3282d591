/*
 * Wraps the app's settings. Most values live in a SharedPreferences file named after the package
 * plus _preferences. They are read with the DEFAULT constants as fallbacks and written with
 * commit, and most setters return its boolean result. The screen lock interval goes to the system
 * SCREEN_OFF_TIMEOUT setting instead, converted from seconds here to milliseconds there. Every
 * instance opens the same file, so the setting activities and the settings list each create their
 * own instance and still share values.
 */
package com.obralix.player.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.obralix.player.utils.StorageUtil;

public class SettingManager {
	private final Context mContext;
	public static final int DEFAULT_VALUE_LOCK_SCREEN = 10;
	public static final int DEFAULT_VALUE_CONTROL_PANEL_SHOW_TIME = 5;
	public static final int DEFAULT_SEEK_INTERVAL = 10;
	/**
	 * Evaluated once, when the class is first loaded, from the external storage directory that
	 * StorageUtil returns.
	 */
	public static final String DEFAULT_VALUE_ROOT_FOLDER = StorageUtil
			.getExternalStorageDirectory().getAbsolutePath();
	public static final boolean DEFAULT_VALUE_SHOW_FILE_EXTENSION = true;
	public static final boolean DEFAULT_VALUE_SHOW_SUBTITLE = true;
	public static final boolean DEFAULT_VALUE_SHOW_HIDDEN_FILES = true;

	public static final String KEY_CONTROL_PANEL_SHOW_TIME = "ControlPanelShowTime";
	public static final String KEY_IS_LISTVIEW_MODEL = "isListviewModel";
	public static final String KEY_IS_FIRST_TIME_RUN_APP = "isfirsttimerunapp";

	public static final String KEY_ROOT_FOLDER = "RootFolder";
	public static final String KEY_LOCK_SCREEN_INTERVAL = "LockScreenInterval";
	public static final String KEY_SEEK_INTERVAL = "SeekInterval";

	public static final String KEY_SHOW_FILE_EXTENSION = "ShowFileExtension";
	public static final String KEY_SHOW_HIDDEN_FILES = "ShowHiddenFiles";
	public static final String KEY_SHOW_SUBTITLE = "ShowSubTitle";

	/**
	 * Upper bounds in seconds for the sliders in SeekIntervalSetting and ShowTimeSetting.
	 */
	public static final int MAX_SEEK_INTERVAL = 300;
	public static final int MAX_SHOW_TIME = 300;

	private final SharedPreferences mSetting;
	public SettingManager(Context context) {
		mContext = context;
		String packageName = context.getPackageName();
		// This is the standard name of the default shared preferences file, so CheckBoxPreferences
		// with matching keys in SettingPrefenence write to the same keys these getters read.
		String configFile = packageName + "_preferences";
		mSetting = context.getSharedPreferences(configFile,
				Context.MODE_APPEND);
	}
	public int getScreenLockInterval() {
		int timeoutValue = -1;
		try {
			timeoutValue = android.provider.Settings.System.getInt(mContext
					.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		// Converts milliseconds to whole seconds, truncating: 15500 ms reads as 15, and the -1000
		// written for never reads as -1.
		return timeoutValue / 1000;
	}
	public boolean getIsFirstTimeRunAPP() {
		// A missing key means no first run has been recorded yet, so this reports true.
		return mSetting.getBoolean(KEY_IS_FIRST_TIME_RUN_APP, true);
	}
	public void setIsFirstTimeRunAPP(boolean isfirsttime){
		// Unlike the other setters, this one drops commit's result.
		mSetting.edit().putBoolean(KEY_IS_FIRST_TIME_RUN_APP, isfirsttime).commit();
	}
	public boolean setScreenLockInterval(int second) {
		// Returns the result of Settings.System.putInt. 10 s is written as 10000 ms, and -1 as
		// -1000.
		return android.provider.Settings.System.putInt(mContext
				.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
				second * 1000);
	}

	public int getControlPanelShowTime() {
		return mSetting.getInt(KEY_CONTROL_PANEL_SHOW_TIME,
				DEFAULT_VALUE_CONTROL_PANEL_SHOW_TIME);
	}

	public boolean setControlPanelShowTime(int second) {
		return mSetting.edit().putInt(KEY_CONTROL_PANEL_SHOW_TIME, second)
				.commit();
	}
	public int getSeekInterval() {
		return mSetting.getInt(KEY_SEEK_INTERVAL, DEFAULT_SEEK_INTERVAL);
	}
	public boolean setSeekInterval(int second) {
		// No range check is done: any value is stored as given, and the seek activity passes
		// values from 0 to 300.
		return mSetting.edit().putInt(KEY_SEEK_INTERVAL, second).commit();
	}
	public String getRootFolder() {
		// Falls back to the external storage path captured in DEFAULT_VALUE_ROOT_FOLDER.
		return mSetting.getString(KEY_ROOT_FOLDER, DEFAULT_VALUE_ROOT_FOLDER);
	}

	public boolean setRootFolder(String folderPath) {
		return mSetting.edit().putString(KEY_ROOT_FOLDER, folderPath).commit();
	}

	public boolean isShowFileExtension() {
		return mSetting.getBoolean(KEY_SHOW_FILE_EXTENSION,
				DEFAULT_VALUE_SHOW_FILE_EXTENSION);
	}
	public boolean setShowFileExtension(boolean isShow) {
		return mSetting.edit().putBoolean(KEY_SHOW_FILE_EXTENSION, isShow)
				.commit();
	}
	public boolean isShowHiddenFiles() {
		return mSetting.getBoolean(KEY_SHOW_HIDDEN_FILES,
				DEFAULT_VALUE_SHOW_HIDDEN_FILES);
	}
	public boolean setShowHiddenFiles(boolean isShow) {
		return mSetting.edit().putBoolean(KEY_SHOW_HIDDEN_FILES, isShow)
				.commit();
	}

	public boolean isShowSubtitle() {
		return mSetting.getBoolean(KEY_SHOW_SUBTITLE,
				DEFAULT_VALUE_SHOW_SUBTITLE);
	}
	public boolean setShowSubtitle(boolean isShow) {
		return mSetting.edit().putBoolean(KEY_SHOW_SUBTITLE, isShow).commit();
	}
	public boolean isListViewModel(){
		// Defaults to false, while the three show flags default to true.
		return mSetting.getBoolean(KEY_IS_LISTVIEW_MODEL, false);
	}
	public void setIsListViewModel(boolean islistview){
		mSetting.edit().putBoolean(KEY_IS_LISTVIEW_MODEL, islistview).commit();
	}
}
