/*
 * Drives the main activity's home screen under Robolectric against a temporary shared storage that
 * fillStorage builds with Device before each test, with fixed StatFs figures and six files of
 * known sizes and times. Each test builds the activity and lets Device.run advance the main looper
 * and background work. It then reads view texts, visibility, toasts, started intents and the
 * fragment in fragment_container. The helpers start, click and pull each run the device clock
 * after acting, so posted work lands before the assertions. Tests that need the SD card add the
 * ExternalVolumes shadow and call insertCard before building the activity that must see the card.
 */
package com.prirorio.xfiles;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.prirorio.xfiles.Utils.FileMetadataEntity;
import com.prirorio.xfiles.adapters.FileMetadataAdapterMainActivity;
import com.prirorio.xfiles.fragments.AppCategoryFragment;
import com.prirorio.xfiles.fragments.FileCategoriesFragment;
import com.prirorio.xfiles.fragments.InternalStorageFragment;
import com.prirorio.xfiles.fragments.SDCardFragment;
import com.prirorio.xfiles.fragments.SearchFragment;
import com.prirorio.xfiles.fragments.SecureFolderFragment;
import com.prirorio.xfiles.fragments.SettingsFragment;
import com.prirorio.xfiles.fragments.UsbFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * TemporaryFolder gives each test a new folder and deletes it afterwards, so files and figures
     * never carry from one test to the next.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * The shared storage folder; tests add files under it and build expected paths from it.
     */
    private File root;

    @Before
    public void fillStorage() throws Exception {
        root = temp.newFolder("storage");
        // useStorage registers StatFs figures read from the real disk; the next call replaces them
        // for this folder.
        Device.useStorage(root);
        // A 4 000 KiB device, three quarters used, so figures do not depend on the machine's disk.
        ShadowStatFs.registerStats(root, 1000, 250, 250);
        // Sizes are round shares of the 4,096,000-byte device: 409,600 is 10%, 819,200 is 20% and
        // 204,800 is 5%, which the category bars test expects. a.jpg and B.JPG get an old time and
        // clip.mp4 is 100 seconds newer; the files without a set time keep the current time.
        Device.file(root, "DCIM/a.jpg", 409_600).setLastModified(1_000_000_000_000L);
        Device.file(root, "Movies/clip.mp4", 819_200).setLastModified(1_000_000_100_000L);
        // B.JPG is empty and upper-case, yet the image tile counts "2 Files" at 0.39 MB. So the
        // extension matches without regard to case, and the hidden jpg is not counted: with it the
        // total would be 414,600 bytes, which shows as 0.40 MB.
        Device.file(root, "DCIM/B.JPG", 0).setLastModified(1_000_000_000_000L);
        Device.file(root, "Documents/paper.pdf", 204_800);
        Device.file(root, "Download/app.apk", 100);
        // A file under a dot folder; the expected counts, the strip and the browser listing all
        // leave it out.
        Device.file(root, ".thumbs/hidden.jpg", 5_000);
    }

    /**
     * setup takes the activity through create, start, resume and visible; the 3000 ms of device
     * clock then give the storage scan time to post its results.
     */
    private static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.run(3000);
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * True only when the main layout is visible and the fragment container is gone; the tiles test
     * expects it false while a screen is open and true again after back.
     */
    private static boolean homeShown(MainActivity activity) {
        return activity.findViewById(R.id.linearLayoutMain).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.fragment_container).getVisibility() == View.GONE;
    }

    /**
     * The 500 ms run lets a fragment transaction or toast posted by the click complete before the
     * caller asserts.
     */
    private static void click(MainActivity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        Device.run(500);
    }

    /**
     * 1000 blocks with 600 free leaves 400 used, the 40% that the SD card ring shows.
     */
    private File insertCard() throws Exception {
        File card = temp.newFolder("card");
        Device.useCard(card);
        ShadowStatFs.registerStats(card, 1000, 600, 600);
        return card;
    }

    @Test
    @Config(shadows = ExternalVolumes.class)
    public void storageRingsShowInternalStorageAndTheSdCardWhenThereIsOne() throws Exception {
        MainActivity activity = start();
        // 750 used blocks × 4096 bytes = 3,072,000 bytes ÷ 1,048,576 = 2.93 MB; the total of
        // 4,096,000 bytes is 3.91 MB; 750 of 1000 gives 75%.
        assertEquals("2.93 MB / 3.91 MB", text(activity, R.id.tvInternalStorageUsage));
        assertEquals("75%", text(activity, R.id.tvPercentage));
        assertEquals(75f, ((CircularProgressBar) activity.findViewById(R.id.cpbInternalStorage)).getProgress(), 0.01);
        // No second volume exists yet, so the SD card tile stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.externalStorage).getVisibility());

        File card = insertCard();
        // A new activity is built, so the card registered after the first start is read while this
        // one starts.
        activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.externalStorage).getVisibility());
        assertEquals(card.getAbsolutePath(), text(activity, R.id.tvExternalStoragePath));
        assertEquals("40%", text(activity, R.id.tvPercentageSDCard));
    }

    /**
     * Builds a UsbDevice through its non-public constructor by reflection; the serial reader
     * interface is loaded by name and backed by a proxy whose every method returns null.
     */
    private static UsbDevice usbDevice() throws Exception {
        Class<?> reader = Class.forName("android.hardware.usb.IUsbSerialReader");
        Object serial = Proxy.newProxyInstance(reader.getClassLoader(), new Class<?>[]{reader}, (p, m, a) -> null);
        return ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"), ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, 2), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "Maker"),
                ClassParameter.from(String.class, "Stick"), ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]), ClassParameter.from(reader, serial),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
    }

    /**
     * Adds a storage volume to the StorageManager shadow, with its id, path and description taken
     * from the folder, in the given mount state and removable or not.
     */
    private static void addVolume(MainActivity activity, File dir, String state, boolean removable) {
        shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                dir.getName(), dir, dir.getName(), Process.myUserHandle(), state).setIsRemovable(removable).build());
    }

    @Test
    public void usbTileFollowsAttachAndDetachAndOpensTheDrive() throws Exception {
        MainActivity activity = start();
        int[] tiles = {R.id.usbStorage, R.id.usbStorage1, R.id.usbStorage2, R.id.usbStorage3, R.id.usbStorage4};
        for (int tile : tiles) {
            assertEquals(View.GONE, activity.findViewById(tile).getVisibility());
        }
        // Tapping the hidden tile while no drive is present still answers with a toast.
        activity.findViewById(R.id.usbStorage).performClick();
        assertEquals("No USB storage detected.", ShadowToast.getTextOfLatestToast());

        File drive = temp.newFolder("usb");
        // 900 of 1000 blocks free leaves 100 used, the 10% on the USB tile.
        ShadowStatFs.registerStats(drive, 1000, 900, 900);
        addVolume(activity, drive, Environment.MEDIA_MOUNTED, true);
        // Neither a fixed volume nor an unmounted drive gets a tile.
        addVolume(activity, temp.newFolder("fixed"), Environment.MEDIA_MOUNTED, false);
        addVolume(activity, temp.newFolder("ejected"), Environment.MEDIA_UNMOUNTED, true);
        // The device is listed in UsbManager before the attach broadcast goes out; the 2000 ms run
        // then gives the home screen time to react.
        UsbDevice device = usbDevice();
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        Device.run(2000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.usbStorage).getVisibility());
        // Only the mounted removable volume gets a tile, so the fixed and the ejected folders
        // leave the second tile hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.usbStorage1).getVisibility());
        assertEquals(drive.getAbsolutePath(), text(activity, R.id.tvUSBStoragePath));
        assertEquals("10%", text(activity, R.id.tvPercentageUSB));

        click(activity, R.id.usbStorage);
        assertTrue(shown(activity) instanceof UsbFragment);
        // The browser opens at the drive's own path.
        assertEquals(drive.getAbsolutePath(), ((UsbFragment) shown(activity)).getCurrentDirectory());
        activity.getOnBackPressedDispatcher().onBackPressed();
        Device.run(500);
        assertTrue(homeShown(activity));

        // Removal mirrors the attach: the device leaves UsbManager first, then the detach
        // broadcast is sent.
        shadowOf(activity.getSystemService(UsbManager.class)).removeUsbDevice(device);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        Device.run(2000);
        assertEquals(View.GONE, activity.findViewById(R.id.usbStorage).getVisibility());
    }

    @Test
    public void categoryTilesCountTheScanCacheItAndDrawBars() throws Exception {
        MainActivity activity = start();
        // Byte totals shown in MB of 1,048,576 bytes: 409,600 → 0.39, 819,200 → 0.78, 204,800 →
        // 0.195 → 0.20.
        assertEquals("2 Files", text(activity, R.id.tvNoOfImages));
        assertEquals("0.39 MB", text(activity, R.id.tvSizeOfImages));
        assertEquals("1 Files", text(activity, R.id.tvNoOfVideos));
        assertEquals("0.78 MB", text(activity, R.id.tvSizeOfVideos));
        assertEquals("1 Files", text(activity, R.id.tvNoOfApps));
        assertEquals("1 Files", text(activity, R.id.tvNoOfDocuments));
        assertEquals("0.20 MB", text(activity, R.id.tvSizeOfDocuments));
        // The scan stores its figures in the CategoryCounts preferences; imageSize holds the byte
        // total, not the MB text.
        SharedPreferences cache = activity.getSharedPreferences("CategoryCounts", Context.MODE_PRIVATE);
        assertEquals(2, cache.getInt("imageCount", 0));
        assertEquals(409_600, cache.getLong("imageSize", 0));

        // Next start: the cached figures show at once, and the bars are drawn though nothing changed.
        activity.finish();
        // Only create runs here, before start, so these texts can only have come from the cache.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals("2 Files", text(next.get(), R.id.tvNoOfImages));
        assertEquals("0.78 MB", text(next.get(), R.id.tvSizeOfVideos));
        next.start().resume().visible();
        Device.run(3000);
        // Each bar is its category's share of the 4,096,000-byte device: 10%, 20% and 5%.
        assertBar(next.get(), R.id.imageProgressBar, 10);
        assertBar(next.get(), R.id.videoProgressBar, 20);
        assertBar(next.get(), R.id.documentsProgressBar, 5);
    }

    /**
     * The bar's width must be parent width × percent / 100 within one pixel; the parent check
     * makes sure layout has run, so a zero-width parent cannot pass. For example, a 1000 px parent
     * gives a 100 px image bar.
     */
    private static void assertBar(MainActivity activity, int id, int percent) {
        View bar = activity.findViewById(id);
        int parent = ((View) bar.getParent()).getWidth();
        assertTrue(parent > 0);
        assertEquals(parent * percent / 100, bar.getLayoutParams().width, 1);
    }

    @Test
    public void recentStripShowsNewestMediaFirstAndOpensPictures() throws Exception {
        // Twenty-two pictures one second apart, so p21 is the newest picture; clip.mp4 is then
        // moved past all of them so it leads.
        for (int i = 0; i < 22; i++) {
            Device.file(root, "Pictures/p" + i + ".png", 10).setLastModified(1_100_000_000_000L + i * 1000L);
        }
        new File(root, "Movies/clip.mp4").setLastModified(1_200_000_000_000L);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The strip holds 20 items: clip.mp4, then p21 down to p3. p0 to p2, a.jpg and B.JPG fall
        // off the end. The pdf, apk and hidden jpg carry the current time yet do not lead, so only
        // visible media are listed.
        assertEquals("20 new files found", snackbar(activity));
        RecyclerView strip = activity.findViewById(R.id.recyclerView);
        assertEquals(20, strip.getAdapter().getItemCount());
        assertEquals("clip.mp4", name(strip, 0));
        assertEquals("p21.png", name(strip, 1));
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping a picture starts ImageViewerActivity with the file's absolute path in the
        // current_position extra.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(new File(root, "Pictures/p21.png").getAbsolutePath(), viewer.getStringExtra("current_position"));
        assertEquals("p3.png", name(strip, 19));
        // A hidden file in the strip's list hides the recycled cell, which held another file's name and tap.
        FileMetadataEntity hidden = new FileMetadataEntity();
        hidden.setFileName(".p22.png");
        hidden.setPath(new File(root, "Pictures/.p22.png").getPath());
        ((FileMetadataAdapterMainActivity) strip.getAdapter()).updateList(Collections.singletonList(hidden));
        // Lets the adapter's update be bound before the cell is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, strip.findViewHolderForAdapterPosition(0).itemView.getVisibility());

        activity.finish();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second start finds no file newer than the first, so no snackbar appears.
        assertNull(snackbar(activity));
    }

    private static String name(RecyclerView strip, int position) {
        // findViewHolderForAdapterPosition only returns a laid-out holder, so the list is scrolled
        // to the position and the looper idled first.
        strip.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View item = strip.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) item.findViewById(R.id.file_name)).getText().toString();
    }

    /** Runs the start for three seconds and returns the snackbar's text if one showed. */
    private static String snackbar(MainActivity activity) throws Exception {
        // Polls in 100 ms steps, up to 3000 ms in all, and returns at the first snackbar text
        // found.
        for (int i = 0; i < 30; i++) {
            Device.run(100);
            TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return null;
    }

    @Test
    public void floatingMenuTogglesAndOpensEachScreenOnce() throws Exception {
        MainActivity activity = start();
        int[] small = {R.id.fabSetting, R.id.fabSearch, R.id.fabShare, R.id.fabRateUs};
        // The large button toggles the four small ones: the first click shows them, the second
        // hides them.
        click(activity, R.id.fabAdd);
        for (int id : small) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        click(activity, R.id.fabAdd);
        for (int id : small) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }

        click(activity, R.id.fabShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text ends with the app's store id, carried inside the chooser's EXTRA_INTENT.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("id=com.prirorio.xfiles"));
        click(activity, R.id.fabRateUs);
        assertEquals("market://details?id=com.prirorio.xfiles",
                shadowOf(activity).getNextStartedActivity().getDataString());

        click(activity, R.id.fabSetting);
        assertTrue(shown(activity) instanceof SettingsFragment);
        // A second tap on an open screen only shows a toast and opens nothing new.
        click(activity, R.id.fabSetting);
        assertEquals("Settings already opened", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.fabSearch);
        assertTrue(shown(activity) instanceof SearchFragment);
        // After settings and then search, the back stack holds one entry.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        click(activity, R.id.fabSearch);
        assertEquals("Search already opened", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = ExternalVolumes.class)
    public void tilesOpenTheirScreensAndBackReturnsHome() throws Exception {
        insertCard();
        MainActivity activity = start();
        // Each row pairs a tile or menu item id with the fragment class it must show.
        Object[][] tiles = {
                {R.id.internalStorage, InternalStorageFragment.class}, {R.id.externalStorage, SDCardFragment.class},
                {R.id.tvImagesLayout, FileCategoriesFragment.class}, {R.id.tvAppsLayout, AppCategoryFragment.class},
                {R.id.secureFolder, SecureFolderFragment.class}, {R.id.settingsIcon, SettingsFragment.class},
                {R.id.menu_settings, SettingsFragment.class}, {R.id.menu_search, SearchFragment.class}};
        for (Object[] tile : tiles) {
            int id = (int) tile[0];
            // The two menu items live in the fileOpsMenu popup; the test calls the popup's item
            // listener with the item found by id.
            if (id == R.id.menu_settings || id == R.id.menu_search) {
                click(activity, R.id.fileOpsMenu);
                PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
                Device.run(500);
            } else {
                click(activity, id);
            }
            assertTrue(tile[1] + " shown", ((Class<?>) tile[1]).isInstance(shown(activity)));
            assertFalse(homeShown(activity));
            activity.getOnBackPressedDispatcher().onBackPressed();
            Device.run(500);
            assertTrue(tile[1] + " back", homeShown(activity));
        }
        // A back press on the home screen itself finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Ends a pull on the home screen: the widget hands it to its refresh listener. */
    private static void pull(MainActivity activity) throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.main);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        Device.run(500);
    }

    @Test
    public void pullToRefreshRecreatesHomeOrRefreshesTheBrowser() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Device.run(3000);
        MainActivity first = controller.get();
        click(first, R.id.internalStorage);
        Fragment browser = shown(first);
        Device.file(root, "new.txt", 10);
        pull(first);
        // With a browser open, a pull keeps the same fragment instance and reloads its folder.
        assertSame(browser, shown(first));
        // The browser reads its folder again: four folders and the new file.
        RecyclerView list = browser.getView().findViewById(R.id.recyclerView);
        // Polls up to 50 × 100 ms of device clock for the reloaded listing.
        for (int i = 0; i < 50 && list.getAdapter().getItemCount() < 5; i++) {
            Device.run(100);
        }
        // Five items: DCIM, Movies, Documents, Download and new.txt; .thumbs is hidden and not
        // counted.
        assertEquals(5, list.getAdapter().getItemCount());
        assertFalse(first.isDestroyed());

        first.getOnBackPressedDispatcher().onBackPressed();
        Device.run(500);
        // On the home screen a pull destroys this activity instead.
        pull(first);
        assertTrue(first.isDestroyed());
    }

    @Test
    public void themePreferencePicksTheStyle() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Device.context()).edit()
                .putString("theme_preference", "blue").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // The stored value "blue" picks the Blue theme during create.
        assertEquals(R.style.Theme_XFiles_Blue, themeOf(activity));
        // The last value, "Blue", gets the base theme, so the match is case-sensitive.
        String[] values = {"green", "orange", "purple", "deepPurple", "pink", "red", "teal", "amber", "lime", "Blue"};
        int[] styles = {R.style.Theme_XFiles_Green, R.style.Theme_XFiles_Orange, R.style.Theme_XFiles_Purple,
                R.style.Theme_XFiles_DeepPurple, R.style.Theme_XFiles_Pink, R.style.Theme_XFiles_Red,
                R.style.Theme_XFiles_Teal, R.style.Theme_XFiles_Amber, R.style.Theme_XFiles_Lime,
                R.style.Base_Theme_XFiles};
        for (int i = 0; i < values.length; i++) {
            activity.applySelectedTheme(values[i]);
            assertEquals(values[i], styles[i], themeOf(activity));
        }
    }

    private static int themeOf(MainActivity activity) {
        // getThemeResId is called by reflection to read the theme the activity applied.
        return ReflectionHelpers.callInstanceMethod(activity, "getThemeResId");
    }

    @Test
    public void ratingPromptFailureIsOnlyLogged() throws Exception {
        // The start logs an error under the Review tag, yet the home screen still shows.
        MainActivity activity = start();
        assertTrue(homeShown(activity));
        assertTrue(ShadowLog.getLogsForTag("Review").stream().anyMatch(log -> log.type == android.util.Log.ERROR));
    }
}
