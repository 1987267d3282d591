/*
 * Builds the settings list in code and keeps its summaries in step with the editor activities it
 * opens. onCreate creates a SettingManager and builds four categories (about, file list, subtitle,
 * play control). Their entries either launch other activities or are checkboxes keyed to
 * SettingManager keys. onCreate also registers a receiver for four change actions; on each one,
 * the receiver rereads the value through SettingManager and resets one summary. A root-folder
 * change is also remembered, so leaving with back reports it as the activity result. onDestroy
 * unregisters the receiver and marks the first run as done.
 */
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

public class SettingPrefenence extends PreferenceActivity {
	private SettingManager mSettingManager;
	private PreferenceScreen rootFolderPref;
	private PreferenceScreen showTimeSetting;
	private PreferenceScreen screenLockSetting;
	private PreferenceScreen seekIntervalSetting;
	/**
	 * Registered with registerReceiver and no handler, so onReceive runs on the main thread and
	 * can set preference summaries directly.
	 */
	private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every preference field used here is assigned in createPreferenceHierarchy before the
			// receiver is registered, so none is null when a broadcast arrives.
			if ("intent.core.rootfolder.change".equals(action)) {
				// The flag is kept until back is pressed, when onKeyDown turns it into the
				// activity result.
				isRootFolderChange = true;
				rootFolderPref.setSummary(mSettingManager.getRootFolder());
			} else if ("intent.core.seekinterval.change".equals(action)) {
				seekIntervalSetting.setSummary(TimeFormater.formatIntervalSecond(mSettingManager.getSeekInterval()));
			} else if ("intent.core.showtime.change".equals(action)) {
				showTimeSetting.setSummary(TimeFormater.formatIntervalSecond(mSettingManager.getControlPanelShowTime()));
			} else if ("intent.core.screen.lock.interval.change".equals(action)) {
				// Uses the same -1 never test as createPlayControlSettings, so both paths show the
				// same summary.
				int lockInterval = mSettingManager.getScreenLockInterval();
				if (lockInterval ==-1){
					screenLockSetting.setSummary(R.string.never);
				}else{
					screenLockSetting.setSummary(TimeFormater.formatIntervalSecond(lockInterval));
				}
			}
		}
	};
	/**
	 * Package-private. It stays false unless a root-folder broadcast arrives while this activity
	 * is alive.
	 */
	boolean isRootFolderChange = false;

	private final String TAG = SettingPrefenence.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSettingManager = new SettingManager(this);
		// Must run before the receiver is registered, because the receiver writes to the
		// preference fields that this call assigns.
		setPreferenceScreen(createPreferenceHierarchy());

		registerRootFolderChangeReceiver();
	}

	/**
	 * Despite its name, this listens for all four change actions. Three of them (seek interval,
	 * show time and screen lock) are the ones the setting activities in this package send on
	 * confirm.
	 */
	private void registerRootFolderChangeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("intent.core.rootfolder.change");
		filter.addAction("intent.core.seekinterval.change");
		filter.addAction("intent.core.showtime.change");
		filter.addAction("intent.core.screen.lock.interval.change");
		registerReceiver(mActionReceiver, filter);
	}

	private PreferenceScreen createPreferenceHierarchy() {

		// The categories are added to root in the order of the calls below, which is also their
		// order on screen.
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
		PreferenceCategory playControlSettings = new PreferenceCategory(this);
		playControlSettings.setTitle(R.string.play_control);
		root.addPreference(playControlSettings);
		showTimeSetting = getPreferenceManager()
				.createPreferenceScreen(this);
		Intent showTimeIntent = new Intent(this, ShowTimeSetting.class);
		showTimeSetting.setIntent(showTimeIntent);
		showTimeSetting.setTitle(R.string.control_panel_show_time);

		showTimeSetting.setSummary(TimeFormater.formatIntervalSecond(mSettingManager.getControlPanelShowTime()));
		//screenLockInterval
		screenLockSetting = getPreferenceManager()
				.createPreferenceScreen(this);
		Intent screenLockIntent = new Intent(this, ScreenLockSetting.class);
		screenLockSetting.setIntent(screenLockIntent);
		screenLockSetting.setTitle(R.string.screen_lock_interval);

		// On the first run only, the system screen-off timeout is set to never (-1) before its
		// summary is read. onDestroy clears the first-run flag afterwards.
		if (mSettingManager.getIsFirstTimeRunAPP()){
			mSettingManager.setScreenLockInterval(-1);
		}
		// The summary shows the never string for -1 and otherwise the seconds formatted by
		// TimeFormater, the same way the receiver does it.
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

		playControlSettings.addPreference(showTimeSetting);
		playControlSettings.addPreference(screenLockSetting);
		playControlSettings.addPreference(seekIntervalSetting);
		return playControlSettings;
	}

	private Preference createFileListSettings(PreferenceScreen root) {
		PreferenceCategory fileListSettings = new PreferenceCategory(this);

		fileListSettings.setTitle(R.string.file_list);
		root.addPreference(fileListSettings);

		rootFolderPref = getPreferenceManager().createPreferenceScreen(this);
		Intent rootSettingIntent = new Intent(this, FolderListActivity.class);
		rootFolderPref.setIntent(rootSettingIntent);
		rootFolderPref.setKey(SettingManager.KEY_ROOT_FOLDER);
		rootFolderPref
				.setDefaultValue(SettingManager.DEFAULT_VALUE_ROOT_FOLDER);
		rootFolderPref.setTitle(R.string.root_folder);
		// The summary starts from the stored folder, and the receiver resets it when
		// intent.core.rootfolder.change arrives.
		rootFolderPref.setSummary(mSettingManager.getRootFolder());

		CheckBoxPreference showFileExtensionPref = new CheckBoxPreference(this);
		showFileExtensionPref.setKey(SettingManager.KEY_SHOW_FILE_EXTENSION);
		showFileExtensionPref
				.setDefaultValue(SettingManager.DEFAULT_VALUE_SHOW_FILE_EXTENSION);
		showFileExtensionPref.setTitle(R.string.show_file_extension);
		// The box starts from SettingManager's value. Because the key matches, taps persist into
		// the default preferences file that SettingManager reads.
		showFileExtensionPref.setChecked(mSettingManager.isShowFileExtension());

		CheckBoxPreference showHiddenFilesPref = new CheckBoxPreference(this);
		showHiddenFilesPref.setKey(SettingManager.KEY_SHOW_HIDDEN_FILES);
		showHiddenFilesPref
				.setDefaultValue(SettingManager.DEFAULT_VALUE_SHOW_HIDDEN_FILES);
		showHiddenFilesPref.setTitle(R.string.show_hidden_files);
		showHiddenFilesPref.setChecked(mSettingManager.isShowHiddenFiles());

		fileListSettings.addPreference(rootFolderPref);
		fileListSettings.addPreference(showFileExtensionPref);
		fileListSettings.addPreference(showHiddenFilesPref);
		return fileListSettings;
	}

	private Preference createAboutSettings(PreferenceScreen root) {
		PreferenceCategory aboutSettings = new PreferenceCategory(this);
		aboutSettings.setTitle(R.string.about_video);
		root.addPreference(aboutSettings);
		PreferenceScreen aboutPref = getPreferenceManager()
				.createPreferenceScreen(this);
		Intent aboutIntent = new Intent(this, AboutDialogActivity.class);
		aboutPref.setIntent(aboutIntent);
		aboutPref.setTitle(R.string.more_about);

		aboutSettings.addPreference(aboutPref);
		return aboutSettings;
	}

	private Preference createSubtitleSettings(PreferenceScreen root) {
		PreferenceCategory subtitleSettings = new PreferenceCategory(this);
		subtitleSettings.setTitle(R.string.subtitle);
		root.addPreference(subtitleSettings);
		CheckBoxPreference subtitlePref = new CheckBoxPreference(this);
		subtitlePref.setKey(SettingManager.KEY_SHOW_SUBTITLE);
		subtitlePref
				.setDefaultValue(SettingManager.DEFAULT_VALUE_SHOW_SUBTITLE);
		subtitlePref.setTitle(R.string.disable_or_enable_subtitle);
		// Same pattern as the file-list checkboxes: the initial state comes from SettingManager,
		// and taps persist under KEY_SHOW_SUBTITLE.
		subtitlePref.setChecked(mSettingManager.isShowSubtitle());

		subtitleSettings.addPreference(subtitlePref);
		return subtitleSettings;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs the result code and leaves all handling to the superclass.
		Log.d(TAG, "resultCode=" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A result is set only after a root-folder change; otherwise the activity's default
			// result stays in place.
			if (isRootFolderChange) {
				// Set before super so it is in place when back finishes the activity.
				setResult(FileListActivity.RESULT_CODE_CHANGE_ROOT_FOLDER);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call made in onCreate.
		unregisterReceiver(mActionReceiver);
		if (mSettingManager != null){
			// Leaving this screen once ends the first-run state, so later visits keep the system
			// timeout as it is instead of resetting it to never.
			mSettingManager.setIsFirstTimeRunAPP(false);
		}
	}
}
