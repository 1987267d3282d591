/*
 * Plays one video file in a full-screen activity and surrounds it with an auto-hiding control
 * panel. The file comes either from the intent's data URI or from an index into the full video
 * list read from the database. A NativePlayerSurface is placed at the bottom of the main frame,
 * and its state callbacks drive the play/pause icon, the time labels and the position bar;
 * dragging that bar seeks by a fraction of the duration. Each interaction reschedules a delayed
 * handler message that hides the panel, while volume goes to the music stream and brightness
 * through a popup. The previous/next buttons and onDestroy store the playback position in the
 * video database, and the next video is started only after the old player and timer are torn down.
 */
package com.obralix.player.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.player.bean.VideoItem;
import com.obralix.player.core.NativePlayerSurface;
import com.obralix.player.database.VideoDatabaseManger;
import com.obralix.player.scanner.VideoScanner;
import com.obralix.player.utils.BrightnessUtil;
import com.obralix.player.utils.Calculagraph;
import com.obralix.player.utils.Calculagraph.TimeChangeListener;
import com.obralix.player.utils.LastWatchedVideoUtil;
import com.obralix.player.utils.Log;
import com.obralix.player.utils.TimeFormater;
import com.video.Player.popvideo.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PlayerActivity extends Activity implements OnClickListener {
    /**
     * Codes handled by mHandler. The dismiss message is the panel's auto-hide timer: callers
     * remove it before posting a new one, so at most one countdown is pending from these paths.
     */
    private static final int MSG_SHOW_PLAY_ERROR_DIALOG = 0;
    private static final int MSG_FILE_NOT_FOUND_DIALOG = 1;
    private static final int MSG_DISMISS_PLAY_PANEL = 2;

    /**
     * These values are not in cycle order; the cycle order is set by DISPLAY_MODES further down.
     */
    private static final int DISPLAY_MODE_FULL_SCREEN = 1;
    private static final int DISPLAY_MODE_KEEP_RATIO = 0;
    private static final int DISPLAY_MODE_ORIGINAL_SIZE = 2;
    /**
     * The playback bar runs 0..1000.
     */
    private static final int PROGRESS_MAX = 1000;

    private Button mDisplayModeBtn;
    private Button mBtnPlayPause;
    private SeekBar mPlayProgressBar;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private TextView mTimeView;
    private TextView mVideoName;
    private ImageView mBatteryState;
    private SeekBar mVoiceprogressBar;

    private View mInfoFrame;
    private View mPlayerButtonFrame;
    private TextView mVideoTimeAndVoiceInfo;
    private TextView mBrightnessInfo;
    private Button mVoiceControl;
    private Button mBrightness;

    /**
     * Rebuilt on every press of the brightness button and null until the first press, which is why
     * dismissBrightnessPopwindow checks it for null.
     */
    PopupWindow mPopupWindow;

    private FrameLayout mMainFrame;
    /**
     * Path of the current video. It is set in onCreate from a list entry or the intent URI and
     * replaced by back/forward; it stays null when the intent is not ACTION_VIEW or has no data,
     * and playSelectedVideo then shows the not-found dialog.
     */
    private String mFilePath;
    /**
     * Created anew on each playSelectedVideo call, and only when the file exists, so every use
     * outside that path must allow for null.
     */
    private NativePlayerSurface mPlayer;

    private Calculagraph calculagraph;
    private SettingManager mSettingManager;
    AudioManager audio;
    VideoDatabaseManger databaseManger;
    /**
     * Loaded once in onCreate; the index read from the intent and the back/forward buttons all
     * address this list.
     */
    private List<VideoItem> mPlayList;
    /**
     * Index of the playing entry in mPlayList; -1 when the video was opened by URI, which turns
     * the back/forward buttons into no-ops.
     */
    private int currentPlayVideo = 0;

    /**
     * Flag set passed with every volume change that the volume bar listener makes.
     */
    final int setVolFlags = AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
            | AudioManager.FLAG_VIBRATE;

    /**
     * Posting to mTimeView makes the text change run on the UI thread, whatever thread calls
     * onTimeChange; the milliseconds are shown as HH:mm:ss.
     */
    private final Calculagraph.TimeChangeListener mOnTimeChangedListener = new TimeChangeListener() {
        @Override
        public void onTimeChange(final long timeMills) {
            mTimeView.post(new Runnable() {
                @Override
                public void run() {
                    mTimeView.setText(mDateFormat.format(new Date(timeMills)));
                }
            });
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so its messages, the dialogs
     * and the panel hiding all run on the UI thread.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_PLAY_ERROR_DIALOG) {
                showPlayErrorDialog();
            } else if (msg.what == MSG_FILE_NOT_FOUND_DIALOG) {
                showFileNotFoundDialog();
            } else if (msg.what == MSG_DISMISS_PLAY_PANEL) {
                dismissControlPanel();
            }
        };
    };

    /**
     * Tapping the video toggles the panel; returning false leaves the touch event unconsumed.
     */
    private final OnTouchListener mOnTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The panel counts as shown if either frame is visible, so a tap while either one
            // shows hides both.
            if (mPlayerButtonFrame.getVisibility() == View.VISIBLE || mInfoFrame.getVisibility() == View.VISIBLE) {
                dismissControlPanel();
            } else {
                showControlPanel();
            }
            return false;
        }
    };

    /**
     * The volume bar's max is the music stream's max index, so its progress is written straight to
     * STREAM_MUSIC. The percent shown uses integer math, e.g. progress 5 of max 15 gives 5*100/15
     * = 33%.
     */
    private final OnSeekBarChangeListener mVoiceBrightnessControlBarChangeListener = new OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar == mVoiceprogressBar) { // 声音
                // The percent text is updated only while the info view is already visible, that
                // is, during a drag started by onStartTrackingTouch.
                if (mVideoTimeAndVoiceInfo.getVisibility() == View.VISIBLE) {
                    showControlInfo(seekBar.getProgress() * 100 / seekBar.getMax() + "%");
                }
                // Zero switches the button to the silent icon.
                if (progress == 0) {
                    mVoiceControl.setBackgroundResource(R.drawable.btn_voice_silent);
                } else {
                    mVoiceControl.setBackgroundResource(R.drawable.btn_voice);
                }
                // 程序与系统同时调节声音
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), setVolFlags);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            showControlInfo(seekBar.getProgress() * 100 / seekBar.getMax() + "%");
            // The auto-hide timer is cancelled so the panel stays up during the drag;
            // onStopTrackingTouch posts a new one.
            mHandler.removeMessages(MSG_DISMISS_PLAY_PANEL);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            dismissControlInfo();
            // The setting is in seconds, e.g. 5 gives a 5000 ms delay.
            mHandler.sendEmptyMessageDelayed(MSG_DISMISS_PLAY_PANEL,
                    mSettingManager.getControlPanelShowTime() * 1000);
        }
    };

    /**
     * Listener for the playback position bar, whose range is 0..PROGRESS_MAX.
     */
    private final OnSeekBarChangeListener mOnSeekBarChangeListener = new OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags update the labels, so the setProgress calls from onPlaying do not
            // show the info text. For example, progress 250 of 1000 on a 120 s video shows 30 s.
            if (fromUser) {
                float percent = (float) progress / seekBar.getMax();
                double seekToSec = percent * mPlayer.getDuration();
                String timeText = TimeFormater.getDisplayTimeAtSecond(seekToSec);
                mCurrentTime.setText(timeText);
                showControlInfo(timeText);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.d(TAG, "onStartTrackingTouch");
            // Called first, before the preview time is worked out; the actual seek waits until the
            // touch is released.
            mPlayer.stopRrefreshProgress();
            float percent = (float) seekBar.getProgress() / seekBar.getMax();
            double seekToSec = percent * mPlayer.getDuration();
            showControlInfo(TimeFormater
                    .getDisplayTimeAtSecond(seekToSec));
            mHandler.removeMessages(MSG_DISMISS_PLAY_PANEL);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.d(TAG, "onStopTrackingTouch");
            // A paused player is resumed before the seek, so releasing the bar always leaves
            // playback running.
            if (mPlayer.isPause()) {
                mPlayer.resume();
            }
            dismissControlInfo();
            int progress = seekBar.getProgress();
            int max = seekBar.getMax();
            float percent = (float) progress / max;
            double duration = mPlayer.getDuration();
            // Seek target in seconds, e.g. 600/1000 of a 90 s duration gives 54.0.
            double seekToSec = percent * duration;
            Log.d(TAG, "seek to:" + seekToSec);
            mPlayer.seek(seekToSec);
            // The hide timer restarts once the seek has been issued.
            mHandler.sendEmptyMessageDelayed(MSG_DISMISS_PLAY_PANEL,
                    mSettingManager.getControlPanelShowTime() * 1000);
        }
    };

    /**
     * Player callbacks that keep the play/pause icon, the time labels and the position bar in step
     * with playback.
     */
    private final PlayStateListener mPlayStateListener = new PlayStateListener() {

        @Override
        public void onOpenSuccess(File file) {
            Log.d(TAG, "onOpenSuccess:" + file.getName());
        }

        @Override
        public void onPlayStart(File file) {
            mBtnPlayPause.setBackgroundResource(R.drawable.btn_pause);
        }

        @Override
        public void onPlayResume(File file) {
            mBtnPlayPause.setBackgroundResource(R.drawable.btn_pause);
        }

        @Override
        public void onPlayError(File file) {
            Log.d(TAG, "onPlayError:" + file.getName());
        }

        @Override
        public void onPlayPause(File file) {
            mBtnPlayPause.setBackgroundResource(R.drawable.btn_play);
        }

        // At the end of playback the labels and bar show their final values, then the activity
        // finishes, and onDestroy stores the position.
        @Override
        public void onPlayStop(File file) {
            mBtnPlayPause.setBackgroundResource(R.drawable.btn_play);
            double duration = mPlayer.getDuration();
            double currentTime = mPlayer.getCurrentTime();
            mCurrentTime.setText(TimeFormater.getDisplayTimeAtSecond(currentTime));
            mTotalTime.setText(TimeFormater.getDisplayTimeAtSecond(duration));
            // The bar is filled only when the duration is known, so an unknown-length file keeps
            // its last progress.
            if (duration != 0) {
                mPlayProgressBar.setProgress(PROGRESS_MAX);
            }
            finish();
        }

        @Override
        public void onOpenFail(File file) {
            Log.d(TAG, "onOpenFail:" + file.getName());
        }

        @Override
        public void onPlaying(double currentPosition, double duration) {
            Log.d(TAG, "currentPosition = " + currentPosition + ";"
                    + "duration = " + duration);
            mCurrentTime.setText(TimeFormater.getDisplayTimeAtSecond(currentPosition));
            mTotalTime.setText(TimeFormater.getDisplayTimeAtSecond(duration));
            // With a duration of 0 the double division would give Infinity or NaN, so the update
            // is skipped.
            if (duration != 0)
                mPlayProgressBar.setProgress((int) (PROGRESS_MAX * currentPosition / duration));
        }
    };
    /**
     * Format used only from the Runnable posted to mTimeView, which runs on the UI thread.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm:ss");

    private final String TAG = PlayerActivity.class.getSimpleName();

    /**
     * The order matters here: the list must be loaded before the intent index is applied; the
     * views, AudioManager and SettingManager must exist before playSelectedVideo, because it shows
     * the panel; and databaseManger is assigned only afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView; Android rejects the request
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.player);
        mPlayList = loadPlayList();
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Missing extra gives -1, meaning the video is played from the URI alone.
            currentPlayVideo = intent.getIntExtra(FileListActivity.PLAYED_VIDEO_POSITION, -1);
            // Falls back to the URI path when there is no index or the database list is empty,
            // e.g. a file opened from another app with index -1.
            if (currentPlayVideo == -1 || mPlayList.size() == 0) {
                Uri uri = intent.getData();
                if (uri != null)
                    mFilePath = uri.getPath();
            } else {
                mFilePath = mPlayList.get(currentPlayVideo).getPath();
            }
        }
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSettingManager = new SettingManager(this);
        initContentView();
        Log.d("faplayer", mFilePath);
        playSelectedVideo();
        // seekToLastPlayPoint fetches its own instance, so this field is first needed by
        // savePlayedVideoPlayTime, on back/forward or in onDestroy.
        databaseManger = VideoDatabaseManger.getInstance(this);
        showVoiceState();
    }

    /**
     * Starts a new Calculagraph and, if the file exists, a new player surface at child index 0, so
     * the controls stay drawn above it. It registers the battery receiver and shows the panel in
     * both the found and not-found cases. Callers that switch videos must stop the previous timer
     * and player first.
     */
    private void playSelectedVideo() {
        startCalculagraph();
        if (!TextUtils.isEmpty(mFilePath) && (new File(mFilePath).exists())) {
            mPlayer = new NativePlayerSurface(this);
            mPlayer.setPlayStateListener(mPlayStateListener);
            mPlayer.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT));
            mPlayer.setOnTouchListener(mOnTouchListener);
            mMainFrame.addView(mPlayer, 0);
            // In this class play() is called only from seekToLastPlayPoint, and only when the
            // database has an item for this path.
            boolean success = mPlayer.open(mFilePath);
            if (success) {
                seekToLastPlayPoint(mFilePath);
            } else {
                mHandler.sendEmptyMessage(MSG_SHOW_PLAY_ERROR_DIALOG);
            }
            mVideoName.setText(new File(mFilePath).getName());
            // The current mode is applied when the video height is known, since keep-ratio divides
            // by it, while the button shows the icon of the mode a tap would switch to.
            if (mPlayer.getVideoHeight() != 0) {
                switchDisplayMode(mCurrentDisplayMode);
            }
            setDisplayModeIcon(getNextPlayMode());
        } else {
            mHandler.sendEmptyMessage(MSG_FILE_NOT_FOUND_DIALOG);
        }
        registerBatteryStateReceiver();
        showControlPanel();
    }

    @Override
    protected void onPause() {
        // The player is paused only while it is actually playing. onResume does not resume it, so
        // the user restarts playback with the button.
        if (null != mPlayer && mPlayer.isPlaying() && !mPlayer.isPause()) {
            mPlayer.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Coming back to the activity shows the panel and starts a fresh hide timer.
        showControlPanel();
        super.onResume();
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level at
     * once and the battery icon is set right away.
     */
    private void registerBatteryStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mBatInfoReceiver, filter);
    }

    /**
     * Called from onDestroy to remove the receiver registered by playSelectedVideo.
     */
    private void unretisterBatteryStateReceiver() {
        unregisterReceiver(mBatInfoReceiver);
    }

    /**
     * Each call replaces the field with a new instance; the old one is stopped only by the
     * back/forward paths before they call playSelectedVideo.
     */
    private void startCalculagraph() {
        calculagraph = new Calculagraph();
        calculagraph.setTimeChangeListener(mOnTimeChangedListener);
        calculagraph.start();
    }

    /**
     * No stored item means nothing is started here. A stored time of 0.0 plays from the start; any
     * other value plays and then seeks to that many seconds, so the seek is issued after play().
     */
    private void seekToLastPlayPoint(String path) {
        VideoDatabaseManger databaseManger =
                VideoDatabaseManger.getInstance(this);
        VideoItem videoItem = databaseManger.queryVideoItem(path);
        if (null != videoItem) {
            double lastPlayTime = videoItem.getTimeLastPlay();
            if (lastPlayTime != 0.0) {
                mPlayer.play();
                mPlayer.seek(lastPlayTime);
            } else {
                mPlayer.play();
            }
        }
    }

    /**
     * Not cancelable, so the confirm button is the only way out, and it closes the activity.
     */
    private void showPlayErrorDialog() {
        Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notice);
        builder.setMessage(getText(R.string.msg_play_error));
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Same shape as the error dialog; shown when the path is empty or the file does not exist.
     */
    private void showFileNotFoundDialog() {
        Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notice);
        builder.setMessage(getText(R.string.file_not_found));
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Hiding the panel also closes the brightness popup, so the popup never outlives the controls.
     */
    private void dismissControlPanel() {
        mPlayerButtonFrame.setVisibility(View.GONE);
        mInfoFrame.setVisibility(View.GONE);
        dismissBrightnessPopwindow();
    }

    /**
     * Volume is re-read so external volume changes show up. The pending hide message is replaced,
     * so repeated calls extend the countdown instead of stacking timers.
     */
    private void showControlPanel() {
        showVoiceState();
        mHandler.removeMessages(MSG_DISMISS_PLAY_PANEL);
        mPlayerButtonFrame.setVisibility(View.VISIBLE);
        mInfoFrame.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_PLAY_PANEL,
                mSettingManager.getControlPanelShowTime() * 1000);
    }

    /**
     * Binds the views and sets the position bar to 0..PROGRESS_MAX with the secondary progress
     * full. Must run before playSelectedVideo, which uses mMainFrame and mVideoName.
     */
    private void initContentView() {
        mMainFrame = (FrameLayout) findViewById(R.id.frame);
        mPlayProgressBar = (SeekBar) findViewById(R.id.PlaybackProgressBar);
        mPlayProgressBar.setMax(PROGRESS_MAX);
        mPlayProgressBar.setSecondaryProgress(PROGRESS_MAX);
        mPlayProgressBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        mCurrentTime = (TextView) findViewById(R.id.current_time);
        mTotalTime = (TextView) findViewById(R.id.total_time);
        mBtnPlayPause = (Button) findViewById(R.id.btn_play_pause);
        mTimeView = (TextView) findViewById(R.id.last_modify);
        mVideoName = (TextView) findViewById(R.id.video_name);
        mInfoFrame = findViewById(R.id.info_frame);
        mPlayerButtonFrame = findViewById(R.id.play_button_layout);
        mDisplayModeBtn = (Button) findViewById(R.id.diaplay_mode);
        mBatteryState = (ImageView) findViewById(R.id.battery_state);
        mVoiceprogressBar = (SeekBar) findViewById(R.id.VioceProgressBar);
        mVoiceControl = (Button) findViewById(R.id.btn_voice);
        mVoiceControl.setOnClickListener(this);
        mVoiceprogressBar.setOnSeekBarChangeListener(mVoiceBrightnessControlBarChangeListener);
        mBrightness = (Button) findViewById(R.id.btn_brightness);
        mBrightness.setOnClickListener(this);
        mVideoTimeAndVoiceInfo = (TextView) findViewById(R.id.controlPercent);
        mBrightnessInfo = (TextView) findViewById(R.id.brightnessInfo);
    }

    /**
     * One text view shared by the seek time preview and the volume percent.
     */
    private void showControlInfo(String info) {
        mVideoTimeAndVoiceInfo.setVisibility(View.VISIBLE);
        mVideoTimeAndVoiceInfo.setText(info);
    }

    private void dismissControlInfo() {
        if (mVideoTimeAndVoiceInfo.getVisibility() != View.GONE) {
            mVideoTimeAndVoiceInfo.setVisibility(View.GONE);
        }
    }

    private void showBrightnessInfo(String info) {
        mBrightnessInfo.setVisibility(View.VISIBLE);
        mBrightnessInfo.setText(info);
    }

    private void dismissBrightnessInfo() {
        if (mBrightnessInfo.getVisibility() != View.GONE) {
            mBrightnessInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Compares whole seconds: when the position is within 1 s of the end, 0.0 is stored so the
     * next open starts from the beginning. For example, 119.6 of 120.2 truncates to 119 and 120, a
     * difference of 1, so it stores 0.0. Otherwise the exact double position is saved. It needs a
     * non-null mPlayer and the databaseManger field.
     */
    private void savePlayedVideoPlayTime(VideoItem videoItem) {
        if (null != videoItem) {
            videoItem.setDateLastPlay(System.currentTimeMillis());
            int playTime = (int) mPlayer.getCurrentTime();
            int totalTime = (int) mPlayer.getDuration();
            if (Math.abs(playTime - totalTime) <= 1) {
                videoItem.setTimeLastPlay(0.0);
            } else {
                videoItem.setTimeLastPlay(mPlayer.getCurrentTime());
            }
            videoItem.setDateLastPlay(System.currentTimeMillis());
            databaseManger.updateVideoItem(videoItem);
        } else {
            VideoScanner videoScanner = VideoScanner.getInstance(this);
            File file = new File(mFilePath);
            if (videoScanner.isFileSupported(file)) {
                videoScanner.scanFile(file);
            }
        }
    }

    /**
     * The position is saved only if a player was created, and before close(), because it reads the
     * player's current time. The broadcast asks FileListActivity to refresh its list.
     */
    public void onDestroy() {
        if (null != mPlayer) {
            if (!TextUtils.isEmpty(mFilePath)) {
                VideoItem videoItem = databaseManger.queryVideoItem(mFilePath);
                // 保存程序推出时的播放时间
                savePlayedVideoPlayTime(videoItem);
                // 保存刚播放过的视频
                LastWatchedVideoUtil.saveLastWatchVideoPath(this, mFilePath);
                // 更新视频列表
                sendBroadcast(new Intent().setAction(FileListActivity.ACTION_REFRESH_LIST));
            }
            mPlayer.close();
        }
        // calculagraph and the battery receiver are both set up by playSelectedVideo, which
        // onCreate always calls.
        calculagraph.stop();
        unretisterBatteryStateReceiver();
        super.onDestroy();
    }

    /**
     * The max is set before the progress, so a volume above the old max is not clamped; the change
     * also reaches the volume listener.
     */
    private void showVoiceState() {
        mVoiceprogressBar.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mVoiceprogressBar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private void showBrightnessState() {
        mPopupWindow.update();
    }

    /**
     * Builds a new focusable popup on each call and shows it centred on the brightness button's
     * window. When the system is in auto brightness, the checkbox is ticked and the bar disabled.
     * A brightness of 1 is shown as 0, matching how a bar value of 0 is stored as 1.
     */
    private void initBrightnessPopWindow() {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.brightness_window, null);
        CheckBox autoBrightness = (CheckBox) layout.findViewById(R.id.autoBrightness);
        final SeekBar brightnessBar = (SeekBar) layout.findViewById(R.id.BrightnessProgressBar);
        brightnessBar.setMax(BrightnessUtil.MAX_BRIGHTNESS);
        //查看系统是否运行在自动调节亮度模式
        if (BrightnessUtil.isAutoBrightness(getContentResolver())) {
            autoBrightness.setChecked(true);
            brightnessBar.setEnabled(false);
        } else {
            autoBrightness.setChecked(false);
            brightnessBar.setEnabled(true);
        }

        if (BrightnessUtil.getScreenBrightness(this) == 1) {//当亮度等于1时
            brightnessBar.setProgress(0);
        } else {
            brightnessBar.setProgress(BrightnessUtil.getScreenBrightness(this));
        }

        autoBrightness.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking auto closes the popup and turns system auto brightness on; unticking
                // turns it off and re-enables manual adjustment.
                if (isChecked) {
                    brightnessBar.setEnabled(false);
                    dismissBrightnessPopwindow();
                    BrightnessUtil.startAutoBrightness(PlayerActivity.this);
                } else {
                    BrightnessUtil.stopAutoBrightness(PlayerActivity.this);
                    brightnessBar.setEnabled(true);
                }
            }
        });

        brightnessBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The stored brightness is at least 1, so a bar dragged to 0 saves 1.
                if (seekBar.getProgress() != 0) {
                    BrightnessUtil.saveBrightness(getContentResolver(), seekBar.getProgress());
                } else {//亮度至少调为1(当进度为0时，说明正在调节亮度，而不是去掉声音)
                    BrightnessUtil.saveBrightness(getContentResolver(), 1);
                }
                dismissBrightnessPopwindow();
                dismissBrightnessInfo();
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_PLAY_PANEL,
                        mSettingManager.getControlPanelShowTime() * 1000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Shows the percent as progress*100/max and holds the panel open while dragging.
                showBrightnessInfo(seekBar.getProgress() * 100 / seekBar.getMax() + "%");
                mHandler.removeMessages(MSG_DISMISS_PLAY_PANEL);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change applies the brightness at once; 0 is applied as 1, while the bar
                // stays at 0.
                showBrightnessInfo(seekBar.getProgress() * 100 / seekBar.getMax() + "%");
                if (progress != 0) {
                    BrightnessUtil.setBrightness(PlayerActivity.this, progress);
                }
                else {
                    BrightnessUtil.setBrightness(PlayerActivity.this, 1);
                    seekBar.setProgress(0);
                }
            }
        });

        mPopupWindow = new PopupWindow(layout,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.showAtLocation(mBrightness, Gravity.CENTER, 0, 0);
    }

    /**
     * Any exception thrown by dismiss() is ignored.
     */
    private void dismissBrightnessPopwindow() {
        if (null != mPopupWindow && mPopupWindow.isShowing()) {
            try {
                mPopupWindow.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Whatever the button, the panel's hide timer is restarted at the end.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.diaplay_mode:
                // The mode changes only for a video with a known height, because keep-ratio
                // divides by it. The icon then shows the mode after the new one.
                if (mPlayer != null && mPlayer.isVideo() && mPlayer.getVideoHeight() != 0) {
                    int displayMode = getNextPlayMode();
                    switchDisplayMode(displayMode);
                    mCurrentDisplayMode = displayMode;
                    setDisplayModeIcon(getNextPlayMode());
                }
                break;
            case R.id.btn_play_pause:
                // When isPlaying() is false, the button calls seek(0.0) instead of resume().
                Log.d(TAG, "Player is playing = " + mPlayer.isNativePlaying());
                if (mPlayer.isPlaying()) {
                    if (mPlayer.isPause()) {
                        mPlayer.resume();
                    } else {
                        mPlayer.pause();
                    }
                } else {
                    mPlayer.seek(0.0);
                }
                break;
            case R.id.btn_back:
                // -1 means the video came from a URI with no list position, so back and forward do
                // nothing.
                if (currentPlayVideo != -1) {
                    if (currentPlayVideo > 0) {
                        if (mPlayer != null) {
                            // playSelectedVideo starts a new calculagraph and player, so the
                            // position is saved, then the old ones are stopped and the old surface
                            // removed before the index moves.
                            savePlayedVideoPlayTime(mPlayList.get(currentPlayVideo));
                            calculagraph.stop();
                            mPlayer.close();
                            mMainFrame.removeView(mPlayer);
                        }
                        // The index moves only after the old player is torn down, and the new path
                        // comes from the list.
                        currentPlayVideo--;
                        mFilePath = mPlayList.get(currentPlayVideo).getPath();
                        playSelectedVideo();
                    } else {
                        Toast.makeText(this, getString(R.string.play_is_first), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btn_forward:
                if (currentPlayVideo != -1) {
                    // Stops at the last list entry and shows a toast instead.
                    if (currentPlayVideo < mPlayList.size() - 1) {
                        if (mPlayer != null) {
                            // Same teardown order as the back button: save the position, stop the
                            // timer, close the player, then remove its surface.
                            savePlayedVideoPlayTime(mPlayList.get(currentPlayVideo));
                            calculagraph.stop();
                            mPlayer.close();
                            mMainFrame.removeView(mPlayer);
                        }
                        currentPlayVideo++;
                        mFilePath = mPlayList.get(currentPlayVideo).getPath();
                        playSelectedVideo();
                    } else {
                        Toast.makeText(this, getString(R.string.play_is_last), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btn_brightness:
                // A fresh popup is built on each press, then updated.
                initBrightnessPopWindow();
                showBrightnessState();
                break;
            case R.id.btn_voice:
                showVoiceState();
                break;
            default:
                break;
        }
        mHandler.removeMessages(MSG_DISMISS_PLAY_PANEL);
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_PLAY_PANEL,
                mSettingManager.getControlPanelShowTime() * 1000);
    }

    /**
     * A configuration change, such as rotation, resets the mode to keep-ratio and recomputes the
     * size for the new screen. The icon then shows original size, the next mode in the cycle.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mPlayer.getVideoWidth() != 0 && mPlayer.getVideoHeight() != 0) {
            mCurrentDisplayMode = DISPLAY_MODE_KEEP_RATIO;
            setDisplayModeIcon(getNextPlayMode());
            switchDisplayMode(mCurrentDisplayMode);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Cycle order for the display-mode button: full screen, keep ratio, original size, then back
     * to full screen.
     */
    private final int[] DISPLAY_MODES = {
            DISPLAY_MODE_FULL_SCREEN,
            DISPLAY_MODE_KEEP_RATIO,
            DISPLAY_MODE_ORIGINAL_SIZE };
    /**
     * Starts at full screen; playSelectedVideo applies it once the video height is known.
     */
    private int mCurrentDisplayMode = DISPLAY_MODE_FULL_SCREEN;

    /**
     * Finds the current mode and returns the next one, wrapping around. For example, KEEP_RATIO at
     * index 1 gives index 2, ORIGINAL_SIZE; index 2 wraps to 0, FULL_SCREEN. A mode not in the
     * array also yields index 0.
     */
    private int getNextPlayMode() {
        int currentMode = mCurrentDisplayMode;
        int nextIndex = 0;
        for (int i = 0; i < DISPLAY_MODES.length; i++) {
            if (DISPLAY_MODES[i] == currentMode) {
                nextIndex = (DISPLAY_MODES.length + i + 1) % DISPLAY_MODES.length;
                break;
            }
        }
        return DISPLAY_MODES[nextIndex];
    }

    private void setDisplayModeIcon(int displayMode) {
        if (displayMode == DISPLAY_MODE_FULL_SCREEN) {
            mDisplayModeBtn.setBackgroundResource(R.drawable.btn_full_screen);
        } else if (displayMode == DISPLAY_MODE_KEEP_RATIO) {
            mDisplayModeBtn.setBackgroundResource(R.drawable.btn_keep_ratio);
        } else if (displayMode == DISPLAY_MODE_ORIGINAL_SIZE) {
            mDisplayModeBtn.setBackgroundResource(R.drawable.btn_original_size);
        }
    }

    /**
     * Keep-ratio first fits the screen height, then falls back to the width, with integer math. On
     * a 1280x720 screen, a 640x480 video gives dw = 720*640/480 = 960, which fits, so 960x720. A
     * 1920x800 video gives dw = 1728 > 1280, so dh = 1280*800/1920 = 533 and the size is 1280x533.
     */
    private void switchDisplayMode(int displayMode) {
        if (displayMode == DISPLAY_MODE_FULL_SCREEN) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT);
            mPlayer.setLayoutParams(lp);
            mPlayer.requestLayout();
        } else if (displayMode == DISPLAY_MODE_KEEP_RATIO) {
            int width = mPlayer.getVideoWidth();
            int height = mPlayer.getVideoHeight();
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int sw = dm.widthPixels;
            int sh = dm.heightPixels;
            int dw = sh * width / height;
            int dh;
            if (dw > sw) {
                dh = sw * height / width;
                dw = sw;
            } else {
                dh = sh;
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dw, dh);
            lp.gravity = Gravity.CENTER;
            mPlayer.setLayoutParams(lp);
            mPlayer.requestLayout();
        } else if (displayMode == DISPLAY_MODE_ORIGINAL_SIZE) {
            int width = mPlayer.getVideoWidth();
            int height = mPlayer.getVideoHeight();
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int sw = dm.widthPixels;
            int sh = dm.heightPixels;
            FrameLayout.LayoutParams lp;
            // The native size is used only when both dimensions fit the screen; otherwise the
            // surface fills the frame.
            if (width <= sw && height <= sh) {
                lp = new FrameLayout.LayoutParams(
                        mPlayer.getVideoWidth(), mPlayer.getVideoHeight());
            } else {
                lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
            }
            lp.gravity = Gravity.CENTER;
            mPlayer.setLayoutParams(lp);
            mPlayer.requestLayout();
        }
    }

    /**
     * Menu item id matched in onOptionsItemSelected.
     */
    private final int MENU_INDEX_SCREEN_SHOT = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The screenshot entry is added only when the player reports a video.
        if (mPlayer.isVideo()) {
            menu.add(0, MENU_INDEX_SCREEN_SHOT, 0, R.string.screen_shot)
                    .setIcon(R.drawable.ic_menu_screenshot);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_INDEX_SCREEN_SHOT:
                // Runs on the UI thread; an empty or null path counts as failure.
                String savePath = mPlayer.saveCurrentScreenShot();
                if (!TextUtils.isEmpty(savePath)) {
                    Toast.makeText(getBaseContext(), getString(R.string.screenshot_success, savePath),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.screenshot_fail),
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
        return false;
    }

    // 电池状态接收器
    private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();// 如果捕捉到的动作是ACTION_BATTERY_CHANGED
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Level buckets are 1–5, 6–10, 11–30, 31–50, 51–70 and 71–90. Anything else,
                // including a missing extra read as 0 and levels above 90, takes the last branch.
                // For example, level 42 picks ic_battery_40.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                Log.d("TT", "onReceive" + level);
                if (level > 0 && level <= 5) {
                    mBatteryState.setBackgroundResource(R.drawable.ic_battery_0);
                } else if (5 < level && level <= 10) {
                    mBatteryState.setBackgroundResource(R.drawable.ic_battery_10);
                } else if (10 < level && level <= 30) {
                    mBatteryState.setBackgroundResource(R.drawable.ic_battery_20);
                } else if (30 < level && level <= 50) {
                    mBatteryState.setBackgroundResource(R.drawable.ic_battery_40);
                } else if (50 < level && level <= 70) {
                    mBatteryState.setBackgroundResource(R.drawable.ic_battery_60);
                } else if (70 < level && level <= 90) {
                    mBatteryState.setBackgroundResource(R.drawable.ic_battery_80);
                } else {
                    mBatteryState.setBackgroundResource(R.drawable.ic_battery_100);
                }
            } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
                // A low-battery broadcast shows the empty icon and a long toast, whatever the last
                // level read.
                mBatteryState.setBackgroundResource(R.drawable.ic_battery_0);
                Toast.makeText(context, R.string.battery_low_warning, Toast.LENGTH_LONG).show();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.d(TAG, "screen is on...");
            }
        }
    };

    /**
     * Calls saveCurrentScreenShot in doInBackground, off the UI thread; onPostExecute does nothing
     * with the returned path.
     */
    private class ScreenShotTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return mPlayer.saveCurrentScreenShot();
        }

        protected void onPostExecute(String result) {
        }
    }

    /**
     * Reads every video item from the database; the intent index and the back/forward buttons both
     * follow this list's order.
     */
    private List<VideoItem> loadPlayList() {
        return VideoDatabaseManger.getInstance(this).queryAllVideoItem();
    }
}
