/*
 * Tests StorageUsageFragment and FileChooserAdapter under Robolectric, with a fresh temporary
 * folder mounted as device storage before each test. The storage tests register the internal
 * storage size through ShadowStatFs and host the fragment. They wait for its figures, then compare
 * the shown texts and the rectangles the bar draws. The chooser tests put the adapter in a
 * RecyclerView, force a layout in rows() to read each row as name|size|icon, and wait until no
 * folder is still counting. Background work advances only inside Device.run, so each assertion
 * follows a runUntil or Device.run call.
 */
package com.prirorio.xfiles;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.xfiles.adapters.FileChooserAdapter;
import com.prirorio.xfiles.fragments.StorageUsageFragment;
import com.prirorio.xfiles.interfaces.OnDirectoryChangeListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** StorageUsageFragment with its bar, and FileChooserAdapter; StorageInfoTest has the storage info screens. */
@RunWith(RobolectricTestRunner.class)
public class StorageSummaryTest {
    /**
     * Binary gigabyte (2^30 bytes): a file of GB bytes is expected to show as "1.00 GB", and GB /
     * 4 as "0.25 GB".
     */
    private static final long GB = 1L << 30;

    /**
     * Gives each test its own empty directory, which mountStorage then uses as the storage root.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File root;
    /**
     * Paths passed to onDirectoryChanged by the chooser's listener, in call order; JUnit makes a
     * new instance per test, so it starts empty each time.
     */
    private final List<String> entered = new ArrayList<>();
    /**
     * Set by chooser() and read by rows() and checked(), so those need a chooser built first.
     */
    private RecyclerView list;

    @Before
    public void mountStorage() {
        root = temp.getRoot();
        // Runs after the rule has created the folder, so the root exists before any file is made
        // in it.
        Device.useStorage(root);
    }

    /** Runs the device until background work has brought the condition about. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 1000 Device.run(100) steps without failing, so a condition that never
        // holds shows up in the caller's next assertion.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Device.run(100);
        }
    }

    /** Makes a file of the given length without writing its bytes. */
    private static void file(File root, String path, long size) throws Exception {
        File file = new File(root, path);
        // Creates folders such as DCIM for nested paths; for a top-level name the parent is the
        // root, which already exists.
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Sets the length only, so the 2 GB files these tests need take no time to write.
            out.setLength(size);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Hosts a StorageUsageFragment over internal storage of the given size and waits for its figures. */
    private static FragmentActivity usage(long internal) throws Exception {
        // Block count is internal / BLOCK_SIZE, with zero free and available blocks, so the
        // expected figures follow from the size alone: 40 GB gives a total of 64 GB and "System
        // Used" of 64 − 40 = 24 GB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (internal / ShadowStatFs.BLOCK_SIZE), 0, 0);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new StorageUsageFragment()).commitNow();
        // The total stays empty until the figures are counted in the background, so a non-empty
        // total marks the end of loading.
        runUntil(() -> !text(host, R.id.totalStorageText).isEmpty());
        return host;
    }

    @Test
    public void usageShowsCategoriesInGigabytesAndTheBarInProportion() throws Exception {
        file(root, "DCIM/a.jpg", GB);
        file(root, "Movies/clip.mp4", 2 * GB);
        file(root, "Download/app.apk", GB / 2);
        file(root, "Documents/paper.pdf", GB / 4);
        // Its extension falls in no category, and the expected remaining figure shows it is not
        // subtracted: 40 − 1 − 2 − 0.5 − 0.25 = 36.25 GB, less the package.
        file(root, "notes.xyz", GB);
        FragmentActivity host = usage(40 * GB);
        assertEquals("Total Storage: 64.00 GB", text(host, R.id.totalStorageText));
        assertEquals("Images: 1.00 GB", text(host, R.id.textImages));
        assertEquals("Videos: 2.00 GB", text(host, R.id.textVideos));
        assertEquals("APKs: 0.50 GB", text(host, R.id.textApks));
        assertEquals("Documents: 0.25 GB", text(host, R.id.textDocuments));
        assertEquals("System Used: 24.00 GB", text(host, R.id.textSystem));
        // 40 GB less the media files and the app's own package.
        assertTrue(text(host, R.id.textRemaining).matches("Remaining: 36\\.2\\d GB"));

        // Laying the bar out 640 px wide on a 64 GB total makes each gigabyte 10 px.
        View bar = host.findViewById(R.id.customProgressBar);
        bar.layout(0, 0, 640, 24);
        List<float[]> segments = new ArrayList<>();
        // Records each drawRect as [left, width] instead of drawing.
        bar.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                segments.add(new float[]{left, right - left});
            }
        });
        assertEquals(6, segments.size());
        // Images 1 GB → 10, videos 2 → 20, APKs 0.5 → 5, documents 0.25 → 2.5, remaining about
        // 36.25 → 362.5, system 24 → 240, summing to 640. The remaining width is taken from the
        // drawn segment because the package size shifts it slightly.
        float[] widths = {10, 20, 5, 2.5f, segments.get(4)[1], 240};
        assertEquals(362.5f, widths[4], 0.5f);
        float left = 0;
        // Each segment must start exactly where the previous one ended, beginning at 0.
        for (int i = 0; i < 6; i++) {
            assertArrayEquals(new float[]{left, widths[i]}, segments.get(i), 0.001f);
            left += widths[i];
        }
    }

    @Test
    public void usageRoundsCapacityUpAndKeepsRemainingAtZeroOrMore() throws Exception {
        // Only a 2 GB video on 1 GB of storage, so remaining would be 1 − 2 = −1 GB and is
        // expected to show 0.00.
        file(root, "Movies/clip.mp4", 2 * GB);
        FragmentActivity host = usage(GB);
        // Capacity rounds up to 32 GB at least, so "System Used" is 32 − 1 = 31.
        assertEquals("Total Storage: 32.00 GB", text(host, R.id.totalStorageText));
        assertEquals("Images: 0.00 GB", text(host, R.id.textImages));
        assertEquals("Remaining: 0.00 GB", text(host, R.id.textRemaining));
        assertEquals("System Used: 31.00 GB", text(host, R.id.textSystem));

        // Each call hosts a new fragment over the same files: 150 GB rounds up to 256, leaving 106
        // GB as system.
        host = usage(150 * GB);
        assertEquals("Total Storage: 256.00 GB", text(host, R.id.totalStorageText));
        assertEquals("System Used: 106.00 GB", text(host, R.id.textSystem));

        // 400 GB rounds to 512 (112 GB system) and 600 GB to 1024.
        host = usage(400 * GB);
        assertEquals("Total Storage: 512.00 GB", text(host, R.id.totalStorageText));
        assertEquals("System Used: 112.00 GB", text(host, R.id.textSystem));
        host = usage(600 * GB);
        assertEquals("Total Storage: 1024.00 GB", text(host, R.id.totalStorageText));
    }

    @Test
    public void usageLeftBeforeItsFiguresAreCountedKeepsTheAppRunning() throws Exception {
        // Collects exceptions reported on any thread; synchronized because background threads add
        // to it.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        // Saved so the finally block can put it back for later tests.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Holds the blocking task until the fragment is gone.
        CountDownLatch busy = new CountDownLatch(1);
        try {
            // Tasks run one at a time, so the figures wait behind this one while the user leaves.
            AsyncTask.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            });
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            StorageUsageFragment usage = new StorageUsageFragment();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, usage).commitNow();
            TextView total = host.findViewById(R.id.totalStorageText);
            // Removes the fragment while its counting still waits behind the blocked task.
            host.getSupportFragmentManager().beginTransaction().remove(usage).commitNow();
            busy.countDown();
            // Stops on the first crash or once the total text, kept from before removal, gets
            // filled; otherwise it stops at runUntil's limit.
            runUntil(() -> !crashes.isEmpty() || total.length() > 0);
        } finally {
            busy.countDown();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    /**
     * Builds an activity whose content is a RecyclerView on an adapter rooted at root, showing
     * entries of the given type. It records every directory the adapter enters in entered and
     * waits for folder counts to finish.
     */
    private FileChooserAdapter chooser(String type) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileChooserAdapter adapter = new FileChooserAdapter(activity, root, new OnDirectoryChangeListener() {
            public void onSelectionChanged(int selectedCount) {}

            public void onDirectoryChanged(String path) {
                entered.add(path);
            }
        }, type);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Folder rows show "Counting..." until their item count arrives from the background.
        runUntil(() -> !rows().toString().contains("Counting"));
        return adapter;
    }

    /** The shown rows as "name|size|icon" (a thumbnail as "bitmap"). */
    private List<String> rows() {
        // A fixed 1080 x 2000 measure and layout makes the RecyclerView bind rows now, so each
        // call reads freshly bound data.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageView icon = row.findViewById(R.id.fileIcon);
            // Icons drawn from a resource show as the resource's entry name, so a generic file
            // reads as "ic_file".
            rows.add(((TextView) row.findViewById(R.id.file_name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.size)).getText() + "|"
                    + (icon.getDrawable() instanceof BitmapDrawable ? "bitmap"
                    : row.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId())));
        }
        return rows;
    }

    @Test
    public void chooserListsEntriesEntersFoldersAndReturnsTheCheckedFile() throws Exception {
        Device.file(root, "Download/clip.txt", 10);
        File notes = Device.file(root, "notes.txt", 1500);
        Device.file(root, "empty.zip", 0);
        Device.file(root, "README", 5);
        FileChooserAdapter adapter = chooser("*/*");
        // The folder comes first, then files by name regardless of case. 1500 bytes shows as 1500
        // / 1024 = 1.46 KB, an empty file as "0 B" with no decimals, and 5 bytes as "5.00 B".
        assertEquals(Arrays.asList("Download|1 items|ic_download_modern", "empty.zip|0 B|ic_zip_modern",
                "notes.txt|1.46 KB|ic_file", "README|5.00 B|ic_file"), rows());

        // Tapping notes.txt's row checks it and makes it the adapter's selected file.
        list.getChildAt(2).performClick();
        assertTrue(checked(2));
        assertEquals(notes, adapter.getSelectedFile());
        // A search narrows the list: the rows it rebinds show their own file's check, and clearing it shows all again.
        List<String> all = rows();
        // "E" matches empty.zip, notes.txt and README but not Download, so notes.txt moves from
        // position 2 to 1. The expected checks show the tick follows the file, not the row
        // position.
        adapter.filter("E");
        assertEquals(Arrays.asList("empty.zip|0 B|ic_zip_modern", "notes.txt|1.46 KB|ic_file", "README|5.00 B|ic_file"), rows());
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(checked(0), checked(1), checked(2)));
        adapter.filter("");
        assertEquals(all, rows());

        // Tapping the folder row enters Download: the listener gets its path and the list reloads
        // to its one entry.
        list.getChildAt(0).performClick();
        runUntil(() -> adapter.getItemCount() == 1);
        assertEquals(Arrays.asList(new File(root, "Download").getPath()), entered);
        assertEquals(Arrays.asList("clip.txt|10.00 B|ic_file"), rows());
    }

    private boolean checked(int row) {
        // Uses the child index, which matches the list position here because the unscrolled list
        // has few rows.
        return ((CheckBox) list.getChildAt(row).findViewById(R.id.custom_checkbox)).isChecked();
    }

    @Test
    public void chooserRowsRecycledWhileLoadingKeepTheirOwnCountAndIcon() throws Exception {
        Device.file(root, "old/1", 1);
        Device.file(root, "old/2", 1);
        Device.file(root, "old.txt", 1);
        Device.file(root, "old2.txt", 1);
        FileChooserAdapter adapter = chooser("*/*");
        // A new folder and PDF start a count and a thumbnail; a search rebinds their rows to others before those end.
        Device.file(root, "new/1", 1);
        Files.write(new File(root, "new.pdf").toPath(),
                "%PDF-1.4\n1 0 obj << /Type /Page /MediaBox [0 0 20 10] >> endobj\n".getBytes(StandardCharsets.ISO_8859_1));
        adapter.loadInitialContents();
        adapter.filter("");
        // At this point the new folder is still counting and the PDF still shows the plain file
        // icon.
        assertEquals(Arrays.asList("new|Counting...|ic_folder_modern", "old|2 items|ic_folder_modern",
                "new.pdf|64.00 B|ic_file", "old.txt|1.00 B|ic_file", "old2.txt|1.00 B|ic_file"), rows());
        adapter.filter("old");
        // Filtering to "old" rebinds the first rows to other entries, then the pending count and
        // thumbnail finish. The rows must still show old's figures, not the late results for new.
        Device.run(2000);
        assertEquals(Arrays.asList("old|2 items|ic_folder_modern", "old.txt|1.00 B|ic_file", "old2.txt|1.00 B|ic_file"), rows());
        adapter.filter("new");
        // Filtering back to "new" waits until the PDF row gets its thumbnail; the folder by then
        // shows its count of 1.
        runUntil(() -> rows().get(1).contains("bitmap"));
        assertEquals(Arrays.asList("new|1 items|ic_folder_modern", "new.pdf|64.00 B|bitmap"), rows());
    }

    @Test
    public void chooserShowsFoldersAndFilesOfItsTypeOnly() throws Exception {
        Device.file(root, "Pictures/a.jpg", 10);
        Device.file(root, "Pictures/b.txt", 10);
        Device.file(root, "pic.png", 10);
        Device.file(root, "notes.txt", 10);
        Device.file(root, "odd.xyz", 10);
        Device.file(root, "README", 10);
        chooser("text/");
        // Folders stay listed but count only entries of the type: Pictures holds a.jpg and b.txt
        // yet shows 1 item. The png, the .xyz file and the extension-less README are left out.
        assertEquals(Arrays.asList("Pictures|1 items|ic_image_modern", "notes.txt|10.00 B|ic_file"), rows());
    }
}
