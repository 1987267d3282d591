/*
 * Robolectric tests that drive the video list app end to end through the AppTestSupport helpers.
 * Each test resets the app, writes video files under STORAGE with video(), launches the list and
 * waits for VideoScanner to finish. It then checks the rows on screen, the library database,
 * toasts and the intents the activity starts. The scanner and library are singletons shared by the
 * app and the tests, and one test swaps the AsyncTask executor to control when scan work runs.
 */
package com.obralix.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralix.player.activities.PlayerActivity;
import com.obralix.player.activities.SettingManager;
import com.obralix.player.activities.WelcomeActivity;
import com.obralix.player.bean.VideoItem;
import com.obralix.player.database.VideoDatabaseManger;
import com.obralix.player.database.VideoProvider;
import com.obralix.player.scanner.VideoScanner;
import com.obralix.player.utils.LastWatchedVideoUtil;
import com.video.Player.popvideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    /**
     * Item ids passed to clickMenuItem; each must equal the id the list activity gives that entry
     * in its options menu, or the click reaches the wrong entry or none.
     */
    private static final int MENU_CONTINUE = 0;
    private static final int MENU_SHARE = 1;
    private static final int MENU_RATING = 2;
    private static final int MENU_SCAN = 4;

    @Before
    public void setUp() throws Exception {
        // Tests write to shared singletons such as the scanner, library and settings, so this
        // reset must run before each test or state from the previous one leaks in.
        AppTestSupport.resetApp();
    }

    private Activity startAndScan() throws Exception {
        // On a fresh app the first launch starts a scan of the storage root, so the activity is
        // returned only after waitForScan has let that scan finish.
        Activity activity = launchApp().get();
        waitForScan();
        return activity;
    }

    private List<String> shownNames(Activity activity) {
        List<String> names = new ArrayList<String>();
        // Counts come from the adapter, so every position is read, in adapter order, which lets
        // tests assert the full ordering of rows.
        for (int i = 0; i < shownList(activity).getAdapter().getCount(); i++) {
            names.add(text(row(activity, i), R.id.filename));
        }
        return names;
    }

    private VideoDatabaseManger library() {
        return VideoDatabaseManger.getInstance(app());
    }

    @Test
    public void firstStartScansTheRootFolderAndToastsTheEnd() throws Exception {
        video("a.mp4", 1000);

        // The list is read only after the scan, so it also proves the open list refreshes itself
        // when the scan ends.
        Activity activity = startAndScan();

        assertEquals(List.of("a.mp4"), shownNames(activity));
        assertEquals(1, library().queryAllVideoItem().size());
        assertEquals("Scan complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyRootFolderShowsTheTipNamingIt() throws Exception {
        Activity activity = startAndScan();

        TextView tips = activity.findViewById(R.id.no_video_tips);
        assertEquals(View.VISIBLE, tips.getVisibility());
        // The tip embeds the scanned root path, so it changes with STORAGE.
        assertEquals("No video found in " + STORAGE.getPath(), tips.getText().toString());
    }

    @Test
    public void noCardWarnsAtStartClosesTheSplashAndWarnsWhenTheCardGoesAway() throws Exception {
        video("a.mp4", 1000);
        // Set before launch so the app sees an unmounted card from its very first check and never
        // starts a scan.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        Activity activity = launchApp().get();
        // Robolectric records the splash start without running it, so the splash is built by hand
        // from that intent to observe whether it closes.
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The splash is only checked as finishing after this two-second advance of the main
        // looper.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(ShadowToast.showedToast("No storage card is mounted"));
        assertFalse(VideoScanner.getInstance(app()).isScanning());
        assertTrue(library().queryAllVideoItem().isEmpty());
        assertTrue(splash.isFinishing());

        // Clearing toasts here means the next showedToast can only pass on a toast caused by the
        // removal broadcast.
        ShadowToast.reset();
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(STORAGE)));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("No storage card is mounted"));
    }

    @Test
    public void laterStartShowsTheLibraryRowsWithoutScanning() throws Exception {
        File played = video("played.mp4", 150700);
        File covered = video("covered.mp4", 5000);
        Bitmap frame = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Only covered gets a frame, so only its row can show a 10-pixel-wide cover taken from the
        // video.
        ShadowMediaMetadataRetriever.addMetadata(covered.getPath(),
                MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addFrame(covered.getPath(), 1, frame);
        startAndScan().finish();
        VideoItem item = library().queryVideoItem(played.getPath());
        item.setDateLastPlay(1);
        // A last-play time of 60.5 shows as 00:01:00/, whole seconds only, with a trailing slash.
        item.setTimeLastPlay(60.5);
        library().updateVideoItem(item);
        LastWatchedVideoUtil.saveLastWatchVideoPath(app(), played.getPath());
        new SettingManager(app()).setShowFileExtension(false);
        // Deleting the file after the scan shows the second launch builds rows from the library,
        // not from disk, since covered still has a row.
        new File(covered.getPath()).delete();

        Activity activity = launchApp().get();

        assertFalse(VideoScanner.getInstance(app()).isScanning());
        View playedRow = row(activity, 0);
        assertEquals("played", text(playedRow, R.id.filename));
        // The 150700 given to video() shows as 00:02:30, which is 150 whole seconds with the 0.7
        // dropped.
        assertEquals("00:02:30", text(playedRow, R.id.last_modify));
        assertEquals("2.0 KB", text(playedRow, R.id.fileSize));
        assertEquals("mp4", text(playedRow, R.id.fileType));
        assertEquals("00:01:00/", text(playedRow, R.id.last_watch_time));
        assertEquals(View.VISIBLE, playedRow.findViewById(R.id.continuePlay).getVisibility());
        View coveredRow = row(activity, 1);
        assertEquals("covered", text(coveredRow, R.id.filename));
        assertEquals(View.GONE, coveredRow.findViewById(R.id.last_watch_time).getVisibility());
        assertEquals(View.GONE, coveredRow.findViewById(R.id.continuePlay).getVisibility());
        assertEquals(10, coverWidth(coveredRow));
        // The played row has no registered frame and gets a 64-pixel-wide image instead of a
        // frame.
        assertEquals(64, coverWidth(playedRow));
    }

    private static int coverWidth(View row) {
        ImageView cover = row.findViewById(R.id.video_cover);
        // Assumes the cover is a BitmapDrawable; any other drawable makes this cast throw
        // ClassCastException.
        return ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void scanMenuRescansAndEachRowOpensItsOwnVideo() throws Exception {
        video("a.mp4", 1000);
        Activity activity = startAndScan();
        // Both files are created after the first scan, so they can only appear through the
        // menu-triggered rescan.
        video("sub/z.mp4", 1000);
        video("m.mp4", 1000);

        shadowOf(activity).clickMenuItem(MENU_SCAN);
        waitForScan();

        List<String> names = shownNames(activity);
        assertEquals(List.of("z.mp4", "m.mp4", "a.mp4"), names);
        AbsListView list = shownList(activity);
        for (int position = 0; position < names.size(); position++) {
            // The position doubles as the row id, and each click must start its own player intent,
            // which is consumed right away.
            list.performItemClick(null, position, position);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
            assertEquals(names.get(position), ((TextView) player.get().findViewById(R.id.video_name)).getText().toString());
            // Each player is torn down before the next click so only one player is alive at a
            // time.
            player.pause().stop().destroy();
        }
    }

    @Test
    public void displayModeButtonSwitchesTheViewAndTheChoiceSurvivesARestart() throws Exception {
        video("a.mp4", 1000);
        // The controller is kept so the first activity can be fully destroyed before the relaunch,
        // making the restart read the saved display choice.
        ActivityController<? extends Activity> first = launchApp();
        waitForScan();
        Activity activity = first.get();
        // A fresh app starts in grid mode.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fileGrid).getVisibility());

        activity.findViewById(R.id.displayModel).performClick();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.filelist).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fileGrid).getVisibility());
        first.pause().stop().destroy();
        Activity restarted = launchApp().get();
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.filelist).getVisibility());
        assertEquals(List.of("a.mp4"), shownNames(restarted));
    }

    /**
     * Long-presses the row, picks Delete in its menu and answers the question with the button.
     */
    private void longPressDelete(Activity activity, int position, int button) {
        // Idling first lets the list lay out its children; getChildAt uses the child index, so
        // this works only for rows already drawn.
        shadowOf(activity.getMainLooper()).idle();
        AbsListView list = shownList(activity);
        list.getChildAt(position).performLongClick();
        shadowOf(activity.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 0 of the long-press menu is Delete, which opens the confirmation dialog answered
        // next.
        shadowOf(menu).clickOnItem(0);
        shadowOf(activity.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void deleteConfirmedRemovesTheRowAndTheFileCancelKeepsBoth() throws Exception {
        File first = video("b.mp4", 1000);
        File second = video("a.mp4", 1000);
        Activity activity = startAndScan();

        // Cancel goes first so the same position 0 still points at b.mp4 when the delete is
        // confirmed.
        longPressDelete(activity, 0, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.exists());
        assertEquals(List.of("b.mp4", "a.mp4"), shownNames(activity));

        longPressDelete(activity, 0, DialogInterface.BUTTON_POSITIVE);
        assertFalse(first.exists());
        // A confirmed delete removes the library row as well as the file, and the other video is
        // left alone.
        assertNull(library().queryVideoItem(first.getPath()));
        assertEquals(List.of("a.mp4"), shownNames(activity));
        assertTrue(second.exists());
    }

    @Test
    public void continuePlaysTheLastWatchedVideoEvenWhenItsRowIsNotDrawn() throws Exception {
        // Forty extra files push a.mp4 past the drawn rows, which the assertion below confirms, so
        // Continue cannot rely on a drawn row.
        for (int i = 0; i < 40; i++) {
            video("b" + i + ".mp4", 1000);
        }
        File last = video("a.mp4", 1000);
        LastWatchedVideoUtil.saveLastWatchVideoPath(app(), last.getPath());
        Activity activity = startAndScan();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(shownList(activity).getLastVisiblePosition() < 40);

        shadowOf(activity).clickMenuItem(MENU_CONTINUE);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        assertEquals("a.mp4", ((TextView) player.get().findViewById(R.id.video_name)).getText().toString());
    }

    @Test
    public void shareOpensAChooserWithTheShareText() throws Exception {
        // Sharing needs no videos, so the scan here runs over an empty root.
        Activity activity = startAndScan();

        shadowOf(activity).clickMenuItem(MENU_SHARE);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the opening of the share text is checked.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Dear, I found a professional video player"));
    }

    @Test
    public void rateOpensTheStoreLink() throws Exception {
        Activity activity = startAndScan();

        shadowOf(activity).clickMenuItem(MENU_RATING);

        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.video.Player.popvideo", rate.getDataString());
    }

    /**
     * Hands the broadcast to the receiver that the manifest names for it, as Android does
     * (Robolectric's own delivery leaves the manifest filter's data scheme out).
     */
    private static void broadcast(String action, File file) throws Exception {
        Intent intent = new Intent(action, Uri.fromFile(file));
        // The test fails unless exactly one manifest receiver matches the action and file URI.
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        // The receiver is built by reflection through its no-argument constructor and called
        // directly with the application context.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(app(), intent);
    }

    @Test
    public void mountAndScanFileRequestsScanTheCardAndTheOpenListFollows() throws Exception {
        File a = video("a.mp4", 1000);
        // The mount broadcast alone triggers the card scan, before any activity is open.
        broadcast(Intent.ACTION_MEDIA_MOUNTED, STORAGE);
        waitForScan();
        assertNotNull(library().queryVideoItem(a.getPath()));
        Activity activity = launchApp().get();

        File b = video("b.mp4", 1000);
        // The scan-file request for b must reach the already open list, which then shows b before
        // a.
        broadcast(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, b);
        waitForScan();
        assertNotNull(library().queryVideoItem(b.getPath()));
        assertEquals(List.of("b.mp4", "a.mp4"), shownNames(activity));
    }

    /**
     * The library, with the card ejected while a scan stores its first video.
     */
    public static class EjectingLibrary extends VideoProvider {
        /**
         * Static because Robolectric creates the provider instance; the test arms it and the first
         * insert clears it before ejecting, so only one eject happens.
         */
        static boolean sEjectOnInsert;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (sEjectOnInsert) {
                sEjectOnInsert = false;
                try {
                    broadcast(Intent.ACTION_MEDIA_EJECT, STORAGE);
                } catch (Exception e) {
                    // insert cannot throw checked exceptions, so failures from broadcast are
                    // rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
            return super.insert(uri, values);
        }
    }

    @Test
    public void ejectCancelsARunningScanAndTheNextScanKeepsToItsRoot() throws Exception {
        video("a.mp4", 1000);
        // The paused executor holds the scan's background work, so the eject below arrives before
        // any file is visited.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        VideoScanner.getInstance(app()).startScanSdcard();

        broadcast(Intent.ACTION_MEDIA_EJECT, STORAGE);
        // Running the held work after the eject shows a cancelled scan stores nothing.
        background.runAll();
        waitForScan();

        assertFalse(VideoScanner.getInstance(app()).isScanning());
        assertTrue(library().queryAllVideoItem().isEmpty());

        for (String folder : new String[] {"s1", "s2", "s3"}) {
            video("card/" + folder + "/v.mp4", 1000);
        }
        File other = video("other/o.mp4", 1000);
        // Registers EjectingLibrary under the library's authority so the scanner's inserts pass
        // through it.
        Robolectric.setupContentProvider(EjectingLibrary.class, VideoItem.VIDEO_URI.getAuthority());
        EjectingLibrary.sEjectOnInsert = true;
        // The card folder holds three subfolders, and the eject fires during the first insert of
        // this scan.
        VideoScanner.getInstance(app()).startScanFolder(new File(STORAGE, "card"));
        background.runAll();
        waitForScan();
        VideoScanner.getInstance(app()).startScanFolder(other.getParentFile());
        background.runAll();
        waitForScan();
        // A cleared flag proves at least one insert went through EjectingLibrary.
        assertFalse(EjectingLibrary.sEjectOnInsert);
        // Only o.mp4 ends in the library: none of the card videos stays, and the second scan does
        // not wander back into card.
        assertEquals(1, library().queryAllVideoItem().size());
        assertNotNull(library().queryVideoItem(other.getPath()));
    }
    private List<String> scannedNames() throws Exception {
        // Rescans the whole root and lists the library's display names in the order it returns
        // them.
        VideoScanner.getInstance(app()).startScanFolder(STORAGE);
        waitForScan();
        List<String> names = new ArrayList<String>();
        for (VideoItem item : library().queryAllVideoItem()) {
            names.add(item.getDisplayName());
        }
        return names;
    }

    @Test
    public void scannerTakesSupportedVideosSkipsNoMediaFoldersAndHidesHiddenFilesOnRequest() throws Exception {
        video("a.mp4", 1000);
        // Upper-case extensions are accepted, and nested folders are walked.
        video("deep/UP.MKV", 1000);
        video(".hidden.avi", 1000);
        video("private/x.mp4", 1000);
        // The .nomedia marker makes the scanner skip private/x.mp4.
        new File(STORAGE, "private/.nomedia").createNewFile();
        new File(STORAGE, "notes.txt").createNewFile();
        new File(STORAGE, "uniform").createNewFile();
        new File(STORAGE, "platform").createNewFile();

        // Plain files without a video extension are left out.
        assertEquals(List.of("a.mp4", "UP.MKV", ".hidden.avi"), scannedNames());
        new SettingManager(app()).setShowHiddenFiles(false);
        // With hidden files off, the rescan drops the .hidden.avi row the first scan stored.
        assertEquals(List.of("a.mp4", "UP.MKV"), scannedNames());
    }

    @Test
    public void libraryFindsUpdatesAndDeletesRowsByPath() throws Exception {
        VideoItem kept = new VideoItem();
        kept.setPath("/videos/kept.mp4");
        VideoItem changed = new VideoItem();
        changed.setPath("/videos/changed.mp4");
        // insertVideoItem returns a positive value on success.
        assertTrue(library().insertVideoItem(kept) > 0);
        assertTrue(library().insertVideoItem(changed) > 0);

        changed.setTimeLastPlay(12.5);
        // updateVideoItem matches by path and returns the count of rows changed, here 1, and
        // leaves the other row's time at 0.
        assertEquals(1, library().updateVideoItem(changed));
        assertEquals(12.5, library().queryVideoItem("/videos/changed.mp4").getTimeLastPlay(), 0);
        assertEquals(0.0, library().queryVideoItem("/videos/kept.mp4").getTimeLastPlay(), 0);

        assertEquals(1, library().deleteVideoItem("/videos/changed.mp4"));
        // Deleting an already removed path returns 0, not an error.
        assertEquals(0, library().deleteVideoItem("/videos/changed.mp4"));
        assertFalse(library().isVideoExist("/videos/changed.mp4"));
        assertTrue(library().isVideoExist("/videos/kept.mp4"));
    }
}
