package com.obralix.player.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;

import com.obralix.player.utils.TimeFormater;
import com.video.Player.popvideo.R;

/**
 * Settings screen. Sub-screens open separate activities, which broadcast when they save so the
 * summaries here can be refreshed.
 */
public class SettingPrefenence extends PreferenceActivity {
	private SettingManager mSettingManager;
	private PreferenceScreen rootFolderPref;
	private PreferenceScreen showTimeSetting;
	private PreferenceScreen screenLockSetting;
	private PreferenceScreen seekIntervalSetting;
	/**
	 * Runs on the main thread while this activity is alive, including while a child setting
	 * activity covers it.
	 */
	private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("intent.core.rootfolder.change".equals(action)) {
				// Remembered so the back key can report the change to the caller.
				isRootFolderChange = true;
				rootFolderPref.setSummary(mSettingManager.getRootFolder());
			} else if ("intent.core.seekinterval.change".equals(action)) {
				seekIntervalSetting.setSummary(TimeFormater.formatIntervalSecond(mSettingManager.getSeekInterval()));
			} else if ("intent.core.showtime.change".equals(action)) {
				showTimeSetting.setSummary(TimeFormater.formatIntervalSecond(mSettingManager.getControlPanelShowTime()));
			} else if ("intent.core.screen.lock.interval.change".equals(action)) {
				int lockInterval = mSettingManager.getScreenLockInterval();
				// -1 is the "never" value written by ScreenLockSetting.
				if (lockInterval ==-1){
					screenLockSetting.setSummary(R.string.never);
				}else{
					screenLockSetting.setSummary(TimeFormater.formatIntervalSecond(lockInterval));
				}
			}
		}
	};
	boolean isRootFolderChange = false;

	private final String TAG = SettingPrefenence.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSettingManager = new SettingManager(this);
		setPreferenceScreen(createPreferenceHierarchy());

		// Registered once here and unregistered in onDestroy. The actions must match those the
		// child activities send.
		registerRootFolderChangeReceiver();
	}

	private void registerRootFolderChangeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("intent.core.rootfolder.change");
		filter.addAction("intent.core.seekinterval.change");
		filter.addAction("intent.core.showtime.change");
		filter.addAction("intent.core.screen.lock.interval.change");
		registerReceiver(mActionReceiver, filter);
	}

	private PreferenceScreen createPreferenceHierarchy() {

		// Categories appear in the order they are added below.
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				this);

		// 1.about
		createAboutSettings(root);

		// 2.file list
		createFileListSettings(root);

		// 3.subtitle
		createSubtitleSettings(root);

		// 4.Play control
		createPlayControlSettings(root);

		return root;
	}

	private Preference createPlayControlSettings(PreferenceScreen root) {
		PreferenceCategory themeSettings = new PreferenceCategory(this);
		themeSettings.setTitle(R.string.play_control);
		root.addPreference(themeSettings);
		// Kept in a field so the receiver can update its summary.
		showTimeSetting = getPreferenceManager()
				.createPreferenceScreen(this);
		Intent poolSettingIntent = new Intent(this, ShowTimeSetting.class);
		showTimeSetting.setIntent(poolSettingIntent);
		showTimeSetting.setTitle(R.string.control_panel_show_time);

		showTimeSetting.setSummary(TimeFormater.formatIntervalSecond(mSettingManager.getControlPanelShowTime()));
		//screenLockInterval
		screenLockSetting = getPreferenceManager()
				.createPreferenceScreen(this);
		Intent screenLockIntent = new Intent(this, ScreenLockSetting.class);
		screenLockSetting.setIntent(screenLockIntent);
		screenLockSetting.setTitle(R.string.screen_lock_interval);

		// On first run the system timeout is set to "never" before the summary is read. The flag
		// is cleared only in onDestroy, so every creation before that repeats the write.
		if (mSettingManager.getIsFirstTimeRunAPP()){
			mSettingManager.setScreenLockInterval(-1);
		}
		int lockInterval = mSettingManager.getScreenLockInterval();
		if (lockInterval ==-1){
			screenLockSetting.setSummary(R.string.never);
		}else{
			screenLockSetting.setSummary(TimeFormater.formatIntervalSecond(lockInterval));
		}

		seekIntervalSetting = getPreferenceManager().createPreferenceScreen(this);
		seekIntervalSetting.setIntent(new Intent(this, SeekIntervalSetting.class));
		seekIntervalSetting.setTitle(R.string.seek_interval);
		seekIntervalSetting.setSummary(TimeFormater.formatIntervalSecond(mSettingManager.getSeekInterval()));

		themeSettings.addPreference(showTimeSetting);
		themeSettings.addPreference(screenLockSetting);
		themeSettings.addPreference(seekIntervalSetting);
		return themeSettings;
	}

	private Preference createFileListSettings(PreferenceScreen root) {
		PreferenceCategory notificationSetting = new PreferenceCategory(this);

		notificationSetting.setTitle(R.string.file_list);
		root.addPreference(notificationSetting);

		rootFolderPref = getPreferenceManager().createPreferenceScreen(this);
		Intent rootSettingIntent = new Intent(this, FolderListActivity.class);
		rootFolderPref.setIntent(rootSettingIntent);
		// Keys match SettingManager, so values persist in the file it reads. The summary is set by
		// hand and updated by the receiver.
		rootFolderPref.setKey(SettingManager.KEY_ROOT_FOLDER);
		rootFolderPref
				.setDefaultValue(SettingManager.DEFAULT_VALUE_ROOT_FOLDER);
		rootFolderPref.setTitle(R.string.root_folder);
		rootFolderPref.setSummary(mSettingManager.getRootFolder());

		CheckBoxPreference showFileExtensionPref = new CheckBoxPreference(this);
		showFileExtensionPref.setKey(SettingManager.KEY_SHOW_FILE_EXTENSION);
		showFileExtensionPref
				.setDefaultValue(SettingManager.DEFAULT_VALUE_SHOW_FILE_EXTENSION);
		showFileExtensionPref.setTitle(R.string.show_file_extension);
		showFileExtensionPref.setChecked(mSettingManager.isShowFileExtension());

		CheckBoxPreference showHiddenFilesPref = new CheckBoxPreference(this);
		showHiddenFilesPref.setKey(SettingManager.KEY_SHOW_HIDDEN_FILES);
		showHiddenFilesPref
				.setDefaultValue(SettingManager.DEFAULT_VALUE_SHOW_HIDDEN_FILES);
		showHiddenFilesPref.setTitle(R.string.show_hidden_files);
		showHiddenFilesPref.setChecked(mSettingManager.isShowHiddenFiles());

		notificationSetting.addPreference(rootFolderPref);
		notificationSetting.addPreference(showFileExtensionPref);
		notificationSetting.addPreference(showHiddenFilesPref);
		return notificationSetting;
	}

	private Preference createAboutSettings(PreferenceScreen root) {
		PreferenceCategory themeSettings = new PreferenceCategory(this);
		themeSettings.setTitle(R.string.about_video);
		root.addPreference(themeSettings);
		PreferenceScreen aboutPref = getPreferenceManager()
				.createPreferenceScreen(this);
		Intent rootSettingIntent = new Intent(this, AboutDialogActivity.class);
		aboutPref.setIntent(rootSettingIntent);
		aboutPref.setTitle(R.string.more_about);

		themeSettings.addPreference(aboutPref);
		return themeSettings;
	}

	private Preference createSubtitleSettings(PreferenceScreen root) {
		PreferenceCategory themeSettings = new PreferenceCategory(this);
		themeSettings.setTitle(R.string.subtitle);
		root.addPreference(themeSettings);
		CheckBoxPreference subtitlePref = new CheckBoxPreference(this);
		subtitlePref.setKey(SettingManager.KEY_SHOW_SUBTITLE);
		subtitlePref
				.setDefaultValue(SettingManager.DEFAULT_VALUE_SHOW_SUBTITLE);
		subtitlePref.setTitle(R.string.disable_or_enable_subtitle);
		subtitlePref.setChecked(mSettingManager.isShowSubtitle());

		themeSettings.addPreference(subtitlePref);
		return themeSettings;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "resultCode=" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isRootFolderChange) {
				// 1110 is the result code the caller receives when the root folder changed. It is
				// set before super so it is in place when back finishes the activity.
				setResult(1110);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate. Unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(mActionReceiver);
		if (mSettingManager != null){
			// Ends first-run handling, so later creations keep the current system timeout.
			mSettingManager.setIsFirstTimeRunAPP(false);
		}
	}
}
