/*
 * Edits the player's seek step. The stored value from SettingManager sets the slider and label,
 * and the slider listener relabels the value on every move. Confirm saves the chosen seconds,
 * broadcasts intent.core.seekinterval.change for the settings list and closes. Cancel closes
 * without saving, so the default of 10 s stays in effect until a value is confirmed.
 */
package com.obralix.player.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obralix.player.utils.TimeFormater;
import com.video.Player.popvideo.R;

/**
 * Seek step in seconds, edited on a slider with one step a second up to MAX_SEEK_INTERVAL (300 s).
 */
public class SeekIntervalSetting extends Activity implements
		View.OnClickListener {
	private TextView mIntervalValue;
	private SeekBar mIntervalChoser;
	/**
	 * Equal to MAX_SEEK_INTERVAL, so the scaling between progress and seconds in getInterval and
	 * initContentView is one to one.
	 */
	private static final int MAX = SettingManager.MAX_SEEK_INTERVAL;
	private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// This fires on every progress change, including the setProgress in initContentView,
			// so the label follows both the initial value and user drags.
			int interval = getInterval(progress);
			mIntervalValue.setText(getString(R.string.intervalue_value,
					TimeFormater.formatIntervalSecond(interval)));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.seek_interval_setting);

		initContentView();
	}

	private void initContentView() {
		SettingManager settingManager = new SettingManager(this);
		int interval = settingManager.getSeekInterval();

		mIntervalChoser = (SeekBar) findViewById(R.id.interval_choser);
		mIntervalChoser.setMax(MAX);
		mIntervalChoser.setOnSeekBarChangeListener(mSeekBarChangeListener);
		// mIntervalValue must be found before the setProgress below, because setProgress can fire
		// the listener that writes to it.
		mIntervalValue = (TextView) findViewById(R.id.interval_value);
		mIntervalValue.setText(getString(R.string.intervalue_value,
				TimeFormater.formatIntervalSecond(interval)));
		// One step a second, so every stored value round-trips exactly.
		int progress = interval * MAX / SettingManager.MAX_SEEK_INTERVAL;
		mIntervalChoser.setProgress(progress);
	}

	/**
	 * Each slider step is 1 s, so progress 300 gives 300.
	 */
	private int getInterval(int progress) {
		 // Divides by the slider's own max, which initContentView set to MAX, so the result stays
		 // in whole seconds from 0 to 300.
		 return progress
				* SettingManager.MAX_SEEK_INTERVAL
				/ (mIntervalChoser.getMax());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm:
			// A separate SettingManager on the base context still writes the same file, because
			// the file name comes from the package name.
			SettingManager settingManager = new SettingManager(
					getBaseContext());
			settingManager.setSeekInterval(getInterval(mIntervalChoser.getProgress()));

			Intent intent = new Intent();
			// SettingPrefenence reacts to this action by rereading the seek interval for its
			// summary.
			intent.setAction("intent.core.seekinterval.change");
			sendBroadcast(intent);
			finish();
			break;
		case R.id.cancel:
			finish();
			break;
		}
	}
}
