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
 * Edits how long the control panel stays shown, in seconds. It reuses the seek interval layout
 * with a slider of one step a second up to MAX_SHOW_TIME (300 s).
 */
public class ShowTimeSetting extends Activity implements View.OnClickListener {
	private TextView mIntervalValue;
	private SeekBar mIntervalChoser;
	private static final int MAX = SettingManager.MAX_SHOW_TIME;
	private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int interval = getInterval(progress);
			mIntervalValue.setText(getString(R.string.panel_show_time,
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
		int interval = settingManager.getControlPanelShowTime();

		mIntervalChoser = (SeekBar) findViewById(R.id.interval_choser);
		mIntervalChoser.setMax(MAX);
		mIntervalChoser.setOnSeekBarChangeListener(mSeekBarChangeListener);
		mIntervalValue = (TextView) findViewById(R.id.interval_value);

		// One step a second, so the default of 5 s gives progress 5 and confirming keeps it.
		int progress = interval * MAX / SettingManager.MAX_SHOW_TIME;
		mIntervalChoser.setProgress(progress);
		mIntervalValue.setText(getString(R.string.panel_show_time, TimeFormater.formatIntervalSecond(interval)));
	}

	/**
	 * Each step is 1 s, so progress 300 gives 300.
	 */
	private int getInterval(int progress) {
		return progress * SettingManager.MAX_SHOW_TIME
				/ (mIntervalChoser.getMax());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm:
			SettingManager settingManager = new SettingManager(
					getBaseContext());
			settingManager.setControlPanelShowTime(getInterval(mIntervalChoser.getProgress()));

			Intent intent = new Intent();
			// Must match the action SettingPrefenence registers for.
			intent.setAction("intent.core.showtime.change");
			sendBroadcast(intent);
			finish();
			break;
		case R.id.cancel:
			finish();
			break;
		}
	}
}
