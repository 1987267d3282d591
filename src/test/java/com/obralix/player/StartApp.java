package com.obralix.player;

import android.app.Activity;
import android.view.View;

import com.video.Player.popvideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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
        AppTestSupport.mount(folder);
        Activity activity = AppTestSupport.launchApp().get();
        AppTestSupport.waitForScan();

        int count = AppTestSupport.shownList(activity).getAdapter().getCount();
        System.out.println(count + " video(s) in " + folder);
        for (int i = 0; i < count; i++) {
            View row = AppTestSupport.row(activity, i);
            System.out.println(AppTestSupport.text(row, R.id.filename) + " | "
                    + AppTestSupport.text(row, R.id.last_modify) + " | "
                    + AppTestSupport.text(row, R.id.fileSize) + " | "
                    + AppTestSupport.text(row, R.id.fileType));
        }
    }
}
