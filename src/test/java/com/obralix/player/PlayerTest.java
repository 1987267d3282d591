/*
 * Drives PlayerActivity end to end under Robolectric. Each test resets storage and the app's
 * statics, creates videos that the shadow media player and metadata reader know, and opens the
 * player either from the scanned list or with a view intent. It then advances the main looper's
 * clock so playback, the one-second progress reports and the clock ticks run. Assertions read back
 * shown texts, button backgrounds, surface layout sizes, system settings, toasts and the library
 * records written when the player is left.
 */
package com.obralix.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obralix.player.activities.PlayerActivity;
import com.obralix.player.activities.SettingManager;
import com.obralix.player.bean.VideoItem;
import com.obralix.player.core.NativePlayerSurface;
import com.obralix.player.database.VideoDatabaseManger;
import com.obralix.player.utils.LastWatchedVideoUtil;
import com.video.Player.popvideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import static com.obralix.player.AppTestSupport.STORAGE;
import static com.obralix.player.AppTestSupport.app;
import static com.obralix.player.AppTestSupport.launchApp;
import static com.obralix.player.AppTestSupport.row;
import static com.obralix.player.AppTestSupport.shownList;
import static com.obralix.player.AppTestSupport.text;
import static com.obralix.player.AppTestSupport.video;
import static com.obralix.player.AppTestSupport.waitForScan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The launched video list, kept so a test can read its rows after the player has closed.
     */
    private Activity list;
    /**
     * Controller of the player under test; its pause, stop and destroy calls stand for leaving the
     * screen.
     */
    private ActivityController<PlayerActivity> player;

    @Before
    public void setUp() throws Exception {
        // The scanner, the library and the splash screen keep statics that outlive a test, so each
        // test starts from fresh ones and from empty storage.
        AppTestSupport.resetApp();
    }

    /**
     * Scans the storage through the video list and opens the row at position as a click does.
     */
    private PlayerActivity openFromList(int position) throws Exception {
        // Launches the app as the launcher does; the scan that follows fills the list whose row is
        // clicked below.
        list = launchApp().get();
        waitForScan();
        // The position doubles as the row id.
        shownList(list).performItemClick(null, position, position);
        // The click only asks for the player to start; the intent it sent is taken from the shadow
        // and built into an activity here.
        return open(shadowOf(list).getNextStartedActivity());
    }

    /**
     * Opens a file as the file explorer does.
     */
    private PlayerActivity openFile(File file) {
        // The file's path, with no scheme, is parsed as the view uri.
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(file.getPath())));
    }

    private PlayerActivity open(Intent intent) {
        // setup() runs create, start, resume and makes the window visible, so the screen is
        // showing when this returns.
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        return player.get();
    }

    private static File sizedVideo(String path, int width, int height) throws Exception {
        // Every sized video lasts one minute; the metadata below marks it as having video and
        // gives its frame size.
        File file = video(path, 60000);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        return file;
    }

    private static void idleFor(double seconds) {
        // Advances the paused main looper's clock and runs every task due within it: 30.5 s runs
        // the progress ticks at 0, 1, up to 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    private View find(int id) {
        return player.get().findViewById(id);
    }

    private String shown(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private int background(int id) {
        // Tells button states apart by the drawable resource each background was created from.
        return shadowOf(find(id).getBackground()).getCreatedFromResId();
    }

    private void click(int id) {
        find(id).performClick();
        // Idling lets work posted by the click run before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NativePlayerSurface surface() {
        // The player surface is the first child of the frame.
        return (NativePlayerSurface) ((FrameLayout) find(R.id.frame)).getChildAt(0);
    }

    private static VideoItem saved(File file) {
        // Reads the library's record for the file's path.
        return VideoDatabaseManger.getInstance(app()).queryVideoItem(file.getPath());
    }

    @Test
    public void openingALibraryVideoShowsItsTimesAndMovesTheBar() throws Exception {
        // Two minutes long, so 30 s is a quarter of it.
        video("a.mp4", 120000);

        openFromList(0);
        // The extra half second lets the tick at 30 s run.
        idleFor(30.5);

        assertEquals("a.mp4", shown(R.id.video_name));
        assertEquals("00:00:30", shown(R.id.current_time));
        assertEquals("00:02:00", shown(R.id.total_time));
        // The bar runs 0..1000: 30 of 120 seconds is 250.
        assertEquals(250, ((SeekBar) find(R.id.PlaybackProgressBar)).getProgress());
        // The pause look shows that a library video starts playing without a press.
        assertEquals(R.drawable.btn_pause, background(R.id.btn_play_pause));
    }

    @Test
    public void aVideoStoppedPartWayResumesThere() throws Exception {
        video("a.mp4", 120000);
        openFromList(0);
        // Ticks run through 40 s before the player is left.
        idleFor(40.5);
        player.pause().stop().destroy();

        openFromList(0);
        // Half a second lets the first report show the stored 40 s.
        idleFor(0.5);

        assertEquals("00:00:40", shown(R.id.current_time));
    }

    @Test
    public void reachingTheEndClosesThePlayer() throws Exception {
        video("a.mp4", 10000);
        PlayerActivity activity = openFromList(0);

        // At 10 s the video ends; the bar sits at its maximum and the player is finishing.
        idleFor(10.5);

        assertEquals(1000, ((SeekBar) find(R.id.PlaybackProgressBar)).getProgress());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingSavesThePositionAndTheLastWatchedVideoAndTheListFollows() throws Exception {
        File a = video("a.mp4", 120000);
        openFromList(0);
        idleFor(30.5);

        player.pause().stop().destroy();
        // Idling lets the list refresh from the saved record before its row is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Compared as whole seconds: playback left after 30.5 s stores 30.
        assertEquals(30, (int) saved(a).getTimeLastPlay());
        assertEquals(a.getPath(), LastWatchedVideoUtil.getLastWathchedVideoPath(app()));
        // The row shows the stored time followed by a slash.
        assertEquals("00:00:30/", text(row(list, 0), R.id.last_watch_time));
        // The Continue marker shows on the row of the last watched video.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.continuePlay).getVisibility());
    }

    @Test
    public void leavingWithinASecondOfTheEndStoresZero() throws Exception {
        File a = video("a.mp4", 120000);
        openFromList(0);
        // 119.5 s leaves less than one second of the two minutes.
        idleFor(119.5);

        player.pause().stop().destroy();

        // A video left this close to its end is stored at 0, so it will start over.
        assertEquals(0.0, saved(a).getTimeLastPlay(), 0);
    }

    @Test
    public void playPauseTogglesAndDraggingTheBarSeeks() throws Exception {
        video("a.mp4", 60000);
        openFromList(0);

        // The first click pauses the video that started by itself; five idle seconds then leave
        // the time at 0.
        click(R.id.btn_play_pause);
        idleFor(5);
        assertEquals(R.drawable.btn_play, background(R.id.btn_play_pause));
        assertEquals("00:00:00", shown(R.id.current_time));
        // The second click resumes, and the button returns to its pause look.
        click(R.id.btn_play_pause);
        assertEquals(R.drawable.btn_pause, background(R.id.btn_play_pause));

        SeekBar bar = (SeekBar) find(R.id.PlaybackProgressBar);
        // The drag is driven through the bar's listener, as a touch would call it.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // 500 of 1000 on a 60 s video is 30 s.
        bar.setProgress(500);
        drag.onProgressChanged(bar, 500, true);
        // While dragging, the overlay shows the target time.
        assertEquals("00:00:30", shown(R.id.controlPercent));
        // Releasing seeks there and hides the overlay.
        drag.onStopTrackingTouch(bar);
        idleFor(0.5);
        assertEquals("00:00:30", shown(R.id.current_time));
        assertEquals(View.GONE, find(R.id.controlPercent).getVisibility());
    }

    @Test
    public void previousAndNextStepThroughTheListOrder() throws Exception {
        File a = video("a.mp4", 60000);
        File b = video("b.mp4", 60000);
        video("c.mp4", 60000);
        // The list shows c, b, a, so row 1 is b.
        openFromList(1);
        assertEquals("b.mp4", shown(R.id.video_name));
        idleFor(10.5);

        // Forward moves down the list to a and stores b's position at 10 s.
        click(R.id.btn_forward);
        assertEquals("a.mp4", shown(R.id.video_name));
        assertEquals(10, (int) saved(b).getTimeLastPlay());
        // a is the last row, so forward stays on it and toasts.
        click(R.id.btn_forward);
        assertEquals("This is the last video", ShadowToast.getTextOfLatestToast());
        assertEquals("a.mp4", shown(R.id.video_name));
        idleFor(5.5);

        // Back stores a at 5 s and moves up to b; the next back reaches c, the first row, and a
        // third one toasts.
        click(R.id.btn_back);
        assertEquals(5, (int) saved(a).getTimeLastPlay());
        click(R.id.btn_back);
        assertEquals("c.mp4", shown(R.id.video_name));
        click(R.id.btn_back);
        assertEquals("This is the first video", ShadowToast.getTextOfLatestToast());
    }

    private void assertSurfaceSize(int width, int height) {
        ViewGroup.LayoutParams lp = surface().getLayoutParams();
        assertEquals(width, lp.width);
        assertEquals(height, lp.height);
    }

    @Test
    public void displayModeCyclesFullScreenKeepRatioAndOriginalSize() throws Exception {
        // 160x120, smaller than the test screen, which is 320 pixels wide and 470 high.
        sizedVideo("v.mp4", 160, 120);
        openFromList(0);
        // Opens full screen; the mode button shows the mode a click moves to.
        assertSurfaceSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        assertEquals(R.drawable.btn_keep_ratio, background(R.id.diaplay_mode));

        click(R.id.diaplay_mode);
        // Keep ratio fills the width: scaling 160x120 by 2 gives 320x240, within the 470 height.
        assertSurfaceSize(320, 240);
        assertEquals(R.drawable.btn_original_size, background(R.id.diaplay_mode));
        click(R.id.diaplay_mode);
        // Original size shows the video's own pixels.
        assertSurfaceSize(160, 120);
        assertEquals(R.drawable.btn_full_screen, background(R.id.diaplay_mode));
        click(R.id.diaplay_mode);
        // A third click returns to full screen.
        assertSurfaceSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Test
    public void displayModeSizesFitTheHeightFillForALargeVideoAndLeaveAudioFull() throws Exception {
        // 400x600 is larger than the screen in both sizes and taller than wide.
        sizedVideo("v.mp4", 400, 600);
        // This file has no video metadata, so it counts as audio.
        video("a.mp4", 60000);
        openFromList(0);

        click(R.id.diaplay_mode);
        // Keep ratio is bound by the height: 470/600 of 400 is 313.3, truncated to 313.
        assertSurfaceSize(313, 470);
        // The audio file fills the screen while keep ratio is still the chosen mode.
        click(R.id.btn_forward);
        assertEquals("a.mp4", shown(R.id.video_name));
        assertSurfaceSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        click(R.id.btn_back);
        // Back on v, the kept mode applies again.
        assertSurfaceSize(313, 470);
        click(R.id.diaplay_mode);
        // Original size for a video larger than the screen fills it instead of overflowing.
        assertSurfaceSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Test
    public void volumeBarSetsTheMusicVolumeAndShowsMuteAtZero() throws Exception {
        video("a.mp4", 60000);
        openFromList(0);
        SeekBar volume = (SeekBar) find(R.id.VioceProgressBar);
        AudioManager audio = (AudioManager) app().getSystemService(AudioManager.class);

        // The bar's value is the music stream volume itself.
        volume.setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.btn_voice, background(R.id.btn_voice));
        volume.setProgress(0);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // At 0 the voice button switches to its silent look.
        assertEquals(R.drawable.btn_voice_silent, background(R.id.btn_voice));
    }

    private PopupWindow openBrightness() {
        click(R.id.btn_brightness);
        // The brightness control is a popup; the latest one the app showed is the one just opened.
        return shadowOf(app()).getLatestPopupWindow();
    }

    @Test
    public void brightnessPopupSetsTheModeThisWindowAndTheSystemValue() throws Exception {
        video("a.mp4", 60000);
        PlayerActivity activity = openFromList(0);

        PopupWindow popup = openBrightness();
        ((CheckBox) popup.getContentView().findViewById(R.id.autoBrightness)).setChecked(true);
        // Checking auto writes the automatic mode to the system settings and closes the popup.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertFalse(popup.isShowing());

        popup = openBrightness();
        CheckBox auto = popup.getContentView().findViewById(R.id.autoBrightness);
        SeekBar bar = popup.getContentView().findViewById(R.id.BrightnessProgressBar);
        // A reopened popup shows the stored mode and keeps the bar disabled while auto is on.
        assertTrue(auto.isChecked());
        assertFalse(bar.isEnabled());
        auto.setChecked(false);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        // 51 of 255 gives this window 0.2 at once.
        bar.setProgress(51);
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // Only releasing the bar writes the system value.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(51, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // 0 is raised to 1/255 for the window instead of 0.
        bar.setProgress(0);
        assertEquals(1 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
    }

    @Test
    public void clockAndBatteryStateAndTheLowBatteryToast() throws Exception {
        video("a.mp4", 60000);
        PlayerActivity activity = openFromList(0);
        // The clock field shows local time as HH:mm:ss.
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss");
        assertEquals(clock.format(new Date(System.currentTimeMillis())), shown(R.id.last_modify));
        ((TextView) find(R.id.last_modify)).setText("");
        // After the field is cleared, the next one-second tick writes the time again.
        idleFor(1);
        assertEquals(clock.format(new Date(System.currentTimeMillis())), shown(R.id.last_modify));

        // Battery broadcasts reach the player's receivers once the looper is idled.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_battery_40, background(R.id.battery_state));
        // Battery low switches to the empty icon and toasts a warning.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_battery_0, background(R.id.battery_state));
        assertEquals("Battery is low", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batteryLevelsMapToTheirBands() throws Exception {
        video("a.mp4", 60000);
        PlayerActivity activity = openFromList(0);
        // Each pair is a level and the icon it should show, taken at the edges of the bands; level
        // 0 shows the full icon.
        int[][] bands = { { 5, R.drawable.ic_battery_0 }, { 6, R.drawable.ic_battery_10 },
                { 30, R.drawable.ic_battery_20 }, { 31, R.drawable.ic_battery_40 },
                { 51, R.drawable.ic_battery_60 }, { 90, R.drawable.ic_battery_80 },
                { 91, R.drawable.ic_battery_100 }, { 0, R.drawable.ic_battery_100 } };
        for (int[] band : bands) {
            activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, band[0]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("level " + band[0], band[1], background(R.id.battery_state));
        }
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-port-mdpi")
    public void panelFitsInPortraitHidesAfterTheShowTimeAndATapTogglesIt() throws Exception {
        video("a.mp4", 60000);
        // A panel show time of 10 s, stored before the player is opened.
        new SettingManager(app()).setControlPanelShowTime(10);
        openFromList(0);

        // At 9 s the panel is still up, and each control has a width and ends within the 480-pixel
        // portrait width.
        idleFor(9);
        assertEquals(View.VISIBLE, find(R.id.play_button_layout).getVisibility());
        int[] place = new int[2];
        for (int id : new int[] { R.id.btn_voice, R.id.VioceProgressBar, R.id.btn_back, R.id.btn_play_pause,
                R.id.btn_forward, R.id.diaplay_mode, R.id.btn_brightness }) {
            find(id).getLocationInWindow(place);
            assertTrue(find(id).getWidth() > 0 && place[0] + find(id).getWidth() <= 480);
        }
        // By 10.5 s the control panel and the info frame are both hidden.
        idleFor(1.5);
        assertEquals(View.GONE, find(R.id.play_button_layout).getVisibility());
        assertEquals(View.GONE, find(R.id.info_frame).getVisibility());

        // A touch on the surface shows both again; a second touch hides the panel.
        surface().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, find(R.id.play_button_layout).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.info_frame).getVisibility());
        surface().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, find(R.id.play_button_layout).getVisibility());
    }

    @Test
    public void screenShotSavesTheCurrentFrameOrToastsTheFailure() throws Exception {
        File v = sizedVideo("v.mp4", 160, 120);
        PlayerActivity activity = openFromList(0);
        idleFor(2);
        // Pausing fixes the position, so the frame registered below sits at the exact time the
        // shot will ask for.
        click(R.id.btn_play_pause);
        // The same conversion saveCurrentScreenShot uses: seconds to rounded milliseconds, then
        // microseconds.
        long timeUs = Math.round(surface().getCurrentTime() * 1000) * 1000L;
        ShadowMediaMetadataRetriever.addFrame(v.getPath(), timeUs, Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));

        // The first menu item takes the shot; its toast carries the saved path, which must be a
        // file.
        shadowOf(activity).clickMenuItem(0);
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast.startsWith("Screen shot saved to "));
        assertTrue(new File(toast.substring("Screen shot saved to ".length())).isFile());

        // Resuming and playing one more second moves to a time with no registered frame, so the
        // shot fails.
        click(R.id.btn_play_pause);
        idleFor(1);
        shadowOf(activity).clickMenuItem(0);
        assertEquals("Screen shot failed", ShadowToast.getTextOfLatestToast());
    }

    private void assertDialogClosesThePlayer(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // OK must finish the player, whichever error the dialog shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void missingFileShowsNotFoundAndUnplayableFileShowsPlayErrorBothCloseOnOk() throws Exception {
        // No file exists at this path.
        openFile(new File(STORAGE, "gone.mp4"));
        assertDialogClosesThePlayer("The video file was not found.");

        File bad = new File(STORAGE, "bad.mp4");
        // An empty file exists, but the shadow player knows no media for it, so it cannot be
        // prepared.
        new FileOutputStream(bad).close();
        openFile(bad);
        assertDialogClosesThePlayer("This video cannot be played.");
    }

    @Test
    public void explorerVideoOutsideTheLibraryWaitsForPlayAndJoinsTheLibraryOnLeaving() throws Exception {
        File v = video("new.mp4", 60000);
        openFile(v);
        // A video opened from outside the library waits for play: after 3 s nothing plays and the
        // time field is still empty.
        idleFor(3);
        assertFalse(surface().isPlaying());
        assertEquals("", shown(R.id.current_time));

        // Play starts it; 5.5 s later the time shows 5 s.
        click(R.id.btn_play_pause);
        idleFor(5.5);
        assertEquals("00:00:05", shown(R.id.current_time));
        player.pause().stop().destroy();

        // Leaving adds the file to the library.
        assertNotNull(saved(v));
    }
}
