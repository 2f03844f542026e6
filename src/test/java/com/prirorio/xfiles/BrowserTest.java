/*
 * Robolectric tests that drive MainActivity's file browser the way a user would, over a temporary
 * folder used as storage. Each test opens a home tile, then taps, long-presses and picks menu
 * items and dialog buttons, and checks the rows shown, the breadcrumb, dialogs, toasts, started
 * intents and the files on disk. The helpers share the activity and browser fragment that open
 * sets, so open must run before any helper that reads rows. Because the app works on background
 * threads, each step is followed by Device.run, or by until, which polls a condition instead of
 * asserting at once.
 */
package com.prirorio.xfiles;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.xfiles.Utils.FileProgressItem;
import com.prirorio.xfiles.fragments.SDCardFragment;
import com.prirorio.xfiles.fragments.UsbFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen matters because names() reads only the rows the RecyclerView has laid out; at
 * 1600dp every folder in these tests fits on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class BrowserTest {
    /**
     * Milliseconds in a day, used to space out file dates in the sort test.
     */
    private static final long DAY = 86_400_000L;
    /**
     * A fixed instant in milliseconds since the epoch, so expected dates can be formatted from it.
     */
    private static final long T0 = 1_600_000_000_000L;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * A fresh folder from the TemporaryFolder rule for each test.
     */
    private File root;
    private MainActivity activity;
    private Fragment browser;

    @Before
    public void fillStorage() throws Exception {
        root = temp.newFolder("storage");
        Device.useStorage(root);
        Device.file(root, "DCIM/Camera/a.jpg", 1000);
        Device.file(root, "DCIM/b.jpg", 2000);
        write(new File(root, "Music/notes.txt"), "old notes");
        // Only this file gets a fixed date, because the tests check its date column and its
        // details text.
        write(new File(root, "notes.txt"), "dear diary").setLastModified(T0);
        write(new File(root, "todo.md"), "- call home");
        Device.file(root, ".hidden", 10);
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the device until the condition holds (the app's background threads take real time). */
    private static void until(BooleanSupplier condition) throws Exception {
        // Gives up after 600 rounds of Device.run(100), and the assertion below then fails with
        // timed out.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Device.run(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(Device.context());
    }

    private void open(int tile) throws Exception {
        // Builds a fresh activity on each call, so a second open within a test rebuilds the screen
        // and rereads the saved preferences.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.run(1000);
        activity.findViewById(tile).performClick();
        Device.run(500);
        browser = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Waits for the first rows, because the listing is filled in the background.
        until(() -> list().getChildCount() > 0);
    }

    private RecyclerView list() {
        return browser.getView().findViewById(R.id.recyclerView);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            names.add(text(list().getChildAt(i), R.id.file_name));
        }
        return names;
    }

    private View row(String name) {
        // A name that is not shown gives index -1, and getChildAt(-1) returns null, so the caller
        // fails on its first use of the row.
        return list().getChildAt(names().indexOf(name));
    }

    private void tap(String name) throws Exception {
        row(name).performClick();
        Device.run(1000);
    }

    /**
     * shown is the full expected list in its order, so each call also checks sorting and that
     * hidden files are left out.
     */
    private void enter(String name, String... shown) throws Exception {
        tap(name);
        until(() -> names().equals(Arrays.asList(shown)));
    }

    private void press(String name) throws Exception {
        // A long press starts selection, after which plain taps add rows to it.
        row(name).performLongClick();
        Device.run(500);
    }

    /** Clicks a view of the browser, or else of the action bar (the home screen has its own menu button). */
    private void click(int id) throws Exception {
        View view = browser.getView().findViewById(id);
        (view != null ? view : activity.findViewById(id)).performClick();
        Device.run(500);
    }

    private void back() throws Exception {
        // Goes through the dispatcher, so every back callback the app registered runs, as it would
        // for the system back key.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Device.run(1000);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String crumb() {
        // Empty at the storage root, then " > DCIM" and " > DCIM > Camera" as folders are entered.
        return text(browser.getView(), R.id.currentDirectoryText);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String message() {
        // Returns an empty string when there is no dialog or the dialog has no message view, so
        // callers can use contains without null checks.
        TextView message = dialog() == null ? null : dialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // A depth-first search that returns the first view of the given type, such as the single
        // EditText of a name dialog.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types into the dialog's field (when given) and presses one of its buttons. */
    private static void answer(String input, int button) throws Exception {
        if (input != null) {
            find(dialog().getWindow().getDecorView(), EditText.class).setText(input);
        }
        ((AlertDialog) dialog()).getButton(button).performClick();
        Device.run(500);
    }

    private static void toast(String text) throws Exception {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void menu(int item) throws Exception {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly through its shadow instead of clicking the
        // displayed menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Device.run(500);
    }

    /** The zip's entries by name (sorted: a folder's children come in the file system's order). */
    private static Map<String, String> unzip(File zip) throws Exception {
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // TreeMap sorts the names, and folder entries end in a slash, so each folder's
                // entry comes right before its contents.
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    public void browsesFoldersWithBreadcrumbAndBackClimbsThenGoesHome() throws Exception {
        // The root lists folders first, then files; .hidden stays out while show_hidden_files is
        // off.
        open(R.id.internalStorage);
        assertEquals(Arrays.asList("DCIM", "Music", "notes.txt", "todo.md"), names());
        assertEquals("", crumb());
        // The item count appears later than the row itself, so it is polled; DCIM holds Camera and
        // b.jpg.
        until(() -> text(row("DCIM"), R.id.size).equals("2 items"));
        // The text dear diary is 10 bytes long.
        assertEquals("10.00 B", text(row("notes.txt"), R.id.size));
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date(T0)),
                text(row("notes.txt"), R.id.modification_date));

        enter("DCIM", "Camera", "b.jpg");
        assertEquals(" > DCIM", crumb());
        enter("Camera", "a.jpg");
        assertEquals(" > DCIM > Camera", crumb());
        // Each back climbs one level and refills the list; a third back at the root leaves the
        // browser and empties the fragment container.
        back();
        until(() -> names().equals(Arrays.asList("Camera", "b.jpg")));
        assertEquals(" > DCIM", crumb());
        back();
        until(() -> names().contains("todo.md"));
        assertEquals("", crumb());
        back();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    @Config(shadows = ExternalVolumes.class)
    public void sdCardBrowsesFromTheCardRoot() throws Exception {
        File card = temp.newFolder("card");
        Device.useCard(card);
        Device.file(card, "DCIM/Camera/c.jpg", 100);
        // The external-storage tile must open an SDCardFragment whose root is the card.
        open(R.id.externalStorage);
        assertTrue(browser instanceof SDCardFragment);
        enter("DCIM", "Camera");
        enter("Camera", "c.jpg");
        assertEquals(" > DCIM > Camera", crumb());
        // A file on the card is shared through the app's provider too.
        press("c.jpg");
        click(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("com.prirorio.xfiles.fileprovider", uri.getAuthority());
        // Reading through the content resolver shows that the URI reaches all 100 bytes of c.jpg.
        assertEquals(100, activity.getContentResolver().openInputStream(uri).readAllBytes().length);
        // Three backs: from Camera to DCIM, from DCIM to the card root, then out to the home
        // screen.
        back();
        back();
        back();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void usbDriveBrowsesFromItsRoot() throws Exception {
        File drive = temp.newFolder("usb");
        Device.registerStats(drive);
        Device.file(drive, "Backup/old.txt", 100);
        Context context = Device.context();
        // Before the USB tile is opened, the drive is registered both as a removable, mounted
        // storage volume and as an attached USB device.
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("usb",
                drive, "USB drive", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(new UsbDevice.Builder("/dev/bus/usb/1",
                1, 2, 0, 0, 0, "Maker", "Stick", "1.0", new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                }), true);
        open(R.id.usbStorage);
        assertTrue(browser instanceof UsbFragment);
        enter("Backup", "old.txt");
        assertEquals(" > Backup", crumb());
        // Two backs: from Backup to the drive root, then out to the home screen.
        back();
        back();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void gridToggleIsRememberedAndItsSpanFollowsTheGridSize() throws Exception {
        open(R.id.internalStorage);
        // Each size has its own cell layout, told apart by the icon's width.
        for (String[] size : new String[][] {{"2", "120"}, {"3", "88"}, {"4", "64"}, {"5", "48"}}) {
            // Each pair holds a grid_size_preference value and the width in dp expected for the
            // cell's icon; the preference is set before the toggle turns the grid on, and the
            // toggle picks it up each time.
            settings().edit().putString("grid_size_preference", size[0]).commit();
            click(R.id.gridListView);
            assertEquals(Integer.parseInt(size[0]), ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
            View icon = (View) row("DCIM").findViewById(R.id.fileIcon).getParent();
            // Dividing pixels by the display density gives dp, and rounding absorbs rounding
            // errors in the conversion.
            assertEquals(Integer.parseInt(size[1]), Math.round(icon.getLayoutParams().width
                    / activity.getResources().getDisplayMetrics().density));
            click(R.id.gridListView);
            assertFalse(list().getLayoutManager() instanceof GridLayoutManager);
        }
        // The grid is left on so the choice is saved: isGridLayout is true in MyPreferences, and
        // the reopened browser comes back as a 5-column grid, the last size set.
        click(R.id.gridListView);
        assertTrue(Device.context().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
                .getBoolean("isGridLayout", false));
        open(R.id.internalStorage);
        assertEquals(5, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
    }

    @Test
    public void sortMenuSortsEachWayAndIsRemembered() throws Exception {
        File sort = new File(root, "Sort");
        // Sizes and dates are spread so each sort gives a distinct order: by size bravo 100, delta
        // 200, alpha 300, charlie 400; by date delta T0, bravo T0 plus 1 day, charlie plus 2,
        // alpha plus 3.
        write(new File(sort, "alpha.md"), "a".repeat(300)).setLastModified(T0 + 3 * DAY);
        write(new File(sort, "bravo.txt"), "b".repeat(100)).setLastModified(T0 + DAY);
        write(new File(sort, "charlie.csv"), "c".repeat(400)).setLastModified(T0 + 2 * DAY);
        write(new File(sort, "delta.jpg"), "d".repeat(200)).setLastModified(T0);
        new File(sort, "Zed").mkdir();
        open(R.id.internalStorage);
        // In the default order, folders come first.
        enter("Sort", "Zed", "alpha.md", "bravo.txt", "charlie.csv", "delta.jpg");
        // Zed sorts after delta by name, so names are compared ignoring case; by type the folder
        // comes first ascending and last descending.
        Object[][] orders = {
                {R.id.sort_by_name_asc, "alpha.md bravo.txt charlie.csv delta.jpg Zed"},
                {R.id.sort_by_name_desc, "Zed delta.jpg charlie.csv bravo.txt alpha.md"},
                {R.id.sort_by_size_asc, "bravo.txt delta.jpg alpha.md charlie.csv"},
                {R.id.sort_by_size_desc, "charlie.csv alpha.md delta.jpg bravo.txt"},
                {R.id.sort_by_date_asc, "delta.jpg bravo.txt charlie.csv alpha.md"},
                {R.id.sort_by_date_desc, "alpha.md charlie.csv bravo.txt delta.jpg"},
                {R.id.sort_by_extension_asc, "charlie.csv delta.jpg alpha.md bravo.txt"},
                {R.id.sort_by_extension_desc, "bravo.txt alpha.md delta.jpg charlie.csv"},
                {R.id.sort_by_type_asc, "Zed alpha.md bravo.txt charlie.csv delta.jpg"},
                {R.id.sort_by_type_desc, "alpha.md bravo.txt charlie.csv delta.jpg Zed"}};
        for (Object[] order : orders) {
            click(R.id.sortMenu);
            menu((Integer) order[0]);
            List<String> shown = names();
            // The folder's own size and date depend on the file system, so those orders leave it out.
            if (!order[1].toString().contains("Zed")) {
                shown.remove("Zed");
            }
            assertEquals(order[1], String.join(" ", shown));
        }
        click(R.id.sortMenu);
        // The reopened browser lists Sort in name-descending order, so the sort choice outlives
        // the activity.
        menu(R.id.sort_by_name_desc);
        open(R.id.internalStorage);
        enter("Sort", "Zed", "delta.jpg", "charlie.csv", "bravo.txt", "alpha.md");
    }

    @Test
    public void searchFiltersByNameAndHiddenFilesShowOnlyWhenAskedFor() throws Exception {
        open(R.id.internalStorage);
        SearchView search = browser.getView().findViewById(R.id.searchFiles);
        // Upper-case NOTE still finds notes.txt. Music/notes.txt is not listed, so the filter
        // covers only the current folder.
        search.setQuery("NOTE", false);
        Device.run(500);
        assertEquals(Arrays.asList("notes.txt"), names());
        search.setQuery("", false);
        Device.run(500);
        assertEquals(Arrays.asList("DCIM", "Music", "notes.txt", "todo.md"), names());
        // The list shows .hidden only after the root is reloaded by entering Music and going back;
        // .hidden then sorts before notes.txt.
        settings().edit().putBoolean("show_hidden_files", true).commit();
        enter("Music", "notes.txt");
        back();
        until(() -> names().equals(Arrays.asList("DCIM", "Music", ".hidden", "notes.txt", "todo.md")));
    }

    @Test
    public void actionBarSelectsShowsDetailsAndCancels() throws Exception {
        open(R.id.internalStorage);
        press("notes.txt");
        TextView count = browser.getView().findViewById(R.id.noOfFilesText);
        // After the long press one item is selected; tapping DCIM adds a second.
        assertEquals("1", count.getText().toString());
        tap("DCIM");
        assertEquals("2", count.getText().toString());
        click(R.id.action_show_details);
        // Folder details are gathered in the background, so the dialog is polled until DCIM's part
        // appears.
        until(() -> dialog().isShowing() && message().contains("DCIM"));
        String modified = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(T0));
        // DCIM's total of 2.9 KB is 1000 plus 2000 bytes: 3000 / 1024 = 2.93.
        assertTrue(message().startsWith("Name: notes.txt\nPath: " + new File(root, "notes.txt") + "\nSize: 10 B\n"
                + "Created: " + modified + "\nModified: " + modified + "\nAccessed: " + modified
                + "\nType: TXT file\nIs Directory: No\n\nName: DCIM\nPath: " + new File(root, "DCIM")
                + "\nSubdirectories: 1\nFiles: 2\nTotal Size: 2.9 KB\n"));
        assertTrue(message().endsWith("Type: Folder\nIs Directory: Yes\n\n"));
        answer(null, AlertDialog.BUTTON_POSITIVE);

        // Select all takes the four visible rows; the hidden file is not counted.
        click(R.id.action_select_All);
        assertEquals("4", count.getText().toString());
        // Cancelling ends selection mode: the counter and every checkbox are hidden, and a tap
        // enters a folder again.
        click(R.id.snackbar_cancel);
        assertEquals(View.GONE, count.getVisibility());
        assertEquals(View.GONE, row("DCIM").findViewById(R.id.custom_checkbox).getVisibility());
        enter("DCIM", "Camera", "b.jpg");
    }

    @Test
    public void copyPastesIntoAnotherFolderAndAsksBeforeReplacing() throws Exception {
        write(new File(root, "Music/copy_todo.md"), "my own copy");
        open(R.id.internalStorage);
        press("notes.txt");
        tap("todo.md");
        click(R.id.action_copy);
        // The bar's own text (the Snackbar's built-in message view has the same id).
        View bar = (View) activity.findViewById(R.id.tvPath).getParent();
        assertEquals("2 file(s) copied to clipboard", text(bar, R.id.snackbar_text));
        enter("Music", "copy_todo.md", "notes.txt");
        // The bar follows the browser and shows where a paste will go.
        assertEquals("Files will be copied to: " + new File(root, "Music"), text(bar, R.id.tvPath));
        click(R.id.action_paste);
        // Only notes.txt already exists in Music, so only one replace question appears; the
        // positive answer overwrites it.
        until(() -> dialog() != null && message().contains("already exists"));
        assertEquals("The file 'notes.txt' already exists. Do you want to replace it?", message());
        answer(null, AlertDialog.BUTTON_POSITIVE);
        toast("All files moved/copied successfully");
        assertEquals("dear diary", read(new File(root, "Music/notes.txt")));
        assertEquals("- call home", read(new File(root, "Music/todo.md")));
        // A copy leaves the source in place.
        assertEquals("dear diary", read(new File(root, "notes.txt")));
        // The progress dialog showed each file's status and percent.
        ListView rows = dialog().findViewById(R.id.fileProgressList);
        for (int i = 0; i < 2; i++) {
            View item = rows.getAdapter().getView(i, null, rows);
            assertEquals("Completed", text(item, R.id.tvFileStatus));
            assertEquals("100%", text(item, R.id.tvProgressPercent));
        }
        until(() -> names().equals(Arrays.asList("copy_todo.md", "notes.txt", "todo.md")));
        assertEquals("my own copy", read(new File(root, "Music/copy_todo.md")));

        // Back on the replace question skips that file; an empty file is copied like any other.
        write(new File(root, "notes.txt"), "new diary");
        write(new File(root, "blank.txt"), "");
        back();
        until(() -> names().contains("blank.txt"));
        press("notes.txt");
        tap("blank.txt");
        click(R.id.action_copy);
        enter("Music", "copy_todo.md", "notes.txt", "todo.md");
        // Cleared because the expected toast has the same text as the first paste's, which would
        // otherwise satisfy toast() at once.
        ShadowToast.reset();
        click(R.id.action_paste);
        until(() -> dialog() != null && message().contains("already exists"));
        // Dismissing with back keeps dear diary in Music's notes.txt instead of the new diary from
        // the root.
        dialog().onBackPressed();
        toast("All files moved/copied successfully");
        assertEquals("dear diary", read(new File(root, "Music/notes.txt")));
        assertEquals("", read(new File(root, "Music/blank.txt")));
    }

    @Test
    public void popupMenuMovesAFolderAndFiles() throws Exception {
        // With use_popup_menu on, file actions are picked from a popup menu, and here selection
        // starts from its Select item.
        settings().edit().putBoolean("use_popup_menu", true).commit();
        write(new File(root, "Music/todo.md"), "older todo");
        // A zero-byte file inside the moved folder must arrive too.
        Device.file(root, "DCIM/Camera/empty.jpg", 0);
        open(R.id.internalStorage);
        click(R.id.fileOpsMenu);
        menu(R.id.action_select);
        tap("DCIM");
        tap("notes.txt");
        tap("todo.md");
        click(R.id.fileOpsMenu);
        menu(R.id.action_move);
        enter("Music", "notes.txt", "todo.md");
        click(R.id.fileOpsMenu);
        menu(R.id.action_paste);
        until(() -> dialog() != null && message().contains("notes.txt"));
        answer(null, AlertDialog.BUTTON_NEGATIVE);
        until(() -> dialog() != null && message().contains("todo.md"));
        answer(null, AlertDialog.BUTTON_POSITIVE);
        toast("All files moved/copied successfully");
        assertEquals("old notes", read(new File(root, "Music/notes.txt")));
        assertEquals("- call home", read(new File(root, "Music/todo.md")));
        assertEquals(2000, new File(root, "Music/DCIM/b.jpg").length());
        assertTrue(new File(root, "Music/DCIM/Camera/empty.jpg").isFile());
        // A move removes what was moved, while notes.txt stays at the root because its replace was
        // declined.
        assertFalse(new File(root, "DCIM").exists());
        assertFalse(new File(root, "todo.md").exists());
        assertTrue(new File(root, "notes.txt").exists());

        // A later copy copies: the file stays where it was.
        click(R.id.fileOpsMenu);
        menu(R.id.action_select);
        tap("todo.md");
        click(R.id.fileOpsMenu);
        menu(R.id.action_copy);
        back();
        until(() -> names().contains("notes.txt"));
        click(R.id.fileOpsMenu);
        menu(R.id.action_paste);
        toast("All files moved/copied successfully");
        assertEquals("- call home", read(new File(root, "todo.md")));
        assertTrue(new File(root, "Music/todo.md").exists());
    }

    @Test
    public void renamesOneFileAndSeveralWithNumbers() throws Exception {
        write(new File(root, "old.txt"), "taken");
        open(R.id.internalStorage);
        press("notes.txt");
        click(R.id.action_rename);
        // The name is offered without its extension, which it keeps, so "old" would be old.txt, which is taken.
        assertEquals("notes", find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        // The rename fails with an error toast and old.txt keeps its content, so an existing file
        // is not overwritten.
        answer("old", AlertDialog.BUTTON_POSITIVE);
        toast("Error renaming file");
        assertEquals("taken", read(new File(root, "old.txt")));
        click(R.id.action_rename);
        answer("diary", AlertDialog.BUTTON_POSITIVE);
        toast("Files renamed successfully");
        assertEquals("dear diary", read(new File(root, "diary.txt")));
        until(() -> names().contains("diary.txt"));

        press("todo.md");
        tap("diary.txt");
        click(R.id.action_rename);
        answer("trip", AlertDialog.BUTTON_POSITIVE);
        toast("Files renamed successfully");
        assertEquals("- call home", read(new File(root, "trip_1.md")));
        assertEquals("dear diary", read(new File(root, "trip_2.txt")));

        // The popup menu's dialog offers the name the same way, for editing.
        settings().edit().putBoolean("use_popup_menu", true).commit();
        open(R.id.internalStorage);
        click(R.id.fileOpsMenu);
        menu(R.id.action_select);
        tap("trip_1.md");
        click(R.id.fileOpsMenu);
        menu(R.id.action_rename);
        // append extends the offered trip_1 to trip_1_old, and the kept .md is added back.
        find(dialog().getWindow().getDecorView(), EditText.class).append("_old");
        answer(null, AlertDialog.BUTTON_POSITIVE);
        toast("Files renamed successfully");
        assertEquals("- call home", read(new File(root, "trip_1_old.md")));
    }

    @Test
    public void zipHoldsTheFilesBytes() throws Exception {
        open(R.id.internalStorage);
        press("notes.txt");
        tap("DCIM");
        click(R.id.action_create_zip);
        answer("bundle", AlertDialog.BUTTON_POSITIVE);
        toast("Zip file created successfully");
        Map<String, String> contents = unzip(new File(root, "bundle.zip"));
        // Each folder appears as its own entry ending in a slash, and paths inside the zip are
        // relative to the folder that holds the selection.
        assertEquals("[DCIM/, DCIM/Camera/, DCIM/Camera/a.jpg, DCIM/b.jpg, notes.txt]", contents.keySet().toString());
        assertEquals("dear diary", contents.get("notes.txt"));
        assertEquals(2000, contents.get("DCIM/b.jpg").length());
        until(() -> names().contains("bundle.zip"));
    }

    @Test
    public void sharesAndOpensWithContentUris() throws Exception {
        open(R.id.internalStorage);
        press("notes.txt");
        tap("todo.md");
        click(R.id.action_share);
        // Sharing starts a chooser that wraps the real intent, so the send intent is read from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertEquals("com.prirorio.xfiles.fileprovider", uri.getAuthority());
        }
        // The first URI is notes.txt, the first file selected, and it reads back through the app's
        // provider.
        assertEquals("dear diary", new String(activity.getContentResolver().openInputStream(uris.get(0)).readAllBytes(),
                StandardCharsets.UTF_8));

        settings().edit().putBoolean("use_popup_menu", true).commit();
        enter("Music", "notes.txt");
        press("notes.txt");
        // Open with goes to a chooser when some app can view the file.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Viewer");
        // Robolectric's package manager starts with no apps, so a viewer with a text/plain VIEW
        // filter is registered. CATEGORY_DEFAULT is needed because startActivity matches implicit
        // intents only to activities that carry it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        menu(R.id.action_open_with);
        chooser = shadowOf(activity).getNextStartedActivity();
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("com.prirorio.xfiles.fileprovider", open.getData().getAuthority());
    }

    @Test
    public void cancelStopsAZipAndDeleteStillAsksThenRemovesFiles() throws Exception {
        // A pipe holds the zip on its first entry until the test writes to it.
        File pipe = new File(root, "pipe");
        // mkfifo makes a named pipe; opening it for reading blocks until a writer opens it, so the
        // zip stalls on this entry. The test needs a system that provides mkfifo.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        open(R.id.internalStorage);
        press("pipe");
        tap("notes.txt");
        click(R.id.action_create_zip);
        answer("cut", AlertDialog.BUTTON_POSITIVE);
        until(() -> dialog().findViewById(R.id.fileProgressList) != null);
        ListView rows = dialog().findViewById(R.id.fileProgressList);
        // The first row reports the pipe as in progress once the zip is blocked on it.
        until(() -> ((FileProgressItem) rows.getAdapter().getItem(0)).getStatus().equals("In Progress (File)"));
        // The negative button cancels; the write below then frees the blocked read so the cancel
        // can take effect.
        answer(null, AlertDialog.BUTTON_NEGATIVE);
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write("abc".getBytes(StandardCharsets.UTF_8));
        }
        toast("Zip creation cancelled");
        // Only the pipe's entry made it into the zip, because notes.txt was never started.
        assertEquals("[pipe]", unzip(new File(root, "cut.zip")).keySet().toString());

        // The cancel is not left over for the next operation.
        click(R.id.snackbar_cancel);
        press("todo.md");
        tap("DCIM");
        click(R.id.action_delete);
        // The question appears before anything is deleted, and the negative answer leaves the
        // files in place.
        assertEquals("Are you sure you want to delete these files?", message());
        answer(null, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(root, "todo.md").exists());
        click(R.id.action_delete);
        answer(null, AlertDialog.BUTTON_POSITIVE);
        toast("Files deleted successfully");
        assertFalse(new File(root, "todo.md").exists());
        assertFalse(new File(root, "DCIM").exists());
        // The folder is removed together with its contents, while cut.zip and the pipe remain.
        until(() -> names().equals(Arrays.asList("Music", "cut.zip", "notes.txt", "pipe")));
    }

    @Test
    public void barWithNothingSelectedCreatesFoldersAndAsksForASelection() throws Exception {
        open(R.id.internalStorage);
        enter("DCIM", "Camera", "b.jpg");
        click(R.id.fileOpsMenu);
        // Each action that needs a selection refuses with the same toast when nothing is selected;
        // the toast is reset so each check sees its own.
        for (int id : new int[] {R.id.action_copy, R.id.action_move, R.id.action_paste, R.id.action_delete,
                R.id.action_share, R.id.action_rename, R.id.action_create_zip, R.id.action_show_details}) {
            ShadowToast.reset();
            click(id);
            assertEquals("Please select files first", ShadowToast.getTextOfLatestToast());
        }
        click(R.id.action_create_directory);
        answer("Trips", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Directory created", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "DCIM/Trips").isDirectory());
        until(() -> names().contains("Trips"));
        click(R.id.action_create_directory);
        // A name made only of spaces is treated as empty.
        answer("  ", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Directory name cannot be empty", ShadowToast.getTextOfLatestToast());
        click(R.id.action_create_directory);
        // Camera already exists in DCIM, so this name is refused.
        answer("Camera", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Directory already exists", ShadowToast.getTextOfLatestToast());
    }
}
