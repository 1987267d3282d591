package com.obralix.player;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.obralix.player.scanner.VideoScanner;
import com.video.Player.popvideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test: mounts external storage at the folder -Dfolder names, starts the
 * manifest's launcher activity as Android does, waits for the first scan and prints each list row
 * as shown. Run it with: mvn -q test -Dtest=StartApp -Dfolder=/path/to/videos
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File folder = new File(System.getProperty("folder", ".")).getAbsoluteFile();
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        android.app.Activity activity = Robolectric.buildActivity(launcher.asSubclass(android.app.Activity.class), launch)
                .setup().get();

        VideoScanner scanner = VideoScanner.getInstance(activity);
        long end = System.currentTimeMillis() + 60000;
        do {
            Thread.sleep(20);
            shadowOf(activity.getMainLooper()).idle();
        } while (scanner.isScanning() && System.currentTimeMillis() < end);

        AbsListView list = activity.findViewById(R.id.filelist);
        if (list.getVisibility() != View.VISIBLE) {
            list = activity.findViewById(R.id.fileGrid);
        }
        ListAdapter adapter = list.getAdapter();
        System.out.println(adapter.getCount() + " video(s) in " + folder);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println(text(row, R.id.filename) + " | " + text(row, R.id.last_modify) + " | "
                    + text(row, R.id.fileSize) + " | " + text(row, R.id.fileType));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
