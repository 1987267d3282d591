package com.obralix.player;

import android.app.Activity;

import com.obralix.player.activities.FileListActivity;
import com.video.Player.popvideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
    }

    @Test
    public void launcherListsTheVideosOfTheStorageOnceTheFirstScanEnds() throws Exception {
        AppTestSupport.video("a.mp4", 1000);
        AppTestSupport.video("movies/b.mp4", 1000);
        try (FileWriter notes = new FileWriter(new File(AppTestSupport.STORAGE, "notes.txt"))) {
            notes.write("not a video");
        }

        Activity activity = AppTestSupport.launchApp().get();
        AppTestSupport.waitForScan();

        assertTrue(activity instanceof FileListActivity);
        assertEquals(2, AppTestSupport.shownList(activity).getAdapter().getCount());
        assertEquals("b.mp4", AppTestSupport.text(AppTestSupport.row(activity, 0), R.id.filename));
        assertEquals("a.mp4", AppTestSupport.text(AppTestSupport.row(activity, 1), R.id.filename));
    }
}
