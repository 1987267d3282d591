/*
 * Lets the user turn the system screen-off timeout off or set it in seconds, from 0 to 1800.
 * initContentView reads the current timeout through SettingManager and sets the checkbox and
 * slider from it. The two listeners keep the label and the interval panel in step while the user
 * edits. Confirm writes the choice back through SettingManager, broadcasts
 * intent.core.screen.lock.interval.change so the settings list can refresh its summary, and
 * closes. Cancel closes without writing anything.
 */
package com.obralix.player.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obralix.player.utils.TimeFormater;
import com.video.Player.popvideo.R;

public class ScreenLockSetting extends Activity implements View.OnClickListener {
	private TextView mIntervalValue;
	private SeekBar mIntervalChoser;
	private View mScreenLockIntervalPanel;
	private CheckBox mScreenLockSwitcher;
	/**
	 * Slider range in seconds. SeekBar clamps larger values, so a stored timeout of 3600 shows as
	 * 1800, and confirming then saves 1800.
	 */
	private static final int MAX = 1800;
	private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Progress is used directly as seconds, with no scaling.
			mIntervalValue.setText(TimeFormater.getDisplayTimeAtSecond(progress));
		}
	};
	private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The slider panel is shown only while the lock is on, because confirm ignores the
			// slider when the box is unchecked.
			if (isChecked){
				mScreenLockIntervalPanel.setVisibility(View.VISIBLE);
			}else{
				mScreenLockIntervalPanel.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_lock_setting);
		initContentView();
	}

	private void initContentView() {
		SettingManager settingManager = new SettingManager(this);
		mScreenLockSwitcher = (CheckBox) findViewById(R.id.screen_lock_switcher);
		mScreenLockIntervalPanel = findViewById(R.id.screen_lock_interval);
		mIntervalChoser = (SeekBar) findViewById(R.id.interval_choser);
		mIntervalChoser.setMax(MAX);
		mIntervalChoser.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		mIntervalValue = (TextView) findViewById(R.id.interval_value);
		// Both listeners and the label are in place before the setChecked and setProgress calls
		// below, so those calls can already change panel visibility and label text without
		// touching a null field.
		mScreenLockSwitcher.setOnCheckedChangeListener(mOnCheckedChangeListener);
		int screenLockInterval = settingManager.getScreenLockInterval();
		// -1 is the never value: SettingManager stores it as -1000 ms and reads it back as -1.
		if (screenLockInterval ==-1){
			mScreenLockSwitcher.setChecked(false);
		}else{
			mScreenLockSwitcher.setChecked(true);
			mIntervalChoser.setProgress(screenLockInterval);
		}
		//set screenLockInterval TextView
		if (screenLockInterval == -1){
			mIntervalValue.setText(R.string.never);
		}else{
			// This runs after setProgress, so this text replaces anything the progress listener
			// wrote.
			mIntervalValue.setText(TimeFormater.formatIntervalSecond(screenLockInterval));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.confirm) {
			SettingManager settingManager = new SettingManager(this);
			if (mScreenLockSwitcher.isChecked()){
				// The slider position is saved as seconds, and SettingManager multiplies it by
				// 1000 for the system setting.
				settingManager.setScreenLockInterval(mIntervalChoser.getProgress());
			}else{
				settingManager.setScreenLockInterval(-1);
			}
			// SettingPrefenence listens for this action and rereads the timeout for its summary.
			Intent intent = new Intent("intent.core.screen.lock.interval.change");
			sendBroadcast(intent);
			finish();
		} else if (v.getId() == R.id.cancel) {
			finish();
		}
	}
}
