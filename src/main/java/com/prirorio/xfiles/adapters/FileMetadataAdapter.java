package com.prirorio.xfiles.adapters;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.prirorio.xfiles.ImageViewerActivity;
import com.prirorio.xfiles.MainActivity;
import com.prirorio.xfiles.PdfViewerActivity;
import com.prirorio.xfiles.R;
import com.prirorio.xfiles.Utils.FileDiffCallback;
import com.prirorio.xfiles.Utils.FileMetadataEntity;
import com.prirorio.xfiles.Utils.FileUtility;
import com.prirorio.xfiles.VideoPlayerActivity;
import com.prirorio.xfiles.fragments.FileCategoriesFragment;
import com.prirorio.xfiles.fragments.InternalStorageFragment;
import com.prirorio.xfiles.interfaces.OnDirectoryChangeListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class FileMetadataAdapter extends RecyclerView.Adapter<FileMetadataAdapter.ViewHolder> {
    FileCategoriesFragment fileCategoriesFragment;
    /**
     * PIN_PREFS holds the PIN and the lower-cased answer to SECURITY_QUESTION as plain strings
     * under PIN_KEY and SECURITY_ANSWER_KEY. isPinSet reports a PIN only when both keys are
     * present, and the reset dialog shows SECURITY_QUESTION as its message.
     */
    private static final String PREFS_NAME = "PIN_PREFS";
    private static final String PIN_KEY = "user_pin";
    private static final String SECURITY_ANSWER_KEY = "security_answer";
    private static final String SECURITY_QUESTION = "What is your favorite color?";
    private static boolean isVideo;
    /**
     * Request code handed to requestPermissions when asking for POST_NOTIFICATIONS; the answer
     * arrives in the hosting Activity, not here, and the action that asked continues without
     * waiting for it.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 1001;
    /**
     * Rows shown by the adapter, in the order onBindViewHolder last sorted them. Loaders, filter
     * and updateData refill this same list object with clear and addAll instead of replacing it,
     * so any holder of the reference sees the change; the second constructor adopts the caller's
     * list, which is then modified in place.
     */
    private List<FileMetadataEntity> fileMetadataList;
    /**
     * Monitor held by sortFiles while it sorts fileMetadataList in place.
     */
    private final Object fileMetadataListLock = new Object();
    private boolean isLoading = false;
    /**
     * While true, getItemCount reports zero rows, so the RecyclerView draws an empty list whatever
     * fileMetadataList holds; volatile so a write from a worker thread is seen by the main thread.
     */
    private volatile boolean isLoadingFolderContents = false;
    Context mContext;
    /**
     * Folder being listed. Folder taps, goBack and openZipFile change it, and loadFolderContents
     * compares it with the folder it listed before applying a result, so only the listing of the
     * latest folder reaches the screen.
     */
    private File currentDirectory;
    private FileUtility fileUtility;
    private boolean shouldProgressBarBeVisible = false;
    private RecyclerView recyclerView;
    private OnDirectoryChangeListener listener;
    private OnSnackbarListener snackbarListener;
    /**
     * Toggle memory for selectAllVisibleItems: true after it selected everything, so its next call
     * deselects instead.
     */
    private boolean allSelected = false;
    /**
     * Guards showCustomSnackbar against stacking bars; set when a bar is built and cleared by the
     * actions that finish or cancel it.
     */
    private boolean isSnackbarVisible = false;
    private File copiedFile = null;
    private View customSnackbarView;
    /**
     * Child counts per folder, filled by countFilesInDirectory and read by each folder bind. A
     * folder counted once shows that cached number on later binds without being listed again.
     */
    private Map<File, Integer> fileCountCache = new ConcurrentHashMap<>();
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * Unfiltered listing that filter searches; the folder loaders refill it, and an empty query
     * copies it back into fileMetadataList.
     */
    private List<FileMetadataEntity> originalFileList;
    // ExecutorService for background tasks
    private final ExecutorService countExecutorService = Executors.newSingleThreadExecutor();
    // Map to store the future tasks for each directory
    private final Map<File, Future<Integer>> countFutures = new HashMap<>();
    /**
     * Selection mode. While true each bind shows the checkbox and a tap toggles the file in
     * selectedFiles instead of opening it; long presses and the Snackbar switch it on, finished
     * actions and cancel switch it off.
     */
    private boolean isSelectionEnabled = false;
    /**
     * Single worker shared by loadFolderContents and the PDF thumbnail renders, so a listing waits
     * behind queued renders and the reverse. goBack shuts it down and puts a four-thread pool in
     * its place.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Snapshot of selectedFiles taken by copy or move; paste hands this list, not the current
     * selection, to FileUtility.
     */
    private List<File> copiedFiles; // Store copied files in a list
    private boolean isCopyMoveEnabled = false; // Track the state of copy/move
    /**
     * Read from "MyPreferences" each time a holder is created; binds use the value from the latest
     * creation to decide whether the date line is made visible.
     */
    boolean isGridLayout;
    private List<File> selectedFiles = new ArrayList<>(); // List to store selected files
    /**
     * Folder that was current when openZipFile started; goBack returns here when the current
     * folder lies inside the app cache, where archives are extracted.
     */
    private File previousDirectory;
    /**
     * Passed to handleFilesWithProgress at paste: true after a move, false after a copy.
     */
    private boolean isMoving = false;
    private Snackbar snackbar;
    /**
     * Reread from "use_popup_menu" on every bind; a long press shows the popup menu when true and
     * the custom Snackbar when false.
     */
    boolean usePopupMenu;
    private boolean isMultiSelect = false; // State to track if we are in multi-select mode
    private boolean areCheckBoxesVisible = false;
    MainActivity mainActivity;
    private InternalStorageFragment internalStorageFragment;
    /**
     * Main-thread handler for the loop that shows the copy or move destination. showPopupMenu,
     * showCustomSnackbar and the move actions replace it, each first removing runnable from the
     * previous handler so an old loop does not keep running on a handler nothing else references.
     */
    Handler handler;
    /**
     * The current self-reposting destination loop; paste, cancel and leaving selection mode stop
     * it with removeCallbacks.
     */
    Runnable runnable;

    // Constructor for loading the initial contents
    public FileMetadataAdapter(Context context, File currentDirectory, OnDirectoryChangeListener listener, OnSnackbarListener snackbarListener,RecyclerView recyclerView) {
        mContext = context;
        fileUtility = new FileUtility(context);
        this.currentDirectory = currentDirectory;
        this.listener = listener;
        this.snackbarListener = snackbarListener;
        fileMetadataList = new ArrayList<>();
        this.originalFileList = new ArrayList<>(); // Initialize originalFileList
        this.recyclerView = recyclerView; // Initialize recyclerView
        // Must stay after the assignments above: it starts a thread that lists currentDirectory
        // and posts the result to recyclerView, so both must already be set.
        loadInitialContents(); // Load initial contents
    }

    /**
     * Wraps an existing list, such as search or category results. The list object is used
     * directly, so updateData and updateList clear and refill the caller's list. currentDirectory
     * and recyclerView stay null, so loadFolderContents logs and returns, and with no listener the
     * selection callbacks only log.
     */
    public FileMetadataAdapter(Context context, List<FileMetadataEntity> fileMetadataList) {
        fileUtility = new FileUtility(context);
        mContext = context;
        this.fileMetadataList = fileMetadataList;
        internalStorageFragment = internalStorageFragment;
    }

    public File getCurrentDirectory() {
        return currentDirectory;
    }

    /**
     * Stores the reference as given; loadFolderContents later clears and refills this same object,
     * so a list passed here is changed by the next folder load.
     */
    public void setOriginalFileList(List<FileMetadataEntity> fileList) {
        this.originalFileList = fileList;
    }

    // Replaces the displayed file list
    public void updateFiles(List<FileMetadataEntity> newFiles) {
        // Every row is refreshed by the notifyDataSetChanged below, with no diff. originalFileList
        // is left as it was, so a later filter still searches the previous full listing.
        this.fileMetadataList.clear();
        this.fileMetadataList.addAll(newFiles);
        notifyDataSetChanged();  // Notify the adapter to refresh the RecyclerView
    }

    /**
     * The layout is fixed at creation: list rows unless isGridLayout is saved in "MyPreferences",
     * and for grids grid_size_preference picks a layout for 2, 3 or 4 columns, with any other
     * number, the default "5" included, taking the generic grid layout. The setting goes through
     * Integer.parseInt, so a non-numeric value throws here.
     */
    @NonNull
    @Override
    public FileMetadataAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        SharedPreferences prefs = parent.getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        isGridLayout = prefs.getBoolean("isGridLayout", false);
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String gridSize = defaultPrefs.getString("grid_size_preference", "5");
        int spanCount = Integer.parseInt(gridSize);

        if (isGridLayout) {
             if (spanCount==2) {
                 view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_metadata_grid_2, parent, false);
             } else if (spanCount==3) {
                 view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_metadata_grid_3, parent, false);
             } else if (spanCount==4){
                 view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_metadata_grid_4, parent, false);
             } else {
                 view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_metadata_grid, parent, false);
             }
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_metadata, parent, false);
        }
        return new ViewHolder(view);
    }

    /**
     * Clearing the Glide request stops a late image from landing in a reused view, and clearing
     * the tag makes the PDF and APK loaders' tag comparisons fail, so their late results for the
     * old row are dropped.
     */
    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);

        // Release any image resources held by the ImageView (using Glide)
        Glide.with(holder.itemView.getContext()).clear(holder.fileIconImageView);

        // Explicitly set the ImageView's resources to null to free up memory
        holder.fileIconImageView.setImageDrawable(null);
        holder.fileIconImageView.setTag(null);  // Remove any associated tags or metadata
    }

    /**
     * Each bind rereads the sort, popup and hidden-file preferences, sorts fileMetadataList in
     * place, then binds the entry at position in that sorted order. Because holders are reused,
     * each bind first resets the icon, overlays, checkbox and listeners before applying this
     * entry's state.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SharedPreferences popPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String sortBy = popPref.getString("sort_by","type");
        String sortOrder = popPref.getString("sort_order","asc");
        boolean ascending = sortOrder.equals("asc");
        usePopupMenu = popPref.getBoolean("use_popup_menu",false);
        // Sorting on every bind keeps the list in the saved order even when it was filled
        // unsorted, as filter and updateList do. List.sort is stable and the comparator does not
        // change between binds, so rows already in order keep their positions and position still
        // matches what the RecyclerView expects.
        sortFiles(sortBy, ascending);
        FileMetadataEntity fileMetadata = fileMetadataList.get(position);
        File file = new File(fileMetadata.getPath());
        holder.sizeTextView.setTag(file); // A late folder count lands only on the row still showing its folder

        // The spinner flag is set by a folder tap just before navigation, so the tapped row shows
        // progress until the new listing replaces the list.
        if (fileMetadata.isLoading()) {
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }
        // Clear any previous image before loading a new one
        holder.fileIconImageView.setImageDrawable(null);
        // Every way the icon could have been set for the previous row, drawable, bitmap, resource
        // and background, is reset so a row does not briefly show another file's icon.
        holder.fileIconImageView.setImageBitmap(null);
        holder.fileIconImageView.setImageResource(0);
        holder.fileIconImageView.setBackground(null);  // Clear background if set

        // Use Glide to clear any previous image resources
        Glide.with(holder.itemView.getContext()).clear(holder.fileIconImageView);
        // Video overlays start hidden on each bind; the mp4 case of the second branch turns them
        // back on.
        holder.videoDur.setVisibility(View.GONE);
        holder.playIcon.setVisibility(View.GONE);

        // notifyDataSetChanged after a mode change rebinds all rows, which is how every checkbox
        // appears or disappears at once.
        if (isSelectionEnabled) {
            holder.custom_checkbox.setVisibility(View.VISIBLE);
        } else {
            holder.custom_checkbox.setVisibility(View.GONE);
        }
        // Set selection state
        holder.custom_checkbox.setOnCheckedChangeListener(null); // Clear previous listener
        // The old listener is detached above so that restoring the checked state here does not run
        // the previous row's listener and add or remove a file in selectedFiles. File.equals
        // compares paths, so membership is by path.
        holder.custom_checkbox.setChecked(selectedFiles != null && selectedFiles.contains(file));

        // Set new listener for custom checkbox
        holder.custom_checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The contains check keeps selectedFiles free of duplicates when a row click has
            // already added the file and then calls setChecked, which runs this listener too.
            if (isChecked) {
                if (!selectedFiles.contains(file)) {
                    selectedFiles.add(file); // Add file when checked
                }
            } else {
                selectedFiles.remove(file); // Remove file when unchecked
            }
        });

        // Check if hidden files should be shown
        boolean showHiddenFiles = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean("show_hidden_files", false);

        // Both branches make the row visible and bind folders and file clicks the same way; they
        // differ in file icons and overlays, this one giving mp4 files no visible duration overlay
        // and mp3 and xlsx files the generic icon.
        if (fileMetadata.getFileName().startsWith(".") && !showHiddenFiles) {
            holder.itemView.setVisibility(View.VISIBLE);

            if (fileMetadata.isDirectory()) {
                // Icons follow the first substring that matches, in the order download, document,
                // image, video, music: a folder named "Video Downloads" lowers to "video
                // downloads" and gets the download icon because that test comes first. The name is
                // lowered with the default locale.
                String dirName = fileMetadata.getFileName().toLowerCase();

                // Set folder icon based on directory name
                if (dirName.contains("download") || dirName.contains("downloads")) {
                    holder.fileIconImageView.setImageResource(R.drawable.ic_download_modern);
                } else if (dirName.contains("document") || dirName.contains("docs")) {
                    holder.fileIconImageView.setImageResource(R.drawable.ic_documents_modern);
                } else if (dirName.contains("image") || dirName.contains("pictures") || dirName.contains("dcim") || dirName.contains("photos")) {
                    holder.fileIconImageView.setImageResource(R.drawable.ic_image_modern);
                } else if (dirName.contains("video") || dirName.contains("movies")) {
                    holder.fileIconImageView.setImageResource(R.drawable.ic_videos_modern);
                } else if (dirName.contains("music") || dirName.contains("audio") || dirName.contains("ringtones")) {
                    holder.fileIconImageView.setImageResource(R.drawable.ic_music_modern);
                } else {
                    holder.fileIconImageView.setImageResource(R.drawable.ic_folder_modern);
                }

                // Update UI elements
                holder.fileNameTextView.setText(fileMetadata.getFileName());
                holder.sizeTextView.setVisibility(View.VISIBLE);
                // Folders show the creation date, which both loaders fill from lastModified.
                holder.modificationDateTextView.setText(getFileDate(fileMetadata.getCreationDate()));

                // Handle file count caching and display
                if (fileCountCache.containsKey(file)) {
                    // A cached count is shown at once, without listing the folder again.
                    int cachedCount = fileCountCache.get(file);
                    holder.sizeTextView.setText(String.valueOf(cachedCount) + " items");
                } else {
                    // Until countFilesInDirectory reports, the row reads this placeholder. Its
                    // callback runs on the count executor's thread, which is why the result is
                    // posted to the TextView. Counts leave out hidden entries whatever
                    // show_hidden_files says.
                    holder.sizeTextView.setText("Counting...");
                    countFilesInDirectory(file, count -> {
                        // The post writes only if the holder still shows this folder.
                        holder.sizeTextView.post(() -> {
                            if (file.equals(holder.sizeTextView.getTag())) holder.sizeTextView.setText(count + " items");
                        });
                    });
                }
                // A tap outside selection mode opens the folder: the row is flagged as loading,
                // currentDirectory moves to it and loadFolderContents lists it in the background.
                // The path is then reported to the listener and saved under "sd_card_path", which
                // paste, zip and create-directory read as their target folder.
                holder.itemView.setOnClickListener(view -> {
                    // In selection mode a tap flips membership and the checkbox; setChecked also
                    // runs the checkbox listener, whose own contains check makes its add or remove
                    // a no-op.
                    if (isSelectionEnabled) {
                        if (selectedFiles.contains(file)) {
                            selectedFiles.remove(file);
                            holder.custom_checkbox.setChecked(false);
                            if (listener != null) {
                                listener.onSelectionChanged(selectedFiles.size());
                            } else {
                                Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                            }
                        } else {
                            selectedFiles.add(file);
                            holder.custom_checkbox.setChecked(true);
                            if (listener != null) {
                                listener.onSelectionChanged(selectedFiles.size());
                            } else {
                                Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                            }
                        }
                    } else {
                        // Existing click behavior for normal mode
                        fileMetadata.setLoading(true);
                        // position is the one captured when this row was bound; it stays valid for
                        // the spinner until the listing replaces the list.
                        notifyItemChanged(position);

                        // If another folder is tapped before this listing finishes,
                        // currentDirectory no longer matches and this earlier result is dropped
                        // when it arrives.
                        currentDirectory = new File(fileMetadata.getPath());
                        loadFolderContents();
                        notifyDataSetChanged();
                        String newDirectoryPath = file.getPath();
                        listener.onDirectoryChanged(newDirectoryPath);
                        saveCurrentDirectoryToPreferences(mContext, newDirectoryPath);
                    }
                });

                // A long press adds this file to the selection, unless it is already in it, and
                // switches on selection mode.
                holder.itemView.setOnLongClickListener(view -> {
                    isSelectionEnabled = true;
                    if (!selectedFiles.contains(file)) selectedFiles.add(file);
                    if (listener != null) {
                        listener.onSelectionChanged(selectedFiles.size());
                    } else {
                        Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                    }
                    holder.custom_checkbox.setChecked(true);
                    // Rebinds every row so each checkbox becomes visible now that selection mode
                    // is on.
                    notifyDataSetChanged();
                    LayoutInflater inflater = LayoutInflater.from(view.getContext());
                    if (usePopupMenu) {
                        showPopupMenu(view,fileMetadata);
                    } else {
                        // If a bar is already showing, showCustomSnackbar returns at once, so
                        // later long presses only add to the selection and update the count.
                        showCustomSnackbar(view, inflater, fileMetadata, holder);
                    }
                    return true;
                });
            } else {
                // Show or hide modification date based on grid layout setting
                if (!isGridLayout) {
                    // Made visible in list layout; in grid layout the date keeps the visibility
                    // its layout file gives it.
                    holder.modificationDateTextView.setVisibility(View.VISIBLE);
                }
                // Set file size
                String fileSize = getFileSize(fileMetadata.getSize());

                // Fall back to the creation date when no modification date is set
                if (fileMetadata.getModificationDate() == 0) {
                    holder.modificationDateTextView.setText(getFileDate(fileMetadata.getCreationDate()));
                }
                holder.modificationDateTextView.setText(getFileDate(fileMetadata.getModificationDate()));
                String originalFileName = fileMetadata.getFileName();
                String fileExtension = getFileExtension(originalFileName);
                // Splitting at the last dot and joining the parts rebuilds the name unchanged,
                // e.g. "a.b.txt" becomes "a.b" plus ".txt".
                int dotIndex = originalFileName.lastIndexOf('.');
                String styledFileName;
                if (dotIndex != -1) {
                    String namePart = originalFileName.substring(0, dotIndex);
                    String extensionPart = originalFileName.substring(dotIndex);
                    styledFileName =  namePart + extensionPart;
                } else {
                    styledFileName =  originalFileName;
                }
                holder.fileNameTextView.setText(styledFileName);
                holder.sizeTextView.setText(fileSize);

                // Outside selection mode the action depends on the name. A suffix of enc or iv,
                // tested without a dot, so "notes.txt.enc" and "archive.iv" both match, goes
                // through the PIN: the input dialog when one is saved, the setup dialog otherwise,
                // and either runs unlockAndOpenFile on success. Other files are dispatched on
                // their extension.
                holder.itemView.setOnClickListener(view -> {
                    if (isSelectionEnabled) {
                        if (selectedFiles.contains(file)) {
                            selectedFiles.remove(file);
                            holder.custom_checkbox.setChecked(false);
                            if (listener != null) {
                                listener.onSelectionChanged(selectedFiles.size());
                            } else {
                                Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                            }
                        } else {
                            selectedFiles.add(file);
                            holder.custom_checkbox.setChecked(true);
                            if (listener != null) {
                                listener.onSelectionChanged(selectedFiles.size());
                            } else {
                                Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                            }
                        }
                    } else {
                        if (file.getName().endsWith("enc") || file.getName().endsWith("iv")) {
                            if (isPinSet(mContext)) {
                                showPinInputDialog(mContext, () -> {
                                    unlockAndOpenFile(holder,fileMetadata, file);
                                });
                            } else {
                                showPinSetupDialog(mContext, () -> {
                                    unlockAndOpenFile(holder,fileMetadata, file);
                                });
                            }
                        } else {
                            copiedFile = new File(fileMetadata.getPath());
                            String path = fileMetadata.getPath();
                            // The extension is cut from the full path after its last dot, and
                            // matching is case-sensitive: "/sdcard/Music/song.MP3" gives "MP3",
                            // which no case lists, so it opens through the default ACTION_VIEW
                            // path; "/sdcard/my.dir/readme" gives "dir/readme" and also falls to
                            // the default.
                            String pathExtension = getFileExtension(path);
                            switch (pathExtension) {
                                // PDFs open in the in-app viewer, which receives the path under
                                // "current_position".
                                case "pdf":
                                    File pdfFile = new File(path);
                                    // Create an Intent to open PdfViewerActivity
                                    Intent intent = new Intent(mContext, PdfViewerActivity.class);
                                    intent.putExtra("current_position", path);  // Pass the PDF file path
                                    // Start PdfViewerActivity
                                    mContext.startActivity(intent);
                                    break;
                                case "zip":
                                    // Extraction runs in the background and then navigates into
                                    // the extracted copy under the app cache.
                                    openZipFile(file, mContext);
                                    break;
                                case "jpg", "JPG", "png", "gif", "jpeg", "heic":
                                    // Check if fileMetadataList has files
                                    if (fileMetadataList != null) {
                                        // The image viewer receives only this path, under the same
                                        // "current_position" key the PDF viewer uses.
                                        Intent imageIntent = new Intent(mContext, ImageViewerActivity.class);
                                        imageIntent.putExtra("current_position", path);
                                        mContext.startActivity(imageIntent);
                                    } else {
                                        Toast.makeText(mContext, "No files available", Toast.LENGTH_SHORT).show();
                                    }
                                    break;

                                case "mp4", "avi", "mkv", "mov", "mpg", "mp3", "aac", "wav":
                                    // Audio extensions share the video player; it receives the
                                    // path under "videoPath".
                                    Intent videoIntent = new Intent(mContext, VideoPlayerActivity.class);
                                    videoIntent.putExtra("videoPath", path);
                                    mContext.startActivity(videoIntent);
                                    break;

                                // APKs pass three checks in order: the path must not start with a
                                // system partition prefix, the archive must parse, and the package
                                // must not be an installed system app. A failing check shows a
                                // toast; break leaves the switch and return leaves the listener. A
                                // package that passes is launched if installed, otherwise offered
                                // for installation.
                                case "apk":
                                        try {
                                            File apkFile = new File(path);
                                            String apkPath = apkFile.getAbsolutePath().toLowerCase(); // Get the path in lowercase for consistency

                                            // Get the PackageManager
                                            PackageManager pm = mContext.getPackageManager();
                                            // The path was lowered above, so the prefix tests
                                            // below match without regard to case; an APK under
                                            // "/storage/emulated/0/system/" still passes, because
                                            // its path starts with "/storage".
                                            String packageName = null;
                                            // Check if the APK is from a system-protected directory
                                            if (isSystemProtectedAPK(apkPath)) {
                                                showToast("Cannot access system-protected APK files.");
                                                break; // Skip this file to avoid accessing system APKs
                                            }
                                            // Attempt to get package info from the given APK file
                                                PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);

                                                // null when the file does not parse as a package,
                                                // such as an incomplete download.
                                                if (packageInfo != null) {
                                                    // Set the source paths
                                                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                                                    // Pointing the ApplicationInfo at the archive is the
                                                    // same step getApkIcon takes before loading
                                                    // resources from a package that is not installed.
                                                    appInfo.sourceDir = apkFile.getAbsolutePath();
                                                    appInfo.publicSourceDir = apkFile.getAbsolutePath();

                                                    // The system-app lookup below is against installed
                                                    // packages; a name that is not installed makes
                                                    // isSystemApp return false, so the flow continues to
                                                    // the launch check and then the install prompt.
                                                    packageName = appInfo.packageName;
                                                    // Check if the app is a system app
                                                    if (isSystemApp(mContext, packageName)) {
                                                        showToast("Cannot launch system apps.");
                                                        break;
                                                    }
                                                } else {
                                                    // APK file is invalid or incomplete
                                                    Toast.makeText(mContext, "Invalid APK file", Toast.LENGTH_SHORT).show();
                                                    return; // Stop further processing
                                                }

                                                // If the app isn't installed, prompt for installation
                                                Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                                                // getLaunchIntentForPackage returns null when the
                                                // package is not installed or has no launcher
                                                // activity; both cases lead to the installer prompt.
                                                if (launchIntent != null) {
                                                    // App is installed, launch it
                                                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    mContext.startActivity(launchIntent);
                                                } else {
                                                    // App is not installed, prompt for installation
                                                    promptAPKInstallation(mContext, apkFile);
                                                }

                                        } catch (Exception e) {
                                            Log.e("APKInstallation", "Error handling APK: ", e);
                                            showToast("An error occurred while processing the APK.");
                                        }
                                    break;

                                // Any other file is offered to other apps through a content URI
                                // from the app's FileProvider, with read permission granted on the
                                // intent. getUriForFile throws for a path outside the provider's
                                // configured roots and startActivity throws when no app takes the
                                // intent; both end in the toast below. The MIME type comes from
                                // the extension and is null for an unknown one.
                                default:
                                    try {
                                        File data = new File(path);

                                        // Correctly use FileProvider.getUriForFile and include the context
                                        Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", data);

                                        // Create the intent
                                        Intent openIntent = new Intent(Intent.ACTION_VIEW);
                                        openIntent.setDataAndType(uri, getMimeType(path));
                                        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                        // Start the activity
                                        mContext.startActivity(openIntent);

                                    } catch (Exception e) {
                                        Toast.makeText(mContext, "Unable to open the file", Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        }
                    }
                });

                // A long press on a file behaves as on a folder: the file joins the selection,
                // selection mode turns on and the action UI opens.
                holder.itemView.setOnLongClickListener(view -> {
                    isSelectionEnabled = true;
                    if (!selectedFiles.contains(file)) selectedFiles.add(file);
                    if (listener != null) {
                        listener.onSelectionChanged(selectedFiles.size());
                    } else {
                        Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                    }
                    holder.custom_checkbox.setChecked(true);
                    notifyDataSetChanged();
                    LayoutInflater inflater = LayoutInflater.from(view.getContext());
                    if (usePopupMenu) {
                        showPopupMenu(view,fileMetadata);
                    } else {
                        showCustomSnackbar(view, inflater, fileMetadata, holder);
                    }
                    return true;
                });

                String path = fileMetadata.getPath();
                String extension = getFileExtension(originalFileName);
                // Icons are chosen from the extension of the file name, case-sensitively apart
                // from the listed JPG; "scan.PDF" therefore takes the default icon and gets no
                // thumbnail.
                switch (extension) {
                    case "pdf":
                        holder.fileIconImageView.setImageResource(R.drawable.ic_file);
                        holder.fileIconImageView.setTag(path);  // Set the path as a tag

                        // The render runs on executorService and is applied only if the view's tag
                        // still equals this path, so a row rebound to another file ignores it.
                        getPdfThumbnailInBackground(new File(path), holder.fileIconImageView);
                        break;
                    case "JPG", "jpg", "jpeg", "gif", "png", "heic":
                        // Glide loads the image straight from the path, center-cropped with
                        // 30-pixel rounded corners; the clear calls in bind and onViewRecycled
                        // cancel it when the view is reused.
                        Glide.with(holder.itemView.getContext())
                                .load(fileMetadata.getPath())
                                .apply(new RequestOptions()
                                        .transform(new CenterCrop(), new RoundedCorners(30)) )
                                .into(holder.fileIconImageView);
                        break;

                    case "apk":
                        holder.fileIconImageView.setImageResource(R.drawable.ic_file);
                        // The task's constructor tags the view with the path and onPostExecute
                        // compares that tag before setting the icon; AsyncTask.execute runs these
                        // tasks one at a time.
                        new LoadApkIconTask(holder.fileIconImageView, path)
                                .execute(path);
                        break;

                    case "enc":
                        holder.fileIconImageView.setImageResource(R.drawable.ic_lock_moder);
                        break;
                    case "mp4":
                        holder.fileIconImageView.setImageResource(R.drawable.ic_file);//this will be displayed until the thumbnail is loaded
                        // A new loader per bind; its instances share one static executor for the
                        // duration reads, while Glide loads the frame on its own.
                        ThumbnailLoader loader = new ThumbnailLoader();
                        loader.loadVideoThumbnail(fileMetadata.getPath(), holder.fileIconImageView,holder.videoDur);
                        break;
                    case "zip":
                        holder.fileIconImageView.setImageResource(R.drawable.ic_zip_modern);
                        break;
                    case "xlsx":
                        holder.fileIconImageView.setImageResource(R.drawable.ic_file);
                        break;
                    default:
                        holder.fileIconImageView.setImageResource(R.drawable.ic_file);
                        break;
                }
            }
        } else {
            // Same binding as the branch above, plus the mp4 overlays and the audio and
            // spreadsheet icons.
            holder.itemView.setVisibility(View.VISIBLE);

            if (fileMetadata.isDirectory()) {
                String dirName = fileMetadata.getFileName().toLowerCase();

                // Set folder icon based on directory name
                if (dirName.contains("download") || dirName.contains("downloads")) {
                    holder.fileIconImageView.setImageResource(R.drawable.ic_download_modern);
                } else if (dirName.contains("document") || dirName.contains("docs")) {
                    holder.fileIconImageView.setImageResource(R.drawable.ic_documents_modern);
                } else if (dirName.contains("image") || dirName.contains("pictures") || dirName.contains("dcim") || dirName.contains("photos")) {
                    holder.fileIconImageView.setImageResource(R.drawable.ic_image_modern);
                } else if (dirName.contains("video") || dirName.contains("movies")) {
                    holder.fileIconImageView.setImageResource(R.drawable.ic_videos_modern);
                } else if (dirName.contains("music") || dirName.contains("audio") || dirName.contains("ringtones")) {
                    holder.fileIconImageView.setImageResource(R.drawable.ic_music_modern);
                } else {
                    holder.fileIconImageView.setImageResource(R.drawable.ic_folder_modern);
                }

                // Update UI elements
                holder.fileNameTextView.setText(fileMetadata.getFileName());
                holder.sizeTextView.setVisibility(View.VISIBLE);
                holder.modificationDateTextView.setText(getFileDate(fileMetadata.getCreationDate()));

                // Handle file count caching and display
                if (fileCountCache.containsKey(file)) {
                    int cachedCount = fileCountCache.get(file);
                    holder.sizeTextView.setText(String.valueOf(cachedCount) + " items");
                } else {
                    holder.sizeTextView.setText("Counting...");
                    // As above, the late count is written only while the TextView's tag is still
                    // this folder.
                    countFilesInDirectory(file, count -> {
                        holder.sizeTextView.post(() -> {
                            if (file.equals(holder.sizeTextView.getTag())) holder.sizeTextView.setText(count + " items");
                        });
                    });
                }
                // Same tap handling as for folders in the branch above: toggle in selection mode,
                // otherwise open the folder, report it and save it as the target for later
                // actions.
                holder.itemView.setOnClickListener(view -> {
                    if (isSelectionEnabled) {
                        if (selectedFiles.contains(file)) {
                            selectedFiles.remove(file);
                            holder.custom_checkbox.setChecked(false);
                            if (listener != null) {
                                listener.onSelectionChanged(selectedFiles.size());
                            } else {
                                Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                            }
                        } else {
                            selectedFiles.add(file);
                            holder.custom_checkbox.setChecked(true);
                            if (listener != null) {
                                listener.onSelectionChanged(selectedFiles.size());
                            } else {
                                Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                            }
                        }
                    } else {
                        // Existing click behavior for normal mode
                        fileMetadata.setLoading(true);
                        notifyItemChanged(position);

                        currentDirectory = new File(fileMetadata.getPath());
                        loadFolderContents();
                        notifyDataSetChanged();
                        String newDirectoryPath = file.getPath();
                        listener.onDirectoryChanged(newDirectoryPath);
                        saveCurrentDirectoryToPreferences(mContext, newDirectoryPath);
                    }
                });

                // Same long-press handling as above: select, enter selection mode, open the popup
                // menu or the Snackbar.
                holder.itemView.setOnLongClickListener(view -> {
                    isSelectionEnabled = true;
                    if (!selectedFiles.contains(file)) selectedFiles.add(file);
                    if (listener != null) {
                        listener.onSelectionChanged(selectedFiles.size());
                    } else {
                        Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                    }
                    holder.custom_checkbox.setChecked(true);
                    notifyDataSetChanged();
                    LayoutInflater inflater = LayoutInflater.from(view.getContext());
                    if (usePopupMenu) {
                        showPopupMenu(view,fileMetadata);
                    } else {
                        showCustomSnackbar(view, inflater, fileMetadata, holder);
                    }
                    return true;
                });
            } else {
                // Show or hide modification date based on grid layout setting
                if (!isGridLayout) {
                    holder.modificationDateTextView.setVisibility(View.VISIBLE);
                }
                // Overlays are hidden again here, then shown only by the mp4 case below.
                holder.videoDur.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);
                // Set file size
                String fileSize = getFileSize(fileMetadata.getSize());

                // Fall back to the creation date when no modification date is set
                if (fileMetadata.getModificationDate() == 0) {
                    holder.modificationDateTextView.setText(getFileDate(fileMetadata.getCreationDate()));
                }
                holder.modificationDateTextView.setText(getFileDate(fileMetadata.getModificationDate()));
                String originalFileName = fileMetadata.getFileName();
                String fileExtension = getFileExtension(originalFileName);
                int dotIndex = originalFileName.lastIndexOf('.');
                String styledFileName;
                if (dotIndex != -1) {
                    String namePart = originalFileName.substring(0, dotIndex);
                    String extensionPart = originalFileName.substring(dotIndex);
                    styledFileName =  namePart + extensionPart;
                } else {
                    styledFileName =  originalFileName;
                }
                holder.fileNameTextView.setText(styledFileName);
                holder.sizeTextView.setText(fileSize);

                // Same file tap handling as in the branch above: PIN gate for enc and iv names,
                // otherwise dispatch on the path's extension.
                holder.itemView.setOnClickListener(view -> {
                    if (isSelectionEnabled) {
                        if (selectedFiles.contains(file)) {
                            selectedFiles.remove(file);
                            holder.custom_checkbox.setChecked(false);
                            if (listener != null) {
                                listener.onSelectionChanged(selectedFiles.size());
                            } else {
                                Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                            }
                        } else {
                            selectedFiles.add(file);
                            holder.custom_checkbox.setChecked(true);
                            if (listener != null) {
                                listener.onSelectionChanged(selectedFiles.size());
                            } else {
                                Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                            }
                        }
                    } else {
                        if (file.getName().endsWith("enc") || file.getName().endsWith("iv")) {
                            if (isPinSet(mContext)) {
                                showPinInputDialog(mContext, () -> {
                                    unlockAndOpenFile(holder,fileMetadata, file);
                                });
                            } else {
                                showPinSetupDialog(mContext, () -> {
                                    unlockAndOpenFile(holder,fileMetadata, file);
                                });
                            }
                        } else {
                            copiedFile = new File(fileMetadata.getPath());
                            String path = fileMetadata.getPath();
                            String pathExtension = getFileExtension(path);
                            switch (pathExtension) {
                                case "pdf":
                                    File pdfFile = new File(path);
                                    // Create an Intent to open PdfViewerActivity
                                    Intent intent = new Intent(mContext, PdfViewerActivity.class);
                                    intent.putExtra("current_position", path);  // Pass the PDF file path
                                    // Start PdfViewerActivity
                                    mContext.startActivity(intent);
                                    break;
                                case "zip":
                                    openZipFile(file, mContext);
                                    break;
                                case "jpg", "JPG", "png", "gif", "jpeg", "heic":
                                    // Check if fileMetadataList has files
                                    if (fileMetadataList != null) {
                                        Intent imageIntent = new Intent(mContext, ImageViewerActivity.class);
                                        imageIntent.putExtra("current_position",path);

                                        mContext.startActivity(imageIntent);
                                    } else {
                                        Toast.makeText(mContext, "No files available", Toast.LENGTH_SHORT).show();
                                    }
                                    break;

                                case "mp4", "avi", "mkv", "mov", "mpg", "mp3", "aac", "wav":
                                    Intent videoIntent = new Intent(mContext, VideoPlayerActivity.class);
                                    videoIntent.putExtra("videoPath", path);
                                    mContext.startActivity(videoIntent);
                                    break;

                                // Same APK sequence as above: system-path check, archive parse,
                                // system-app check, then launch or install prompt.
                                case "apk":
                                        try {
                                            File apkFile = new File(path);
                                            String apkPath = apkFile.getAbsolutePath().toLowerCase(); // Get the path in lowercase for consistency

                                            // Get the PackageManager
                                            PackageManager pm = mContext.getPackageManager();
                                            String packageName = null;
                                            // Check if the APK is from a system-protected directory
                                            if (isSystemProtectedAPK(apkPath)) {
                                                showToast("Cannot access system-protected APK files.");
                                                break; // Skip this file to avoid accessing system APKs
                                            }
                                            // Attempt to get package info from the given APK file
                                                PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);

                                                if (packageInfo != null) {
                                                    // Set the source paths
                                                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                                                    appInfo.sourceDir = apkFile.getAbsolutePath();
                                                    appInfo.publicSourceDir = apkFile.getAbsolutePath();

                                                    packageName = appInfo.packageName;
                                                    // Check if the app is a system app
                                                    if (isSystemApp(mContext, packageName)) {
                                                        showToast("Cannot launch system apps.");
                                                        break;
                                                    }
                                                } else {
                                                    // APK file is invalid or incomplete
                                                    Toast.makeText(mContext, "Invalid APK file", Toast.LENGTH_SHORT).show();
                                                    return;  // Stop further processing
                                                }

                                                // If the app isn't installed, prompt for installation
                                                Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                                                if (launchIntent != null) {
                                                    // App is installed, launch it
                                                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    mContext.startActivity(launchIntent);
                                                } else {
                                                    // App is not installed, prompt for installation
                                                    promptAPKInstallation(mContext, apkFile);
                                                }

                                        } catch (Exception e) {
                                            Log.e("APKInstallation", "Error handling APK: ", e);
                                            showToast("An error occurred while processing the APK.");
                                        }
                                    break;

                                // Fallback to an external viewer through FileProvider, as in the
                                // branch above.
                                default:
                                    try {
                                        File data = new File(path);

                                        // Correctly use FileProvider.getUriForFile and include the context
                                        Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", data);

                                        // Create the intent
                                        Intent openIntent = new Intent(Intent.ACTION_VIEW);
                                        openIntent.setDataAndType(uri, getMimeType(path));
                                        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                        // Start the activity
                                        mContext.startActivity(openIntent);

                                    } catch (Exception e) {
                                        Toast.makeText(mContext, "Unable to open the file", Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        }
                    }
                });

                holder.itemView.setOnLongClickListener(view -> {
                    isSelectionEnabled = true;
                    if (!selectedFiles.contains(file)) selectedFiles.add(file);
                    if (listener != null) {
                        listener.onSelectionChanged(selectedFiles.size());
                    } else {
                        Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                    }
                    holder.custom_checkbox.setChecked(true);
                    notifyDataSetChanged();
                    LayoutInflater inflater = LayoutInflater.from(view.getContext());
                    if (usePopupMenu) {
                        showPopupMenu(view,fileMetadata);
                    } else {
                        showCustomSnackbar(view, inflater, fileMetadata, holder);
                    }
                    return true;
                });

                String path = fileMetadata.getPath();
                String extension = getFileExtension(originalFileName);
                // Icon choice for this branch; unlike the branch above it gives mp4 the duration
                // and play overlays and has icons of their own for mp3 and xlsx.
                switch (extension) {
                    case "pdf":
                        holder.fileIconImageView.setImageResource(R.drawable.ic_file);
                        holder.fileIconImageView.setTag(path);  // Set the path as a tag

                        getPdfThumbnailInBackground(new File(path), holder.fileIconImageView);

                        break;

                    case "JPG", "jpg", "jpeg", "gif", "png", "heic":
                        Glide.with(holder.itemView.getContext())
                                .load(fileMetadata.getPath())
                                .apply(new RequestOptions()
                                        .transform(new CenterCrop(), new RoundedCorners(30)))
                                .into(holder.fileIconImageView);
                        break;

                    case "apk":
                        holder.fileIconImageView.setImageResource(R.drawable.ic_file);  // Default icon while loading
                        new LoadApkIconTask(holder.fileIconImageView,path).execute(path);
                        break;

                    case "mp4":
                        holder.fileIconImageView.setImageResource(R.drawable.ic_file);  // Default icon while loading
                        // The play icon and duration text are shown before the duration is known;
                        // the loader fills in the text when the metadata read finishes.
                        holder.videoDur.setVisibility(View.VISIBLE);
                        holder.playIcon.setVisibility(View.VISIBLE);
                        ThumbnailLoader loader = new ThumbnailLoader();
                        loader.loadVideoThumbnail(fileMetadata.getPath(), holder.fileIconImageView, holder.videoDur);
                        break;
                    case "mp3":
                        holder.fileIconImageView.setImageResource(R.drawable.ic_audio_modern);
                        break;
                    case "enc":
                        holder.fileIconImageView.setImageResource(R.drawable.ic_lock_moder);
                        break;

                    case "zip":
                        holder.fileIconImageView.setImageResource(R.drawable.ic_zip_modern);
                        break;

                    case "xlsx":
                        holder.fileIconImageView.setImageResource(R.drawable.ic_excel_modern);
                        break;

                    default:
                        holder.fileIconImageView.setImageResource(R.drawable.ic_file);
                        // The default case hides the overlays again so a reused holder that last
                        // showed a video loses them.
                        holder.videoDur.setVisibility(View.GONE);
                        holder.playIcon.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    /**
     * Prefix tests on a path the caller has already lower-cased; the four roots are the system
     * partitions the APK flow refuses to read from.
     */
    private boolean isSystemProtectedAPK(String apkPath) {
        // Paths known to host system-protected APKs
        return apkPath.startsWith("/product") ||
                apkPath.startsWith("/system") ||
                apkPath.startsWith("/apex") ||
                apkPath.startsWith("/vendor");
    }

    /**
     * Starts the package installer on a FileProvider URI if any app resolves the intent, otherwise
     * shows a toast. Afterwards, on API 26 and higher, if this app may not yet install packages,
     * it also opens the per-app unknown-sources setting, which then sits above the installer. The
     * install intent carries FLAG_ACTIVITY_NEW_TASK so it can start from a non-Activity context.
     */
    private void promptAPKInstallation(Context context,File apkFile) {
        // Use FileProvider to get the URI for the APK file
        Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  // Grant read permission to the app performing the install
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Launch as a new task if not already running

        Log.d("APKInstallation", "APK URI: " + apkUri.toString());
        Log.d("APKInstallation", "Attempting to install APK from: " + apkFile.getAbsolutePath());

        // Check if there's an app to handle the APK install intent
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            Log.d("APKInstallation", "Starting installation intent.");
            context.startActivity(intent);
        } else {
            Log.e("APKInstallation", "No activity found to handle install intent.");
            showToast("No application found to install the APK.");
        }

        // On Android O and above, check for "Install Unknown Apps" permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName()));
                context.startActivity(permissionIntent);
            }
        }
    }

    // Helper method to show Toast messages
    private void showToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * An installed package counts as a system app when it is on the system image or is an update
     * to one; a name that is not installed logs the exception and gives false.
     */
    public static boolean isSystemApp(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getPackageInfo(packageName, 0).applicationInfo;
            return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the file options menu for the long-pressed row. It adds a disabled title item
     * describing the selection, swaps in a fresh main-thread handler, styles the list through
     * reflection, then dispatches the chosen item by id against selectedFiles, copiedFiles and the
     * saved target folder.
     */
    public void showPopupMenu(View view, FileMetadataEntity fileMetadata) {
        // Remembered only until the next bind, which reloads the value from preferences.
        usePopupMenu = true; // Set this to true to indicate the popup menu is being used
        ContextThemeWrapper wrapper = new ContextThemeWrapper(mContext, R.style.CustomPopupMenu);
        PopupMenu popup = new PopupMenu(wrapper, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.file_options_menu, popup.getMenu());
        popup.setGravity(Gravity.END);
        // A disabled item with id 0 describes the selection: one file shows its name, three files
        // show "Selected: 3 files".
        if (selectedFiles != null && !selectedFiles.isEmpty()) {
            String title;
            if (selectedFiles.size() == 1) {
                title = "Selected: " + selectedFiles.get(0).getName();
            } else {
                title = "Selected: " + selectedFiles.size() + " files";
            }
            popup.getMenu().add(0, 0, 0, title).setEnabled(false);
        }
        // A path loop still posted on the old handler is stopped before the handler is replaced.
        if (handler != null) handler.removeCallbacks(runnable);
        handler = new Handler(Looper.getMainLooper());
        // Apply the custom background to the popup list
        try {
            // PopupMenu's list is reached through its private mPopup field and that object's
            // getListView; if any step fails the exception is printed and the menu shows with its
            // default background.
            Field mPopupField = PopupMenu.class.getDeclaredField("mPopup");
            mPopupField.setAccessible(true);
            Object mPopupHelper = mPopupField.get(popup);
            Class<?> classPopupHelper = Class.forName(mPopupHelper.getClass().getName());
            Method getListView = classPopupHelper.getMethod("getListView");
            Object listView = getListView.invoke(mPopupHelper);
            if (listView instanceof View) {
                ((View) listView).setBackgroundResource(R.drawable.popup_menu_background);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Use reflection to force show icons in popup menu
        try {
            // Same reflective route to call setForceShowIcon so the menu items draw their icons; a
            // failure only leaves the icons hidden.
            Field mPopupField = PopupMenu.class.getDeclaredField("mPopup");
            mPopupField.setAccessible(true);
            Object mPopupHelper = mPopupField.get(popup);
            Class<?> classPopupHelper = Class.forName(mPopupHelper.getClass().getName());
            Method setForceShowIcon = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
            setForceShowIcon.invoke(mPopupHelper, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        popup.setOnMenuItemClickListener(item -> {
                // Open with uses the first selected file only, and a folder gets a toast instead.
                // The chooser is shown when at least one app resolves the intent.
                if (item.getItemId() == R.id.action_open_with) {
                    if (selectedFiles != null && !selectedFiles.isEmpty()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String filePath = selectedFiles.get(0).getPath();
                        File fileToOpen = new File(filePath);
                        if (fileToOpen.isDirectory()) {
                            Toast.makeText(mContext, "Please select a file", Toast.LENGTH_SHORT).show();
                        } else {
                            String mimeType = getMimeType(String.valueOf(fileToOpen));
                            Uri fileUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", fileToOpen);
                            intent.setDataAndType(fileUri, mimeType);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                                mContext.startActivity(Intent.createChooser(intent, "Open file with"));
                            } else {
                                Toast.makeText(mContext, "No app available to open this file", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else if (item.getItemId() == R.id.action_select) {
                // Acts as a toggle: leaving selection mode clears selectedFiles and copiedFiles
                // and stops the destination loop, entering it only sets the flag. Either way
                // notifyDataSetChanged rebinds every row with or without checkboxes.
                if (isSelectionEnabled) {
                    if (selectedFiles != null) {
                        selectedFiles.clear();
                        if (listener != null) {
                            listener.onSelectionChanged(selectedFiles.size());
                        } else {
                            Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                        }
                    }
                    if (copiedFiles != null) {
                        copiedFiles.clear();
                    }
                    // handler here is the one created when this menu was opened, so the loop
                    // posted on it is the one removed.
                    handler.removeCallbacks(runnable);
                    isSelectionEnabled = false;
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onSelectionChanged(selectedFiles.size());
                    } else {
                        Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                    }
                } else {
                    if (listener != null) {
                        listener.onSelectionChanged(selectedFiles.size());
                    } else {
                        Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                    }
                    isSelectionEnabled = true;
                    notifyDataSetChanged();
                }
            }
                else if (item.getItemId() == R.id.action_create_directory) {
                    // Create a new directory
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
                    builder.setTitle("Create New Directory");

                    final EditText input = new EditText(mContext);
                    builder.setView(input);

                    builder.setPositiveButton("Create", (dialog, which) -> {
                        String dirName = input.getText().toString().trim();
                        if (!dirName.isEmpty()) {
                            // The new folder goes under the path saved in "sd_card_path", not
                            // under the field; this local name shadows currentDirectory. mkdir
                            // creates a single level, so "a/b" fails unless "a" already exists.
                            File currentDirectory = new File(getSavedCurrentDirectory(mContext));
                            File newDirectory = new File(currentDirectory, dirName);

                            if (!newDirectory.exists()) {
                                try {
                                    boolean created = newDirectory.mkdir();
                                    if (created) {
                                        Toast.makeText(mContext, "Directory created", Toast.LENGTH_SHORT).show();
                                        // The refresh lists the currentDirectory field, which
                                        // equals the saved path after normal navigation.
                                        loadFolderContents();
                                        notifyDataSetChanged();
                                    } else {
                                        Log.e("CreateDirectory", "Failed to create directory at path: " + newDirectory.getAbsolutePath());
                                        Log.e("CreateDirectory", "Writable: " + newDirectory.canWrite() + ", Readable: " + newDirectory.canRead());
                                        Toast.makeText(mContext, "Failed to create directory", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    Log.e("CreateDirectory", "Error while creating directory: " + e.getMessage());
                                    e.printStackTrace();
                                    Toast.makeText(mContext, "Error creating directory: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(mContext, "Directory already exists", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(mContext, "Directory name cannot be empty", Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
                    builder.show();
                    return true;
                }else if (item.getItemId() == R.id.action_select_all) {
                    isSelectionEnabled = true;
                    // A second Select All deselects, because selectAllVisibleItems toggles on
                    // allSelected rather than on what is selected.
                    selectAllVisibleItems();
                    if (listener != null) {
                        listener.onSelectionChanged(selectedFiles.size());
                    } else {
                        Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                    }
                    return true;
                } else if (item.getItemId() == R.id.action_create_zip) {
                    if (selectedFiles != null && !selectedFiles.isEmpty()) {
                        if (selectedFiles != null && !selectedFiles.isEmpty()) {
                            // The saved current folder is passed as the destination; FileUtility
                            // decides the archive's name and reports through the listener.
                            File outputZipFile = new File(getSavedCurrentDirectory(mContext)); // Parent directory for zip
                            fileUtility.zipFilesWithProgress(selectedFiles, outputZipFile, new FileUtility.OnMultipleFileActionListener() {
                                @Override
                                public void onSuccess() {
                                    Toast.makeText(mContext, "Files zipped successfully", Toast.LENGTH_SHORT).show();
                                    selectedFiles.clear();
                                    isSelectionEnabled = false;
                                    isSnackbarVisible = false;
                                    isCopyMoveEnabled = false;
                                    notifyDataSetChanged();
                                    loadFolderContents();
                                    if (listener != null) {
                                        listener.onSelectionChanged(selectedFiles.size());
                                    } else {
                                        Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    Toast.makeText(mContext, "Error zipping files: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            Toast.makeText(mContext, "No files selected for zipping", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    } else {
                        Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
                        return true;
                    }

                } else if (item.getItemId() == R.id.action_rename) {
                    checkAndRequestNotificationPermission();
                    if (selectedFiles != null && !selectedFiles.isEmpty()) {
                        // Create a copy of the original files list to operate on
                        List<File> displayFiles = new ArrayList<>(selectedFiles);
                        if (displayFiles.isEmpty()) {
                            displayFiles.add(new File(fileMetadata.getPath())); // Default to showing the main file
                        }

                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
                        builder.setTitle("Rename File");

                        // Input field for the new file name
                        EditText input = new EditText(mContext);
                        // The field is pre-filled only for a single file, without the extension that
                        // renameFiles keeps. With several files it starts empty, and renameFiles
                        // receives the same name for all of them.
                        String name = displayFiles.get(0).getName();
                        int dot = name.lastIndexOf('.');
                        input.setText(displayFiles.size() == 1 ? (dot > 0 ? name.substring(0, dot) : name) : "");
                        builder.setView(input);

                        // Every file in displayFiles is passed with the same typed name.
                        builder.setPositiveButton("Rename", (dialog, which) -> {
                            String newName = input.getText().toString();

                            // Call the renamed method in FileUtility
                            fileUtility.renameFiles(displayFiles, newName, new FileUtility.OnMultipleFileActionListener() {
                                @Override
                                public void onSuccess() {
                                    Toast.makeText(mContext, "Files renamed successfully", Toast.LENGTH_SHORT).show();
                                    isSelectionEnabled = false;
                                    isSnackbarVisible = false;
                                    isCopyMoveEnabled = false;
                                    if (listener != null) {
                                        listener.onSelectionChanged(selectedFiles.size());
                                    } else {
                                        Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                                    }
                                    selectedFiles.clear();
                                    notifyDataSetChanged();
                                    loadFolderContents();
                                }

                                @Override
                                public void onError(Exception e) {
                                    Toast.makeText(mContext, "Error renaming file", Toast.LENGTH_SHORT).show();
                                }
                            });
                        });

                        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
                        builder.show();
                        return true;
                    } else {
                        Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
                        return true;
                    }

                } else if (item.getItemId() == R.id.action_delete) {
                    if (selectedFiles != null && !selectedFiles.isEmpty()) {
                        // Create a list of files to delete, including the current file if applicable
                        List<File> filesToDelete = new ArrayList<>(selectedFiles);
                        if (filesToDelete.isEmpty()) {
                            filesToDelete.add(new File(fileMetadata.getPath())); // Default to the main file if no files are selected
                        }

                        // Nothing is deleted until Yes is pressed.
                        new MaterialAlertDialogBuilder(mContext)
                                .setTitle("Delete File")
                                .setMessage("Are you sure you want to delete these files?")
                                .setPositiveButton("Yes", (dialog, which) -> {
                                    // Call the method to delete multiple files with progress
                                    fileUtility.deleteFilesWithProgress(filesToDelete, new FileUtility.OnMultipleFileActionListener() {
                                        @Override
                                        public void onSuccess() {
                                            // Remove all deleted files from the displayed list
                                            for (File deletedFile : filesToDelete) {
                                                // Entries are matched by absolute path. After a
                                                // removal i is stepped back so the entry that moved
                                                // into slot i is checked next: deleting y from [x,
                                                // y, z] removes index 1, i returns to 0, the loop
                                                // raises it to 1 and tests z.
                                                for (int i = 0; i < fileMetadataList.size(); i++) {
                                                    if (fileMetadataList.get(i).getPath().equals(deletedFile.getAbsolutePath())) {
                                                        fileMetadataList.remove(i);
                                                        i--; // Adjust index after removal
                                                    }
                                                }
                                            }
                                            if (listener != null) {
                                                listener.onSelectionChanged(selectedFiles.size());
                                            } else {
                                                Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                                            }
                                            isSelectionEnabled = false;
                                            isSnackbarVisible = false;
                                            selectedFiles.clear();
                                            notifyDataSetChanged();
                                            // The folder is reloaded from disk afterwards, so the
                                            // removals above only cover the time until that
                                            // listing arrives.
                                            loadFolderContents();
                                            Toast.makeText(mContext, "Files deleted successfully", Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            Toast.makeText(mContext, "Error deleting files: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                })
                                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                                .show();
                        return true;
                    } else {
                        Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                } else if (item.getItemId() == R.id.action_share) {
                    if (selectedFiles != null && !selectedFiles.isEmpty()) {
                        List<File> filesToShare = new ArrayList<>(selectedFiles);
                        if (filesToShare.isEmpty()) {
                            // If no files are selected, share the current file
                            filesToShare.add(new File(fileMetadata.getPath()));
                        }

                        // Use the FileUtility class to share files
                        fileUtility.shareFiles(filesToShare);
                        // Selection ends as soon as the share is handed off, without waiting for
                        // the receiving app.
                        isSelectionEnabled = false;
                        isSnackbarVisible = false;
                        isCopyMoveEnabled = false;
                        if (listener != null) {
                            listener.onSelectionChanged(selectedFiles.size());
                        } else {
                            Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                        }
                        selectedFiles.clear();
                        notifyDataSetChanged();
                        loadFolderContents();
                        return true;
                    } else {
                        Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
                        return true;
                    }

                } else if (item.getItemId() == R.id.action_copy) {
                    checkAndRequestNotificationPermission();
                    // Handle the copy action
                    if (selectedFiles != null && !selectedFiles.isEmpty()) {
                        // In the popup path this loop reposts itself every 500 ms on the handler
                        // made by showPopupMenu, updating no view, until paste or leaving
                        // selection removes it.
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                handler.postDelayed(this, 500); // Update every 0.5 seconds
                            }
                        };
                        handler.post(runnable); // Start the update loop

                        if (selectedFiles != null && !selectedFiles.isEmpty()) {
                            // A copy of the list, so later taps that change selectedFiles do not
                            // change the batch that paste will use.
                            copiedFiles = new ArrayList<>(selectedFiles); // Make a copy of the selected files
                        } else {
                            copiedFiles = new ArrayList<>();  // Ensure an empty list if selectedFiles is null or empty
                        }
                        if (listener != null) {
                            listener.onSelectionChanged(selectedFiles.size());
                        } else {
                            Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                        }
                        isSnackbarVisible = false;
                        // isCopyMoveEnabled marks that copiedFiles holds a pending batch. isMoving
                        // is cleared, so a copy after an earlier move is not pasted as a move.
                        isMoving = false;
                        isCopyMoveEnabled = true; // Set the flag indicating copy/move is enabled
                        isSelectionEnabled = false;
                        notifyDataSetChanged();
                        loadFolderContents();
                        return true;
                    } else {
                        Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
                        return true;
                    }

                } else if (item.getItemId() == R.id.action_move) {
                    // Handle the move action
                    if (selectedFiles != null && !selectedFiles.isEmpty()) {
                        // A new Handler replaces the field, once the loop posted on the previous
                        // handler object is removed.
                        if (handler != null) handler.removeCallbacks(runnable);
                        handler = new Handler(Looper.getMainLooper());
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                handler.postDelayed(this, 500); // Update every 0.5 seconds
                            }
                        };
                        handler.post(runnable); // Start the update loop

                        // Read at paste time; a later copy resets it to false.
                        isMoving = true; // Flag to indicate move operation

                        // Initialize copiedFiles with the selected files
                        if (selectedFiles != null && !selectedFiles.isEmpty()) {
                            copiedFiles = new ArrayList<>(selectedFiles); // Make a copy of the selected files
                        } else {
                            copiedFiles = new ArrayList<>();  // Ensure an empty list if selectedFiles is null or empty
                        }

                        // Clear selection and mode to reflect that move operation has started
                        isSelectionEnabled = false;
                        isCopyMoveEnabled = true; // Set the flag indicating copy/move is enabled

                        notifyDataSetChanged();
                        loadFolderContents();
                        return true;
                    } else {
                        Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
                        return true;
                    }

                } else if (item.getItemId() == R.id.action_paste) {
                    if (selectedFiles != null && !selectedFiles.isEmpty()) {
                        // The destination loop stops before the work starts; the target is read
                        // from "sd_card_path" at this moment, which is the last folder the user
                        // opened.
                        handler.removeCallbacks(runnable);
                        File destinationDirectory = new File(getSavedCurrentDirectory(mContext));

                        // Use FileUtility to handle copy/move with progress
                        fileUtility.handleFilesWithProgress(copiedFiles, destinationDirectory, isMoving, new FileUtility.OnMultipleFileActionListener() {
                            @Override
                            public void onSuccess() {
                                // Clear the copy/move state
                                copiedFiles.clear();
                                selectedFiles.clear();  // Clear the selection
                                isSelectionEnabled = false;
                                isSnackbarVisible = false;
                                isCopyMoveEnabled = false;
                                if (listener != null) {
                                    listener.onSelectionChanged(selectedFiles.size());
                                } else {
                                    Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                                }
                                notifyDataSetChanged();
                                loadFolderContents();
                            }

                            @Override
                            public void onError(Exception e) {
                                Toast.makeText(mContext, "Failed to paste file(s)", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return true;
                    } else {
                        Log.d("SelectedFiles", "selectedFiles is null or empty");
                        Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
                        return true;
                    }

                } else if (item.getItemId() == R.id.action_lock) {
                    checkAndRequestNotificationPermission();
                    if (selectedFiles != null && !selectedFiles.isEmpty()) {

                        // Without a saved PIN the setup dialog comes first and the locking loop
                        // runs in its success callback; with one, the loop runs at once with no
                        // PIN prompt. In the loop, files that no longer exist are skipped, already
                        // locked files get a toast, folders are zipped and locked, and plain files
                        // are locked one by one.
                        if (!isPinSet(mContext)) {
                            showPinSetupDialog(mContext, () -> {
                                for (File selectedFile : selectedFiles) {
                                    if (selectedFile.exists()) {
                                        // Check if the file is already locked
                                        if (FileUtility.isFileAlreadyLocked(selectedFile)) {
                                            Toast.makeText(mContext, "File already locked: " + selectedFile.getName(), Toast.LENGTH_SHORT).show();
                                            continue;
                                        }

                                        // If the selected file is a directory, proceed with zipping and locking
                                        if (selectedFile.isDirectory()) {
                                            // Folders take the zip-and-lock path, which is given
                                            // no listener, so this adapter gets no result from it.
                                            fileUtility.zipAndLockDirectory(selectedFile);
                                        } else {
                                            // Lock the file
                                            fileUtility.lockSingleFile(selectedFile, new FileUtility.OnFileLockListener() {
                                                @Override
                                                public void onLockSuccess(File lockedFile) {
                                                    isSelectionEnabled = false;
                                                    isSnackbarVisible = false;
                                                    isCopyMoveEnabled = false;
                                                    selectedFiles.clear();
                                                    if (listener != null) {
                                                        listener.onSelectionChanged(selectedFiles.size());
                                                    } else {
                                                        Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                                                    }
                                                    notifyDataSetChanged();
                                                    loadFolderContents();
                                                }

                                                @Override
                                                public void onLockFailure(String message) {
                                                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        } else {
                            for (File selectedFile : selectedFiles) {
                                if (selectedFile.exists()) {
                                    // Check if the file is already locked
                                    if (FileUtility.isFileAlreadyLocked(selectedFile)) {
                                        Toast.makeText(mContext, "File already locked: " + selectedFile.getName(), Toast.LENGTH_SHORT).show();
                                        continue;
                                    }

                                    // If the selected file is a directory, proceed with zipping and locking
                                    if (selectedFile.isDirectory()) {
                                        fileUtility.zipAndLockDirectory(selectedFile);
                                    } else {
                                        // Lock the file
                                        fileUtility.lockSingleFile(selectedFile, new FileUtility.OnFileLockListener() {
                                            @Override
                                            public void onLockSuccess(File lockedFile) {
                                                isSelectionEnabled = false;
                                                isSnackbarVisible = false;
                                                isCopyMoveEnabled = false;
                                                selectedFiles.clear();
                                                if (listener != null) {
                                                    listener.onSelectionChanged(selectedFiles.size());
                                                } else {
                                                    Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                                                }
                                                notifyDataSetChanged();
                                                loadFolderContents();
                                            }

                                            @Override
                                            public void onLockFailure(String message) {
                                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                        return true;
                    } else {
                        Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
                        return true;
                    }

                } else if (item.getItemId() == R.id.action_info) {
                    if (selectedFiles != null && !selectedFiles.isEmpty()) {
                        // Details are built from the entries of the shown list whose paths match
                        // the selection; selected files not in that list are left out.
                        showFileDetails(getSelectedFileMetadataList());
                        return true;
                    } else {
                        Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
                return false;
            });
        popup.show();
    }

    /**
     * Reports zero while isLoadingFolderContents is set, otherwise the size of the list as last
     * loaded, sorted or filtered.
     */
    @Override
    public int getItemCount() {
        if (isLoadingFolderContents) {
            return 0;
        }
        return fileMetadataList.size();
    }

    /**
     * Builds an indefinite Snackbar whose content is the move/copy action bar and wires each
     * button to selectedFiles. Creating it turns selection mode on and tells snackbarListener.
     * Each action that finishes dismisses the bar and reports onSnackbarDismissed; copy and move
     * instead switch the bar to a paste state that shows the destination path.
     */
    public void showCustomSnackbar(View view, LayoutInflater inflater, FileMetadataEntity fileMetadata,ViewHolder holder) {
        if (isSnackbarVisible) {
            return; // Exit if a Snackbar is already visible
        }
        // Indefinite, so the bar stays until an action or the cancel button dismisses it. This
        // local snackbar, not the field of the same name, is what the listeners below dismiss.
        Snackbar snackbar = Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE);
        // Inflate the custom Snackbar layout; get root view directly
        View customSnackbarView = inflater.inflate(R.layout.bottom_sheet_layout_move_copy, null);
        // Get Button references after the view is inflated
        ImageView btn_cancel = customSnackbarView.findViewById(R.id.snackbar_cancel);
        ImageView btn_lock = customSnackbarView.findViewById(R.id.action_lock);
        ImageView action_tag = customSnackbarView.findViewById(R.id.action_tag);
        TextView snackbarText = customSnackbarView.findViewById(R.id.snackbar_text);
        TextView tvPath = customSnackbarView.findViewById(R.id.tvPath);
        isSnackbarVisible = true; // Mark Snackbar as visible
        isSelectionEnabled = true;
        // Rebinds all rows so checkboxes show while the bar is up.
        notifyDataSetChanged();
        // Notify the activity that a Snackbar has been shown
        if (snackbarListener != null) {
            snackbarListener.onSnackbarShown();
        }
        LinearLayout delete_layout = customSnackbarView.findViewById(R.id.action_delete);
        LinearLayout action_share = customSnackbarView.findViewById(R.id.action_share);
        LinearLayout action_rename = customSnackbarView.findViewById(R.id.action_rename);
        LinearLayout action_copy = customSnackbarView.findViewById(R.id.action_copy);
        LinearLayout action_move = customSnackbarView.findViewById(R.id.action_move);
        LinearLayout action_paste = customSnackbarView.findViewById(R.id.action_paste);
        LinearLayout action_zip = customSnackbarView.findViewById(R.id.action_create_zip);
        LinearLayout action_crt_Directory = customSnackbarView.findViewById(R.id.action_create_directory);
        ImageView show_details = customSnackbarView.findViewById(R.id.action_show_details);
        // A fresh main-thread Handler is created per Snackbar and shared by the copy and move path
        // loops. A loop of an earlier bar is removed from the old handler first.
        if (handler != null) handler.removeCallbacks(runnable);
        handler = new Handler(Looper.getMainLooper());
        // Lock action, following the same rules as the popup menu's lock; here a successful file
        // lock also dismisses the bar.
        btn_lock.setOnClickListener(v1 -> {
            if (listener != null) {
                listener.onSelectionChanged(selectedFiles.size());
            } else {
                Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
            }
            checkAndRequestNotificationPermission();
            if (selectedFiles != null && !selectedFiles.isEmpty()) {

                if (!isPinSet(mContext)) {
                    showPinSetupDialog(mContext, () -> {
                        for (File selectedFile : selectedFiles) {
                            if (selectedFile.exists()) {
                                // Check if the file is already locked
                                if (FileUtility.isFileAlreadyLocked(selectedFile)) {
                                    Toast.makeText(mContext, "File already locked: " + selectedFile.getName(), Toast.LENGTH_SHORT).show();
                                    continue;
                                }

                                // If the selected file is a directory, proceed with zipping and locking
                                if (selectedFile.isDirectory()) {
                                    fileUtility.zipAndLockDirectory(selectedFile);
                                } else {
                                    // Lock the file
                                    fileUtility.lockSingleFile(selectedFile, new FileUtility.OnFileLockListener() {
                                        @Override
                                        public void onLockSuccess(File lockedFile) {
                                            isSelectionEnabled = false;
                                            isSnackbarVisible = false;
                                            isCopyMoveEnabled = false;
                                            selectedFiles.clear();
                                            notifyDataSetChanged();
                                            loadFolderContents();
                                            if (listener != null) {
                                                listener.onSelectionChanged(selectedFiles.size());
                                            } else {
                                                Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                                            }
                                            // The bar dismissed is the local one built by this
                                            // call.
                                            snackbar.dismiss();
                                            if (snackbarListener != null) {
                                                snackbarListener.onSnackbarDismissed();
                                            }
                                        }

                                        @Override
                                        public void onLockFailure(String message) {
                                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                    });
                } else {
                    for (File selectedFile : selectedFiles) {
                        if (selectedFile.exists()) {
                            // Check if the file is already locked
                            if (FileUtility.isFileAlreadyLocked(selectedFile)) {
                                Toast.makeText(mContext, "File already locked: " + selectedFile.getName(), Toast.LENGTH_SHORT).show();
                                continue;
                            }
                            // If the selected file is a directory, proceed with zipping and locking
                            if (selectedFile.isDirectory()) {
                                fileUtility.zipAndLockDirectory(selectedFile);
                            } else {
                                // Lock the file
                                fileUtility.lockSingleFile(selectedFile, new FileUtility.OnFileLockListener() {
                                    @Override
                                    public void onLockSuccess(File lockedFile) {
                                        isSelectionEnabled = false;
                                        isSnackbarVisible = false;
                                        isCopyMoveEnabled = false;
                                        selectedFiles.clear();
                                        notifyDataSetChanged();
                                        loadFolderContents();
                                        if (listener != null) {
                                            listener.onSelectionChanged(selectedFiles.size());
                                        } else {
                                            Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                                        }
                                        snackbar.dismiss();
                                        if (snackbarListener != null) {
                                            snackbarListener.onSnackbarDismissed();
                                        }
                                    }

                                    @Override
                                    public void onLockFailure(String message) {
                                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                }
            } else {
                Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
            }
        });

        show_details.setOnClickListener(v1 -> {
            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                showFileDetails(getSelectedFileMetadataList());
                if (listener != null) {
                    listener.onSelectionChanged(selectedFiles.size());
                } else {
                    Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                }
            } else {
                Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
            }
        });

        // Create-directory action; as in the popup menu, the folder is made under the saved path
        // and the bar stays open.
        action_crt_Directory.setOnClickListener(v1 -> {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
            builder.setTitle("Create New Directory");

            final EditText input = new EditText(mContext);
            builder.setView(input);

            builder.setPositiveButton("Create", (dialog, which) -> {
                String dirName = input.getText().toString().trim();
                if (!dirName.isEmpty()) {
                    File currentDirectory = new File(getSavedCurrentDirectory(mContext));
                    File newDirectory = new File(currentDirectory, dirName);

                    if (!newDirectory.exists()) {
                        try {
                            boolean created = newDirectory.mkdir();
                            if (created) {
                                Toast.makeText(mContext, "Directory created", Toast.LENGTH_SHORT).show();
                                loadFolderContents();
                                notifyDataSetChanged();
                            } else {
                                Log.e("CreateDirectory", "Failed to create directory at path: " + newDirectory.getAbsolutePath());
                                Log.e("CreateDirectory", "Writable: " + newDirectory.canWrite() + ", Readable: " + newDirectory.canRead());
                                Toast.makeText(mContext, "Failed to create directory", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e("CreateDirectory", "Error while creating directory: " + e.getMessage());
                            e.printStackTrace();
                            Toast.makeText(mContext, "Error creating directory: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mContext, "Directory already exists", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, "Directory name cannot be empty", Toast.LENGTH_SHORT).show();
                }
            });

            builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
            builder.show();
            if (listener != null) {
                listener.onSelectionChanged(selectedFiles.size());
            } else {
                Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
            }
        });
        LinearLayout action_select_all = customSnackbarView.findViewById(R.id.action_select_All);
        action_select_all.setOnClickListener(v1 -> {
            selectAllVisibleItems();
            if (listener != null) {
                listener.onSelectionChanged(selectedFiles.size());
            } else {
                Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
            }
        });
        // Copy is handled through FileMetadataAdapterClickListener, which is given this adapter
        // and the views that onCopyClicked hides or updates.
        action_copy.setOnClickListener(new FileMetadataAdapterClickListener(this, tvPath, snackbarText, delete_layout, action_share, action_rename, action_copy, action_move, action_select_all, action_zip, btn_lock, show_details));
        action_paste.setOnClickListener(v1 -> {
            // Paste needs a non-empty selection; copy and move leave selectedFiles filled, so it
            // is available after either. copiedFiles and isMoving decide what is pasted and how.
            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                handler.removeCallbacks(runnable);
                File destinationDirectory = new File(getSavedCurrentDirectory(mContext));
                // Use FileUtility to handle copy/move with progress
                fileUtility.handleFilesWithProgress(copiedFiles, destinationDirectory, isMoving, new FileUtility.OnMultipleFileActionListener() {
                    @Override
                    public void onSuccess() {
                        // Clear the copy/move state
                        copiedFiles.clear();
                        selectedFiles.clear();  // Clear the selection
                        if (listener != null) {
                            listener.onSelectionChanged(selectedFiles.size());
                        } else {
                            Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                        }
                        isSelectionEnabled = false;
                        isSnackbarVisible = false;
                        isCopyMoveEnabled = false;
                        notifyDataSetChanged();
                        loadFolderContents();

                        // Dismiss the Snackbar after the paste operation
                        snackbar.dismiss();
                        if (snackbarListener != null) {
                            snackbarListener.onSnackbarDismissed();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(mContext, "Failed to paste file(s)", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                Log.d("SelectedFiles", "selectedFiles is null or empty");
                Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
            }
        });
        // Share hands the selection to FileUtility, ends selection mode and dismisses the bar
        // right away.
        View.OnClickListener shareListener = v1 -> {
            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                List<File> filesToShare = new ArrayList<>(selectedFiles);
                if (filesToShare.isEmpty()) {
                    // If no files are selected, share the current file
                    filesToShare.add(new File(fileMetadata.getPath()));
                }
                // Use the FileUtility class to share files
                fileUtility.shareFiles(filesToShare);
                isSelectionEnabled = false;
                isSnackbarVisible = false;
                isCopyMoveEnabled = false;
                selectedFiles.clear();
                if (listener != null) {
                    listener.onSelectionChanged(selectedFiles.size());
                } else {
                    Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                }
                notifyDataSetChanged();
                loadFolderContents();
                snackbar.dismiss();
                // Notify the listener that the Snackbar has been dismissed
                if (snackbarListener != null) {
                    snackbarListener.onSnackbarDismissed();
                }
            } else {
                Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
            }
        };
        action_share.setOnClickListener(shareListener);
        // Rename action; as in the popup menu, every selected file receives the same typed name,
        // and the bar closes on success.
        action_rename.setOnClickListener(v1 -> {
            checkAndRequestNotificationPermission();
            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                // Create a copy of the original files list to operate on
                List<File> displayFiles = new ArrayList<>(selectedFiles);
                if (displayFiles.isEmpty()) {
                    displayFiles.add(new File(fileMetadata.getPath())); // Default to showing the main file
                }

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
                builder.setTitle("Rename File");

                // Input field for the new file name
                EditText input = new EditText(mContext);
                // Without the extension, which renameFiles keeps.
                String name = displayFiles.get(0).getName();
                int dot = name.lastIndexOf('.');
                input.setText(displayFiles.size() == 1 ? (dot > 0 ? name.substring(0, dot) : name) : "");
                builder.setView(input);

                builder.setPositiveButton("Rename", (dialog, which) -> {
                    String newName = input.getText().toString();

                    // Call the renamed method in FileUtility
                    fileUtility.renameFiles(displayFiles, newName, new FileUtility.OnMultipleFileActionListener() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(mContext, "Files renamed successfully", Toast.LENGTH_SHORT).show();
                            isSelectionEnabled = false;
                            isSnackbarVisible = false;
                            isCopyMoveEnabled = false;
                            selectedFiles.clear();
                            if (listener != null) {
                                listener.onSelectionChanged(selectedFiles.size());
                            } else {
                                Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                            }
                            notifyDataSetChanged();
                            loadFolderContents();
                            snackbar.dismiss();
                            // Notify the listener that the Snackbar has been dismissed
                            if (snackbarListener != null) {
                                snackbarListener.onSnackbarDismissed();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            Toast.makeText(mContext, "Error renaming file", Toast.LENGTH_SHORT).show();
                        }
                    });
                });

                builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
                builder.show();
            } else {
                Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
            }
        });
        // Delete action, behaving as in the popup menu but also dismissing the bar after a
        // successful delete.
        View.OnClickListener deleteListener = v1 -> {
            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                // Create a list of files to delete, including the current file if applicable
                List<File> filesToDelete = new ArrayList<>(selectedFiles);
                if (filesToDelete.isEmpty()) {
                    filesToDelete.add(new File(fileMetadata.getPath())); // Default to the main file if no files are selected
                }

                new MaterialAlertDialogBuilder(mContext)
                        .setTitle("Delete File")
                        .setMessage("Are you sure you want to delete these files?")
                        .setPositiveButton("Yes", (dialog, which) -> {
                            // Call the method to delete multiple files with progress
                            fileUtility.deleteFilesWithProgress(filesToDelete, new FileUtility.OnMultipleFileActionListener() {
                                @Override
                                public void onSuccess() {
                                    // Remove all deleted files from the displayed list
                                    for (File deletedFile : filesToDelete) {
                                        for (int i = 0; i < fileMetadataList.size(); i++) {
                                            if (fileMetadataList.get(i).getPath().equals(deletedFile.getAbsolutePath())) {
                                                fileMetadataList.remove(i);
                                                i--; // Adjust index after removal
                                            }
                                        }
                                    }
                                    isSelectionEnabled = false;
                                    isSnackbarVisible = false;
                                    selectedFiles.clear();
                                    if (listener != null) {
                                        listener.onSelectionChanged(selectedFiles.size());
                                    } else {
                                        Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                                    }
                                    notifyDataSetChanged();
                                    loadFolderContents();
                                    snackbar.dismiss();

                                    // Notify the listener that the Snackbar has been dismissed
                                    if (snackbarListener != null) {
                                        snackbarListener.onSnackbarDismissed();
                                    }

                                    Toast.makeText(mContext, "Files deleted successfully", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onError(Exception e) {
                                    Toast.makeText(mContext, "Error deleting files: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        })
                        .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                        .show();
            } else {
                Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
            }
        };

        delete_layout.setOnClickListener(deleteListener);
        // Zip action; the archive goes to the saved current folder and the bar closes on success.
        action_zip.setOnClickListener(v1 -> {
            // Handle the zip creation action
            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                if (selectedFiles != null && !selectedFiles.isEmpty()) {
                    File outputZipFile = new File(getSavedCurrentDirectory(mContext)); // Parent directory for zip
                    fileUtility.zipFilesWithProgress(selectedFiles, outputZipFile, new FileUtility.OnMultipleFileActionListener() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(mContext, "Files zipped successfully", Toast.LENGTH_SHORT).show();
                            selectedFiles.clear();
                            if (listener != null) {
                                listener.onSelectionChanged(selectedFiles.size());
                            } else {
                                Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                            }
                            isSelectionEnabled = false;
                            isSnackbarVisible = false;
                            isCopyMoveEnabled = false;
                            notifyDataSetChanged();
                            loadFolderContents();
                            snackbar.dismiss();

                            // Notify the listener that the Snackbar has been dismissed
                            if (snackbarListener != null) {
                                snackbarListener.onSnackbarDismissed();
                            }

                        }

                        @Override
                        public void onError(Exception e) {
                            Toast.makeText(mContext, "Error zipping files: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(mContext, "No files selected for zipping", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
            }
        });

        // Move switches the bar into its paste state: it records the batch, marks isMoving and
        // starts a loop that shows where the files will go.
        action_move.setOnClickListener(v1 -> {
            if (selectedFiles != null && !selectedFiles.isEmpty()) {

                // The path line appears only in the paste state.
                tvPath.setVisibility(View.VISIBLE);
                // A new Handler replaces the one that the copy loop was posted on, once a pending
                // copy's loop is removed from it.
                if (handler != null) handler.removeCallbacks(runnable);
                handler = new Handler(Looper.getMainLooper());
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The destination is read from preferences on every 500 ms tick, so it
                        // follows the user as they open other folders before pasting.
                        tvPath.setText("Files will be moved to: " + getSavedCurrentDirectory(mContext));
                        handler.postDelayed(this, 500); // Update every 0.5 seconds
                    }
                };
                handler.post(runnable); // Start the update loop

                isMoving = true; // Flag to indicate move operation
                if (selectedFiles != null && !selectedFiles.isEmpty()) {
                    copiedFiles = new ArrayList<>(selectedFiles); // Make a copy of the selected files
                    snackbarText.setText(copiedFiles.size() + " file(s) moved to clipboard");
                } else {
                    copiedFiles = new ArrayList<>();  // Ensure an empty list if selectedFiles is null or empty
                    snackbarText.setText("File moved to clipboard: " + copiedFiles.get(0).getName());
                }
                // Every action except paste, lock, details, create-directory and cancel is hidden
                // while the batch waits.
                delete_layout.setVisibility(View.GONE);
                action_share.setVisibility(View.GONE);
                action_rename.setVisibility(View.GONE);
                action_copy.setVisibility(View.GONE);
                action_move.setVisibility(View.GONE);
                action_select_all.setVisibility(View.GONE);
                action_zip.setVisibility(View.GONE);
                isSelectionEnabled = false;
                isCopyMoveEnabled = true; // Set the flag indicating copy/move is enabled
                notifyDataSetChanged();
                loadFolderContents();
                if (listener != null) {
                    listener.onSelectionChanged(selectedFiles.size());
                } else {
                    Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
                }
            } else {
                Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
            }
        });

        // Cancel clears selection, the pending batch and the mode flags, stops the destination
        // loop, dismisses the bar and reloads the folder.
        btn_cancel.setOnClickListener(v1 -> {
            isSelectionEnabled = false;
            isSnackbarVisible = false;
            isCopyMoveEnabled = false;
            if (selectedFiles != null) {
                selectedFiles.clear();
            }
            if (copiedFiles != null) {
                copiedFiles.clear();
            }
            snackbar.dismiss();
            if (snackbarListener != null) {
                snackbarListener.onSnackbarDismissed();
            }
            handler.removeCallbacks(runnable);
            if (listener != null) {
                listener.onSelectionChanged(selectedFiles.size());
            } else {
                Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
            }
            notifyDataSetChanged();
            loadFolderContents();
        });
        // An empty action with no listener; the buttons in the inflated view do the work.
        snackbar.setAction("", null);
        // Set background colors and padding
        View snackbarView = snackbar.getView();
        // The Snackbar's own background and padding are removed so only the inflated layout is
        // visible.
        snackbarView.setBackgroundColor(Color.TRANSPARENT);
        snackbarView.setPadding(0, 0, 0, 0);
        // Add custom view to the Snackbar
        ((ViewGroup) snackbar.getView()).addView(customSnackbarView);
        // Shown last, after the custom view is attached to the Snackbar's layout.
        snackbar.show();
    }

    /**
     * The copy button's handler, reached through FileMetadataAdapterClickListener with the views it
     * changes.
     */
    public void onCopyClicked(TextView tvPath, TextView snackbarText, LinearLayout delete_layout, LinearLayout action_share, LinearLayout action_rename, LinearLayout action_copy, LinearLayout action_move, LinearLayout action_select_all, LinearLayout action_zip, ImageView btn_lock, ImageView show_details, View view) {
        // Must run after showCustomSnackbar has created the handler, since the loop below posts on
        // it without creating one.
        checkAndRequestNotificationPermission();
        if (selectedFiles != null && !selectedFiles.isEmpty()) {
            tvPath.setVisibility(View.VISIBLE);
            // Shows the copy destination, reread from preferences every 500 ms so it tracks
            // navigation until paste or cancel stops it.
            runnable = new Runnable() {
                @Override
                public void run() {
                    tvPath.setText("Files will be copied to: " + getSavedCurrentDirectory(mContext));
                    handler.postDelayed(this, 500); // Update every 0.5 seconds
                }
            };
            handler.post(runnable); // Start the update loop

            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                copiedFiles = new ArrayList<>(selectedFiles); // Make a copy of the selected files
                snackbarText.setText(copiedFiles.size() + " file(s) copied to clipboard");
            } else {
                copiedFiles = new ArrayList<>();  // Ensure an empty list if selectedFiles is null or empty
                snackbarText.setText("File copied to clipboard: " + copiedFiles.get(0).getName());
            }
            delete_layout.setVisibility(View.GONE);
            action_share.setVisibility(View.GONE);
            action_rename.setVisibility(View.GONE);
            action_copy.setVisibility(View.GONE);
            action_move.setVisibility(View.GONE);
            action_select_all.setVisibility(View.GONE);
            action_zip.setVisibility(View.GONE);
            // Copy also hides lock and details, which move leaves visible.
            btn_lock.setVisibility(View.GONE);
            show_details.setVisibility(View.GONE);
            isSnackbarVisible = false;
            isMoving = false; // A copy, even after an earlier move
            isCopyMoveEnabled = true; // Set the flag indicating copy/move is enabled
            isSelectionEnabled = false;
            notifyDataSetChanged();
            loadFolderContents();
            if (listener != null) {
                listener.onSelectionChanged(selectedFiles.size());
            } else {
                Log.e("FileMetadataAdapter", "OnDirectoryChangeListener is null.");
            }
        } else {
            Toast.makeText(mContext, "Please select files first", Toast.LENGTH_SHORT).show();
        }
    }

    // AsyncTask to load APK icon in the background
    private class LoadApkIconTask extends AsyncTask<String, Void, Drawable> {
        private final ImageView imageView;
        private final String expectedPath;   // Track the expected path for this AsyncTask

        /**
         * Tagging happens in the constructor, before execute, so a later rebind that retags the
         * view is seen by onPostExecute.
         */
        LoadApkIconTask(ImageView imageView, String expectedPath) {
            this.imageView = imageView;
            this.expectedPath = expectedPath;

            // Tag the ImageView with the expected path for verification
            imageView.setTag(expectedPath);
        }

        /**
         * Parses the archive off the main thread; getApkIcon returns null when the file is not a
         * package.
         */
        @Override
        protected Drawable doInBackground(String... params) {
            String apkFilePath = params[0];
            return getApkIcon(apkFilePath);  // Load the APK icon in the background
        }

        /**
         * Runs on the main thread; a null drawable falls back to the generic file icon.
         */
        @Override
        protected void onPostExecute(Drawable drawable) {
            // Check if the ImageView is still displaying the item for this task
            if (imageView.getTag() != null && imageView.getTag().equals(expectedPath)) {
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);  // Load the APK icon into the ImageView
                } else {
                    imageView.setImageResource(R.drawable.ic_file);  // Fallback to a default icon
                }
            }
            // No else needed: If the tag doesn't match, this ImageView has been reused and should not be updated
        }
    }

    /**
     * Shows a video's frame through Glide and its duration as MM:SS read with
     * MediaMetadataRetriever.
     */
    private static class ThumbnailLoader {

        /**
         * One loader is created per bind of an mp4 row; all of them share one single-thread
         * executor.
         */
        private static final ExecutorService executorService = Executors.newSingleThreadExecutor();
        /**
         * Posts results back to the main thread, since the duration is read on the executor.
         */
        private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        public void loadVideoThumbnail(String videoPath, ImageView imageView, TextView durationTextView) {
            // Use Glide to load and display the video thumbnail
            Glide.with(imageView.getContext())
                    .load(videoPath)
                    .transform(new CenterCrop(), new RoundedCorners(30))
                    .apply(new RequestOptions().frame(1000000)) // Load frame at 1 second
                    .into(imageView);

            // Load video duration in the background
            executorService.submit(() -> {
                // A new retriever per video, released in finally whether or not reading the
                // duration succeeded.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(videoPath);
                    // extractMetadata can return null, in which case parseLong throws and the
                    // catch shows "00:00".
                    String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long duration = Long.parseLong(durationStr);

                    // Format the duration as MM:SS
                    String formattedDuration = formatDuration(duration);

                    // Update the duration TextView on the main thread
                    mainThreadHandler.post(() -> durationTextView.setText(formattedDuration));

                } catch (Exception e) {
                    e.printStackTrace();
                    mainThreadHandler.post(() -> durationTextView.setText("00:00")); // Fallback duration
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        // Because the task was given to submit, an exception thrown here is held
                        // by its Future instead of ending the worker thread.
                        throw new RuntimeException(e);
                    }
                }
            });
        }

        /**
         * Whole seconds only, with minutes not capped at 59: 125,400 ms gives "02:05", and
         * 3,725,000 ms gives "62:05".
         */
        private String formatDuration(long durationMillis) {
            long minutes = (durationMillis / 1000) / 60;
            long seconds = (durationMillis / 1000) % 60;
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Totals from getFolderInfo: every nested folder and file below the root, and the sum of the
     * file sizes.
     */
    private class FolderInfo {
        int numSubdirectories;
        int numFiles;
        long totalSize;

        public FolderInfo(int numSubdirectories, int numFiles, long totalSize) {
            this.numSubdirectories = numSubdirectories;
            this.numFiles = numFiles;
            this.totalSize = totalSize;
        }
    }
    /**
     * Shows a spinner, builds the text on a plain background thread, then dismisses the spinner
     * and shows the result on the UI thread. mContext must be an Activity, because runOnUiThread
     * is reached by casting it.
     */
    private void showFileDetails(List<FileMetadataEntity> selectedMetadataList) {
        // Show progress dialog
        ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Calculating folder details...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // Run the heavy task in a background thread
        new Thread(() -> {
            StringBuilder details = new StringBuilder();

            // Iterate through all selected file metadata entities
            for (FileMetadataEntity item : selectedMetadataList) {
                if (item != null) {
                    details.append("Name: ").append(item.getFileName()).append("\n");
                    details.append("Path: ").append(item.getPath()).append("\n");

                    // Folders are walked to the bottom, so a large tree keeps the spinner up for
                    // as long as the walk takes.
                    if (item.isDirectory()) {
                        // Handle folder details using an iterative approach
                        FolderInfo folderInfo = getFolderInfo(new File(item.getPath()));
                        details.append("Subdirectories: ").append(folderInfo.numSubdirectories).append("\n");
                        details.append("Files: ").append(folderInfo.numFiles).append("\n");
                        details.append("Total Size: ").append(formatFileSize(folderInfo.totalSize)).append("\n");
                    } else {
                        details.append("Size: ").append(formatFileSize(item.getSize())).append("\n");
                    }

                    // Created, modified and accessed show the same time, because both loaders fill
                    // all three from lastModified.
                    details.append("Created: ").append(formatDate(item.getCreationDate())).append("\n");
                    details.append("Modified: ").append(formatDate(item.getModificationDate())).append("\n");
                    details.append("Accessed: ").append(formatDate(item.getAccessDate())).append("\n");
                    details.append("Type: ").append(item.getFileType()).append("\n");
                    details.append("Is Directory: ").append(item.isDirectory() ? "Yes" : "No").append("\n\n");
                } else {
                    details.append("Unknown File\n\n");
                }
            }

            // Update UI on the main thread after background task is done
            ((Activity) mContext).runOnUiThread(() -> {
                // Hide the progress dialog
                progressDialog.dismiss();

                // Display the details in a dialog
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
                builder.setTitle("File Details");
                builder.setMessage(details.toString());
                builder.setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                });
                builder.show();
            });

        }).start(); // Start the background thread
    }

    // Iterative traversal to avoid deep recursion on nested folders
    private FolderInfo getFolderInfo(File rootFolder) {
        // Walks with an explicit stack instead of recursion. The root itself is not counted, and
        // folders whose listFiles returns null are skipped. A root holding folder a with two
        // 10-byte files and b.txt of 5 bytes gives 1 subdirectory, 3 files and 25 bytes.
        Deque<File> directoriesToScan = new ArrayDeque<>();
        directoriesToScan.push(rootFolder);

        int numSubdirectories = 0;
        int numFiles = 0;
        long totalSize = 0;

        while (!directoriesToScan.isEmpty()) {
            File currentFolder = directoriesToScan.pop();
            File[] contents = currentFolder.listFiles();
            if (contents == null) {
                continue;
            }

            for (File item : contents) {
                if (item.isDirectory()) {
                    numSubdirectories++;
                    directoriesToScan.push(item);
                } else {
                    numFiles++;
                    totalSize += item.length();
                }
            }
        }
        return new FolderInfo(numSubdirectories, numFiles, totalSize);
    }

    /**
     * Powers of 1024 chosen by logarithm: 1,536 bytes gives exp 1 and "1.5 KB"; 5,000,000 bytes
     * gives a base-1024 log of about 2.22, exp 2 and "4.8 MB". Locale.US keeps the decimal point a
     * dot.
     */
    private String formatFileSize(long size) {
        if (size < 1024) return size + " B";
        int exp = (int) (Math.log(size) / Math.log(1024));
        String unit = "" + "KMGTPE".charAt(exp - 1);
        return String.format(Locale.US,"%.1f %sB", size / Math.pow(1024, exp), unit);
    }
    /**
     * Day/month/year with hours and minutes, in the device's time zone.
     */
    private String formatDate(long date) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(date));
    }

    /**
     * Extracts into a folder under the app cache named after the archive, then makes that folder
     * current. previousDirectory keeps the folder the archive was opened from so goBack can return
     * there. The dialog is shown before the thread starts and is dismissed on success or on an
     * IOException.
     */
    private void openZipFile(File zipFile, Context context) {
        previousDirectory = currentDirectory;
        // Define your destination folder for unzipped files in the device's internal cache directory
        File unzipDest = new File(context.getCacheDir(), "unzipped_" + zipFile.getName());
        // A folder left by an earlier extraction of the same name is reused, and files of the same
        // names are overwritten.
        if (!unzipDest.exists()) {
            unzipDest.mkdirs();  // Create directory only if it doesn't exist
        }

        // Initialize a ProgressDialog to show the extraction progress
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Extracting files...");
        progressDialog.setMessage("Please wait while files are being extracted.");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  // Set to horizontal progress bar
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);  // Set maximum value to 100 (percentage)
        progressDialog.show();

        // Extract on a background thread
        new Thread(() -> {
            List<File> extractedFiles = new ArrayList<>();

            // try-with-resources closes the archive on success and on error.
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
                ZipEntry zipEntry;

                while ((zipEntry = zis.getNextEntry()) != null) {
                    // Entry names can contain folder parts, so the output path is resolved under
                    // unzipDest and checked below before anything is written.
                    File outputFile = new File(unzipDest, zipEntry.getName());

                    // Security check: Avoid directory traversal attacks
                    String canonicalPath = outputFile.getCanonicalPath();
                    // The canonical path collapses ".." parts; the separator is appended so a
                    // sibling folder sharing the prefix is refused too: an entry landing in
                    // "unzipped_a.zip2/x" does not pass for "unzipped_a.zip". Refused entries are
                    // skipped, and extraction goes on with the next one.
                    if (!canonicalPath.startsWith(unzipDest.getCanonicalPath() + File.separator)) {
                        Log.e("Security", "Skipping file due to path traversal attempt: " + zipEntry.getName());
                        zis.closeEntry();
                        continue;
                    }

                    // Directory entries only create folders and are not counted in extractedFiles.
                    if (zipEntry.isDirectory()) {
                        // Create directories for nested folders
                        outputFile.mkdirs();
                    } else {
                        // Write the file, making its folders when the zip has no entries for them
                        outputFile.getParentFile().mkdirs();
                        // Written in 1 KB chunks. read returns -1 at the end of the current entry,
                        // which ends this loop without reading into the next entry.
                        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, bytesRead);
                            }
                        }
                        Log.d("ExtractedFile", "Extracted: " + outputFile.getAbsolutePath());
                        extractedFiles.add(outputFile); // Track each extracted file
                    }

                    zis.closeEntry();
                }

                // Log summary of extraction
                if (extractedFiles.isEmpty()) {
                    Log.e("Extraction", "No files were extracted from the ZIP file.");
                } else {
                    Log.d("Extraction", extractedFiles.size() + " files were extracted.");
                }

                // Allow navigation to the extracted folder
                isCopyMoveEnabled = true;
                // Set on the extraction thread and then read by loadFolderContents on the UI
                // thread through the posted runnable.
                currentDirectory = unzipDest;

                // Refresh UI on the main thread
                ((Activity) context).runOnUiThread(() -> {
                    loadFolderContents();
                    notifyDataSetChanged();
                    progressDialog.dismiss();
                });

            } catch (IOException e) {
                e.printStackTrace();
                progressDialog.dismiss(); // Ensure dialog dismisses in case of failure
            }
        }).start();
    }

    /**
     * First load, started by the constructor. A plain thread lists currentDirectory, sorts only
     * the files and puts the folders, in listing order, before them. The diff against the current
     * list is computed off the main thread; the main-thread post then replaces the data before
     * dispatching the diff, the order DiffUtil needs, and scrolls to item 1 and back to 0.
     */
    public void loadInitialContents() {
        new Thread(() -> {
            List<FileMetadataEntity> directories = new ArrayList<>();
            List<FileMetadataEntity> files = new ArrayList<>();

            // null for an unreadable folder or a path that is not a folder; then nothing is posted
            // and the list stays empty.
            File[] filesArray = currentDirectory.listFiles();
            if (filesArray != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                boolean showHiddenFiles = prefs.getBoolean("show_hidden_files", false);
                String sortBy = prefs.getString("sort_by", "type");
                String sortOrder = prefs.getString("sort_order", "asc");
                boolean ascending = sortOrder.equals("asc");

                for (File file : filesArray) {
                    // Hidden names are those starting with a dot; they are skipped unless
                    // show_hidden_files is on.
                    if (!showHiddenFiles && file.getName().startsWith(".")) {
                        continue;
                    }
                    FileMetadataEntity data = new FileMetadataEntity();
                    data.setFileName(file.getName());
                    data.setFileExtension(getFileExtension(file.getName()));
                    data.setPath(file.getAbsolutePath());
                    data.setSize(file.length());
                    // All three dates come from lastModified, the one timestamp java.io.File
                    // exposes.
                    data.setCreationDate(file.lastModified());
                    data.setModificationDate(file.lastModified());
                    data.setAccessDate(file.lastModified());
                    data.setDirectory(file.isDirectory());

                    if (data.isDirectory()) {
                        directories.add(data);
                    } else {
                        files.add(data);
                    }
                }

                // Only files are sorted here; folders keep their listing order until the next bind
                // re-sorts the whole list.
                Collections.sort(files, getComparator(sortBy, ascending));

                List<FileMetadataEntity> newList = new ArrayList<>(directories);
                newList.addAll(files);

                // Calculate the diff between the current and the new list
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new FileDiffCallback(getCurrentList(), newList));

                new Handler(Looper.getMainLooper()).post(() -> {
                    updateData(newList); // Update your fileMetadataList with the new data
                    // The search box filters from this list, as after loadFolderContents.
                    setOriginalFileList(new ArrayList<>(newList));
                    // Dispatching after updateData makes the adapter report the new counts when
                    // the RecyclerView asks for them.
                    diffResult.dispatchUpdatesTo(this);

                    // Refresh item decorations and layout
                    recyclerView.invalidateItemDecorations();
                    recyclerView.post(() -> {
                        // Trigger layout changes
                        recyclerView.requestLayout();
                    });

                    // Scroll to the second item and then smoothly back to the first
                    recyclerView.scrollToPosition(1);
                    recyclerView.postDelayed(() -> recyclerView.smoothScrollToPosition(0), 50);
                });
            }
        }).start();
    }

    /**
     * Replaces the contents without notifying; callers must notify, as loadInitialContents does
     * with its diff.
     */
    public void updateData(List<FileMetadataEntity> newData) {
        fileMetadataList.clear();
        fileMetadataList.addAll(newData);
    }

    /**
     * The live list, not a copy; loadInitialContents uses it as the old side of its diff.
     */
    public List<FileMetadataEntity> getCurrentList() {
        return fileMetadataList;
    }

    /**
     * Lists currentDirectory on executorService, drops hidden names by preference, and builds two
     * lists from the same entries: one in listing order for originalFileList and one sorted for
     * fileMetadataList. Both are applied in one main-thread post, followed by a full
     * notifyDataSetChanged.
     */
    public void loadFolderContents() {
        if (currentDirectory == null) {
            Log.e("FileMetadataAdapter", "currentDirectory is null, cannot load folder contents.");
            return;
        }
        // The hidden-file setting is read on the calling thread and the sort settings on the
        // worker; each read sees preferences as saved at that moment.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean showHiddenFiles = prefs.getBoolean("show_hidden_files", false);
        List<FileMetadataEntity> currentDirectoryContents = new ArrayList<>();
        List<FileMetadataEntity> sortList = new ArrayList<>();
        // The folder is captured so the worker lists a fixed path and the result can be checked
        // against currentDirectory when it arrives.
        File direcFile = currentDirectory;
        executorService.execute(() -> {
            File[] files = direcFile.listFiles();
            if (files == null) {
                Log.e("FileMetadataAdapter", "No files found in the current directory: " + direcFile.getAbsolutePath());
                return;
            }
            for (File file : files) {
                boolean isHidden = file.getName().startsWith(".");
                if (!showHiddenFiles && isHidden) {
                    continue;
                }
                FileMetadataEntity data = new FileMetadataEntity();
                data.setFileName(file.getName());
                data.setFileExtension(getFileExtension(file.getName()));
                data.setPath(file.getAbsolutePath());
                data.setSize(file.length());
                data.setCreationDate(file.lastModified());
                data.setModificationDate(file.lastModified());
                data.setAccessDate(file.lastModified());
                data.setDirectory(file.isDirectory());
                currentDirectoryContents.add(data);
                sortList.add(data);
            }
            String sortBy = prefs.getString("sort_by", "type");
            String sortOrder = prefs.getString("sort_order", "asc");
            Comparator<FileMetadataEntity> comparator = getComparator(sortBy, sortOrder.equals("asc"));
            Collections.sort(sortList, comparator);
            new Handler(Looper.getMainLooper()).post(() -> {
                // Tapping folder A and then B before A's listing returns leaves currentDirectory
                // at B, so A's result is dropped here and only B's is shown.
                if (!currentDirectory.equals(direcFile)) {
                    // Directory has changed, so we don't need to update the UI
                    return;
                }
                originalFileList.clear();
                originalFileList.addAll(currentDirectoryContents);
                fileMetadataList.clear();
                fileMetadataList.addAll(sortList);
                notifyDataSetChanged();
                if (recyclerView != null) {
                    // Runs the RecyclerView's layout animation, if one is set, on the refreshed
                    // rows.
                    recyclerView.scheduleLayoutAnimation();
                }
            });
        });
    }

    /**
     * Maps a sort key to a comparator. "type" puts folders first when ascending and files first
     * when descending, with names ascending and case-insensitive inside each group either way;
     * other keys are reversed for descending. An unknown key sorts by name.
     */
    private Comparator<FileMetadataEntity> getComparator(String sortBy, boolean isAscending) {
        Comparator<FileMetadataEntity> comparator;
        switch (sortBy) {
            case "size":
                comparator = Comparator.comparingLong(FileMetadataEntity::getSize);
                break;
            case "date":
                comparator = Comparator.comparingLong(FileMetadataEntity::getModificationDate);
                break;
            case "type":
                // Grouping directories and files first
                Comparator<FileMetadataEntity> dirFirstComparator = Comparator.comparing(FileMetadataEntity::isDirectory, isAscending ? Comparator.reverseOrder() : Comparator.naturalOrder());
                // Sorting within directories and files by file name
                Comparator<FileMetadataEntity> nameComparator = Comparator.comparing(FileMetadataEntity::getFileName, String.CASE_INSENSITIVE_ORDER);
                // reverseOrder on the boolean puts true, the folders, before false.
                comparator = dirFirstComparator.thenComparing(nameComparator);
                break;
            case "extension":
                comparator = Comparator.comparing(FileMetadataEntity::getFileExtension, String.CASE_INSENSITIVE_ORDER);
                break;
            case "name":
            default:
                comparator = Comparator.comparing(FileMetadataEntity::getFileName, String.CASE_INSENSITIVE_ORDER);
                break;
        }
        // Reverse for descending order, except for 'type' which orders itself
        if (!isAscending && !sortBy.equals("type")) {
            comparator = comparator.reversed();
        }
        return comparator;
    }

    /**
     * Builds the same comparator as getComparator and sorts fileMetadataList in place under
     * fileMetadataListLock. Called by every bind and by the sort menu.
     */
    public void sortFiles(String sortBy, boolean isAscending) {
        Comparator<FileMetadataEntity> comparator;
        switch (sortBy) {
            case "size":
                comparator = Comparator.comparingLong(FileMetadataEntity::getSize);
                break;
            case "date":
                comparator = Comparator.comparingLong(FileMetadataEntity::getModificationDate);
                break;
            case "type":
                // Grouping directories and files first
                Comparator<FileMetadataEntity> dirFirstComparator = Comparator.comparing(FileMetadataEntity::isDirectory, isAscending ? Comparator.reverseOrder() : Comparator.naturalOrder());
                // Sorting within directories and files by file name
                Comparator<FileMetadataEntity> nameComparator = Comparator.comparing(FileMetadataEntity::getFileName, String.CASE_INSENSITIVE_ORDER);
                comparator = dirFirstComparator.thenComparing(nameComparator);
                break;
            case "extension":
                comparator = Comparator.comparing(FileMetadataEntity::getFileExtension, String.CASE_INSENSITIVE_ORDER);
                break;
            case "name":
            default:
                comparator = Comparator.comparing(FileMetadataEntity::getFileName, String.CASE_INSENSITIVE_ORDER);
                break;
        }
        // Reverse for descending order, except for 'type' which orders itself
        if (!isAscending && !sortBy.equals("type")) {
            comparator = comparator.reversed();
        }
        // Synchronize on the fileMetadataListLock object for thread safety
        synchronized (fileMetadataListLock) {
            fileMetadataList.sort(comparator);
        }
    }

    /**
     * The browsers' sort menu. Its items are named sort_by_<key>_<asc|desc>; the choice is saved
     * as sort_by and sort_order in the default preferences, which the binds and loads sort by.
     */
    public void showSortMenu(View anchor) {
        PopupMenu popup = new PopupMenu(mContext, anchor);
        popup.getMenuInflater().inflate(R.menu.sort_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            // Key and order come from the menu item's resource name split on underscores:
            // "sort_by_size_desc" gives parts[2] "size" and parts[3] "desc". Item names must
            // follow that pattern with no underscore inside the key.
            String[] parts = mContext.getResources().getResourceEntryName(item.getItemId()).split("_");
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putString("sort_by", parts[2]).putString("sort_order", parts[3]).apply();
            sortFiles(parts[2], parts[3].equals("asc"));
            notifyDataSetChanged();
            return true;
        });
        popup.show();
    }

    /**
     * Toggles on allSelected: the first call adds every entry of the shown list, which is the
     * filtered list while a search is active, and the next call clears the whole selection.
     */
    public void selectAllVisibleItems() {
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        }
        if (allSelected) {
            // Deselect all items
            selectedFiles.clear();
            allSelected = false;
        } else {
            // Select all items
            for (FileMetadataEntity metadata : fileMetadataList) {
                File file = new File(metadata.getPath());
                if (!selectedFiles.contains(file)) {
                    selectedFiles.add(file);
                }
            }
            allSelected = true;
        }
        notifyDataSetChanged();
    }
    /**
     * Keeps selection order and takes the first entry whose path equals the file's absolute path;
     * selected files not in the shown list are omitted.
     */
    private List<FileMetadataEntity> getSelectedFileMetadataList() {
        List<FileMetadataEntity> selectedMetadataList = new ArrayList<>();
        for (File file : selectedFiles) {
            for (FileMetadataEntity metadata : fileMetadataList) {
                if (metadata.getPath().equals(file.getAbsolutePath())) {
                    selectedMetadataList.add(metadata);
                    break;
                }
            }
        }
        return selectedMetadataList;
    }

    /**
     * Case-insensitive substring match on names over originalFileList: "DOC" matches "mydoc.txt".
     * An empty query shows the full listing again. The result is put back in the saved order by
     * the next binds.
     */
    public void filter(String query) {
        if (originalFileList == null) {
            Log.e("FileMetadataAdapter", "originalFileList is null");
            return;
        }
        if (query.isEmpty()) {
            updateList(originalFileList);
        } else {
            List<FileMetadataEntity> filteredList = new ArrayList<>();
            for (FileMetadataEntity item : originalFileList) {
                if (item.getFileName().toLowerCase().contains(query.toLowerCase())) {
                    filteredList.add(item);
                }
            }
            updateList(filteredList);
        }
    }
    /**
     * Copies the given entries into the shown list; for an empty query filter passes
     * originalFileList itself, whose entries are copied, not shared as a list.
     */
    public void updateList(List<FileMetadataEntity> filteredList) {
        fileMetadataList.clear();
        fileMetadataList.addAll(filteredList);
        notifyDataSetChanged();
    }

    /**
     * Day, abbreviated month and year joined by dashes, in the device's language.
     */
    private String getFileDate(long dateInMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        return sdf.format(new Date(dateInMillis));
    }

    /**
     * Powers of 1024 chosen by base-10 logarithms: 1,500,000 bytes gives 6.18 / 3.01, index 2, and
     * "1.43 MB". Zero and negative sizes show "0 B". The default locale sets digit grouping and
     * the decimal mark.
     */
    private String getFileSize(long size) {
        // Handle the case where size is zero
        if (size <= 0) {
            return "0 B"; // Default size for empty files
        }
        // Units for file size
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // Determine the appropriate unit
        int unitIndex = (int) (Math.log10(size) / Math.log10(1024));
        // Calculate the size in the appropriate unit
        return String.format("%,.2f %s", size / Math.pow(1024, unitIndex), units[unitIndex]);
    }

    /**
     * This stores the current browsing directory under "sd_card_path" in
     * "MyPreferences". getSavedCurrentDirectory reads the same key back.
     */
    private void saveCurrentDirectoryToPreferences(Context context, String directoryPath) {
        SharedPreferences preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("sd_card_path", directoryPath);
        editor.apply();
    }

    /**
     * Falls back to the external storage root when no folder has been saved yet.
     */
    private String getSavedCurrentDirectory(@NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return preferences.getString("sd_card_path", Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Text after the last dot, provided that dot is not the first character: "a.tar.gz" gives
     * "gz", while ".bashrc" and "README" give "".
     */
    private String getFileExtension(String fileName) {
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex > 0) {
            return fileName.substring(lastDotIndex + 1);
        } else {
            return "";
        }
    }
    /**
     * Returns a count from the cache, or queues two tasks on the single-thread
     * countExecutorService: the count and a waiter that caches it and calls back. The executor
     * runs them in order, so the count has finished before the waiter's get, and that get does not
     * block forever. The callback runs on the executor thread, or on the caller's thread for a
     * cached value.
     */
    private void countFilesInDirectory(File directory, Consumer<Integer> callback) {
        if (fileCountCache.containsKey(directory)) {
            int cachedCount = fileCountCache.get(directory);
            callback.accept(cachedCount);
        } else {
            // Start counting the files in a background thread

            Future<Integer> future = countExecutorService.submit(() -> {
                // Hidden entries are left out whatever show_hidden_files says; an unreadable
                // folder counts as 0.
                File[] files = directory.listFiles(file -> !file.isHidden());
                return (files == null) ? 0 : files.length;
            });

            // Save the future task for this directory
            countFutures.put(directory, future);

            // Wait for the result in another thread and cache it
            countExecutorService.submit(() -> {
                try {
                    int count = future.get(); // Blocking call, but in background thread
                    // The cache is written from the executor thread, while onBindViewHolder reads
                    // it on the main thread, so it is a concurrent map.
                    fileCountCache.put(directory, count); // Cache the result
                    callback.accept(count); // Return the result
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.accept(0); // Return 0 on error
                }
            });
        }
    }

    /**
     * Renders page 0 of the PDF at the page's own size on executorService and posts it to the view
     * if the view's tag still equals this file's path. A missing file gets the placeholder at
     * once.
     */
    private void getPdfThumbnailInBackground(final File pdfFile, final ImageView imageView) {
        String targetPath = pdfFile.getAbsolutePath(); // This is the unique identifier

        if (pdfFile.exists()) {
            executorService.execute(() -> {
                Bitmap thumbnail = null;
                // The descriptor is closed on failure too.
                try (ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)) {
                    PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
                    PdfRenderer.Page page = pdfRenderer.openPage(0);
                    // One pixel per PDF point at four bytes each: an A4 page of 595 by 842 points
                    // gives a bitmap of about 2 MB per row.
                    thumbnail = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    page.render(thumbnail, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    page.close();
                    pdfRenderer.close();
                    fileDescriptor.close();

                } catch (SecurityException e) {
                    Log.e("PDFRenderer", "Password protected or incorrect password for PDF file: " + pdfFile.getName(), e);
                    // Set the placeholder icon if password protected or incorrect password
                    imageView.post(() -> {
                        if (imageView.getTag() != null && imageView.getTag().equals(targetPath)) {
                            imageView.setImageResource(R.drawable.ic_file);
                        }
                    });
                    return; // Stop further processing if it's password protected
                } catch (IOException e) {
                    // On an IOException the thumbnail stays null and the placeholder is posted
                    // below.
                    e.printStackTrace();
                }

                final Bitmap finalThumbnail = thumbnail;
                imageView.post(() -> {
                    if (imageView.getTag() != null && imageView.getTag().equals(targetPath)) {
                        if (finalThumbnail != null) {
                            imageView.setImageBitmap(finalThumbnail);
                        } else {
                            imageView.setImageResource(R.drawable.ic_file); // Placeholder for PDFs
                        }
                    }
                });
            });
        } else {
            imageView.setImageResource(R.drawable.ic_file); // Default placeholder
        }
    }


    /**
     * Reads the archive's package info; setting sourceDir and publicSourceDir to the file lets
     * loadIcon read the icon from inside the archive. Returns null when the file is not a package.
     */
    private Drawable getApkIcon(String apkFilePath) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
        if (pi != null) {
            ApplicationInfo appInfo = pi.applicationInfo;
            appInfo.sourceDir = apkFilePath;
            appInfo.publicSourceDir = apkFilePath;
            return appInfo.loadIcon(pm);
        }
        return null;
    }

    /**
     * The MIME type from the extension; an unknown or empty extension yields null, and the intent
     * is then sent without a type.
     */
    private String getMimeType(String path) {
        String extension = getFileExtension(path);
        return extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
    }

    /**
     * shutdownNow cancels queued listings and PDF renders before navigating, and the four-thread
     * pool that replaces the single worker lets later listings and renders run in parallel. Inside
     * the app cache, where archives are extracted, going back returns to previousDirectory;
     * elsewhere it moves to the parent folder. Either way the new folder is saved and reported
     * before it is listed.
     */
    public void goBack() {
        executorService.shutdownNow();
        executorService = Executors.newFixedThreadPool(4);

        if (currentDirectory != null && currentDirectory.getAbsolutePath().startsWith(mContext.getCacheDir().getAbsolutePath())) {
            // Check if previousDirectory is null before navigating
            if (previousDirectory != null) {
                currentDirectory = previousDirectory;  // Return to the folder it was extracted from
                saveCurrentDirectoryToPreferences(mContext, previousDirectory.toString());
                listener.onDirectoryChanged(currentDirectory.getAbsolutePath());
                notifyDataSetChanged();
                loadFolderContents();
            } else {
                Log.e("FileMetadataAdapter", "Previous directory is null, cannot go back to the original folder.");
            }
        } else if (canGoBack()) {
            currentDirectory = currentDirectory.getParentFile();
            saveCurrentDirectoryToPreferences(mContext, currentDirectory.toString());
            listener.onDirectoryChanged(currentDirectory.getAbsolutePath());
            loadFolderContents();
        } else {
            Log.e("FileMetadataAdapter", "Cannot go back, no parent directory");
        }
    }

    /**
     * True whenever the folder has a parent; "/" has none, so going back stops there.
     */
    public boolean canGoBack() {
        if (currentDirectory == null) {
            Log.e("FileMetadataAdapter", "currentDirectory is null");
            return false;
        }

        boolean canGoBack = currentDirectory.getParentFile() != null;
        Log.d("FileMetadataAdapter", "Checking if can go back. Current directory: " +
                currentDirectory.getAbsolutePath() + ", Parent directory: " +
                (currentDirectory.getParentFile() != null ? currentDirectory.getParentFile().getAbsolutePath() : "None"));

        return canGoBack;
    }

    //PIN dialogs

    private void unlockAndOpenFile(ViewHolder holder, FileMetadataEntity fileMetadata, File sourceFile) {
        // Decrypts into FileUtility's secure folder with the stored key and the IV FileUtility
        // finds for this file, then reloads the list and opens the result: a .zip is extracted,
        // anything else goes to an external viewer. Exceptions while getting the key or IV end in
        // a toast.
        try {
            // Log the file being processed
            Log.d("UnlockFileDebug", "Attempting to unlock file: " + sourceFile.getAbsolutePath());

            // Retrieve or create AES key
            SecretKey secretKey = FileUtility.getOrCreateKey();
            Log.d("UnlockFileDebug", "Retrieved AES key successfully");

            // Retrieve IV for the encrypted file
            IvParameterSpec iv = fileUtility.retrieveIVForFile(mContext, sourceFile);
            Log.d("UnlockFileDebug", "Retrieved IV successfully");

            // Set up the secure destination file for decryption
            File secureFolder = FileUtility.getSecureFolder();
            // Every ".enc" in the name is removed: "report.pdf.enc" becomes "report.pdf".
            File destFile = new File(secureFolder, sourceFile.getName().replace(".enc", ""));

            // Unlock the file (decrypt) and handle the result
            fileUtility.unlockFile(sourceFile, destFile, secretKey, iv, new FileUtility.OnFileUnlockListener() {
                @Override
                public void onUnlockSuccess(File decryptedFile) {
                    // Refresh both the file list and the adapter
                    loadFolderContents();
                    notifyDataSetChanged();

                    // Additional logic for unzipping or opening the decrypted file
                    if (decryptedFile.getName().endsWith(".zip")) {
                        // If it's a zip file, call the unzip method
                        openZipFile(decryptedFile, mContext);
                    } else {
                        // Continue with normal file opening logic (like viewing or playing)
                        openFileDirectly(holder,fileMetadata, decryptedFile);
                    }
                }

                @Override
                public void onUnlockFailure(String message) {
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            Log.e("UnlockFileError", "Failed to unlock file: " + sourceFile.getAbsolutePath(), e);
            Toast.makeText(mContext, "Failed to unlock file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Extracts a zip, otherwise offers the file to other apps through FileProvider with read
     * permission, as the default case of a file tap does.
     */
    private void openFileDirectly(ViewHolder holder,FileMetadataEntity fileMetadata,File file) {
        String path = file.getAbsolutePath();
        String fileExtension = getFileExtension(path);
        if ("zip".equals(fileExtension)) {
            openZipFile(file, mContext);
            return;
        }
        Log.d("OpenFileDebug", "Opening file: " + path + " with extension: " + fileExtension);
        try {
            File data = new File(path);

            // Correctly use FileProvider.getUriForFile and include the context
            Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", data);

            // Create the intent
            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            openIntent.setDataAndType(uri, getMimeType(path));
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Start the activity
            mContext.startActivity(openIntent);

        } catch (Exception e) {
            Toast.makeText(mContext, "Unable to open the file", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * A PIN counts as set only when both the PIN and the security answer were saved, which
     * savePinAndSecurityAnswer does together.
     */
    private boolean isPinSet(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.contains(PIN_KEY) && preferences.contains(SECURITY_ANSWER_KEY);
    }

    /**
     * Exact string comparison with the saved PIN, or with "" when none is saved.
     */
    private boolean validatePin(Context context, String inputPin) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String savedPin = preferences.getString(PIN_KEY, "");
        return inputPin.equals(savedPin);
    }

    /**
     * The answer is stored lower-cased so the reset check can compare without regard to case;
     * apply writes in the background.
     */
    private void savePinAndSecurityAnswer(Context context, String pin, String answer) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit()
                .putString(PIN_KEY, pin)
                .putString(SECURITY_ANSWER_KEY, answer.toLowerCase())
                .apply();
    }

    /**
     * A PIN of exactly four characters and a non-empty answer are saved and onSuccess runs;
     * anything else shows a toast and opens a new dialog, so the user can retry until they cancel.
     * Cancel ends the action without running onSuccess.
     */
    private void showPinSetupDialog(Context context, Runnable onSuccess) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("Set up a New PIN");

        TextInputLayout pinLayout = new TextInputLayout(context);
        TextInputEditText pinInput = new TextInputEditText(pinLayout.getContext());
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinLayout.setHint("Create a 4-digit PIN");
        pinLayout.addView(pinInput);

        TextInputLayout securityQuestionLayout = new TextInputLayout(context);
        TextInputEditText securityAnswerInput = new TextInputEditText(securityQuestionLayout.getContext());
        securityQuestionLayout.setHint(SECURITY_QUESTION);
        securityQuestionLayout.addView(securityAnswerInput);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(pinLayout);
        container.addView(securityQuestionLayout);

        builder.setView(container);
        builder.setPositiveButton("Set PIN", (dialog, which) -> {
            String pin = pinInput.getText().toString();
            String answer = securityAnswerInput.getText().toString();

            if (pin.length() == 4 && !answer.isEmpty()) {
                savePinAndSecurityAnswer(context, pin, answer);
                onSuccess.run();
            } else {
                Toast.makeText(context, "PIN must be 4 digits and answer must not be empty", Toast.LENGTH_SHORT).show();
                // Reopen the dialog for re-entry
                showPinSetupDialog(context, onSuccess);
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

        builder.show();
    }

    /**
     * A wrong PIN shows a toast and closes the dialog without a retry; Forgot PIN opens the
     * security question, which leads back to setup and then to the same onSuccess.
     */
    private void showPinInputDialog(Context context, Runnable onSuccess) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("Secure Access");
        builder.setMessage("Enter your PIN");

        TextInputLayout pinLayout = new TextInputLayout(context);
        TextInputEditText pinInput = new TextInputEditText(pinLayout.getContext());
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinLayout.addView(pinInput);
        builder.setView(pinLayout);

        builder.setPositiveButton("OK", (dialog, which) -> {
            String inputPin = pinInput.getText().toString();
            if (validatePin(context, inputPin)) {
                onSuccess.run();
            } else {
                Toast.makeText(context, "Incorrect PIN", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.setNeutralButton("Forgot PIN", (dialog, which) -> showResetPinDialog(context, onSuccess));

        builder.show();
    }

    /**
     * A correct answer opens the setup dialog, so the new PIN overwrites the old one before the
     * waiting action continues; a wrong answer dismisses with a toast.
     */
    private void showResetPinDialog(Context context, Runnable onSuccess) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("Reset PIN");
        builder.setMessage(SECURITY_QUESTION);

        TextInputLayout securityAnswerLayout = new TextInputLayout(context);
        TextInputEditText securityAnswerInput = new TextInputEditText(securityAnswerLayout.getContext());
        securityAnswerLayout.addView(securityAnswerInput);
        builder.setView(securityAnswerLayout);

        builder.setPositiveButton("Submit", (dialog, which) -> {
            String answer = securityAnswerInput.getText().toString();
            if (validateSecurityAnswer(context, answer)) {
                showPinSetupDialog(context, onSuccess);
            } else {
                Toast.makeText(context, "Incorrect answer", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

        builder.show();
    }

    /**
     * The saved answer is lower-case, and equalsIgnoreCase lets "Blue" and "BLUE" both match
     * "blue".
     */
    private boolean validateSecurityAnswer(Context context, String inputAnswer) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String savedAnswer = preferences.getString(SECURITY_ANSWER_KEY, "");
        return inputAnswer.equalsIgnoreCase(savedAnswer);
    }

    // Method to check and request permission if not granted
    public void checkAndRequestNotificationPermission() {
        // Only on API 33 and higher, where posting notifications needs a runtime grant; mContext
        // must be an Activity for the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Request permission from the user
                ActivityCompat.requestPermissions((Activity) mContext,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_NOTIFICATION_PERMISSION);
            }
        }
    }

    /**
     * Holds the row's views, looked up once per created view so binds do not search the hierarchy
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView fileNameTextView;
        TextView sizeTextView;
        TextView modificationDateTextView;
        ImageView fileIconImageView;
        CheckBox custom_checkbox;
        ProgressBar progressBar;
        TextView videoDur;
        ImageView playIcon;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            fileNameTextView = itemView.findViewById(R.id.file_name);
            sizeTextView = itemView.findViewById(R.id.size);
            modificationDateTextView = itemView.findViewById(R.id.modification_date);
            fileIconImageView = itemView.findViewById(R.id.fileIcon);
            custom_checkbox = itemView.findViewById(R.id.custom_checkbox);
            progressBar = itemView.findViewById(R.id.progressBar);
            videoDur = itemView.findViewById(R.id.videoDuration);
            playIcon = itemView.findViewById(R.id.playIcon);
        }
    }

    /**
     * showCustomSnackbar calls onSnackbarShown when it builds a bar, and the actions that close
     * the bar call onSnackbarDismissed.
     */
    public interface OnSnackbarListener {
        void onSnackbarShown();

        void onSnackbarDismissed();
    }
}
