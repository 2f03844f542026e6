/*
 * Tests how MainActivity opens files from the storage browser, the apps screen and the home strip.
 * browse() starts the activity, taps internal storage and returns the browser's list; tap() clicks
 * a row by name and takes the next started intent. Tests then build the matching viewer activity
 * from that intent or check the toast. Rows, icons and pictures arrive asynchronously, so row(),
 * icon() and shown() poll with until(), which sleeps real time between Device.run steps. Fixture
 * helpers write a real PNG and a hand-built two-page PDF, and register package info for APK files.
 */
package com.prirorio.xfiles;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening files from the browser and the home strip: the viewers, zips, APKs, "open with" and row thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Set by start(); tap() reads the activities it started, so start() or browse() must run
     * first.
     */
    private MainActivity main;

    @Before
    public void useStorage() {
        Device.useStorage(temp.getRoot());
    }

    private File picture(String path) throws Exception {
        File file = new File(temp.getRoot(), path);
        file.getParentFile().mkdirs();
        // Writes a real 40 x 30 PNG so the viewer and row thumbnails decode an actual bitmap.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Two pages: 200 x 100 points from the page tree, 300 x 150 of its own. */
    private File pdf(String path) throws Exception {
        // Page 3 takes its 200 x 100 box from the Pages object and page 5 declares 300 x 150.
        // Tests expect the second page rendered 600 px wide and the row thumbnail 100 px high.
        String pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 5 0 R] /Count 2 /MediaBox [0 0 200 100] >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /Contents 4 0 R >> endobj\n"
                + "4 0 obj << >> stream\nBT 10 50 Td (one) Tj ET\nendstream endobj\n"
                + "5 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 150] /Contents 6 0 R >> endobj\n"
                + "6 0 obj << >> stream\nBT 10 50 Td (two) Tj ET\nendstream endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n";
        File file = new File(temp.getRoot(), path);
        file.getParentFile().mkdirs();
        // ISO-8859-1 writes one byte per character, keeping the PDF's bytes exactly as written.
        Files.write(file.toPath(), pdf.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    /** The device's package parser reads this archive as the app com.example.tool. */
    private static void archive(File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.tool";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Keyed by absolute path, so only this file parses as the package; its contents are not
        // read here.
        shadowOf(Device.context().getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
    }

    private void start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.run(1000);
    }

    /** Opens the internal storage browser from the home screen and returns its list. */
    private RecyclerView browse() throws Exception {
        start();
        main.findViewById(R.id.internalStorage).performClick();
        Device.run(2000);
        // The browser is the fragment in fragment_container, and its list is that fragment's
        // recyclerView.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getView().findViewById(R.id.recyclerView);
    }

    /** Runs the device until the condition holds: background work here takes real time too. */
    private static void until(BooleanSupplier done) throws Exception {
        // At most 300 rounds; the 10 ms sleep lets real background threads progress between steps.
        // On timeout it returns quietly and the caller's assertion reports it.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Device.run(100);
        }
    }

    /**
     * Searches only rows currently laid out, returning null when none has that name.
     */
    private static View find(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.file_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static View row(RecyclerView list, String name) throws Exception {
        until(() -> find(list, name) != null);
        assertNotNull(name + " is listed", find(list, name));
        return find(list, name);
    }

    /** The row's icon, once one of this type is loaded. */
    private static <T> T icon(RecyclerView list, String name, Class<T> type) throws Exception {
        ImageView icon = row(list, name).findViewById(R.id.fileIcon);
        // The drawable is set asynchronously, so this waits for one of the wanted class before
        // casting.
        until(() -> type.isInstance(icon.getDrawable()));
        assertTrue(name + " shows its icon", type.isInstance(icon.getDrawable()));
        return type.cast(icon.getDrawable());
    }

    /** Taps the row and returns the screen it starts, if any. */
    private Intent tap(RecyclerView list, String name) throws Exception {
        row(list, name).performClick();
        // Read right after the click; null when the tap started no activity, as in the toast
        // cases.
        Intent started = shadowOf(main).getNextStartedActivity();
        Device.run(500);
        return started;
    }

    private static Drawable shown(ImageViewerActivity viewer) throws Exception {
        ImageView picture = viewer.findViewById(R.id.imageView);
        // The viewer decodes the picture in the background, so the drawable starts empty.
        until(() -> picture.getDrawable() != null);
        return picture.getDrawable();
    }

    @Test
    public void imageOpensInTheViewer() throws Exception {
        File png = picture("cat.png");
        Intent intent = tap(browse(), "cat.png");
        // The image viewer receives the file's absolute path in the "current_position" extra.
        assertEquals(png.getAbsolutePath(), intent.getStringExtra("current_position"));
        assertTrue(shown(Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get()) instanceof BitmapDrawable);
    }

    @Test
    public void videoAndAudioPlayWithControls() throws Exception {
        File clip = Device.file(temp.getRoot(), "clip.mp4", 100);
        Device.file(temp.getRoot(), "song.mp3", 100);
        RecyclerView list = browse();
        // Audio goes to the same player activity as video.
        assertEquals(VideoPlayerActivity.class.getName(), tap(list, "song.mp3").getComponent().getClassName());
        Intent intent = tap(list, "clip.mp4");
        VideoView video = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get().findViewById(R.id.playerView);
        assertEquals(clip.getAbsolutePath(), shadowOf(video).getVideoPath());
        // START shows playback was started on the given path; the private media controller field
        // being set shows controls are attached.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertNotNull(ReflectionHelpers.getField(video, "mMediaController"));
    }

    @Test
    public void pdfShowsItsPagesAndANonPdfAMessage() throws Exception {
        pdf("paper.pdf");
        // A .pdf name with 100 bytes that are not a PDF.
        Device.file(temp.getRoot(), "fake.pdf", 100);
        RecyclerView list = browse();
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, tap(list, "paper.pdf")).setup().get();
        Device.run(500);
        RecyclerView pages = viewer.findViewById(R.id.recyclerView);
        // Both pages are bound as rows; the second, 300 points wide, is expected as a 600 px
        // bitmap.
        assertEquals(2, pages.getChildCount());
        assertEquals(600, ((BitmapDrawable) ((ImageView) pages.getChildAt(1)).getDrawable()).getBitmap().getWidth());
        viewer = Robolectric.buildActivity(PdfViewerActivity.class, tap(list, "fake.pdf")).setup().get();
        assertEquals("Cannot open this PDF", ShadowToast.getTextOfLatestToast());
        // An unreadable PDF gives a toast and closes the viewer.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void zipListsItsEntries() throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(temp.getRoot(), "pack.zip")))) {
            // The first file is in a folder that has no entry of its own.
            for (String name : new String[] {"notes/a.txt", "one.txt", "two.txt", "docs/"}) {
                out.putNextEntry(new ZipEntry(name));
                out.closeEntry();
            }
        }
        RecyclerView list = browse();
        tap(list, "pack.zip");
        row(list, "one.txt");
        row(list, "two.txt");
        row(list, "docs");
        row(list, "notes");
        // Exactly four top-level rows: notes appears from its file's path although it has no
        // entry, docs from its own entry, and a.txt stays inside notes.
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void apkAsksToInstall() throws Exception {
        archive(Device.file(temp.getRoot(), "tool.apk", 100));
        RecyclerView list = browse();
        // Without permission to install, the tap leads to the setting that allows this app's
        // package to install unknown apps.
        Intent settings = tap(list, "tool.apk");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.prirorio.xfiles", settings.getDataString());

        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        // Grants the permission and registers an activity that views APK data, so the install
        // intent has a target.
        pm.setCanRequestPackageInstalls(true);
        ComponentName installer = new ComponentName("com.android.packageinstaller", "Install");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/vnd.android.package-archive");
        pm.addActivityIfNotPresent(installer);
        pm.addIntentFilterForActivity(installer, filter);
        Intent install = tap(list, "tool.apk");
        // The APK is shared through the app's file provider under its "external" path, with the
        // package archive MIME type.
        assertEquals("content://com.prirorio.xfiles.fileprovider/external/tool.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /** System apps are listed by their archive under /system, which the APK branch refuses. */
    @Test
    public void systemApkGivesItsMessage() throws Exception {
        PackageInfo clock = new PackageInfo();
        clock.packageName = "com.android.clock";
        clock.applicationInfo = new ApplicationInfo();
        clock.applicationInfo.packageName = clock.packageName;
        clock.applicationInfo.nonLocalizedLabel = "Clock";
        clock.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        // A system app whose archive lies under /system, listed in the apps screen by the file
        // name Clock.apk.
        clock.applicationInfo.sourceDir = "/system/app/Clock/Clock.apk";
        shadowOf(Device.context().getPackageManager()).installPackage(clock);
        start();
        main.findViewById(R.id.tvAppsLayout).performClick();
        Device.run(1000);
        Fragment apps = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((ViewPager2) apps.getView().findViewById(R.id.viewPager)).setCurrentItem(2, false);
        Device.run(2000);
        tap(apps.getChildFragmentManager().findFragmentByTag("f2").getView().findViewById(R.id.recyclerView), "Clock.apk");
        assertEquals("Cannot access system-protected APK files.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherTypesOpenWith() throws Exception {
        Device.file(temp.getRoot(), "notes.txt", 100);
        Intent intent = tap(browse(), "notes.txt");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A text file goes out as ACTION_VIEW with a file provider URI and its MIME type,
        // text/plain.
        assertEquals("content://com.prirorio.xfiles.fileprovider/external/notes.txt", intent.getDataString());
        assertEquals("text/plain", intent.getType());
    }

    @Test
    public void homeStripOpensViewers() throws Exception {
        File png = picture("DCIM/cat.png");
        File clip = Device.file(temp.getRoot(), "Movies/clip.mp4", 100);
        Device.file(temp.getRoot(), "Movies/film.mkv", 100);
        start();
        // MainActivity's own recyclerView is the home strip, which lists the DCIM picture and the
        // Movies videos.
        RecyclerView strip = main.findViewById(R.id.recyclerView);
        icon(strip, "cat.png", BitmapDrawable.class);
        assertEquals(View.VISIBLE, row(strip, "clip.mp4").findViewById(R.id.playIcon).getVisibility());
        Intent image = tap(strip, "cat.png");
        assertEquals(png.getAbsolutePath(), image.getStringExtra("current_position"));
        assertTrue(shown(Robolectric.buildActivity(ImageViewerActivity.class, image).setup().get()) instanceof BitmapDrawable);
        // Videos from the strip pass their path in the "videoPath" extra.
        assertEquals(clip.getAbsolutePath(), tap(strip, "clip.mp4").getStringExtra("videoPath"));
        // An .mkv from the strip opens nothing and gives a toast.
        tap(strip, "film.mkv");
        assertEquals("Unsupported file type", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void browserRowsShowThumbnails() throws Exception {
        picture("cat.png");
        File clip = Device.file(temp.getRoot(), "clip.mp4", 100);
        // 125999 ms is 125 seconds once the fraction is dropped, which shows as "02:05" rather
        // than 02:06.
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "125999");
        pdf("paper.pdf");
        archive(Device.file(temp.getRoot(), "tool.apk", 100));
        RecyclerView list = browse();
        icon(list, "cat.png", BitmapDrawable.class);
        icon(list, "clip.mp4", BitmapDrawable.class);
        View video = row(list, "clip.mp4");
        TextView duration = video.findViewById(R.id.videoDuration);
        until(() -> duration.getText().length() > 0);
        assertEquals("02:05", duration.getText().toString());
        assertEquals(View.VISIBLE, video.findViewById(R.id.playIcon).getVisibility());
        // Each bind of the video row loads its duration, without leaving a thread behind each time.
        int threads = Thread.getAllStackTraces().size();
        for (int i = 0; i < 20; i++) {
            list.getAdapter().notifyDataSetChanged();
            Device.run(100);
        }
        assertTrue(Thread.getAllStackTraces().size() < threads + 10);
        assertEquals(100, icon(list, "paper.pdf", BitmapDrawable.class).getBitmap().getHeight());
        // The archive info has no icon of its own, so the row shows the default app icon as an
        // adaptive drawable.
        assertEquals(android.R.drawable.sym_def_app_icon,
                shadowOf(icon(list, "tool.apk", AdaptiveIconDrawable.class)).getCreatedFromResId());
    }
}
