package com.obralix.player;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.obralix.player.activities.WelcomeActivity;
import com.obralix.player.database.VideoDatabaseManger;
import com.obralix.player.scanner.VideoScanner;
import com.video.Player.popvideo.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests and the start share: external storage mounted at a folder, the app started from
 * its launcher, and waiting for a scan. Robolectric's media player and metadata reader know only
 * the files registered here.
 */
public final class AppTestSupport {
    public static final File STORAGE = new File("target/sdcard").getAbsoluteFile();

    private AppTestSupport() {
    }

    /**
     * Empty mounted storage at STORAGE, and no scanner or library left from an earlier test: the
     * app keeps them, and the splash screen's state, in statics, which live as long as the process.
     */
    public static void resetApp() throws Exception {
        deleteTree(STORAGE);
        STORAGE.mkdirs();
        mount(STORAGE);
        setStatic(VideoScanner.class, "sInstance", null);
        setStatic(VideoDatabaseManger.class, "sInstance", null);
        setStatic(WelcomeActivity.class, "sInstance", null);
        setStatic(WelcomeActivity.class, "sDismissPending", false);
    }

    public static void mount(File folder) {
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * A video file under STORAGE that plays for durationMs.
     */
    public static File video(String path, int durationMs) throws IOException {
        File file = new File(STORAGE, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return file;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the manifest's launcher activity the way Android does.
     */
    public static ActivityController<? extends Activity> launchApp() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup();
    }

    /**
     * Runs the main thread until the running scan, if any, has ended.
     */
    public static void waitForScan() throws InterruptedException {
        VideoScanner scanner = VideoScanner.getInstance(app());
        long end = System.currentTimeMillis() + 60000;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while (scanner.isScanning() && System.currentTimeMillis() < end);
    }

    /**
     * The list or grid that the video list shows.
     */
    public static AbsListView shownList(Activity activity) {
        AbsListView list = activity.findViewById(R.id.filelist);
        return list.getVisibility() == View.VISIBLE ? list : activity.findViewById(R.id.fileGrid);
    }

    public static View row(Activity activity, int position) {
        AbsListView list = shownList(activity);
        return list.getAdapter().getView(position, null, list);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
