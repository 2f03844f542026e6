package com.prirorio.xfiles;

import android.app.Activity;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.prirorio.xfiles.fragments.StorageInfoFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageInfoTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void fillStorage() throws Exception {
        Device.useStorage(temp.getRoot());
        Device.file(temp.getRoot(), "Movies/clip.mp4", 3_000_000);
        Device.file(temp.getRoot(), "DCIM/a.jpg", 1_000_000);
        Device.file(temp.getRoot(), "DCIM/b.jpg", 1_000_000);
        Device.file(temp.getRoot(), "Download/pack.zip", 2_500);
    }

    private static void assertCategories(Activity activity) {
        assertEquals("Videos        3.00 MB", text(activity, R.id.videos_info));
        assertEquals("Images        2.00 MB", text(activity, R.id.images_info));
        assertEquals("Installation Files        0 B", text(activity, R.id.installation_files_info));
        assertEquals("Compressed Files        2.50 KB", text(activity, R.id.compressed_files_info));
        assertTrue(text(activity, R.id.storage_used_percentage).matches("\\d+% used"));
        assertTrue(text(activity, R.id.storage_used_value).matches(".+ GB / .+ GB"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void activityShowsCategorySizesAfterAnimations() throws Exception {
        Activity activity = Robolectric.buildActivity(StorageInfoActivity.class).setup().get();
        Device.run(3000);
        assertCategories(activity);
    }

    @Test
    public void fragmentShowsTheSameFiguresInAnyHost() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new StorageInfoFragment()).commitNow();
        assertCategories(host);
    }
}
