/*
 * Checks the storage screen and its fragment against a temporary shared-storage root: category
 * sizes, the used percentage and totals, and how a refused read permission changes them.
 * fillStorage puts files of known sizes under Movies, DCIM and Download and at the root.
 * assertCategories waits through runUntilScanned, because the scan runs on its own thread, then
 * compares each category line with figures worked out from those sizes. Tests that check exact
 * totals register block counts with ShadowStatFs before opening the screen; the others keep the
 * shadow's default figures, which assertCategories matches only by pattern.
 */
package com.prirorio.xfiles;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ProgressBar;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        // notes.xyz and README fall in none of the four checked categories.
        Device.file(temp.getRoot(), "Download/notes.xyz", 4_000);
        Device.file(temp.getRoot(), "README", 4_000);
    }

    private static void assertCategories(Activity activity) throws Exception {
        runUntilScanned(activity);
        // Sizes are shown in decimal units: 3,000,000 bytes is "3.00 MB", the two 1,000,000-byte
        // images make "2.00 MB", the 2,500-byte zip is "2.50 KB", and with no installation file
        // that line reads "0 B".
        assertEquals("Videos        3.00 MB", text(activity, R.id.videos_info));
        assertEquals("Images        2.00 MB", text(activity, R.id.images_info));
        assertEquals("Installation Files        0 B", text(activity, R.id.installation_files_info));
        assertEquals("Compressed Files        2.50 KB", text(activity, R.id.compressed_files_info));
        // The totals come from StatFs, so only their shape is checked here.
        assertTrue(text(activity, R.id.storage_used_percentage).matches("\\d+% used"));
        assertTrue(text(activity, R.id.storage_used_value).matches(".+ GB / .+ GB"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the device until the category scan, which takes real time on its own thread, has shown its figures. */
    private static void runUntilScanned(Activity activity) throws Exception {
        // Polls at most 100 times while the videos line is still empty; the final run of 1000
        // gives the remaining lines time to be filled.
        for (int i = 0; i < 100 && text(activity, R.id.videos_info).isEmpty(); i++) {
            Device.run(100);
        }
        Device.run(1000);
    }

    @Test
    public void activityShowsCategorySizesAfterAnimations() throws Exception {
        Activity activity = Robolectric.buildActivity(StorageInfoActivity.class).setup().get();
        Device.run(3000);
        assertCategories(activity);
    }

    @Test
    public void fragmentShowsTheSameFiguresInAnyHostAndWalksOffTheMainThread() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StorageInfoFragment fragment = new StorageInfoFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Straight after commitNow the videos line is still empty, so the scan did not complete
        // during the commit on the main thread.
        assertEquals("", text(host, R.id.videos_info));
        assertCategories(host);
        // A view made again, as on return from the back stack, counts afresh.
        host.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        assertCategories(host);
    }

    @Test
    public void fragmentAsksForReadPermissionAndFillsInOnceGranted() throws Exception {
        // With the permission denied the fragment asks for it through its host, whose
        // onRequestPermissionsResult is then called with a grant.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new StorageInfoFragment()).commitNow();
        // Nothing is counted before the answer arrives.
        assertEquals("", text(host, R.id.videos_info));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        host.onRequestPermissionsResult(shadowOf(host).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertCategories(host);

        // Refused: the totals, which need no permission, are shown all the same.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FragmentActivity refused = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        refused.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new StorageInfoFragment()).commitNow();
        refused.onRequestPermissionsResult(shadowOf(refused).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(text(refused, R.id.storage_used_percentage).matches("\\d+% used"));
        // After a refusal the category lines stay empty.
        assertEquals("", text(refused, R.id.videos_info));
    }

    @Test
    public void activityAddsInternalAndSharedStorageUnlessEmulated() throws Exception {
        // Both paths have 1000 blocks, internal with 600 free and shared with 200 free. Used is
        // 400 + 800 = 1200 of 2000 blocks, 60%; with 4096-byte blocks that is 4,915,200 of
        // 8,192,000 bytes, shown as "4.92 MB / 8.19 MB".
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 600);
        ShadowStatFs.registerStats(temp.getRoot(), 1000, 200, 200);
        Activity activity = Robolectric.buildActivity(StorageInfoActivity.class).setup().get();
        Device.run(3000);
        assertEquals("60% used", text(activity, R.id.storage_used_percentage));
        assertEquals("4.92 MB / 8.19 MB", text(activity, R.id.storage_used_value));
        // The bar shows the same 60 as the percentage text.
        assertEquals(60, ((ProgressBar) activity.findViewById(R.id.storage_bar)).getProgress());

        // Emulated shared storage is a view of the data partition: StatFs gives the same figures, counted once.
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        // Shared storage now has the same figures as internal, 600 of 1000 free. Counted once,
        // used is 400 of 1000 blocks, 40%, or 1,638,400 of 4,096,000 bytes, shown as "1.64 MB /
        // 4.10 MB".
        ShadowStatFs.registerStats(temp.getRoot(), 1000, 600, 600);
        activity = Robolectric.buildActivity(StorageInfoActivity.class).setup().get();
        Device.run(3000);
        assertEquals("40% used", text(activity, R.id.storage_used_percentage));
        assertEquals("1.64 MB / 4.10 MB", text(activity, R.id.storage_used_value));
        // Emulation changes only the totals; the category scan still finds the 3.00 MB video.
        runUntilScanned(activity);
        assertEquals("Videos        3.00 MB", text(activity, R.id.videos_info));
    }

    @Test
    public void withoutSharedStorageActivityCountsInternalAlone() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 600);
        // Pointing shared storage at a folder that was never created leaves only internal's
        // figures: the same 40% and "1.64 MB / 4.10 MB" as the emulated case. The scan finds no
        // video, so that line reads "0 B".
        ShadowEnvironment.setExternalStorageDirectory(new File(temp.getRoot(), "unmounted").toPath());
        Activity activity = Robolectric.buildActivity(StorageInfoActivity.class).setup().get();
        Device.run(3000);
        assertEquals("40% used", text(activity, R.id.storage_used_percentage));
        assertEquals("1.64 MB / 4.10 MB", text(activity, R.id.storage_used_value));
        runUntilScanned(activity);
        assertEquals("Videos        0 B", text(activity, R.id.videos_info));
    }

    @Test
    public void activityAsksForReadPermissionAndFillsInOnceGranted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(StorageInfoActivity.class).setup().get();
        Device.run(3000);
        // Until the user answers, the categories stay empty and the last request names
        // READ_EXTERNAL_STORAGE first.
        assertEquals("", text(activity, R.id.videos_info));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Device.run(3000);
        assertCategories(activity);
    }

    @Test
    public void refusedReadPermissionStillShowsTheTotals() throws Exception {
        // A refusal still gives the 60% and "4.92 MB / 8.19 MB" totals, worked out from the same
        // block counts as in activityAddsInternalAndSharedStorageUnlessEmulated, while the videos
        // line stays empty.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 600);
        ShadowStatFs.registerStats(temp.getRoot(), 1000, 200, 200);
        Activity activity = Robolectric.buildActivity(StorageInfoActivity.class).setup().get();
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        Device.run(3000);
        assertEquals("60% used", text(activity, R.id.storage_used_percentage));
        assertEquals("4.92 MB / 8.19 MB", text(activity, R.id.storage_used_value));
        assertEquals("", text(activity, R.id.videos_info));
    }
}
