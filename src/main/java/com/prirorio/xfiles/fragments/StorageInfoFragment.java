/*
 * Shows how full the data partition is as a percentage, a bar and used/total text, then the bytes
 * taken by videos, images, installers and archives found by walking external storage. onCreateView
 * binds the views, then either requests read permission or fetches data directly. The permission
 * callback always fetches, and fetchStorageData returns after the totals if permission is still
 * missing. The walk runs on a new thread, summing into four size fields while holding the
 * fragment's lock, then posts the text updates to the UI thread.
 */
package com.prirorio.xfiles.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.prirorio.xfiles.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class StorageInfoFragment extends Fragment {
    private ProgressBar storageBar;
    private TextView storageUsedPercentage, storageUsedValue;
    private TextView videosInfo, imagesInfo, installationFilesInfo, compressedFilesInfo;
    private Button btnNotNow, btnReviewOldFiles;

    /**
     * Running totals in bytes, added to by categorizeFile and zeroed at the start of each walk.
     */
    private long videoSize = 0, imageSize = 0, installFileSize = 0, compressedFileSize = 0;

    // File extensions categorized
    private final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "avi", "mkv");
    /**
     * Compared with the lowercased text after the last dot, so 'IMG.JPG' counts as an image and
     * 'backup.tar.gz' counts as compressed through 'gz'.
     */
    private final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif");
    private final List<String> INSTALL_FILE_EXTENSIONS = Arrays.asList("apk", "exe");
    private final List<String> COMPRESSED_FILE_EXTENSIONS = Arrays.asList("zip", "rar", "7z", "gz");

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.storage_info_fragment, container, false);

        // Initialize Views
        storageBar = view.findViewById(R.id.storage_bar);
        storageUsedPercentage = view.findViewById(R.id.storage_used_percentage);
        storageUsedValue = view.findViewById(R.id.storage_used_value);
        videosInfo = view.findViewById(R.id.videos_info);
        imagesInfo = view.findViewById(R.id.images_info);
        installationFilesInfo = view.findViewById(R.id.installation_files_info);
        compressedFilesInfo = view.findViewById(R.id.compressed_files_info);
        btnNotNow = view.findViewById(R.id.btn_not_now);
        btnReviewOldFiles = view.findViewById(R.id.btn_review_old_files);

        // Check permissions
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is matched again in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            fetchStorageData();
        }

        btnNotNow.setOnClickListener(v -> {
            // Define the logic for "Not Now" button
        });

        btnReviewOldFiles.setOnClickListener(v -> {
            // Define the logic for "Review Old Files" button
        });

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Runs whether or not access was granted; if it was denied, fetchStorageData shows the
            // totals and skips the scan.
            fetchStorageData();
        }
    }

    private void fetchStorageData() {
        // Storage Usage Calculation
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSizeLong();
        long totalBlocks = statFs.getBlockCountLong();
        long availBlocks = statFs.getAvailableBlocksLong();

        // Example: 1,000,000 blocks of 4096 bytes with 250,000 available gives 4,096,000,000 total
        // and 3,072,000,000 used, shown as 4.10 GB and 3.07 GB.
        long totalStorage = totalBlocks * blockSize;
        long usedStorage = totalStorage - (availBlocks * blockSize);

        setStorageData(totalStorage, usedStorage);

        // The totals above need no permission; the scan below reads shared storage and does
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Scan file types off the main thread, since a full storage takes long to walk
        File rootDir = Environment.getExternalStorageDirectory();
        new Thread(() -> {
            // Locks on the fragment itself, because a lambda does not rebind this, so overlapping
            // walks cannot interleave their resets and sums.
            synchronized (this) {
                // Each walk counts from zero, so a recreated view does not add onto the last sizes
                videoSize = imageSize = installFileSize = compressedFileSize = 0;
                scanStorage(rootDir);
            }

            // Update TextViews
            videosInfo.post(() -> {
                videosInfo.setText("Videos        " + formatSize(videoSize));
                imagesInfo.setText("Images        " + formatSize(imageSize));
                installationFilesInfo.setText("Installation Files        " + formatSize(installFileSize));
                compressedFilesInfo.setText("Compressed Files        " + formatSize(compressedFileSize));
            });
        }).start();
    }

    private void setStorageData(long totalBytes, long usedBytes) {
        // Multiplying before dividing keeps whole percents in integer math: 3,072,000,000 of
        // 4,096,000,000 gives 75. totalBytes must be non-zero, or the division throws.
        int usedPercentage = (int) ((usedBytes * 100) / totalBytes);
        storageUsedPercentage.setText(usedPercentage + "% used");

        storageUsedValue.setText(formatSize(usedBytes) + " / " + formatSize(totalBytes));
        storageBar.setProgress(usedPercentage);
    }

    private void scanStorage(File directory) {
        // Skips paths that are not directories and folders whose listing is null; the recursion
        // goes as deep as the folder nesting.
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        scanStorage(file);  // Recursively scan subdirectories
                    } else {
                        // Categorize based on file extension
                        categorizeFile(file);
                    }
                }
            }
        }
    }

    private void categorizeFile(File file) {
        String fileName = file.getName();
        // A name with no dot yields an empty extension, which matches no list, so the file is
        // ignored.
        String extension = getFileExtension(fileName).toLowerCase();

        if (VIDEO_EXTENSIONS.contains(extension)) {
            videoSize += file.length();
        } else if (IMAGE_EXTENSIONS.contains(extension)) {
            imageSize += file.length();
        } else if (INSTALL_FILE_EXTENSIONS.contains(extension)) {
            installFileSize += file.length();
        } else if (COMPRESSED_FILE_EXTENSIONS.contains(extension)) {
            compressedFileSize += file.length();
        }
    }

    private String getFileExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        // A trailing dot also gives an empty extension, and a leading dot as in '.nomedia' gives
        // 'nomedia'.
        if (dotIndex == -1) return "";
        return fileName.substring(dotIndex + 1);
    }

    private String formatSize(long bytes) {
        // Decimal units: 1,500,000 bytes gives '1.50 MB', and values under 1,000 print as raw
        // bytes.
        if (bytes >= 1_000_000_000) {
            return String.format("%.2f GB", bytes / 1_000_000_000.0);
        } else if (bytes >= 1_000_000) {
            return String.format("%.2f MB", bytes / 1_000_000.0);
        } else if (bytes >= 1_000) {
            return String.format("%.2f KB", bytes / 1_000.0);
        } else {
            return bytes + " B";
        }
    }
}
