package com.prirorio.xfiles;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.prirorio.xfiles.stubs.DeviceKeyStore;
import com.prirorio.xfiles.stubs.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The device's part for the start and the tests: shared storage, its figures, and the user's grants. */
public final class Device {
    private Device() {}

    /** Makes the folder the shared storage, with StatFs figures read from the real file system under it. */
    public static void useStorage(File folder) {
        folder.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        ShadowEnvironment.addExternalDir(folder.getAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        registerStats(folder);
        registerStats(Environment.getDataDirectory());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS,
                // A normal permission, granted at install as the manifest asks.
                Manifest.permission.QUERY_ALL_PACKAGES);
        // All-files access, as the user allows it on the settings screen.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The keystore providers Android registers for every app.
        DeviceKeyStore.install();
        // The device's media store, read from the files under the folder.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // FileProvider keeps the roots it read first, from an earlier test's storage folder.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Puts the folder in as the SD card, the second external volume (see ExternalVolumes), with real StatFs figures. */
    public static void useCard(File folder) {
        folder.mkdirs();
        ShadowEnvironment.addExternalDir(folder.getAbsolutePath());
        registerStats(folder);
    }

    static void registerStats(File path) {
        int block = ShadowStatFs.BLOCK_SIZE;
        File real = path.exists() ? path : path.getParentFile();
        ShadowStatFs.registerStats(path, (int) (real.getTotalSpace() / block),
                (int) (real.getFreeSpace() / block), (int) (real.getUsableSpace() / block));
    }

    /** Writes a file of the given size under the folder, making its parents. */
    public static File file(File folder, String path, int size) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** Runs the main looper and the app's background work for the given time of the device's clock. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
