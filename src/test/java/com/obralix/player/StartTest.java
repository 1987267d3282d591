/*
 * A launcher test with two videos in storage, one at the root and one in a subfolder, plus a text
 * file. After the first scan the launcher activity is the file list with exactly the two videos,
 * so the text file is not counted. The list also starts WelcomeActivity, which has already begun
 * finishing once its setup ends.
 */
package com.obralix.player;

import android.app.Activity;
import android.content.Intent;

import com.obralix.player.activities.FileListActivity;
import com.obralix.player.activities.WelcomeActivity;
import com.video.Player.popvideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        // The expected order puts the subfolder video b.mp4 in row 0, ahead of a.mp4 at the root.
        assertEquals("b.mp4", AppTestSupport.text(AppTestSupport.row(activity, 0), R.id.filename));
        assertEquals("a.mp4", AppTestSupport.text(AppTestSupport.row(activity, 1), R.id.filename));
        // The splash intent is taken from the list's started activities and then built on its own,
        // since Robolectric does not start it by itself.
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(WelcomeActivity.class, splash).setup().get().isFinishing());
    }
}
