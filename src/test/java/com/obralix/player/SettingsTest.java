/*
 * Robolectric tests that drive the settings screen the way a user would. The launcher list is
 * started and its first scan awaited, and its menu opens the settings or the file explorer.
 * Sub-screens are started from the intent each tap records, and the tests check three things: what
 * SettingManager stores, the system screen-off timeout, and what a rescan puts in the video
 * library. settings() launches the list only when this test has none yet, so every helper that
 * taps a preference or opens a sub-screen acts on that one list and one settings screen.
 */
package com.obralix.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obralix.player.activities.FileExplorerActivity;
import com.obralix.player.activities.SettingManager;
import com.obralix.player.activities.SettingPrefenence;
import com.obralix.player.database.VideoDatabaseManger;
import com.video.Player.popvideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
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
public class SettingsTest {
    /**
     * Menu item ids passed to clickMenuItem on the launcher list.
     */
    private static final int MENU_IMPORT = 3;
    private static final int MENU_SCAN = 4;
    private static final int MENU_SETTINGS = 5;
    /**
     * The launcher activity, set by launch() and reused by later settings() calls within the same
     * test.
     */
    private Activity list;
    /**
     * The intent the list started for result; the root folder test hands it back as the request
     * when it delivers the settings result to the list.
     */
    private Intent settingsIntent;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
    }

    /**
     * Waiting for the scan here means later menu clicks and results meet a list whose first scan
     * has already ended.
     */
    private void launch() throws Exception {
        list = launchApp().get();
        waitForScan();
    }

    /**
     * Clicking settings starts the screen for result. Its intent is consumed from the shadow and
     * built into a real SettingPrefenence through setup(), which runs create, start and resume.
     * The controller is returned so a test can drive the rest of the lifecycle, as the
     * first-creation test does with destroy.
     */
    private ActivityController<SettingPrefenence> settings() throws Exception {
        if (list == null) {
            launch();
        }
        shadowOf(list).clickMenuItem(MENU_SETTINGS);
        settingsIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingPrefenence.class, settingsIntent).setup();
    }

    /**
     * The class is resolved from whatever component the code under test named, so this serves the
     * explorer, the player and every sub-screen alike. A component that is not an Activity fails
     * in asSubclass with ClassCastException.
     */
    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Category headers are items of this adapter too, next to the preferences under them.
     */
    private static ListAdapter entries(Activity s) {
        return ((PreferenceActivity) s).getListView().getAdapter();
    }

    /**
     * Each row is rendered as title or title:summary, with a leading # for a category, so one list
     * equality checks order, grouping and summaries together. Examples are "#About" and "Seek
     * interval:10s".
     */
    private static List<String> shown(Activity s) {
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < entries(s).getCount(); i++) {
            Preference p = (Preference) entries(s).getItem(i);
            shown.add((p instanceof PreferenceCategory ? "#" : "") + p.getTitle()
                    + (p.getSummary() == null ? "" : ":" + p.getSummary()));
        }
        return shown;
    }

    /**
     * The title comes from the string resource and is compared to each row's title as text. The
     * loop has no upper bound, so it relies on the title being on screen.
     */
    private static int position(Activity s, int title) {
        for (int i = 0; ; i++) {
            if (s.getString(title).equals(String.valueOf(((Preference) entries(s).getItem(i)).getTitle()))) {
                return i;
            }
        }
    }

    /**
     * Calling toString needs a non-null summary, which every titled row read this way has in these
     * tests.
     */
    private static String summary(Activity s, int title) {
        return ((Preference) entries(s).getItem(position(s, title))).getSummary().toString();
    }

    /**
     * Passing the position as both position and id mimics a user's tap on that row of the
     * preference list.
     */
    private static void tap(Activity s, int title) {
        int at = position(s, title);
        ((PreferenceActivity) s).getListView().performItemClick(null, at, at);
    }

    /**
     * The sub-screen is started with getNextStartedActivity, not the for-result variant, since
     * taps on these rows start plain activities.
     */
    private static Activity open(Activity s, int title) throws Exception {
        tap(s, title);
        return start(shadowOf(s).getNextStartedActivity());
    }

    /**
     * Each row view is built fresh through getView with no recycled view, and its filename text is
     * read, so the result is exactly the text a user sees.
     */
    private static List<String> names(Activity a) {
        ListView l = a.findViewById(R.id.folder_list);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            names.add(text(l.getAdapter().getView(i, null, l), R.id.filename));
        }
        return names;
    }

    /**
     * A name that isn't listed gives indexOf -1, which becomes the clicked position.
     */
    private static void click(Activity a, String name) {
        int at = names(a).indexOf(name);
        ((ListView) a.findViewById(R.id.folder_list)).performItemClick(null, at, at);
    }

    /**
     * Idling the main looper lets posted work after the click run. The assertion then requires
     * that every button pressed through here closes its screen.
     */
    private static void press(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    /**
     * A down and an up event mirror a real key press. Only the down result is returned, which
     * tells whether the activity handled back, as when the explorer steps up a folder.
     */
    private static boolean back(Activity a) {
        boolean down = a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return down;
    }

    private static String label(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * This is null on screens without the slider, which the cancel test uses to tell the root
     * folder screen from the slider screens.
     */
    private static SeekBar bar(Activity a) {
        return a.findViewById(R.id.interval_choser);
    }

    /**
     * The system value is in milliseconds, and Settings.System.getInt throws
     * SettingNotFoundException while it is unset.
     */
    private static int timeout() throws Exception {
        return Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
    }

    /**
     * A value written here looks to the app like one set outside it.
     */
    private static void setTimeout(int ms) {
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, ms);
    }

    /**
     * This is null on every sub-screen but the screen lock one.
     */
    private static CheckBox lockSwitch(Activity a) {
        return a.findViewById(R.id.screen_lock_switcher);
    }

    /**
     * This builds the path form the explorer shows in its title and the root folder row shows as
     * its summary.
     */
    private static String path(String name) {
        return new File(STORAGE, name).getPath();
    }

    @Test
    public void importBrowsesStorageAndAVideoOpensThePlayer() throws Exception {
        // The hidden file, the hidden folder and the text file below are all left out of the
        // explorer's listing. VideoPlayer is expected at the root although this test does not
        // create it.
        video("b.mp4", 1000);
        video("Movies/c.mkv", 1000);
        video(".h.mp4", 1000);
        new File(STORAGE, ".hdir").mkdirs();
        new File(STORAGE, "a.txt").createNewFile();
        launch();
        shadowOf(list).clickMenuItem(MENU_IMPORT);
        Intent intent = shadowOf(list).getNextStartedActivity();
        Activity explorer = start(intent);
        assertTrue(explorer instanceof FileExplorerActivity);
        List<String> root = List.of("Movies", "VideoPlayer", "b.mp4");
        assertEquals(root, names(explorer));

        // Entering a folder puts its full path in the title. Back then returns true and restores
        // the root listing, and a second back at the root finishes the explorer.
        click(explorer, "Movies");
        assertEquals(path("Movies"), explorer.getTitle().toString());
        assertEquals(List.of("c.mkv"), names(explorer));
        assertTrue(back(explorer));
        assertEquals(root, names(explorer));
        back(explorer);
        assertTrue(explorer.isFinishing());

        // A fresh explorer is built from the same intent. Picking a video closes it and starts the
        // player, which shows the name with its extension.
        explorer = start(intent);
        click(explorer, "b.mp4");
        assertTrue(explorer.isFinishing());
        Activity player = start(shadowOf(explorer).getNextStartedActivity());
        assertEquals("b.mp4", label(player, R.id.video_name));

        // With storage deleted the explorer still opens, and back at its now-missing root still
        // closes it.
        AppTestSupport.deleteTree(STORAGE);
        explorer = start(intent);
        back(explorer);
        assertTrue(explorer.isFinishing());
    }

    @Test
    public void settingsMenuShowsTheGroupsAndAboutShowsNameAndVersion() throws Exception {
        Activity s = settings().get();
        assertEquals(SettingPrefenence.class.getName(), settingsIntent.getComponent().getClassName());
        // These are the defaults on a reset app: root folder is the storage path, show time 5s,
        // screen lock Never and seek 10s.
        assertEquals(List.of("#About", "About this app", "#File list", "Root folder:" + STORAGE.getPath(),
                "Show file extension", "Show hidden files", "#Subtitle", "Show subtitles", "#Play control",
                "Control panel show time:5s", "Screen lock interval:Never", "Seek interval:10s"), shown(s));

        // The About row starts an activity that raises the dialog; its positive button finishes
        // that activity.
        Activity about = open(s, R.string.more_about);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Video Player", shadowOf(dialog).getTitle().toString());
        assertEquals("Version 1.0", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(about.isFinishing());
    }

    @Test
    public void rootFolderConfirmSavesTheShownFolderAndTheListRescansIt() throws Exception {
        // The hidden folder .h is not offered as a root.
        new File(STORAGE, "Movies/sub").mkdirs();
        new File(STORAGE, ".h").mkdirs();
        video("x.mp4", 1000);
        Activity s = settings().get();
        Activity folders = open(s, R.string.root_folder);
        assertEquals(List.of("Movies", "VideoPlayer"), names(folders));
        // The path goes Movies, then sub, then back to Movies, whose list is just sub. Confirm
        // then saves the folder shown at that moment, Movies, not the last one clicked.
        click(folders, "Movies");
        click(folders, "sub");
        assertTrue(back(folders));
        assertEquals(List.of("sub"), names(folders));

        press(folders, R.id.btn_confirm);
        assertEquals(path("Movies"), new SettingManager(app()).getRootFolder());
        assertEquals(path("Movies"), summary(s, R.string.root_folder));
        // Backing out after a confirmed root change reports 1110, where the cancel test gets
        // RESULT_CANCELED.
        back(s);
        assertTrue(s.isFinishing());
        assertEquals(1110, shadowOf(s).getResultCode());

        // Both videos are created after the root change. Delivering 1110 to the list rescans only
        // the new root, so m.mp4 enters the library and late.mp4 at the storage root does not.
        File inRoot = video("Movies/m.mp4", 1000);
        File outside = video("late.mp4", 1000);
        shadowOf(list).receiveResult(settingsIntent, shadowOf(s).getResultCode(), null);
        waitForScan();
        VideoDatabaseManger library = VideoDatabaseManger.getInstance(app());
        assertNotNull(library.queryVideoItem(inRoot.getPath()));
        assertNull(library.queryVideoItem(outside.getPath()));
    }

    @Test
    public void slidersConfirmSaveTheValueAndTheSummaryFollows() throws Exception {
        Activity s = settings().get();
        Activity showTime = open(s, R.string.control_panel_show_time);
        // Slider progress is stored as seconds. A value of 90 gives the summary 1m30s, and 120
        // gives 2m with the zero seconds dropped.
        bar(showTime).setProgress(90);
        press(showTime, R.id.confirm);
        Activity seek = open(s, R.string.seek_interval);
        bar(seek).setProgress(120);
        press(seek, R.id.confirm);

        SettingManager m = new SettingManager(app());
        assertEquals(90, m.getControlPanelShowTime());
        assertEquals(120, m.getSeekInterval());
        assertEquals("1m30s", summary(s, R.string.control_panel_show_time));
        assertEquals("2m", summary(s, R.string.seek_interval));
    }

    @Test
    public void screenLockConfirmWritesTheSystemTimeout() throws Exception {
        Activity s = settings().get();
        Activity lock = open(s, R.string.screen_lock_interval);
        // With the switch on, 45 seconds of progress becomes 45000 ms of system timeout. With it
        // off, the confirm writes -1000, which is -1 times 1000, and the summary reads Never.
        lockSwitch(lock).setChecked(true);
        bar(lock).setProgress(45);
        press(lock, R.id.confirm);
        assertEquals(45000, timeout());
        assertEquals("45s", summary(s, R.string.screen_lock_interval));

        lock = open(s, R.string.screen_lock_interval);
        lockSwitch(lock).setChecked(false);
        press(lock, R.id.confirm);
        assertEquals(-1000, timeout());
        assertEquals("Never", summary(s, R.string.screen_lock_interval));
    }

    @Test
    public void cancelInEverySubScreenChangesNothing() throws Exception {
        Activity s = settings().get();
        List<String> before = shown(s);
        // Each sub-screen gets a change before cancel. The switch is turned on where it exists,
        // the slider is moved to 50, and on the root folder screen, which has no slider,
        // VideoPlayer is entered. Cancel is btn_cancel there and cancel elsewhere.
        for (int title : new int[] {R.string.root_folder, R.string.control_panel_show_time,
                R.string.screen_lock_interval, R.string.seek_interval}) {
            Activity sub = open(s, title);
            if (lockSwitch(sub) != null) {
                lockSwitch(sub).setChecked(true);
            }
            if (bar(sub) == null) {
                click(sub, "VideoPlayer");
            } else {
                bar(sub).setProgress(50);
            }
            press(sub, bar(sub) == null ? R.id.btn_cancel : R.id.cancel);
        }
        assertEquals(before, shown(s));
        SettingManager m = new SettingManager(app());
        assertEquals(STORAGE.getPath(), m.getRootFolder());
        assertEquals(5, m.getControlPanelShowTime());
        assertEquals(10, m.getSeekInterval());
        assertEquals(-1000, timeout());
        back(s);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
    }

    @Test
    public void checkBoxesPersistWhereTheListAndTheScannerReadThem() throws Exception {
        Activity s = settings().get();
        // One tap turns each of these off, so all three start checked.
        for (int title : new int[] {R.string.show_file_extension, R.string.show_hidden_files,
                R.string.disable_or_enable_subtitle}) {
            tap(s, title);
        }
        SettingManager m = new SettingManager(app());
        assertFalse(m.isShowFileExtension());
        assertFalse(m.isShowHiddenFiles());
        assertFalse(m.isShowSubtitle());

        // A rescan from the menu shows only a.mp4, named a. The hidden file is skipped and the
        // extension is hidden, which shows that the scanner and the list read the stored flags.
        video("a.mp4", 1000);
        video(".h.mp4", 1000);
        shadowOf(list).clickMenuItem(MENU_SCAN);
        waitForScan();
        assertEquals(1, shownList(list).getAdapter().getCount());
        assertEquals("a", text(row(list, 0), R.id.filename));
    }

    @Test
    public void slidersConfirmedUnmovedKeepTheStoredSeconds() throws Exception {
        Activity s = settings().get();
        Activity seek = open(s, R.string.seek_interval);
        // The slider opens at the stored seconds, so confirming it unmoved writes back the same 10
        // and 5.
        assertEquals(10, bar(seek).getProgress());
        press(seek, R.id.confirm);
        assertEquals(10, new SettingManager(app()).getSeekInterval());
        assertEquals("10s", summary(s, R.string.seek_interval));

        Activity showTime = open(s, R.string.control_panel_show_time);
        assertEquals(5, bar(showTime).getProgress());
        press(showTime, R.id.confirm);
        assertEquals(5, new SettingManager(app()).getControlPanelShowTime());
    }

    @Test
    public void neverIsMinusOneAnUncheckedSwitchAndTheNeverSummary() throws Exception {
        Activity s = settings().get();
        // With the stored -1000, the switch is off, the interval row is GONE and the label reads
        // Never.
        assertEquals("Never", summary(s, R.string.screen_lock_interval));
        Activity lock = open(s, R.string.screen_lock_interval);
        assertFalse(lockSwitch(lock).isChecked());
        assertEquals(View.GONE, lock.findViewById(R.id.screen_lock_interval).getVisibility());
        assertEquals("Never", label(lock, R.id.interval_value));

        // The timeout is changed behind the app while settings stays open. Reopening the
        // sub-screen reads it afresh: 60000 ms gives progress 60 and the label 1m.
        setTimeout(60000);
        lock = open(s, R.string.screen_lock_interval);
        assertTrue(lockSwitch(lock).isChecked());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.screen_lock_interval).getVisibility());
        assertEquals(60, bar(lock).getProgress());
        assertEquals("1m", label(lock, R.id.interval_value));
    }

    @Test
    public void onlyTheFirstSettingsCreationWritesNever() throws Exception {
        // The first creation overwrites the 30000 with -1000. After destroy, a second creation on
        // the same list leaves a new 30000 alone and shows it as 30s.
        setTimeout(30000);
        ActivityController<SettingPrefenence> first = settings();
        assertEquals(-1000, timeout());
        first.pause().stop().destroy();

        setTimeout(30000);
        assertEquals("30s", summary(settings().get(), R.string.screen_lock_interval));
        assertEquals(30000, timeout());
    }
}
