/*
 * Checks that the home screen's category tiles count a fresh storage of two images, one video, one
 * apk and one document after 3 seconds of device clock.
 */
package com.prirorio.xfiles;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void fillStorage() throws Exception {
        // The TemporaryFolder root itself becomes the shared storage, so the files below sit
        // directly under it.
        Device.useStorage(temp.getRoot());
        Device.file(temp.getRoot(), "DCIM/a.jpg", 1000);
        Device.file(temp.getRoot(), "DCIM/b.jpg", 1000);
        Device.file(temp.getRoot(), "Movies/clip.mp4", 3000);
        Device.file(temp.getRoot(), "Download/app.apk", 2000);
        Device.file(temp.getRoot(), "Documents/paper.pdf", 500);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsAndShowsTheCategoryCounts() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.run(3000);
        assertEquals("2 Files", text(activity, R.id.tvNoOfImages));
        assertEquals("1 Files", text(activity, R.id.tvNoOfVideos));
        assertEquals("1 Files", text(activity, R.id.tvNoOfApps));
        assertEquals("1 Files", text(activity, R.id.tvNoOfDocuments));
    }
}
