/*
 * Robolectric tests that fill a temporary folder with files, hand it to Device.useStorage, start
 * MainActivity, then click home-screen tiles and check the rows the shown fragment's RecyclerView
 * lists. After each click, query or back press the tests call Device.run before reading anything.
 * open clicks a tile and returns the view of the fragment in fragment_container, back returns to
 * the home screen, and rows lays the list out so its rows exist before reading them. Several tests
 * open a screen, change the files or the package list, then open it again, so the order of the
 * steps carries the check.
 */
package com.prirorio.xfiles;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's category tiles, search and APKs screens, on a storage filled here. */
@RunWith(RobolectricTestRunner.class)
public class CategoryScreensTest {
    /**
     * Holds the storage that the screens scan; the fixture files are created here before the
     * activity starts.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Kept apart from the storage root so the APK files of the fake installed packages are not
     * found by the storage scans.
     */
    @Rule
    public TemporaryFolder apps = new TemporaryFolder();
    private File root;
    private MainActivity activity;

    @Before
    public void fillStorage() throws Exception {
        root = temp.getRoot();
        Device.useStorage(root);
        Device.file(root, "DCIM/a.jpg", 1000);
        Device.file(root, "DCIM/Deep/x/y/B.PNG", 3000);
        // Under a dot-folder, so the image tile must leave it out even though its extension
        // matches.
        Device.file(root, "DCIM/.thumbs/t.jpg", 3000);
        // The extension only starts with jpg, so it must not count as an image.
        Device.file(root, "DCIM/c.jpgx", 3000);
        Device.file(root, "Movies/movie.mp4", 3000);
        Device.file(root, "Download/app.apk", 2000);
        Device.file(root, "Documents/paper.pdf", 500);
        Device.file(root, "Documents/notes.txt", 500);
        // setup() takes the activity through create, start and resume before any tile is clicked.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.run(2000);
    }

    /** The texts of one view in each row the list shows, top to bottom. */
    private static List<String> rows(View screen, int id) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // A RecyclerView only creates child views for rows it lays out, so the list is measured
        // and laid out at 1080 by 5000 pixels, tall enough for the twenty rows the largest test
        // expects.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> texts = new ArrayList<>();
        // Children are read in layout order, which is top to bottom for a single column.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static List<String> names(View screen) {
        return rows(screen, R.id.file_name);
    }

    private View open(int button) throws Exception {
        activity.findViewById(button).performClick();
        Device.run(2000);
        return shown().getView();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void back() throws Exception {
        activity.getOnBackPressedDispatcher().onBackPressed();
        Device.run(1000);
    }

    @Test
    public void categoryTilesListTheirKindFromTheWholeStorage() throws Exception {
        // Any depth, any case; hidden folders and look-alike extensions stay out.
        assertEquals(Arrays.asList("a.jpg", "B.PNG"), names(open(R.id.tvImagesLayout)));
        // Returns to the home screen so the next tile's button is there to click.
        back();
        assertEquals(Arrays.asList("movie.mp4"), names(open(R.id.tvVideosLayout)));
        back();
        // notes.txt sits in Documents too but is not expected here.
        assertEquals(Arrays.asList("paper.pdf"), names(open(R.id.tvDocumentsLayout)));
    }

    @Test
    public void categoryWhoseFilesAreGoneShowsAndCachesNoneAndHidesTheSpinner() throws Exception {
        assertEquals(Arrays.asList("movie.mp4"), names(open(R.id.tvVideosLayout)));
        back();
        // The file goes between two visits, so the second scan finds no videos at all.
        new File(root, "Movies/movie.mp4").delete();
        View screen = open(R.id.tvVideosLayout);
        assertEquals(Collections.emptyList(), names(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        // The finished scan stores its result in the FileCache preferences under the category
        // name, here an empty JSON-style list.
        assertEquals("[]", activity.getSharedPreferences("FileCache", 0).getString("Videos", null));
    }

    @Test
    public void recentListsTheTwentyNewest() throws Exception {
        // A timestamp of 1000 ms puts a.jpg far behind every other file, so it falls outside the
        // newest.
        new File(root, "DCIM/a.jpg").setLastModified(1000);
        // 4 fixture files plus the 16 zips made below give exactly 20; a.jpg, c.jpgx and notes.txt
        // are not expected.
        List<String> expected = new ArrayList<>(Arrays.asList("app.apk", "B.PNG", "movie.mp4", "paper.pdf"));
        for (int i = 10; i < 26; i++) {
            Device.file(root, "Download/r" + i + ".zip", 10);
            expected.add("r" + i + ".zip");
        }
        // The screen shows the chosen twenty by name ignoring case, so app.apk comes before B.PNG,
        // and r10 to r25 all have two digits so text order matches number order.
        expected.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(expected, names(open(R.id.tvRecentLayout)));
    }

    @Test
    public void nextVisitShowsTheCacheFirstAndTheScanRefreshesIt() throws Exception {
        open(R.id.tvImagesLayout);
        back();
        new File(root, "DCIM/a.jpg").delete();
        Device.file(root, "Pictures/new.gif", 10);
        List<List<String>> first = new ArrayList<>();
        // Registered before the second visit and not recursive, so it sees the category fragment
        // the activity shows.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f,
                                                      @NonNull View v, Bundle state) {
                        // Reads the rows as soon as the view exists, which is what the screen
                        // shows before its new scan replaces the list.
                        first.add(names(v));
                    }
                }, false);
        View screen = open(R.id.tvImagesLayout);
        // The first rows still include the deleted a.jpg and lack new.gif, so they came from the
        // cache of the first visit.
        assertEquals(Arrays.asList("a.jpg", "B.PNG"), first.get(0));
        assertEquals(Arrays.asList("B.PNG", "new.gif"), names(screen));
    }

    @Test
    public void settingsSortSearchBoxAndGridToggleWork() throws Exception {
        // Sort as chosen on the Settings screen: by extension, descending.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("sort_by", "extension").putString("sort_order", "desc").commit();
        View screen = open(R.id.tvRecentLayout);
        // Extensions compared ignoring case and descending: png, pdf, mp4, jpg, apk. With case
        // kept, "PNG" would sort below "pdf".
        assertEquals(Arrays.asList("B.PNG", "paper.pdf", "movie.mp4", "a.jpg", "app.apk"), names(screen));

        ((SearchView) screen.findViewById(R.id.searchFiles)).setQuery("A", false);
        Device.run(300);
        // Only names containing an a in either case stay, and they keep the extension order; B.PNG
        // and movie.mp4 drop out.
        assertEquals(Arrays.asList("paper.pdf", "a.jpg", "app.apk"), names(screen));

        RecyclerView list = screen.findViewById(R.id.recyclerView);
        screen.findViewById(R.id.gridListView).performClick();
        Device.run(300);
        // The grid toggle swaps in a three-column GridLayoutManager on the same RecyclerView and
        // keeps the filtered rows.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(3, names(screen).size());
        // The choice stays for the next visit.
        back();
        list = open(R.id.tvImagesLayout).findViewById(R.id.recyclerView);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        shown().getView().findViewById(R.id.gridListView).performClick();
        // Checked without Device.run, so the toggle changes the layout manager at once.
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void searchListsMatchingFilesAndFoldersAndOpensThem() throws Exception {
        View screen = open(R.id.searchStorage);
        SearchView box = screen.findViewById(R.id.searchFiles);
        box.setQuery("MOV", false);
        Device.run(1000);
        // Matching ignores case and includes folders, so the Movies folder is listed before
        // movie.mp4.
        assertEquals(Arrays.asList("Movies", "movie.mp4"), names(screen));

        box.setQuery("zzz", false);
        Device.run(1000);
        assertEquals(Collections.emptyList(), names(screen));

        box.setQuery("paper", false);
        Device.run(1000);
        ((RecyclerView) screen.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), started.getComponent().getClassName());
        // The viewer receives the full path of the clicked file in the current_position extra.
        assertEquals(new File(root, "Documents/paper.pdf").getPath(), started.getStringExtra("current_position"));
    }

    /**
     * Registers a fake package whose label, flags and APK size the tab rows are checked against;
     * the APK file is created in the apps folder with the given byte count.
     */
    private void install(String name, String label, int flags, int size) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = Device.file(apps.getRoot(), name + "/base.apk", size).getPath();
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Shows the APKs screen's tab and gives its view. */
    private View tab(int i) throws Exception {
        Fragment screen = shown();
        ((TabLayout) screen.getView().findViewById(R.id.tabs)).getTabAt(i).view.performClick();
        Device.run(2000);
        // Each page is a child fragment of the APKs screen, found by the tag "f" followed by its
        // position.
        return screen.getChildFragmentManager().findFragmentByTag("f" + i).getView();
    }

    /** Each tab's rows, as name and size. */
    private List<List<String>> tabs() throws Exception {
        List<List<String>> lists = new ArrayList<>();
        // Tab 0 lists APK files on the storage, tab 1 user apps and tab 2 system apps, as the
        // assertions below show.
        for (int i = 0; i < 3; i++) {
            View page = tab(i);
            List<String> names = names(page);
            List<String> sizes = rows(page, R.id.size);
            List<String> tab = new ArrayList<>();
            for (int j = 0; j < names.size(); j++) {
                tab.add(names.get(j) + " " + sizes.get(j));
            }
            // Sorted so the comparison does not depend on the order the screen chose.
            Collections.sort(tab);
            lists.add(tab);
        }
        return lists;
    }

    @Test
    public void apksTileShowsApkFilesUserAppsAndSystemAppsFromTheirCaches() throws Exception {
        install("org.example.notes", "Notes", 0, 2048);
        install("org.example.maps", "Maps", 0, 1024);
        // FLAG_SYSTEM is what places Phone in the system tab rather than with the user apps.
        install("org.example.phone", "Phone", ApplicationInfo.FLAG_SYSTEM, 4096);
        // Sorting by extension, as Settings offers, reaches these rows too.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("sort_by", "extension").commit();
        open(R.id.tvAppsLayout);
        List<List<String>> lists = tabs();
        // 2000 bytes / 1024 = 1.953, shown with two decimals as 1.95 KB, while 2048 bytes give
        // 2.00 KB.
        assertEquals(Arrays.asList("app.apk 1.95 KB"), lists.get(0));
        // This app itself is a user app too.
        assertEquals(3, lists.get(1).size());
        assertEquals(Arrays.asList("Maps.apk 1.00 KB", "Notes.apk 2.00 KB"), lists.get(1).subList(0, 2));
        // The app under test has no size fixed here, so only its name is checked.
        assertTrue(lists.get(1).get(2).startsWith("XFiles.apk "));
        assertEquals(Arrays.asList("Phone.apk 4.00 KB"), lists.get(2));

        // The next visit reads the three caches instead of the storage and the package list.
        back();
        // Each source goes away, yet the rows must stay the same, which only the three caches can
        // provide.
        new File(root, "Download/app.apk").delete();
        shadowOf(activity.getPackageManager()).removePackage("org.example.maps");
        shadowOf(activity.getPackageManager()).removePackage("org.example.phone");
        open(R.id.tvAppsLayout);
        assertEquals(lists, tabs());
    }

    @Test
    public void installedAppsAskForThePackageListThemselvesAndLoadOnceGranted() throws Exception {
        install("org.example.notes", "Notes", 0, 2048);
        // With the permission denied, the user-apps page has to ask for it itself.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.QUERY_ALL_PACKAGES);
        open(R.id.tvAppsLayout);
        View page = tab(1);
        assertEquals(Collections.emptyList(), names(page));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.QUERY_ALL_PACKAGES);
        // Reuses the request code from the screen's own request, so the result reaches the handler
        // that asked.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.QUERY_ALL_PACKAGES}, new int[]{PackageManager.PERMISSION_GRANTED});
        Device.run(2000);
        assertTrue(names(page).contains("Notes.apk"));
        // The spinner must hide once the granted load ends.
        assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void leavingTheAppListsBeforeTheirScansEndKeepsTheAppRunning() throws Exception {
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread, since a scan that ends after its screen is gone may
        // fail off the main thread; the old handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        List<View> spinners = new ArrayList<>();
        try {
            // The package list waits for this lock, so the user leaves while both scans run.
            synchronized (ReflectionHelpers.getStaticField(ShadowPackageManager.class, "lock")) {
                open(R.id.tvAppsLayout);
                spinners.add(tab(1).findViewById(R.id.progressBar));
                spinners.add(tab(2).findViewById(R.id.progressBar));
                back();
            }
            // Waits up to 100 rounds of Device.run(100), stopping early once a crash is seen or
            // neither spinner is visible any more.
            for (int i = 0; i < 100 && crashes.isEmpty() && spinners.stream().anyMatch(v -> v.getVisibility() == View.VISIBLE); i++) {
                Device.run(100);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Leaving mid-scan must not throw anywhere.
        assertEquals(Collections.emptyList(), crashes);
    }
}
