package com.prirorio.xfiles.Utils;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prirorio.xfiles.R;
import com.prirorio.xfiles.adapters.FileProgressAdapter;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Dialogs are built from the stored context, so the public methods that show dialogs need a
 * context that can host windows, such as an Activity, and must be called on the main thread unless
 * they post the dialog themselves.
 */
public class FileUtility {
    /**
     * Used for dialogs, toasts, receiver registration, the content resolver, the private files
     * directory and starting the settings and share activities.
     */
    private final Context context;
    /**
     * Replaced by every showProgressDialog call, and only the newest dialog's adapter is stored
     * here. Worker code calls notifyDataSetChanged on whatever this field holds when the posted
     * task runs. Most callers do not check for null, so they rely on a dialog having been shown
     * first.
     */
    private FileProgressAdapter adapter;
    /**
     * Non-null exactly while a receiver is registered; both registerCancelReceiver and
     * unregisterCancelReceiver test it, so repeated calls to either do nothing extra.
     */
    private BroadcastReceiver cancelReceiver;
    /**
     * Created only by showBackgroundNotification, so it stays null until the user first presses
     * Background with notifications allowed; the periodic update methods return early while it is
     * null.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in showBackgroundNotification together with the builder. Completion code only reaches it
     * behind an isNotificationEnabled check, and that flag is set on the same path.
     */
    private NotificationManager notificationManager;
    /**
     * One id for every operation, so a new background notification replaces the previous one
     * rather than stacking beside it.
     */
    private static final int NOTIFICATION_ID = 1; // ID for the notification
    /**
     * True from the moment Background is pressed with notifications allowed until
     * completeBackgroundNotification runs. Completion paths read it to decide whether to finish
     * the notification.
     */
    private boolean isNotificationEnabled = false;
    /**
     * Last overall encryption percentage written by the worker thread; encryptionRunnable reads it
     * on the main thread every 500 ms. The atomic type makes the worker's writes visible to that
     * reader.
     */
    private AtomicInteger encryptionProgress = new AtomicInteger(0);
    /**
     * Decryption counterpart of encryptionProgress, written by decryptFileWithProgress and read by
     * decryptionRunnable.
     */
    private AtomicInteger decryptionProgress = new AtomicInteger(0);
    /**
     * Overall copy percentage set by copyFileWithProgress after every chunk and shown by
     * copyRunnable.
     */
    private AtomicInteger copyProgress = new AtomicInteger(0);
    /**
     * Each of the three handlers drives only its own runnable, so removeCallbacks on one of them
     * stops one refresh loop and leaves the others running.
     */
    private Handler encryptionHandler = new Handler(Looper.getMainLooper());
    private Handler decryptionHandler = new Handler(Looper.getMainLooper());
    private Handler copyHandler = new Handler(Looper.getMainLooper());
    /**
     * The three runnables are built once in the constructor and reused. Posting one starts a loop,
     * because each run re-posts itself after 500 ms until removeCallbacks is called.
     */
    private Runnable encryptionRunnable;
    private Runnable decryptionRunnable;
    private Runnable copyRunnable;
    /**
     * Starting at -1 lets the first update at 0% pass the one-point threshold, since 0 minus -1 is
     * 1.
     */
    private int lastNotificationProgress = -1;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Chunk size for the channel copy and buffer size for the progress zip; the encryption paths
     * use their own 128 KB buffers.
     */
    private static final int BUFFER_SIZE = 16 * 1024; // 16 KB buffer size
    /**
     * Written from the main thread by the Cancel button, the broadcast receiver or
     * cancelOperation, and read by worker threads; volatile makes the new value visible to them at
     * their next check.
     */
    private volatile boolean isCancelled = false;
    private static final long NOTIFICATION_UPDATE_INTERVAL_MS = 500; // Update every 500ms
    /**
     * Shared by copyFileWithProgress and updateBackgroundNotification, so each one's time-based
     * throttle is reset by the other's posts.
     */
    private long lastNotificationUpdateTime = 0;
    /**
     * Used together with the 500 ms interval: an update goes out when progress rose by at least
     * this many points or the interval has passed.
     */
    private static final int PROGRESS_UPDATE_THRESHOLD = 1; // Update every 1%
    private static final String TAG = "FileUtility";

    /**
     * Only creates the three refresh runnables; none is posted here. showProgressDialog starts the
     * matching one when Background is pressed, and each completion or cancel path removes it. Each
     * run reads the latest atomic progress, so a slow main thread shows the newest value instead
     * of catching up on old ones.
     */
    public FileUtility(Context context) {
        this.context = context;
        this.encryptionRunnable = new Runnable() {
            @Override
            public void run() {
                updateEncryptionNotification(encryptionProgress.get());
                encryptionHandler.postDelayed(this, NOTIFICATION_UPDATE_INTERVAL_MS);
            }
        };
        this.decryptionRunnable = new Runnable() {
            @Override
            public void run() {
                updateDecryptionNotification(decryptionProgress.get());
                decryptionHandler.postDelayed(this, NOTIFICATION_UPDATE_INTERVAL_MS);
            }
        };
        this.copyRunnable = new Runnable() {
            @Override
            public void run() {
                updateCopyNotification(copyProgress.get());
                copyHandler.postDelayed(this, NOTIFICATION_UPDATE_INTERVAL_MS);
            }
        };
    }

    public interface OnUnlockListener {
        void onSuccess();
        void onError(Exception e);
    }

    /**
     * Every method in this class that takes this listener calls it through the main looper. A
     * cancelled copy, delete or zip calls neither method.
     */
    public interface OnMultipleFileActionListener {
        void onSuccess();
        void onError(Exception e);
    }

    /**
     * Receives the user's choice from showReplaceDialog on the main thread: true for Replace,
     * false for Skip or a cancelled dialog.
     */
    public interface OnReplaceListener {
        void onReplace(boolean replace);
    }

    /**
     * Copies or moves each source into destinationDir, keeping its name. A plain thread first asks
     * about each name clash and waits for the answer. Then the main thread shows the progress
     * dialog, and a single-thread executor copies the accepted items in order. With isMove, a
     * source is deleted only after its copy succeeded. The cancel receiver registered here is
     * unregistered on every exit path: empty input, interruption, cancellation and normal finish.
     */
    public void handleFilesWithProgress(List<File> sourceFiles, File destinationDir, boolean isMove, OnMultipleFileActionListener listener) {
        // Cleared before the receiver is registered, so a cancel left over from an earlier run on
        // this instance cannot stop this one.
        isCancelled = false;
        registerCancelReceiver();
        // Checked after registration, which is why this branch must unregister before returning.
        if (sourceFiles == null || sourceFiles.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                listener.onError(new IllegalArgumentException("Source files list is null or empty"));
                Toast.makeText(context, "No files to process", Toast.LENGTH_SHORT).show();
            });
            unregisterCancelReceiver();
            return;
        }

        // filesToCopy is filled by the pre-check thread and also by dialog callbacks on the main
        // thread. Those main-thread adds happen while the pre-check thread waits on a latch, and
        // countDown/await orders them before the thread reads the list again.
        final List<File> filesToCopy = new ArrayList<>();
        final List<FileProgressItem> progressList = new ArrayList<>();
        final List<File> failedFiles = new ArrayList<>();
        // All results, dialogs and toasts of this operation are posted through this main-looper
        // handler.
        final Handler handler = new Handler(Looper.getMainLooper());

        // The pre-checks block on a latch while a dialog waits for the user. Blocking the main
        // thread instead would stop the dialog from ever showing, because that dialog needs the
        // main thread.
        new Thread(() -> {
            // Step 1: Sequential pre-checks for conflicts
            for (File sourceFile : sourceFiles) {
                // Clashes are found by name only, so a directory and a file with the same name
                // also count as a clash.
                File destFile = new File(destinationDir, sourceFile.getName());
                if (destFile.exists()) {
                    // A new latch per clash means only one replace dialog is open at a time, and
                    // the next clash is asked about only after this answer.
                    final CountDownLatch latch = new CountDownLatch(1);
                    // Only files the user keeps (Replace) are added; with Skip the file is left
                    // out of filesToCopy entirely, so it never counts as a failure later.
                    handler.post(() -> showReplaceDialog(sourceFile, destFile, replace -> {
                        if (replace) {
                            filesToCopy.add(sourceFile);
                        }
                        latch.countDown();
                    }));

                    try {
                        // Returns once the dialog's listener counts down; showReplaceDialog also
                        // counts a back press or outside tap as Skip, so the wait ends on every
                        // way of closing the dialog.
                        latch.await();
                    } catch (InterruptedException e) {
                        // An interrupt ends the whole operation before any progress dialog exists;
                        // the listener gets the InterruptedException and nothing is copied.
                        e.printStackTrace();
                        handler.post(() -> {
                            listener.onError(e);
                            Toast.makeText(context, "Operation interrupted", Toast.LENGTH_SHORT).show();
                        });
                        unregisterCancelReceiver();
                        return;
                    }
                } else {
                    filesToCopy.add(sourceFile);
                }
            }

            // Grand total over the accepted items, counting every file inside folders. Example: a
            // 2 MB file plus a folder holding 1 MB and 3 MB files gives 6 MB, the 100% mark for
            // overall progress.
            long totalSize = calculateTotalSize(filesToCopy);
            // Shared by every copyFileWithProgress call of this run, including those inside
            // folders, so overall progress counts bytes across all items.
            AtomicLong totalBytesCopied = new AtomicLong(0);

            // Prepare progress list
            for (File file : filesToCopy) {
                String type = file.isDirectory() ? "Directory" : "File";
                FileProgressItem item = new FileProgressItem(file.getName(), "Waiting (" + type + ")", file.length());
                progressList.add(item);
            }

            // Step 2: Show progress dialog on the main thread
            handler.post(() -> {
                // The "Copy" operation string makes the Background button start copyRunnable, so
                // the notification keeps refreshing from copyProgress.
                Dialog progressDialog = showProgressDialog(progressList, "Copying Files", "Copy");
                // One thread processes items in list order, so item i in filesToCopy always
                // matches item i in progressList.
                ExecutorService executorService = Executors.newSingleThreadExecutor();

                // Runs only after the dialog is showing, because it is submitted from the same
                // main-thread task that created the dialog.
                executorService.execute(() -> {
                    boolean hasFailures = false;

                    // Step 3: Process files asynchronously
                    for (int i = 0; i < filesToCopy.size(); i++) {
                        // Checked before each item; an item already being copied is stopped by the
                        // checks inside the copy methods instead.
                        if (isCancelled) {
                            // If cancelled, exit the loop and show a Toast message
                            handler.post(() -> {
                                if (isNotificationEnabled) {
                                    // Stops the refresh loop before finishing the notification, so
                                    // a late run cannot put the progress text back.
                                    copyHandler.removeCallbacks(copyRunnable);
                                    completeBackgroundNotification("Copying"); // Finalize the notification
                                    Toast.makeText(context, "Operation cancelled", Toast.LENGTH_SHORT).show();
                                }
                            });
                            // Lets the executor's thread end once this task returns; neither
                            // listener method is called on cancellation.
                            executorService.shutdown();
                            unregisterCancelReceiver();
                            return;
                        }

                        File sourceFile = filesToCopy.get(i);
                        // Same name as the source, matching the pre-check, so an item accepted
                        // with Replace is written over the existing destination.
                        File destFile = new File(destinationDir, sourceFile.getName());
                        FileProgressItem progressItem = progressList.get(i);
                        String type = sourceFile.isDirectory() ? "Directory" : "File";
                        progressItem.setStatus("In Progress (" + type + ")"); // Update status
                        // The item's status is changed on this worker thread; only the list
                        // refresh is posted to the main thread.
                        handler.post(() -> adapter.notifyDataSetChanged());

                        boolean success;
                        if (sourceFile.isDirectory()) {
                            success = copyDirectoryWithProgress(sourceFile, destFile, progressDialog, progressItem, totalBytesCopied, totalSize);
                            // A directory is deleted only after every file in it copied, so a
                            // failed copy leaves the whole source tree in place.
                            if (success && isMove) {
                                success = deleteDirectoryRecursively(sourceFile);
                            }
                        } else {
                            success = copyFileWithProgress(sourceFile, destFile, progressDialog, progressItem, totalBytesCopied, totalSize);
                            if (success && isMove) {
                                // A failed source delete turns a successful copy into a failure,
                                // and the copied file stays at the destination.
                                success = sourceFile.delete();
                            }
                        }

                        // Any failure makes the final callback onError, even when other items
                        // succeeded.
                        if (!success) {
                            failedFiles.add(sourceFile);
                            hasFailures = true;
                        }


                        // Checked again after the item because a cancelled copy returns false.
                        // Leaving here keeps that item from being marked Failed: it stays In
                        // Progress.
                        if (isCancelled) {
                            // If cancelled, exit the loop and show a Toast message
                            handler.post(() -> {
                                if (isNotificationEnabled) {
                                    completeBackgroundNotification("Copying"); // Finalize the notification
                                    Toast.makeText(context, "Operation cancelled", Toast.LENGTH_SHORT).show();
                                }
                            });
                            executorService.shutdown();
                            unregisterCancelReceiver();
                            return;
                        }

                        // Overwrites the Completed status that copyDirectoryWithProgress sets
                        // while it works, so a folder shows Failed when any file in it failed.
                        progressItem.setStatus(success ? "Completed" : "Failed"); // Update status
                        handler.post(() -> adapter.notifyDataSetChanged());
                    }

                    // Step 4: Finalize on the main thread
                    boolean finalHasFailures = hasFailures;
                    // Posted last, so it runs after the status refreshes already queued on the
                    // main looper.
                    handler.post(() -> {
                        if (isNotificationEnabled) {
                            copyHandler.removeCallbacks(copyRunnable);
                            completeBackgroundNotification("Copying");
                        }
                        progressDialog.dismiss();
                        unregisterCancelReceiver();
                        // Success means no accepted item failed; items skipped in the replace
                        // dialog are not counted.
                        if (!finalHasFailures) {
                            listener.onSuccess();
                            Toast.makeText(context, "All files moved/copied successfully", Toast.LENGTH_SHORT).show();
                        } else {
                            listener.onError(new Exception("Some files failed to move/copy."));
                            Toast.makeText(context, "Some files failed to move/copy", Toast.LENGTH_LONG).show();
                        }
                        executorService.shutdown();
                    });
                });
            });
        }).start();
    }

    /**
     * Recreates the tree under destDir depth-first. Every file inside shares the top-level item,
     * the running byte total and the grand total. It returns false at the first failed child or a
     * cancel, leaving what was already copied in place. An existing destDir is merged into: files
     * there that are not in the source stay. The shared item's bar shows the current file's own
     * percentage, so it restarts at 0 for each file.
     */
    private boolean copyDirectoryWithProgress(File sourceDir, File destDir,
                                              Dialog progressDialog, FileProgressItem parentItem,
                                              AtomicLong totalBytesCopied, long totalSize) {
        // Check if the operation was cancelled
        if (isCancelled) {
            return false;
        }

        // Create the destination directory
        if (!destDir.exists()) {
            // mkdirs also creates missing parents, so the destination folder may sit several
            // levels below an existing directory.
            if (!destDir.mkdirs()) {
                Log.e("FileUtility", "Failed to create directory: " + destDir.getAbsolutePath());
                return false; // Exit if the directory creation fails
            }
        }

        // List all files and subdirectories in the source directory
        File[] files = sourceDir.listFiles();
        // A null listing, for an unreadable folder or an I/O error, is treated as empty, and the
        // folder counts as copied.
        if (files != null) {
            for (File file : files) {
                // Check if the operation was cancelled
                if (isCancelled) {
                    return false;
                }

                // Create a corresponding destination file/directory
                File destFile = new File(destDir, file.getName());

                // Recursively copy subdirectories or individual files
                boolean success;
                // Recursion depth follows folder depth; nested folders reuse the same progress
                // item.
                if (file.isDirectory()) {
                    success = copyDirectoryWithProgress(file, destFile, progressDialog, parentItem, totalBytesCopied, totalSize);
                } else {
                    success = copyFileWithProgress(file, destFile, progressDialog, parentItem, totalBytesCopied, totalSize);
                }

                // If the copy operation fails, exit the loop
                if (!success) {
                    // Stops at the first failed child; later siblings are not tried.
                    return false;
                }

                // Mark the parent item as completed
                parentItem.setStatus("Completed");
                // Set after each child, so the status reads Completed during the copy until the
                // caller writes the final status.
                mainHandler.post(() -> adapter.notifyDataSetChanged());
            }
        }

        // If all files are copied successfully
        return true;
    }

    /**
     * Can be called from any thread because it posts the dialog to the main looper. Each answer
     * reaches the listener exactly once: Replace gives true, and Skip or a cancel gives false.
     */
    private void showReplaceDialog(File sourceFile, File destFile, OnReplaceListener listener) {
        // Always posts, even when already on the main thread, so the dialog shows on a later pass
        // of the main loop.
        new Handler(Looper.getMainLooper()).post(() -> new MaterialAlertDialogBuilder(context)
                .setTitle("File Exist")
                .setMessage("The file '" + destFile.getName() + "' already exists. Do you want to replace it?")
                .setPositiveButton("Replace", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onReplace(true);
                    }
                })
                .setNegativeButton("Skip", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onReplace(false);
                    }
                })
                // Back or a tap outside answers like Skip, so the waiting copy goes on.
                .setOnCancelListener(dialog -> listener.onReplace(false))
                .show());
    }

    /**
     * Deletes each item in order on a single-thread executor while a progress dialog shows
     * per-item status and an overall percentage in the title. It must be called on the main thread
     * because the dialog is shown directly. It registers no broadcast receiver, so only the
     * dialog's Cancel button or cancelOperation stops it. The "Please Wait..." operation string
     * matches no case in showProgressDialog, so Background shows a notification that no refresh
     * loop updates.
     */
    public void deleteFilesWithProgress(List<File> sourceFiles, OnMultipleFileActionListener listener) {
        // A cancel left over from an earlier operation must not stop this one.
        isCancelled = false;
        // Index i in progressList matches index i in sourceFiles throughout the loop.
        List<FileProgressItem> progressList = new ArrayList<>();
        // Counts every file inside folders; folder entries themselves add nothing.
        long totalSize = calculateTotalSize(sourceFiles); // Calculate total size
        AtomicLong totalBytesDeleted = new AtomicLong(0);

        // Prepare progress list
        for (File file : sourceFiles) {
            String type = file.isDirectory() ? "Directory" : "File";
            FileProgressItem item = new FileProgressItem(file.getName(), "Waiting (" + type + ")", file.length());
            progressList.add(item);
        }

        // Show progress dialog
        Dialog progressDialog = showProgressDialog(progressList, "Deleting Files", "Please Wait...");

        // Background thread for deletion
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // Checks for cancel only between top-level items and inside folder recursion; a single
        // file's delete is not interrupted.
        executorService.execute(() -> {
            boolean hasFailures = false;

            for (int i = 0; i < sourceFiles.size(); i++) {
                // A folder stopped halfway stays partly deleted; the listener is not called on
                // cancellation.
                if (isCancelled) {
                    // If cancelled, exit and dismiss the dialog on the main thread
                    mainHandler.post(() -> {
                        progressDialog.dismiss();
                        Toast.makeText(context, "Operation cancelled", Toast.LENGTH_SHORT).show();
                    });
                    executorService.shutdown();
                    return;
                }

                // The list is read by index from this worker thread, so the caller must not change
                // it while the delete runs.
                File file = sourceFiles.get(i);
                FileProgressItem progressItem = progressList.get(i);
                String type = file.isDirectory() ? "Directory" : "File";
                progressItem.setStatus("In Progress (" + type + ")"); // Update status
                mainHandler.post(() -> adapter.notifyDataSetChanged());

                // Starts true so an item that no longer exists counts as deleted and adds no
                // bytes.
                boolean success = true;

                // Missing items skip both the delete and the MediaStore update.
                if (file.exists()) {
                    if (file.isDirectory()) {
                        // Recursively delete directories with progress updates
                        success = deleteDirectoryRecursivelyWithProgress(file, progressItem, totalBytesDeleted, totalSize);
                    } else {
                        // Delete file directly
                        long fileSize = file.length();
                        // The size was read before the delete because a deleted file's length
                        // reads as 0.
                        success = file.delete();
                        if (success) {
                            totalBytesDeleted.addAndGet(fileSize);
                        }
                    }

                    // Update MediaStore for the deleted file
                    ContentResolver contentResolver = context.getContentResolver();
                    // Removes the MediaStore row matching the absolute path. It runs whether or
                    // not the delete worked, and any number of matching rows may be removed.
                    contentResolver.delete(
                            MediaStore.Files.getContentUri("external"),
                            MediaStore.MediaColumns.DATA + "=?",
                            new String[]{file.getAbsolutePath()}
                    );
                }

                // A failed item gets its own toast and turns the final callback into onError,
                // while later items are still tried.
                if (!success) {
                    mainHandler.post(() -> Toast.makeText(context, "Failed to delete: " + file.getName(), Toast.LENGTH_SHORT).show());
                    hasFailures = true;
                }

                // Update progress item status
                progressItem.setStatus(success ? "Completed" : "Failed");
                mainHandler.post(() -> adapter.notifyDataSetChanged());

                // Calculate and update overall progress
                if (totalSize > 0) {
                    // Integer percentage of bytes removed so far. Example: a 4 MB file then an 8
                    // MB folder give a 12 MB total, so after the file the title shows (4 * 100) /
                    // 12 = 33%.
                    int overallProgress = (int) ((totalBytesDeleted.get() * 100) / totalSize);
                    mainHandler.post(() -> {
                        if (progressDialog.isShowing()) {
                            progressDialog.setTitle("Deleting... " + overallProgress + "%");
                        }
                    });
                } else {
                    // Handle cases where totalSize is 0
                    mainHandler.post(() -> {
                        if (progressDialog.isShowing()) {
                            progressDialog.setTitle("Deleting... 100%");
                        }
                    });
                }
            }

            // Dismiss progress dialog and show final message
            boolean finalHasFailures = hasFailures;
            // Shuts the executor down from the main thread after the worker's last posted updates,
            // since they were queued earlier on the same looper.
            mainHandler.post(() -> {
                progressDialog.dismiss();
                executorService.shutdown();
                if (!finalHasFailures) {
                    listener.onSuccess();
                    Toast.makeText(context, "Files deleted successfully", Toast.LENGTH_SHORT).show();
                } else {
                    listener.onError(new IOException("Some files failed to delete."));
                    Toast.makeText(context, "Some files failed to delete", Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * Deletes the folder's contents depth-first and then the folder itself. It stops at the first
     * failure or cancel, leaving the rest in place. After each child it sets the item's bar to the
     * operation's overall percentage, not the folder's own. When the total is 0, the bar shows
     * 100. A null listing is treated as empty, so only the folder delete decides the result.
     */
    private boolean deleteDirectoryRecursivelyWithProgress(File directory, FileProgressItem progressItem, AtomicLong totalBytesDeleted, long totalSize) {
        if (isCancelled) {
            return false;
        }
        // Listed once before deleting; entries created afterwards are not seen, and the final
        // folder delete then fails because the folder is not empty.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (isCancelled) {
                    return false;
                }

                boolean success;
                if (file.isDirectory()) {
                    // A failed nested folder fails this folder as well, so the failure reaches the
                    // top-level item.
                    success = deleteDirectoryRecursivelyWithProgress(file, progressItem, totalBytesDeleted, totalSize);
                } else {
                    long fileSize = file.length();
                    success = file.delete();
                    if (success) {
                        totalBytesDeleted.addAndGet(fileSize);
                    }
                }

                // The first failure ends the walk; later siblings are not tried.
                if (!success) {
                     Log.e("FileUtility", "Failed to delete: " + file.getAbsolutePath());
                     return false;
                }

                // Update progress for the current item within the directory
                 int progress = totalSize > 0 ? (int) ((totalBytesDeleted.get() * 100) / totalSize) : 100;
                 // The percentage is computed on the worker thread and applied on the main thread
                 // together with the list refresh.
                 mainHandler.post(() -> {
                     progressItem.setProgress(progress);
                     adapter.notifyDataSetChanged();
                 });
            }
        }
        // Delete the directory itself after its contents have been deleted
        boolean dirDeleted = directory.delete();
        if (dirDeleted) {
            totalBytesDeleted.addAndGet(directory.length());
        }
        return dirDeleted;
    }


    // Helper method to calculate the total size of all files and directories recursively
    private long calculateTotalSize(List<File> files) {
        // Adds the recursive size of each entry. Example: a 2 MB file plus a folder holding a 1 MB
        // file and a subfolder with a 3 MB file gives 6 MB. The callers use the result as the 100%
        // mark.
        long totalSize = 0;
        for (File file : files) {
            totalSize += getTotalSizeRecursive(file);
        }
        return totalSize;
    }
    /**
     * Follows isDirectory, so directories contribute only their files' lengths. A folder that
     * cannot be listed contributes 0, and a path that does not exist gives length 0.
     */
    private long getTotalSizeRecursive(File file) {
        if (file.isDirectory()) {
            long directorySize = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    directorySize += getTotalSizeRecursive(child);
                }
            }
            return directorySize;
        } else {
            return file.length();
        }
    }

    /**
     * Asks for a zip name on the main thread and then hands off to createZipWithProgress, which
     * does the work. It can be called from any thread because it posts first. An empty name or the
     * dialog's Cancel button ends it without calling the listener. The zip is created in
     * currentDirectory, and an existing file of that name is overwritten.
     */
    public void zipFilesWithProgress(List<File> filesToZip, File currentDirectory, OnMultipleFileActionListener listener) {
        // Reset cancellation flag at the start of the operation
        isCancelled = false;

        // Ensure the AlertDialog and EditText creation happens on the main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            // The EditText is created in code and used as the whole dialog body, so it is the only
            // input.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
            EditText input = new EditText(context);
            input.setHint("Enter zip file name");
            builder.setView(input);

            builder.setTitle("Create Zip File")
                    .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Spaces at either end are trimmed before the empty check, so a name
                            // of only spaces is rejected.
                            String zipFileName = input.getText().toString().trim();
                            if (!zipFileName.isEmpty()) {
                                // The check is case-sensitive. Example: "photos" becomes
                                // "photos.zip", while "Photos.ZIP" becomes "Photos.ZIP.zip".
                                if (!zipFileName.endsWith(".zip")) {
                                    zipFileName += ".zip";
                                }
                                File zipFile = new File(currentDirectory, zipFileName);
                                // Only a directory at the target path is rejected; an existing
                                // regular file passes and is replaced when the stream opens.
                                if (zipFile.exists() && zipFile.isDirectory()) {
                                    Toast.makeText(context, "Invalid zip file path", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Runs on the main thread from the button click, which
                                // createZipWithProgress needs because it builds its dialog from a
                                // posted main-thread task.
                                createZipWithProgress(filesToZip, zipFile, listener);
                            } else {
                                Toast.makeText(context, "File name cannot be empty", Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        });
    }


    /**
     * Writes all items into one zip stream on a worker thread while the progress dialog shows each
     * item's status and the overall byte percentage. An item that fails is logged and the rest are
     * still zipped, but the listener then gets onError. A failure to open or finish the stream
     * ends everything with onError. On cancel, the stream is closed, so the zip file keeps the
     * items written so far.
     */
    private void createZipWithProgress(List<File> filesToZip, File zipFile, OnMultipleFileActionListener listener) {
        // One-element arrays let the worker lambda change these values, which Java would reject
        // for captured plain locals.
        final boolean[] hasErrorOccurred = {false};
        List<FileProgressItem> progressList = new ArrayList<>();
        long totalSize = calculateTotalSize(filesToZip);

        // Written only by the single worker thread through zipFile, then read by it for every
        // progress update.
        final long[] totalBytesWritten = {0}; // Track the total number of bytes written

        // Initialize the progress list
        for (File file : filesToZip) {
            String type = file.isDirectory() ? "Directory" : "File";
            progressList.add(new FileProgressItem(file.getName(), "Waiting" + " (" + type + ")", file.length()));
        }

        // Progress goes against the grand total of all items, so every item's bar shows how far
        // the whole zip has got.
        mainHandler.post(() -> {
            Dialog progressDialog = showProgressDialog(progressList, "Zipping Files...", "Please wait...");

            // A cancelled dialog cancels the zip; the dismiss after success does not.
            progressDialog.setOnCancelListener(dialog -> {
                cancelOperation();
            });

            // Only one task is submitted, so the zip runs on one thread and the finally block's
            // shutdown releases the pool.
            ExecutorService executorService = Executors.newFixedThreadPool(2);

            executorService.execute(() -> {
                // Try-with-resources closes the zip stream on every exit, including the cancel
                // return, which writes the zip directory for the entries so far.
                try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile))) {
                    byte[] buffer = new byte[BUFFER_SIZE];

                    for (int i = 0; i < filesToZip.size(); i++) {
                        // Checked only between top-level items; the listener is not called on
                        // cancellation.
                        if (isCancelled) {
                            mainHandler.post(() -> {
                                progressDialog.dismiss();
                                Toast.makeText(context, "Zip creation cancelled", Toast.LENGTH_SHORT).show();
                            });
                            executorService.shutdown();
                            return;
                        }

                        File file = filesToZip.get(i);
                        FileProgressItem progressItem = progressList.get(i);

                        // Update status to "In Progress"
                        String type = file.isDirectory() ? "Directory" : "File";
                        progressItem.setStatus("In Progress" + " (" + type + ")"); // Update status
                        mainHandler.post(() -> adapter.notifyDataSetChanged());

                        // An item's IOException is kept local: the error flag is set and the loop
                        // goes on with the next item, which still shows Completed.
                        try {
                            zipFile(file, file.getName(), zipOut, buffer, totalSize, totalBytesWritten, progressItem, progressDialog);
                        } catch (IOException e) {
                            // Log here but do not show Toast
                            hasErrorOccurred[0] = true;
                            Log.e("FileUtility", "Error zipping file: " + file.getName(), e);
                        }

                        // Update status to "Completed"
                        progressItem.setStatus("Completed");
                        mainHandler.post(() -> adapter.notifyDataSetChanged());
                    }

                    // Trigger MediaStore scan after the zip file is fully created
                    MediaScannerConnection.scanFile(context, new String[]{zipFile.getAbsolutePath()}, null, null);

                    // Runs inside the try, before the stream is closed by the try-with-resources
                    // block.
                    mainHandler.post(() -> {
                        progressDialog.dismiss();
                        if (!hasErrorOccurred[0]) {
                            listener.onSuccess();
                            Toast.makeText(context, "Zip file created successfully", Toast.LENGTH_SHORT).show();
                        } else {
                            listener.onError(new IOException("Error occurred during zip creation"));
                            Toast.makeText(context, "Error creating zip", Toast.LENGTH_SHORT).show();
                        }
                    });

                } catch (IOException e) {
                    // Reached when the output cannot be opened or closing the stream fails; the
                    // listener gets that exception.
                    Log.e("FileUtility", "Error creating zip file: " + zipFile.getName(), e);
                    mainHandler.post(() -> {
                        progressDialog.dismiss();
                        listener.onError(e);
                        Toast.makeText(context, "Error creating zip: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
                } finally {
                    executorService.shutdown();
                }
            });
        });
    }

    /**
     * Writes one entry per file and one entry ending in "/" per folder. Names are relative to the
     * top-level item, so a folder "docs" holding "a.txt" and "img/b.png" gives "docs/",
     * "docs/a.txt", "docs/img/" and "docs/img/b.png". The shared buffer is reused by every
     * recursive call, since they run one after another. After each chunk, the item's progress is
     * set to the overall written percentage, for example 4 MB of 16 MB gives 25.
     */
    private void zipFile(File file, String fileName, ZipOutputStream zipOut, byte[] buffer, long totalSize, long[] totalBytesWritten, FileProgressItem progressItem, Dialog progressDialog) throws IOException {
        if (file.isDirectory()) {
            // The trailing slash is what marks the entry as a folder inside the zip.
            if (!fileName.endsWith("/")) {
                fileName += "/";
            }
            zipOut.putNextEntry(new ZipEntry(fileName));
            zipOut.closeEntry();

            // A folder that cannot be listed still gets its own folder entry, with nothing under
            // it.
            File[] children = file.listFiles();
            if (children != null) {
                for (File childFile : children) {
                    zipFile(childFile, fileName + childFile.getName(), zipOut, buffer, totalSize, totalBytesWritten, progressItem, progressDialog);
                }
            }

        } else {
            // An empty file gets an entry with no data, because the first read already reports end
            // of file.
            try (FileInputStream fis = new FileInputStream(file)) {
                ZipEntry zipEntry = new ZipEntry(fileName);
                zipOut.putNextEntry(zipEntry);

                int len;
                // Reads until end of file; each chunk is written at once, so memory use stays at
                // one buffer whatever the file size.
                while ((len = fis.read(buffer)) > 0) {

                    zipOut.write(buffer, 0, len);
                    totalBytesWritten[0] += len;

                    // Update the item's progress with the overall bytes written
                    progressItem.setProgress((int) ((totalBytesWritten[0] * 100) / totalSize));
                    // One list refresh is posted per chunk read.
                    mainHandler.post(() -> adapter.notifyDataSetChanged());
                }
                zipOut.closeEntry();
            }
        }
    }

    /**
     * Sets the flag first so workers stop at their next check: per chunk, per buffer, per file or
     * per item. Public, so callers outside the dialog can stop the current work as well. Then it
     * unregisters the copy receiver and, on the main thread, shows a toast and finishes any
     * background notification.
     */
    public void cancelOperation() {
        // Nothing is undone here; each worker decides at its own checks how to clean up.
        isCancelled = true; // Set the flag to stop processing
        // Unregistering here means the receiver that called this method is removed inside its own
        // onReceive, and the copy's later unregister call finds nothing to do.
        unregisterCancelReceiver();
        mainHandler.post(() -> {
            Toast.makeText(context, "Operation cancelled", Toast.LENGTH_SHORT).show();
            // Stops all three refresh loops, since it does not know which operation is running,
            // and then writes the cancelled text.
            if (isNotificationEnabled) {
                encryptionHandler.removeCallbacks(encryptionRunnable); // Stop encryption updates
                decryptionHandler.removeCallbacks(decryptionRunnable); // Stop decryption updates
                copyHandler.removeCallbacks(copyRunnable);
                completeBackgroundNotification("Operation");
            }
        });
    }

    /**
     * Copies through a temporary file made in the destination folder, in chunks of BUFFER_SIZE. It
     * then checks that the temp file matches the source size and renames it onto the destination.
     * The destination's parent folder must already exist, or temp file creation throws. Example
     * for one 40 KB file: chunks of 16, 16 and 8 KB set the item's bar to 40, 80 and 100. The
     * overall figure uses the grand total shared across the whole run.
     */
    private boolean copyFileWithProgress(File sourceFile, File destinationFile, Dialog progressDialog,
                                         FileProgressItem currentItem, AtomicLong totalBytesCopied, long totalSize) {
        Log.d(TAG, "Starting file copy: " + sourceFile.getAbsolutePath() + " to " + destinationFile.getAbsolutePath());

        // Read once up front; the loop copies exactly this many bytes, so bytes added to the
        // source later are not copied.
        long sourceFileSize = sourceFile.length();
        Log.d(TAG, "Source file size: " + sourceFileSize + " bytes");

        // Validate source file is readable
        if (!sourceFile.canRead()) {
            // Rejected before any temp file exists, so nothing needs cleaning up.
            Log.e(TAG, "Source file is not readable.");
            mainHandler.post(() -> Toast.makeText(context, "Source file is not readable.", Toast.LENGTH_SHORT).show());
            return false;
        }

        // Check if destination file is writable
        if (destinationFile.exists() && !destinationFile.canWrite()) {
            // Only an existing destination is checked; a new name relies on the folder allowing
            // the temp file to be created.
            Log.e(TAG, "Destination file is not writable.");
            mainHandler.post(() -> Toast.makeText(context, "Destination file is not writable.", Toast.LENGTH_SHORT).show());
            return false;
        }

        // Step 1: Create a temporary file for safe copying
        File tempFile;

        // Declared outside the try so the finally block can close whichever channels were opened
        // before a failure.
        FileChannel sourceChannel = null;
        FileChannel destChannel = null;

        try {
            // The temporary file gets a new name, so no file already in the folder is touched
            tempFile = File.createTempFile("copy_", null, destinationFile.getParentFile());

            // The source channel starts at position 0 and moves forward with each transferFrom, so
            // every chunk continues where the last one ended.
            sourceChannel = new FileInputStream(sourceFile).getChannel();
            destChannel = new FileOutputStream(tempFile).getChannel();

            // Step 2: Copy data in chunks
            long position = 0;
            // Reset for every file, so the first chunk of a later file posts an update whenever
            // the overall figure is already at least 1.
            int lastProgress = 0;

            // A zero-length source skips the loop, producing an empty temp file that passes the
            // size check and becomes the destination.
            while (position < sourceFileSize) {
                if (isCancelled) {
                    tempFile.delete(); // Cleanup on cancellation
                    return false;
                }

                // Shorter only for the last chunk. Example: 40 KB leaves 8 KB after two 16 KB
                // chunks.
                long chunkSize = Math.min(BUFFER_SIZE, sourceFileSize - position);
                // The position argument places each chunk at the same offset in the temp file that
                // it had in the source.
                long transferred = destChannel.transferFrom(sourceChannel, position, chunkSize);

                // A transfer of 0 bytes before the end would loop forever, so it is turned into an
                // error here.
                if (transferred <= 0) {
                    throw new IOException("Failed to copy file: zero bytes transferred.");
                }

                position += transferred;
                // Shared across every file of the operation, so overall progress keeps rising from
                // file to file.
                totalBytesCopied.addAndGet(transferred);

                // Update progress
                currentItem.setProgress((int) ((position * 100) / sourceFileSize));
                // Written to copyProgress every chunk so the background refresh loop always reads
                // the latest figure.
                int overallProgress = (int) ((totalBytesCopied.get() * 100) / totalSize);
                copyProgress.set(overallProgress);

                long currentTime = System.currentTimeMillis();
                // Throttles main-thread posts. Example: with a 100 MiB total, each 16 KB chunk
                // adds 1/64 of a point, so a post goes out every 64 chunks or every 500 ms,
                // whichever comes first.
                if (overallProgress - lastProgress >= PROGRESS_UPDATE_THRESHOLD ||
                        currentTime - lastNotificationUpdateTime >= NOTIFICATION_UPDATE_INTERVAL_MS) {
                    lastNotificationUpdateTime = currentTime;
                    // When the dialog is still showing, the title is updated; after Background has
                    // dismissed it, the same post goes to the notification.
                    mainHandler.post(() -> {
                        if (progressDialog.isShowing()) {
                            progressDialog.setTitle("Copying... " + overallProgress + "%");
                            adapter.notifyDataSetChanged();
                        } else {
                            updateBackgroundNotification(overallProgress);
                        }
                    });
                    lastProgress = overallProgress;
                }
            }

            // Step 3: Force flush changes to disk
            destChannel.force(true);

        } catch (IOException e) {
            Log.e(TAG, "Error copying file: " + e.getMessage());
            mainHandler.post(() -> Toast.makeText(context, "Error copying file: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            return false;
        } finally {
            // Ensure channels are closed
            closeQuietly(sourceChannel);
            // Runs on every exit, including the early return on cancel inside the try, and close
            // errors are only logged.
            closeQuietly(destChannel);
        }

        // Step 4: Validate the integrity of the copied file
        if (tempFile.length() != sourceFileSize) {
            // A size mismatch means bytes went missing, so the temp file is removed and the
            // existing destination is left untouched.
            Log.e(TAG, "Failed to copy file correctly. Size mismatch.");
            tempFile.delete(); // Cleanup invalid temp file
            return false;
        }

        // Step 5: Replace the destination file atomically
        if (!tempFile.renameTo(destinationFile)) {
            // The temp file sits in the destination folder, so this rename stays within one
            // filesystem; if it fails, the old destination file is kept.
            Log.e(TAG, "Failed to move temporary file to final destination.");
            tempFile.delete(); // Cleanup temp file if rename fails
            return false;
        }

        // Step 6: Scan the file for MediaStore
        MediaScannerConnection.scanFile(context, new String[]{destinationFile.getAbsolutePath()}, null, null);

        // Reached only after the rename, so true means the destination holds the full new copy.
        Log.d(TAG, "File copy and replacement successful.");
        return true;
    }

    /**
     * A null argument is ignored. A close error is logged instead of thrown, so it cannot replace
     * the copy's own result when called from a finally block.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Log.e("FileUtility", "Failed to close resource: " + e.getMessage());
        }
    }

    /**
     * Must run on the main thread. It replaces the shared adapter with one for this list and
     * returns the shown dialog, which callers dismiss and check with isShowing. notificationTitle
     * becomes the notification title. operation picks which refresh loop Background starts:
     * "Encryption", "Decryption" and "Copy" start one, and any other value starts none. Back
     * presses and outside taps do not close the dialog; only the two buttons or the caller do.
     */
    private Dialog showProgressDialog(List<FileProgressItem> progressList, String notificationTitle, String operation) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_file_progress, null);
        builder.setView(dialogView);

        ListView listView = dialogView.findViewById(R.id.fileProgressList);
        // Workers keep updating the FileProgressItem objects in progressList directly, and this
        // adapter reads them when notifyDataSetChanged runs.
        adapter = new FileProgressAdapter(context, progressList);
        listView.setAdapter(adapter);

        // Dismisses the dialog in both branches, so callers' isShowing checks then send updates to
        // the notification instead.
        builder.setPositiveButton("Background", (dialog, which) -> {
            dialog.dismiss();

            // Check if notifications are enabled before proceeding in the background
            boolean areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
            // With notifications off, the work keeps running with no visible progress while the
            // settings screen opens.
            if (areNotificationsEnabled) {
                isNotificationEnabled = true; // Enable notifications for background operation
                showBackgroundNotification(notificationTitle);

                // Start the notification update loop
                switch (operation) {
                    // The strings must match exactly, including case, or the notification shows
                    // only its first state.
                    case "Encryption":
                        encryptionHandler.post(encryptionRunnable);
                        break;
                    case "Decryption":
                        decryptionHandler.post(decryptionRunnable);
                        break;
                    case "Copy":
                        copyHandler.post(copyRunnable);
                        break;
                }
            } else {
                // Notifications are disabled, show a Toast and redirect to settings
                Toast.makeText(context, "Please enable notifications to proceed in the background", Toast.LENGTH_SHORT).show();
                // Opens this app's own notification settings page by passing the package name.
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                context.startActivity(intent);
            }
        });


        // The button press also dismisses the dialog, so the workers' later dismiss calls act on a
        // dialog that is already gone.
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            cancelOperation(); // Set the cancelled flag
        });

        Dialog dialog = builder.create();
        // Turns off back-press and outside-tap dismissal; it does not stop a caller's
        // setOnCancelListener from firing when cancel is called in code.
        dialog.setCancelable(false); // Prevent accidental dismissal
        dialog.show();
        return dialog;
    }


    /**
     * Shares the files through one send-multiple intent in a chooser. Each file is turned into a
     * content URI by FileProvider under a fixed authority. FileProvider throws
     * IllegalArgumentException for a file outside its configured paths, and then nothing is
     * shared.
     */
    public void shareFiles(List<File> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            Uri uri = FileProvider.getUriForFile(context, "com.prirorio.xfiles.fileprovider", file);
            uris.add(uri);
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The wildcard type lets any receiving app be listed, whatever mix of file kinds is
        // shared.
        intent.setType("*/*");
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, which
        // this intent does not set, so the context should be an Activity.
        context.startActivity(Intent.createChooser(intent, "Share Files"));
    }

    /**
     * Renames on a new thread, keeping each file in its own folder and its last extension. With
     * several files a counter from 1 is added. Example: "a.txt" and "b.jpg" with "trip" become
     * "trip_1.txt" and "trip_2.jpg"; a single "c.tar.gz" becomes "trip.gz". The first clash or
     * failed rename stops the run with onError, and files renamed before it keep their new names.
     */
    public void renameFiles(List<File> files, String newName, OnMultipleFileActionListener listener) {
        new Thread(() -> {
            int index = 1;
            for (File file : files) {
                String extension = "";
                // Only the last dot counts, so "c.tar.gz" keeps just ".gz".
                int i = file.getName().lastIndexOf('.');
                // A dot at index 0 marks a hidden name rather than an extension, so ".profile"
                // gets no extension and becomes just the new name.
                if (i > 0) {
                    extension = file.getName().substring(i);
                }
                // The counter depends only on position in the list, so the numbering follows the
                // caller's list order.
                File newFile = new File(file.getParent(), files.size() > 1 ? newName + "_" + index + extension : newName + extension);
                // Checked before renaming so an existing file is never overwritten.
                if (newFile.exists()) {
                    new Handler(Looper.getMainLooper()).post(() ->
                            listener.onError(new IOException("File with name " + newFile.getName() + " already exists")));
                    return;
                }
                // Failing renames report the old name; renames already done are not rolled back.
                if (!file.renameTo(newFile)) {
                    new Handler(Looper.getMainLooper()).post(() ->
                            listener.onError(new IOException("Failed to rename file: " + file.getName())));
                    return;
                }
                index++;
            }
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }).start();
    }

    /**
     * Deletes the folder's contents depth-first, then the folder, and stops at the first failure
     * with the rest left in place. A path that is not a folder skips the listing and is deleted as
     * a plain file by the final call.
     */
    private static boolean deleteDirectoryRecursively(File directory) {
        if (directory != null && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        if (!deleteDirectoryRecursively(file)) {
                            return false;
                        }
                    } else if (!file.delete()) {
                        return false;
                    }
                }
            }
        }
        // Returns the result of deleting the top path itself, so a folder with content left behind
        // returns false.
        return directory.delete();
    }

    /**
     * Builds SecureFolder under the external storage root and creates it when missing. The path is
     * returned even if mkdirs fails, so callers then see the failure when they write there.
     */
    public static File getSecureFolder() {
        File externalStorage = Environment.getExternalStorageDirectory();
        File secureFolder = new File(externalStorage, "SecureFolder");
        if (!secureFolder.exists()) {
            // mkdirs also creates missing parents; its result is not checked.
            secureFolder.mkdirs();
        }
        return secureFolder;
    }

    /**
     * Runs entirely on the calling thread, so a large folder blocks that thread for the whole zip
     * and encryption. It shows toasts, so it needs a thread with a looper. The result is
     * "<folder>.zip.enc" in SecureFolder, encrypted with the shared keystore key, with its IV
     * stored like any other locked file. The temporary zip is removed only after the original
     * folder was deleted.
     */
    public void zipAndLockDirectory(File directory) {
        File secureFolder = getSecureFolder();
        // The zip is built beside its encrypted copy in SecureFolder; a same-named zip already
        // there is overwritten.
        File zipFile = new File(secureFolder, directory.getName() + ".zip");

        try {
            // Step 1: Zip the directory
            zipDirectory(directory, zipFile);

            // Step 2: Encrypt the zip file
            File encryptedFile = new File(secureFolder, zipFile.getName() + ".enc");
            // Every locked item uses this one keystore key; only the IV differs per file.
            SecretKey key = getOrCreateKey();
            // Runs without progress or cancel checks, unlike the single-file path.
            encryptFile(key, zipFile, encryptedFile);

            // Step 3: Delete the original directory
            boolean deleted = deleteDirectoryRecursively(directory);

            // When the original cannot be fully deleted, both the zip and the encrypted copy stay
            // in SecureFolder next to what is left of the original.
            if (deleted) {
                Log.d("FileLock", "Directory zipped and encrypted successfully: " + encryptedFile.getAbsolutePath());
                // The zip is deleted only on this path; the delete result is not checked.
                zipFile.delete(); // Remove temporary zip file
                Toast.makeText(context, "Folder locked and moved to Secure Folder", Toast.LENGTH_SHORT).show();
            } else {
                Log.e("FileLock", "Failed to delete original directory: " + directory.getAbsolutePath());
                Toast.makeText(context, "Failed to lock the folder", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Log.e("FileLock", "Error locking (encrypting) folder: " + e.getMessage(), e);
            Toast.makeText(context, "Failed to lock the folder", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes one zip with the folder's own name as the root of every entry name.
     */
    private static void zipDirectory(File sourceDir, File zipFile) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            // Example: folder "Trip" gives "Trip/", then "Trip/x.jpg", "Trip/sub/" and
            // "Trip/sub/y.jpg".
            zipFileHelper(sourceDir, sourceDir.getName(), zos);
        }
    }

    /**
     * Names passed down never end in "/", so the "/" added for folders and before child names
     * never doubles. Each new putNextEntry closes the previous file entry, and closing the stream
     * ends the last one.
     */
    private static void zipFileHelper(File fileToZip, String fileName, ZipOutputStream zos) throws IOException {
        if (fileToZip.isDirectory()) {
            // Add directory entry
            if (fileName.endsWith("/")) {
                zos.putNextEntry(new ZipEntry(fileName));
                zos.closeEntry();
            } else {
                zos.putNextEntry(new ZipEntry(fileName + "/"));
                zos.closeEntry();
            }
            // Recursively zip contents
            File[] files = fileToZip.listFiles();
            // The listing is used without a null check, so a folder that cannot be listed throws
            // here and ends the whole zip with that exception.
            for (File file : files) {
                zipFileHelper(file, fileName + "/" + file.getName(), zos);
            }
        } else {
            // Add file entry
            try (FileInputStream fis = new FileInputStream(fileToZip)) {
                // The 1 KB buffer is made per file, so memory use stays small whatever the file
                // size.
                ZipEntry zipEntry = new ZipEntry(fileName);
                zos.putNextEntry(zipEntry);
                byte[] buffer = new byte[1024];
                int len;
                // FileInputStream returns -1 only at end of file; a 0 could only come from an
                // empty buffer, so looping on >= 0 stops at the same point as > 0.
                while ((len = fis.read(buffer)) >= 0) {
                    zos.write(buffer, 0, len);
                }
            }
        }
    }

    /**
     * Looks only by name in SecureFolder: any file named like the argument with ".enc" added
     * counts as locked, whichever folder it came from.
     */
    public static boolean isFileAlreadyLocked(File file) {
        File secureFolder = getSecureFolder();
        // Matches the name that lockSingleFile produces for a plain file.
        File encryptedFile = new File(secureFolder, file.getName() + ".enc");
        return encryptedFile.exists();
    }

    public interface OnFileLockListener {
        void onLockSuccess(File encryptedFile);
        void onLockFailure(String errorMessage);
    }

    /**
     * Must be called on the main thread because the progress dialog is shown directly. It encrypts
     * on a new thread into "<name>.enc" in SecureFolder, replacing any file of that name. The
     * original is deleted only after encryption finished without an exception. Both listener
     * methods are called on the main thread, and the progress dialog is dismissed in both cases.
     */
    public void lockSingleFile(File fileToLock, OnFileLockListener listener) {
        // A cancel left over from an earlier operation must not stop this one.
        isCancelled = false;
        // Check if the file is already encrypted
        if (fileToLock.getName().endsWith(".enc")) {
            // Called directly on the caller's thread, before any dialog is shown.
            listener.onLockFailure("File is already encrypted.");
            return;
        }

        File secureFolder = getSecureFolder();
        // Name only, so locking two files with the same name from different folders writes to the
        // same encrypted file.
        File encryptedFile = new File(secureFolder, fileToLock.getName() + ".enc");

        // Prepare the progress list and show dialog
        List<FileProgressItem> progressList = new ArrayList<>();
        // One row, at index 0, which the progress callback below updates.
        progressList.add(new FileProgressItem(fileToLock.getName(), "Encrypting", fileToLock.length()));

        // "Encryption" makes Background start encryptionRunnable, which shows encryptionProgress.
        Dialog progressDialog = showProgressDialog(progressList, "Encrypting", "Encryption");

        // A plain thread rather than an executor; it ends on its own after posting the result.
        new Thread(() -> {
            try {
                // Encrypt the file
                SecretKey key = getOrCreateKey();
                // The callback runs on this worker thread once per 128 KB buffer; it sets the
                // row's progress there and posts only the refresh.
                encryptFileWithProgress(key, fileToLock, encryptedFile, (progress) -> {
                    // Update progress dialog
                    progressList.get(0).setProgress(progress);
                    mainHandler.post(() -> {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    });
                });

                // Runs after the encrypted file's streams closed, so the encrypted copy is
                // complete before the original goes.
                boolean deleted = fileToLock.delete();
                if (deleted) {
                    // completeBackgroundNotification clears isNotificationEnabled, so the second
                    // check in this block only passes when the first one did not run.
                    mainHandler.post(() -> {
                        listener.onLockSuccess(encryptedFile);
                        if(isNotificationEnabled){
                            encryptionHandler.removeCallbacks(encryptionRunnable); // Stop encryption updates
                            completeBackgroundNotification("Encryption");
                        }
                        if (isNotificationEnabled) {
                            notificationBuilder.setContentText("Encryption completed")
                                    .setProgress(0, 0, false) // Remove progress bar
                                    .setOngoing(false);       // Allow dismissal
                            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                            // Dismiss the notification after 2 seconds
                            mainHandler.postDelayed(() -> notificationManager.cancel(NOTIFICATION_ID), 2000);
                        }
                        progressDialog.dismiss();
                    });
                } else {
                    throw new IOException("Failed to delete original file.");
                }
            } catch (Exception e) {
                mainHandler.post(() -> {
                    // Also reached on cancel, whose exception message reads "Encryption
                    // cancelled", and when the original cannot be deleted; the encrypted file and
                    // its IV file are left in place.
                    listener.onLockFailure("Failed to lock the file: " + e.getMessage());
                    if(isNotificationEnabled){
                        encryptionHandler.removeCallbacks(encryptionRunnable); // Stop updating the notification on failure
                    }
                    // Shows "Encryption failed", then removes the notification 2 seconds later.
                    if (isNotificationEnabled) {
                        notificationBuilder.setContentText("Encryption failed")
                                .setProgress(0, 0, false) // Remove progress bar
                                .setOngoing(false);       // Allow dismissal
                        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                        // Dismiss the notification after 2 seconds
                        mainHandler.postDelayed(() -> notificationManager.cancel(NOTIFICATION_ID), 2000);
                    }
                    progressDialog.dismiss();
                });
            }
        }).start();
    }

    /**
     * Folders take the blocking zip-then-encrypt path on the calling thread with its own toasts.
     * Files take the threaded single-file path, with toasts reporting its result.
     */
    public void lockFile(File fileToLock) {
        if (fileToLock.isDirectory()) {
            // Handle directory locking
            zipAndLockDirectory(fileToLock);
        } else {
            // Handle single file locking
            lockSingleFile(fileToLock, new OnFileLockListener() {
                @Override
                public void onLockSuccess(File encryptedFile) {
                    Toast.makeText(context, "File locked successfully: " + encryptedFile.getName(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onLockFailure(String errorMessage) {
                    Toast.makeText(context, "Failed to lock file: " + errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Encrypts with AES/CBC/PKCS7 through the named provider and stores the IV before writing any
     * ciphertext. The output holds only ciphertext. Its length is the input rounded up to the next
     * multiple of 16, and a full block is added when the input already fits: 100 bytes become 112,
     * and 128 become 144. Cancel is checked once per 128 KB read, and the partly written output
     * stays on disk. Progress is an integer percentage of input bytes read.
     */
    private void encryptFileWithProgress(SecretKey key, File inputFile, File outputFile, ProgressCallback callback) throws Exception {
        // Decryption must use the same transformation and provider names so the padding and block
        // mode match.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "AndroidKeyStoreBCWorkaround");
        // Initialised without an IV, so the cipher picks one, which getIV then reads back.
        cipher.init(Cipher.ENCRYPT_MODE, key);

        // The IV is read right after init, so it is the one used for this file's ciphertext.
        IvParameterSpec ivParameterSpec = new IvParameterSpec(cipher.getIV());
        // The IV is saved under the output file's path before any ciphertext is written. If saving
        // fails, the encryption stops with that error.
        storeIVForFile(ivParameterSpec, outputFile);

        // Opening the output truncates any existing file of that name, so a re-lock overwrites the
        // older encrypted copy.
        try (FileInputStream fis = new FileInputStream(inputFile);
             FileOutputStream fos = new FileOutputStream(outputFile)) {

            int bufferSize = 1024 * 128; // 128 KB buffer size
            byte[] buffer = new byte[bufferSize];
            int len;
            long totalBytesRead = 0;
            long totalSize = inputFile.length();

            while ((len = fis.read(buffer)) != -1) {
                // Closing the streams here before the throw is harmless, because
                // try-with-resources closes them again and a second close does nothing.
                if (isCancelled) {
                    fis.close();
                    fos.close();
                    if (isNotificationEnabled) {
                        encryptionHandler.removeCallbacks(encryptionRunnable);
                    }
                    throw new IOException("Encryption cancelled");
                }

                // update can return null while input is held back for a full block, so only
                // non-null output is written.
                byte[] encryptedData = cipher.update(buffer, 0, len);
                if (encryptedData != null) {
                    fos.write(encryptedData);
                }
                totalBytesRead += len;

                // Update progress
                int progress = (int) ((totalBytesRead * 100) / totalSize);
                // An empty input never enters this loop, so the division by the zero total size is
                // never reached.
                encryptionProgress.set(progress);
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }

            // Writes the last padded block; without it the file would lack its final 1 to 16 bytes
            // and could not be decrypted.
            byte[] finalData = cipher.doFinal();
            if (finalData != null) {
                fos.write(finalData);
            }
        }
    }

    /**
     * Same format as encryptFileWithProgress, including the stored IV, but without progress
     * reporting or cancel checks; zipAndLockDirectory uses it for whole folders.
     */
    private void encryptFile(SecretKey key, File inputFile, File outputFile) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "AndroidKeyStoreBCWorkaround");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        IvParameterSpec ivParameterSpec = new IvParameterSpec(cipher.getIV());
        storeIVForFile(ivParameterSpec, outputFile);

        try (FileInputStream fis = new FileInputStream(inputFile);
             FileOutputStream fos = new FileOutputStream(outputFile)) {

            int bufferSize = 1024 * 128; // 128 KB buffer size
            byte[] buffer = new byte[bufferSize];
            int len;

            while ((len = fis.read(buffer)) != -1) {
                byte[] encryptedData = cipher.update(buffer, 0, len);
                if (encryptedData != null) {
                    fos.write(encryptedData);
                }
            }

            byte[] finalData = cipher.doFinal();
            if (finalData != null) {
                fos.write(finalData);
            }
        }
    }

    /**
     * Called on the worker thread with an integer percentage from 0 to 100.
     */
    public interface ProgressCallback {
        void onProgress(int progress);
    }

    /**
     * Both methods are called on the main thread by unlockFile.
     */
    public interface OnFileUnlockListener {
        void onUnlockSuccess(File decryptedFile);
        void onUnlockFailure(String errorMessage);
    }

    /**
     * Decrypts on a single-thread executor with the caller's key and IV, which must be the
     * keystore key and the IV stored for this encrypted file, for example from retrieveIVForFile.
     * Must be called on the main thread because it shows the dialog directly. Only after a
     * complete decrypt are the encrypted file and its IV file deleted. On any failure both are
     * kept, and the listener gets the message.
     */
    public void unlockFile(File encryptedFile, File outputFile, SecretKey key, IvParameterSpec iv, OnFileUnlockListener listener) {
        // A cancel left over from an earlier operation must not stop this one.
        isCancelled = false;
        // Initialize progress list
        List<FileProgressItem> progressList = new ArrayList<>();
        // The row's size is the encrypted length, which is up to 16 bytes more than the plaintext.
        progressList.add(new FileProgressItem(encryptedFile.getName(), "Decrypting", encryptedFile.length()));

        // Show progress dialog
        Dialog progressDialog = showProgressDialog(progressList, "Decrypting", "Decryption");

        // The finally block shuts the executor down on every exit, so its thread ends after this
        // task.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            try {
                // Must match the transformation and provider used for encryption, or doFinal fails
                // on the padding.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "AndroidKeyStoreBCWorkaround");
                // With a wrong IV, CBC garbles only the first 16-byte block; a wrong key usually
                // fails the padding check in doFinal.
                cipher.init(Cipher.DECRYPT_MODE, key, iv);  // Initialize with decryption mode

                // Decrypt the file and update progress
                decryptFileWithProgress(encryptedFile, outputFile, cipher, (progress) -> {
                    // Update progress asynchronously
                    progressList.get(0).setProgress(progress);
                    mainHandler.post(() -> {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    });
                });

                // Clean up encrypted files (delete .enc and .dat files)
                deleteEncryptedFiles(encryptedFile);

                // Notify success on the main thread
                mainHandler.post(() -> {
                    // outputFile is complete here, because decryptFileWithProgress wrote the final
                    // block before returning.
                    listener.onUnlockSuccess(outputFile);
                    if (isNotificationEnabled) {
                        decryptionHandler.removeCallbacks(decryptionRunnable); // Stop background notification updates
                        completeBackgroundNotification("Decryption");
                    }
                    if (isNotificationEnabled) {
                        notificationBuilder.setContentText("Decryption completed")
                                .setProgress(0, 0, false) // Remove progress bar
                                .setOngoing(false);       // Allow dismissal
                        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                        // Dismiss after 2 seconds
                        mainHandler.postDelayed(() -> notificationManager.cancel(NOTIFICATION_ID), 2000);
                    }
                    progressDialog.dismiss();
                });

            } catch (Exception e) {
                // Also reached on cancel, when the message carries "Decryption cancelled", and
                // when the IV or key is wrong.
                mainHandler.post(() -> {
                    listener.onUnlockFailure("Failed to unlock file: " + e.getMessage());
                    if (isNotificationEnabled) {
                        decryptionHandler.removeCallbacks(decryptionRunnable); // Stop updates on failure
                    }
                    if (isNotificationEnabled) {
                        notificationBuilder.setContentText("Decryption failed")
                                .setProgress(0, 0, false) // Remove progress bar
                                .setOngoing(false);       // Allow dismissal
                        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                        // Dismiss after 2 seconds
                        mainHandler.postDelayed(() -> notificationManager.cancel(NOTIFICATION_ID), 2000);
                    }
                    progressDialog.dismiss();
                });
            } finally {
                executorService.shutdown();
            }
        });
    }


    /**
     * Removes the encrypted file and then its IV file; failures are only logged and never stop the
     * unlock.
     */
    private void deleteEncryptedFiles(File encryptedFile) {
        // Delete the .enc file
        if (encryptedFile.exists()) {
            // Delete results are logged but not returned, so callers cannot tell whether the
            // encrypted copy is gone.
            boolean encDeleted = encryptedFile.delete();
            if (encDeleted) {
                Log.d("DeleteFileDebug", ".enc file deleted: " + encryptedFile.getAbsolutePath());
            } else {
                Log.e("DeleteFileError", "Failed to delete .enc file: " + encryptedFile.getAbsolutePath());
            }
        }

        // Delete the .dat file
        String ivFileName = getIVFileName(encryptedFile);  // Use the same logic to get the IV file
        // Same folder storeIVForFile writes to, in the app's private files directory.
        File ivDirectory = new File(context.getFilesDir(), "iv_files");
        File ivFile = new File(ivDirectory, ivFileName);

        // The IV file is found only when the encrypted file is at the same absolute path as when
        // it was written, because the name comes from that path's hash.
        if (ivFile.exists()) {
            boolean ivDeleted = ivFile.delete();
            if (ivDeleted) {
                Log.d("DeleteFileDebug", "IV file deleted: " + ivFile.getAbsolutePath());
            } else {
                Log.e("DeleteFileError", "Failed to delete IV file: " + ivFile.getAbsolutePath());
            }
        } else {
            Log.e("DeleteFileError", "IV file does not exist: " + ivFile.getAbsolutePath());
        }
    }

    /**
     * Streams the ciphertext through an already initialised cipher into outputFile, replacing any
     * existing file. Cancel is checked once per 128 KB read. Progress is a percentage of encrypted
     * bytes read. update holds back the last block until doFinal removes the padding: 112
     * encrypted bytes give back 100 plain bytes.
     */
    private void decryptFileWithProgress(File encryptedFile, File outputFile, Cipher cipher, ProgressCallback callback) throws IOException {
        // Check if the encrypted file exists
        if (!encryptedFile.exists()) {
            throw new FileNotFoundException("Encrypted file does not exist: " + encryptedFile.getAbsolutePath());
        }

        // Opening the output truncates it, even when decryption later fails, so an existing file
        // at outputFile is lost at this point.
        try (FileInputStream fis = new FileInputStream(encryptedFile);
             FileOutputStream fos = new FileOutputStream(outputFile)) {

            int bufferSize = 1024 * 128; // 128 KB buffer size
            byte[] buffer = new byte[bufferSize];
            int len;
            long totalBytesRead = 0;
            // An empty encrypted file never enters the loop, so the zero divisor is not used;
            // doFinal then decides the result.
            long totalSize = encryptedFile.length();

            // Reads until end of file, 128 KB at a time, so memory use stays at one buffer.
            while ((len = fis.read(buffer)) != -1) {
                if (isCancelled) {
                    fis.close();
                    fos.close();
                    if (isNotificationEnabled) {
                        decryptionHandler.removeCallbacks(decryptionRunnable);
                    }
                    throw new IOException("Decryption cancelled");
                }

                // Update cipher with buffer
                byte[] decryptedData = cipher.update(buffer, 0, len);
                // update can return null while it waits for more input, so only non-null output is
                // written.
                if (decryptedData != null) {
                    fos.write(decryptedData);
                }
                totalBytesRead += len;

                // Update progress
                int progress = (int) ((totalBytesRead * 100) / totalSize);
                // Written on every buffer so decryptionRunnable shows the latest figure.
                decryptionProgress.set(progress);
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }

            // A ciphertext length that is not a multiple of 16 gives IllegalBlockSizeException,
            // and bad final padding gives BadPaddingException; both are rethrown as IOException
            // with the cause attached.
            try {
                byte[] finalData = cipher.doFinal();
                if (finalData != null) {
                    fos.write(finalData);
                }
            } catch (BadPaddingException | IllegalBlockSizeException e) {
                throw new IOException("Error during decryption: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Writes the raw IV bytes to iv_files in the app's private files directory, under a name
     * derived from the encrypted file's path. A later encryption to the same path overwrites it. A
     * failed write is logged and rethrown, which stops the encryption before any ciphertext is
     * written.
     */
    private void storeIVForFile(IvParameterSpec iv, File encryptedFile) throws IOException {
        // Create a dedicated directory to store IV files
        File ivDirectory = new File(context.getFilesDir(), "iv_files");
        // The mkdirs result is not checked; a failure shows up as the write's IOException below.
        if (!ivDirectory.exists()) {
            ivDirectory.mkdirs(); // Create the directory if it doesn't exist
        }

        // Generate a name for the IV file based on the encrypted file's path
        String ivFileName = getIVFileName(encryptedFile);
        // Same name rule as retrieveIVForFile and deleteEncryptedFiles, which is what lets them
        // find this file again.
        File ivFile = new File(ivDirectory, ivFileName);

        // Save the IV to the file
        try (FileOutputStream fos = new FileOutputStream(ivFile)) {
            // 16 bytes for AES, which is the length retrieveIVForFile expects back.
            fos.write(iv.getIV()); // Save IV bytes to file
        } catch (IOException e) {
            Log.e("IVStorage", "Error storing IV: " + e.getMessage());
            throw e;
        }
    }

    /**
     * The name depends only on String.hashCode of the absolute path, so moving or renaming the
     * encrypted file loses its IV. A negative hash puts a minus sign after "iv_", and two paths
     * with equal hashes share one IV file.
     */
    private static String getIVFileName(File encryptedFile) {
        // Generate a name for the IV file from the hash of the encrypted file's absolute path
        return "iv_" + encryptedFile.getAbsolutePath().hashCode() + ".dat";
    }

    /**
     * Reads back the 16-byte IV written by storeIVForFile for this encrypted file's path. Checked
     * errors are logged and rethrown as RuntimeException, so callers need no throws clause but
     * should catch it. It uses the context argument rather than the stored one; both are used only
     * to find the private files directory.
     */
    public IvParameterSpec retrieveIVForFile(Context context, File encryptedFile) {
        try {
            // Locate the directory holding IV files
            File ivDirectory = new File(context.getFilesDir(), "iv_files");
            String ivFileName = getIVFileName(encryptedFile);
            File ivFile = new File(ivDirectory, ivFileName);

            if (!ivFile.exists()) {
                Log.e("UnlockFileError", "IV file not found for file: " + encryptedFile.getAbsolutePath());
                throw new IOException("IV file not found");
            }

            // Read the IV from the file
            byte[] iv = new byte[16]; // AES block size is 16 bytes
            // Closed by try-with-resources even when the length check throws.
            try (FileInputStream fis = new FileInputStream(ivFile)) {
                // A single read fills at most 16 bytes, so an IV file longer than 16 bytes still
                // passes with its first 16 bytes.
                int bytesRead = fis.read(iv);
                // A file shorter than 16 bytes is rejected rather than used as a shorter IV.
                if (bytesRead != 16) {
                    Log.e("UnlockFileError", "Invalid IV length for file: " + ivFile.getAbsolutePath());
                    throw new IOException("Invalid IV length");
                }
            }

            Log.d("UnlockFileDebug", "IV retrieved successfully for file: " + ivFile.getAbsolutePath());
            return new IvParameterSpec(iv);
        } catch (IOException e) {
            Log.e("UnlockFileError", "Error retrieving IV for file: " + encryptedFile.getAbsolutePath() + " - " + e.getMessage());
            // Both a missing file and a bad length end up here as the cause of the runtime
            // exception.
            throw new RuntimeException("Error retrieving IV", e);
        }
    }

    /**
     * Returns the one AES key under a fixed alias in the Android Keystore, creating it on first
     * use. static synchronized means two threads in this process cannot both find the alias
     * missing and generate it twice. Every file this class encrypts uses this key, so removing the
     * alias makes all of them unreadable. Any failure is logged and rethrown as RuntimeException.
     */
    public static synchronized SecretKey getOrCreateKey() {
        try {
            // The AndroidKeyStore type must be loaded with a null parameter before use.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Fixed alias shared by every encryption and decryption in the app.
            String alias = "mySecretKey";

            // Generates only when missing, so later calls return the same key.
            if (!keyStore.containsAlias(alias)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // The key allows only CBC with PKCS7 padding, for both encrypting and decrypting,
                // which the Cipher transformation strings elsewhere rely on.
                keyGenerator.init(new KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setKeySize(256)
                        .build());
                keyGenerator.generateKey();
                Log.d("UnlockFileDebug", "AES key generated successfully.");
            }

            // Keystore keys need no password here, so null is passed.
            SecretKey secretKey = (SecretKey) keyStore.getKey(alias, null);
            Log.d("UnlockFileDebug", "AES key retrieved successfully.");
            return secretKey;
        } catch (Exception e) {
            Log.e("UnlockFileError", "Error generating or retrieving AES key: " + e.getMessage());
            throw new RuntimeException("Error generating or retrieving AES key", e);
        }
    }

    /**
     * Called by encryptionRunnable every 500 ms; returns without doing anything until Background
     * has created the builder.
     */
    private void updateEncryptionNotification(int progress) {
        if (notificationBuilder == null) return;
        notificationBuilder.setProgress(100, progress, false)
                .setContentText("Encrypting... " + progress + "% completed");
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void updateDecryptionNotification(int progress) {
        if (notificationBuilder == null) return;

        notificationBuilder.setProgress(100, progress, false)
                .setContentText("Decrypting... " + progress + "% completed");
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Builds the one shared ongoing notification with a progress bar at 0. The title is the text
     * passed in, such as "Copying Files". Calling it again replaces the builder, and the
     * notification id is the same, so the old notification is replaced rather than duplicated.
     */
    private void showBackgroundNotification(String operation) {
        isNotificationEnabled = true;
        // Kept in the field so the update, complete and cancel calls can use it later.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create a notification channel for Android Oreo (API level 26) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "file_operations_channel";
            String channelName = "File Operations";
            int importance = NotificationManager.IMPORTANCE_LOW; // Low importance for background tasks
            // Low importance makes the notification silent; creating a channel with an id that
            // already exists does not add a second one.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(channel);
        }

        // Create the notification builder
        notificationBuilder = new NotificationCompat.Builder(context, "file_operations_channel")
                .setContentTitle(operation)
                .setContentText("0% completed")
                .setSmallIcon(R.drawable.ic_file)
                .setOngoing(true) // Non-dismissable notification
                .setPriority(NotificationCompat.PRIORITY_LOW) // Reduce notification sound and priority
                .setProgress(100, 0, false); // Initialize progress bar

        // Show the notification
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Reached from copyFileWithProgress once the dialog is gone. It sends only when progress rose
     * by at least one point or 500 ms passed since the last send. Example: last sent 10%, now 10%
     * and 200 ms later, so nothing is sent.
     */
    private void updateBackgroundNotification(int progress) {
        if (notificationBuilder == null) return;

        long currentTime = System.currentTimeMillis();
        // lastNotificationUpdateTime is also reset by copyFileWithProgress's own throttle, so the
        // time test here measures from whichever of the two updated last.
        if (progress - lastNotificationProgress >= PROGRESS_UPDATE_THRESHOLD ||
                currentTime - lastNotificationUpdateTime >= NOTIFICATION_UPDATE_INTERVAL_MS) {
            notificationBuilder.setProgress(100, progress, false)
                    .setContentText(progress + "% completed");
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            lastNotificationProgress = progress;
            lastNotificationUpdateTime = currentTime;
        }
    }

    /**
     * Shows the final text, then posts removal of the notification, so it disappears on the next
     * pass of the main loop. Needs the builder and manager to exist; every caller checks
     * isNotificationEnabled first, which is only true after showBackgroundNotification ran.
     */
    private void completeBackgroundNotification(String operation) {
        // Reads the shared flag, so the same operation word reads "cancelled" after a cancel and
        // "completed" otherwise.
        String notificationText = isCancelled ? operation + " cancelled" : operation + " completed";
        // Cleared here so later completion checks in the same result task skip their own
        // notification steps.
        isNotificationEnabled = false;
        notificationBuilder.setContentText(notificationText)
                .setProgress(0, 0, false) // Remove progress bar
                .setOngoing(false);       // Allow dismissal

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

        // Posted rather than called directly, so the completed text is sent before the removal.
        mainHandler.post(() -> notificationManager.cancel(NOTIFICATION_ID));
    }

    /**
     * Registers, at most once, a receiver for the "CANCEL_FILE_OPERATION" action that calls
     * cancelOperation. Only handleFilesWithProgress registers it, and every exit of that method,
     * or a cancel, unregisters it.
     */
    private void registerCancelReceiver() {
        if (cancelReceiver == null) {
            // onReceive runs on the main thread, where cancelOperation's toast and notification
            // work also belong.
            cancelReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("CANCEL_FILE_OPERATION".equals(intent.getAction())) {
                        cancelOperation();
                    }
                }
            };

            IntentFilter filter = new IntentFilter("CANCEL_FILE_OPERATION");

            // Handle API versions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33
                // From API 33 on, the receiver is marked not exported, so broadcasts from other
                // apps do not reach it.
                context.registerReceiver(cancelReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // API 31, 32
                context.registerReceiver(cancelReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Older versions register without flags.
                context.registerReceiver(cancelReceiver, filter);
            }
        }
    }

    /**
     * Called by copyRunnable every 500 ms; it shows a plain percentage and returns until the
     * builder exists.
     */
    private void updateCopyNotification(int progress) {
        if (notificationBuilder == null) return;

        notificationBuilder.setProgress(100, progress, false)
                .setContentText(progress + "% completed");
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Nulls the field after unregistering, so a second call does nothing and the next
     * registerCancelReceiver creates a fresh receiver.
     */
    private void unregisterCancelReceiver() {
        if (cancelReceiver != null) {
            context.unregisterReceiver(cancelReceiver);
            cancelReceiver = null;
        }
    }
}
