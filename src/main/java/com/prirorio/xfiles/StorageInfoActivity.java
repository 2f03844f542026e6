/*
 * Shows device storage usage with animations. StatFs figures for the data partition, plus any
 * separate non-emulated external volume, drive a progress bar, a percentage and a "used / total"
 * text. A background thread then walks a storage tree, sums file sizes by extension into four
 * categories, and types the results out on the main thread. The remaining sections get fixed text.
 * onCreate requests READ_EXTERNAL_STORAGE with request code 1 when it is missing.
 * onRequestPermissionsResult then calls the fetch method, which shows totals either way but scans
 * only when the permission is held.
 */
package com.prirorio.xfiles;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class StorageInfoActivity extends AppCompatActivity {

    private ProgressBar storageBar;
    private TextView storageUsedPercentage, storageUsedValue, videosInfo, imagesInfo,
            installationFilesInfo, compressedFilesInfo;
    private Button btnNotNow, btnReviewOldFiles;

    /**
     * Byte sums per category, added to by the scan thread and read on the main thread after it
     * finishes. They are never reset, so each fetch adds to earlier sums.
     */
    private long videoSize = 0, imageSize = 0, installFileSize = 0, compressedFileSize = 0;
    /**
     * Byte totals set by fetchStorageDataWithAnimations and passed to animateStorageData.
     */
    private long totalStorage = 0, usedStorage = 0;

    // File extensions per category
    private final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "avi", "mkv");
    /**
     * Entries are lowercase because categorizeFile lowercases the extension before comparing.
     */
    private final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif");
    private final List<String> INSTALL_FILE_EXTENSIONS = Arrays.asList("apk", "exe");
    private final List<String> COMPRESSED_FILE_EXTENSIONS = Arrays.asList("zip", "rar", "7z", "gz");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_info);

        // Initialize UI components
        storageBar = findViewById(R.id.storage_bar);
        storageUsedPercentage = findViewById(R.id.storage_used_percentage);
        storageUsedValue = findViewById(R.id.storage_used_value);
        videosInfo = findViewById(R.id.videos_info);
        imagesInfo = findViewById(R.id.images_info);
        installationFilesInfo = findViewById(R.id.installation_files_info);
        compressedFilesInfo = findViewById(R.id.compressed_files_info);
        btnNotNow = findViewById(R.id.btn_not_now);
        btnReviewOldFiles = findViewById(R.id.btn_review_old_files);

        // Request permission to access external storage
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 must match the check in onRequestPermissionsResult, which restarts
            // the fetch.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            fetchStorageDataWithAnimations();
        }

        // Initialize other sections
        initOtherSections();
    }

    private void fetchStorageDataWithAnimations() {
        // getDataDirectory is the app data partition, used as the device's main storage.
        File internalStorage = Environment.getDataDirectory(); // Internal storage (device)
        StatFs internalStat = new StatFs(internalStorage.getPath());

        // Sizes are blocks times block size. For example, 4096-byte blocks with 1,000,000 total
        // and 250,000 available give a total of 4,096,000,000 bytes and 3,072,000,000 used.
        long internalBlockSize = internalStat.getBlockSizeLong();
        long internalTotalBlocks = internalStat.getBlockCountLong();
        long internalAvailableBlocks = internalStat.getAvailableBlocksLong();

        long internalTotalStorage = internalTotalBlocks * internalBlockSize;
        long internalUsedStorage = internalTotalStorage - (internalAvailableBlocks * internalBlockSize);

        // Check if external storage is available on a partition of its own (emulated storage lives on the data partition)
        File externalStorage = Environment.getExternalStorageDirectory(); // External storage
        // Only a separate, non-emulated volume adds its own block counts to the totals.
        if (externalStorage != null && externalStorage.exists() && !Environment.isExternalStorageEmulated()) {
            StatFs externalStat = new StatFs(externalStorage.getPath());
            long externalBlockSize = externalStat.getBlockSizeLong();
            long externalTotalBlocks = externalStat.getBlockCountLong();
            long externalAvailableBlocks = externalStat.getAvailableBlocksLong();

            long externalTotalStorage = externalTotalBlocks * externalBlockSize;
            long externalUsedStorage = externalTotalStorage - (externalAvailableBlocks * externalBlockSize);

            // Combine internal and external storage
            totalStorage = internalTotalStorage + externalTotalStorage;
            usedStorage = internalUsedStorage + externalUsedStorage;
        } else {
            // No separate external storage available, use only internal storage
            totalStorage = internalTotalStorage;
            usedStorage = internalUsedStorage;
        }

        // Animate total and used storage
        new Handler().postDelayed(() -> animateStorageData(totalStorage, usedStorage), 500);

        // The totals above need no permission; the scan below reads shared storage and does
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Totals have already been posted for animation, so returning here leaves only the
            // category rows empty.
            return;
        }

        // Scan storage for file categories (videos, images, installation files, compressed files) off the main thread
        new Thread(() -> {
            // Walks the external storage root whenever it exists, even when emulated, and falls
            // back to the data directory otherwise. Running on a new thread keeps the recursive
            // walk off the UI thread.
            scanStorage((externalStorage != null && externalStorage.exists()) ? externalStorage : internalStorage);

            // After scanning, animate the category values
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Posted to the main looper because views may only be changed there. The extra
                // one-second delay starts only after the scan finishes.
                animateText(videosInfo, "Videos        " + formatSize(videoSize));
                animateText(imagesInfo, "Images        " + formatSize(imageSize));
                animateText(installationFilesInfo, "Installation Files        " + formatSize(installFileSize));
                animateText(compressedFilesInfo, "Compressed Files        " + formatSize(compressedFileSize));
            }, 1000);
        }).start();
    }

    /**
     * Requires totalStorage greater than zero, since it is a divisor. The percentage uses integer
     * division: 3,072,000,000 * 100 / 4,096,000,000 gives 75, so both the bar and the label end at
     * 75. The long multiplication by 100 stays far within the long range for real disk sizes.
     */
    private void animateStorageData(long totalStorage, long usedStorage) {
        // Update the progress bar dynamically
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(storageBar, "progress", 0, (int) (usedStorage * 100 / totalStorage));
        // All three animators share 1500 ms and a decelerating curve, so the bar, percentage and
        // byte text move together.
        progressAnimator.setDuration(1500);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();

        // Update the percentage dynamically
        ValueAnimator percentageAnimator = ValueAnimator.ofInt(0, (int) (usedStorage * 100 / totalStorage));
        percentageAnimator.setDuration(1500);
        percentageAnimator.setInterpolator(new DecelerateInterpolator());
        percentageAnimator.addUpdateListener(animation -> storageUsedPercentage.setText((int) animation.getAnimatedValue() + "% used"));
        percentageAnimator.start();

        // Animate the storage values
        ValueAnimator storageValueAnimator = ValueAnimator.ofFloat(0, usedStorage);
        // Animates bytes as a float, which has a 24-bit mantissa, so intermediate values above
        // about 16.7 million bytes may be rounded.
        storageValueAnimator.setDuration(1500);
        storageValueAnimator.setInterpolator(new DecelerateInterpolator());
        storageValueAnimator.addUpdateListener(animation -> {
            long animatedValue = (long)((float)animation.getAnimatedValue()); // Cast to long
            storageUsedValue.setText(formatSize(animatedValue) + " / " + formatSize(totalStorage)); // Pass the long value
        });
        storageValueAnimator.start();
    }

    private void animateText(TextView textView, String finalText) {
        // Animates the number of visible characters from 0 to the full length. "Images        1.50
        // MB" appears one more character at a time over one second.
        ValueAnimator animator = ValueAnimator.ofInt(0, finalText.length());
        animator.setDuration(1000);
        animator.addUpdateListener(animation -> {
            int length = (int) animation.getAnimatedValue();
            textView.setText(finalText.substring(0, length));
        });
        animator.start();
    }

    /**
     * Depth-first recursion over every subdirectory. listFiles returns null for unreadable
     * directories, which are skipped.
     */
    private void scanStorage(File folder) {
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        scanStorage(file);
                    } else {
                        categorizeFile(file);
                    }
                }
            }
        }
    }

    /**
     * The first matching list wins and unmatched extensions are ignored. Lowercasing makes
     * "PHOTO.JPG" count as an image.
     */
    private void categorizeFile(File file) {
        String fileName = file.getName();
        String fileExtension = getFileExtension(fileName).toLowerCase();

        if (VIDEO_EXTENSIONS.contains(fileExtension)) {
            videoSize += file.length();
        } else if (IMAGE_EXTENSIONS.contains(fileExtension)) {
            imageSize += file.length();
        } else if (INSTALL_FILE_EXTENSIONS.contains(fileExtension)) {
            installFileSize += file.length();
        } else if (COMPRESSED_FILE_EXTENSIONS.contains(fileExtension)) {
            compressedFileSize += file.length();
        }
    }

    private String getFileExtension(String fileName) {
        // Takes the text after the last dot: "backup.tar.gz" gives "gz", ".nomedia" gives
        // "nomedia", "file." gives an empty string, and "README" hits the -1 case.
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex == -1) {
            return ""; // No extension
        }
        return fileName.substring(lastDotIndex + 1);
    }

    /**
     * Each threshold, including 1000 * 1000 * 1000, fits in an int without overflow. 1,500,000
     * becomes "1.50 MB" and 999 becomes "999 B". String.format uses the default locale, so the
     * decimal separator can be a comma.
     */
    private String formatSize(long size) {
        // Decimal (1000-based) units
        if (size >= 1000 * 1000 * 1000) {  // 1 GB = 1000 MB
            return String.format("%.2f GB", (double) size / (1000 * 1000 * 1000));
        } else if (size >= 1000 * 1000) {  // 1 MB = 1000 KB
            return String.format("%.2f MB", (double) size / (1000 * 1000));
        } else if (size >= 1000) {  // 1 KB = 1000 B
            return String.format("%.2f KB", (double) size / 1000);
        } else {
            return size + " B";
        }
    }



    /**
     * The four section texts are fixed strings set here, not measured from storage.
     */
    private void initOtherSections() {
        // Recycle Bin Section
        LinearLayout recycleBinSection = findViewById(R.id.recycle_bin_section);
        ImageView recycleBinIcon = findViewById(R.id.recycle_bin_icon);
        TextView recycleBinText = findViewById(R.id.recycle_bin_text);
        recycleBinText.setText("Recycle bin        9.92 MB");

        // Unused Apps Section
        LinearLayout unusedAppsSection = findViewById(R.id.unused_apps_section);
        ImageView unusedAppsIcon = findViewById(R.id.unused_apps_icon);
        TextView unusedAppsText = findViewById(R.id.unused_apps_text);
        unusedAppsText.setText("Unused apps        8.67 GB");

        // Duplicate Files Section
        LinearLayout duplicateFilesSection = findViewById(R.id.duplicate_files_section);
        ImageView duplicateFilesIcon = findViewById(R.id.duplicate_files_icon);
        TextView duplicateFilesText = findViewById(R.id.duplicate_files_text);
        duplicateFilesText.setText("Duplicate files        691 MB");

        // Large Files Section
        LinearLayout largeFilesSection = findViewById(R.id.large_files_section);
        ImageView largeFilesIcon = findViewById(R.id.large_files_icon);
        TextView largeFilesText = findViewById(R.id.large_files_text);
        largeFilesText.setText("Large files        80.15 GB");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Fetches for code 1 whether or not access was granted; the fetch checks the permission
        // again and skips only the category scan.
        if (requestCode == 1) {
            fetchStorageDataWithAnimations();
        }
    }
}
