/*
 * Splits device storage into images, videos, APKs, PDFs, remaining and system space, shows each as
 * text, and passes six percentages to a custom progress bar. onCreateView binds the views and
 * starts an AsyncTask. Its background step measures the data partition with StatFs and rounds it
 * up to a nominal capacity. It also sums sizes from MediaStore queries and from walking each
 * installed app's files, then derives remaining and system space by subtraction. The task's fields
 * carry these numbers from doInBackground to onPostExecute, which runs on the main thread and
 * fills the fragment's views.
 */
package com.prirorio.xfiles.fragments;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prirorio.xfiles.R;
import com.prirorio.xfiles.Utils.CustomStorageProgressBar;

import java.io.File;
import java.util.List;

public class StorageUsageFragment extends Fragment {

    private static final String TAG = "StorageUsageFragment";
    private CustomStorageProgressBar progressBar;
    private TextView totalStorageText, textImages, textVideos, textApks, textDocuments, textRemaining, textSystem;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_storage_usage, container, false);

        // Initialize UI components
        progressBar = view.findViewById(R.id.customProgressBar);
        totalStorageText = view.findViewById(R.id.totalStorageText);
        textImages = view.findViewById(R.id.textImages);
        textVideos = view.findViewById(R.id.textVideos);
        textApks = view.findViewById(R.id.textApks);
        textDocuments = view.findViewById(R.id.textDocuments);
        textRemaining = view.findViewById(R.id.textRemaining);
        textSystem = view.findViewById(R.id.textSystem);

        // Calculate storage usage in the background
        new StorageCalculationTask().execute();

        return view;
    }

    /**
     * A non-static inner class, so onPostExecute can write the fragment's views and use TAG
     * directly.
     */
    private class StorageCalculationTask extends AsyncTask<Void, Void, float[]> {

        /**
         * Byte counts written in doInBackground and read in onPostExecute; AsyncTask makes the
         * background writes visible on the main thread.
         */
        private long totalDeviceCapacity, imagesSize, videosSize, apksSize, documentsSize, remainingSize, systemSize;
        private long userAccessibleStorage;
        // Taken on the main thread when the task is made: the fragment has no context once the
        // user leaves while the task still runs.
        private final Context context = requireContext();

        @Override
        protected float[] doInBackground(Void... voids) {
            // Order matters, because calculatePercentages reads the fields that
            // calculateStorageUsage sets.
            calculateStorageUsage();
            return calculatePercentages();
        }

        private void calculateStorageUsage() {
            userAccessibleStorage = getUserAccessibleStorage();
            Log.d(TAG, "User Accessible Storage: " + formatSize(userAccessibleStorage));

            // Capacity is derived by rounding the accessible size, not read from the hardware.
            totalDeviceCapacity = getTotalDeviceCapacity(userAccessibleStorage);
            Log.d(TAG, "Total Device Capacity: " + formatSize(totalDeviceCapacity));

            imagesSize = getMediaSize(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Log.d(TAG, "Images Size: " + formatSize(imagesSize));

            videosSize = getMediaSize(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            Log.d(TAG, "Videos Size: " + formatSize(videosSize));

            // APKs
            apksSize = getMediaSize(MediaStore.Files.getContentUri("external"), "application/vnd.android.package-archive");
            Log.d(TAG, "APKs Size: " + formatSize(apksSize));

            // Documents (adjust MIME type as needed)
            documentsSize = getMediaSize(MediaStore.Files.getContentUri("external"), "application/pdf");
            Log.d(TAG, "Documents Size: " + formatSize(documentsSize));

            // Apps data and cache
            long appsDataSize = getTotalAppSizes();
            Log.d(TAG, "Total Application Sizes: " + formatSize(appsDataSize));

            // Remaining storage
            remainingSize = userAccessibleStorage - (imagesSize + videosSize + apksSize + documentsSize + appsDataSize);
            if (remainingSize < 0) {
                Log.w(TAG, "Remaining storage is negative. Adjusting to 0.");
                remainingSize = 0;
            }
            Log.d(TAG, "Remaining Storage: " + formatSize(remainingSize));

            // System used storage
            systemSize = totalDeviceCapacity - userAccessibleStorage;
            Log.d(TAG, "System Used Storage: " + formatSize(systemSize));
        }

        private long getUserAccessibleStorage() {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            // The data partition's total size stands in for the storage visible to the user.
            return statFs.getTotalBytes();
        }

        private long getTotalAppSizes() {
            long totalAppSize = 0;
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);

            // A package that throws is logged and skipped, so the total covers only the apps that
            // could be measured.
            for (ApplicationInfo app : packages) {
                try {
                    totalAppSize += getAppSize(app.packageName);
                } catch (Exception e) {
                    Log.e(TAG, "Error calculating app size for " + app.packageName, e);
                }
            }
            Log.d(TAG, "Total Apps Size: " + formatSize(totalAppSize));
            return totalAppSize;
        }

        private long getAppSize(String packageName) {
            long appSize = 0;
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                // APK size
                File apkFile = new File(appInfo.sourceDir);
                appSize += apkFile.length();

                // App data size
                File dataDir = new File(Environment.getDataDirectory(), "data/" + packageName);
                appSize += getFolderSize(dataDir);

                // App cache size
                File cacheDir = new File(context.getCacheDir(), packageName);
                appSize += getFolderSize(cacheDir);

            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Package not found: " + packageName);
            }
            return appSize;
        }

        private long getFolderSize(File directory) {
            long size = 0;
            // listFiles gives null for a folder that cannot be read, such as another app's data.
            File[] files = directory.listFiles();
            // A plain file, a missing path or an unreadable folder adds 0.
            if (directory.isDirectory() && files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        size += getFolderSize(file);
                    } else {
                        size += file.length();
                    }
                }
            }
            return size;
        }

        private long getMediaSize(Uri uri, String mimeType) {
            long size = 0;
            String selection = null;
            String[] selectionArgs = null;

            if (mimeType != null) {
                // The MIME type is bound as a selection argument instead of being joined into the
                // SQL text.
                selection = MediaStore.Files.FileColumns.MIME_TYPE + " = ?";
                selectionArgs = new String[]{mimeType};
            }

            // Only the SIZE column is requested; a null cursor leaves the size at 0.
            Cursor cursor = context.getContentResolver().query(
                    uri,
                    new String[]{MediaStore.Files.FileColumns.SIZE},
                    selection,
                    selectionArgs,
                    null
            );

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    size += cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
                }
                cursor.close();
            }
            return size;
        }

        /**
         * Unfiltered form, used for the image and video tables.
         */
        private long getMediaSize(Uri uri) {
            return getMediaSize(uri, null);
        }

        private float[] calculatePercentages() {
            // Every share is of the nominal capacity. App sizes are not among the six, so the
            // shares add up to less than 100 by that amount unless clamping applied. Example: 20
            // GB of images out of 128 GB gives 15.625.
            float imagesPercent = totalDeviceCapacity > 0 ? (imagesSize * 100f) / totalDeviceCapacity : 0f;
            float videosPercent = totalDeviceCapacity > 0 ? (videosSize * 100f) / totalDeviceCapacity : 0f;
            float apksPercent = totalDeviceCapacity > 0 ? (apksSize * 100f) / totalDeviceCapacity : 0f;
            float documentsPercent = totalDeviceCapacity > 0 ? (documentsSize * 100f) / totalDeviceCapacity : 0f;
            float remainingPercent = totalDeviceCapacity > 0 ? (remainingSize * 100f) / totalDeviceCapacity : 0f;
            float systemPercent = totalDeviceCapacity > 0 ? (systemSize * 100f) / totalDeviceCapacity : 0f;

            Log.d(TAG, "Percentages: Images=" + imagesPercent + "%, Videos=" + videosPercent +
                    "%, APKs=" + apksPercent + "%, Documents=" + documentsPercent +
                    "%, Remaining=" + remainingPercent + "%, System=" + systemPercent + "%");

            // The bar receives the shares in this order: images, videos, APKs, documents,
            // remaining, system.
            return new float[]{imagesPercent, videosPercent, apksPercent, documentsPercent, remainingPercent, systemPercent};
        }

        @Override
        protected void onPostExecute(float[] percentages) {
            // Update the UI elements
            textImages.setText("Images: " + formatSize(imagesSize));
            textVideos.setText("Videos: " + formatSize(videosSize));
            textApks.setText("APKs: " + formatSize(apksSize));
            textDocuments.setText("Documents: " + formatSize(documentsSize));
            textRemaining.setText("Remaining: " + formatSize(remainingSize));
            textSystem.setText("System Used: " + formatSize(systemSize));
            totalStorageText.setText("Total Storage: " + formatSize(totalDeviceCapacity));

            // Update the custom progress bar
            progressBar.setPercentages(percentages);
        }

        private String formatSize(long sizeInBytes) {
            // Binary units labelled GB: 1,073,741,824 bytes prints '1.00 GB', and even small sizes
            // are shown in GB.
            double gigs = sizeInBytes / (1024.0 * 1024.0 * 1024.0); // Convert bytes to GBs
            return String.format("%.2f GB", gigs);
        }

        // Rounds the accessible storage up to a nominal device capacity
        private long getTotalDeviceCapacity(long userAccessibleStorage) {
            if (userAccessibleStorage > 256L * 1024 * 1024 * 1024) {
                // For x above 256 GB, highestOneBit(x - 1) << 1 is the next power of two at or
                // above x: 300 GB gives 512 GB, and exactly 512 GB stays 512 GB.
                return Long.highestOneBit(userAccessibleStorage - 1) << 1; // 512 GB, 1 TB, ...
            } else if (userAccessibleStorage > 128L * 1024 * 1024 * 1024) {
                return 256L * 1024 * 1024 * 1024; // 256 GB
            } else if (userAccessibleStorage > 64L * 1024 * 1024 * 1024) {
                return 128L * 1024 * 1024 * 1024; // 128 GB
            } else if (userAccessibleStorage > 32L * 1024 * 1024 * 1024) {
                return 64L * 1024 * 1024 * 1024; // 64 GB
            } else {
                // Any size up to 32 GB, zero included, reports 32 GB, so the capacity is never
                // zero.
                return 32L * 1024 * 1024 * 1024; // 32 GB
            }
        }
    }
}
