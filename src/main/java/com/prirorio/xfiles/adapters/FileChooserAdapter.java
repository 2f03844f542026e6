package com.prirorio.xfiles.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.prirorio.xfiles.R;
import com.prirorio.xfiles.Utils.FileMetadataEntity;
import com.prirorio.xfiles.fragments.FileCategoriesFragment;
import com.prirorio.xfiles.fragments.InternalStorageFragment;
import com.prirorio.xfiles.interfaces.OnDirectoryChangeListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileChooserAdapter extends RecyclerView.Adapter<FileChooserAdapter.ViewHolder> {
    Context mContext;
    private List<FileMetadataEntity> fileMetadataList;
    private List<FileMetadataEntity> unfilteredList; // The list as loaded, which filter narrows
    private File currentDirectory;
    private OnDirectoryChangeListener listener;
    private String fileTypeFilter;
    private File previousDirectory;
    private boolean shouldProgressBarBeVisible = false;
    private boolean allSelected = false;
    private boolean isSnackbarVisible = false;
    private File copiedFile = null;
    private List<File> copiedFiles; // List to hold multiple copied files
    private HashMap<File, Integer> fileCountCache = new HashMap<>();
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    private boolean isSelectionEnabled = false;
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private boolean isCopyMoveEnabled = false;
    private boolean isMoving = false;
    private boolean isMultiSelect = false;
    private boolean areCheckBoxesVisible = false;
    FileCategoriesFragment fileCategoriesFragment;
    private InternalStorageFragment internalStorageFragment;
    private Snackbar snackbar;

    private List<File> selectedFiles;


    public FileChooserAdapter(Context context, File initialDirectory, OnDirectoryChangeListener listener, String fileTypeFilter) {
        mContext = context;
        currentDirectory = initialDirectory;
        this.listener = listener;
        this.fileTypeFilter = fileTypeFilter;

        fileMetadataList = new ArrayList<>();
        loadInitialContents();
    }

    public FileChooserAdapter(Context activity, List<FileMetadataEntity> fileList) {
        mContext = activity;
        this.fileMetadataList = fileList;
    }
    public File getSelectedFile() {

        if (selectedFiles != null && !selectedFiles.isEmpty()) {
            return selectedFiles.get(0);
        }
        return null;
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder
            (@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_metadata, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FileMetadataEntity file = fileMetadataList.get(position);
        File itemFile = new File(file.getPath());
        // Rows are recycled. Clearing the drawable and the tag, and cancelling any pending Glide
        // load, stops an earlier file's image or late PDF or APK icon from showing on this row.
        holder.fileIconImageView.setImageDrawable(null); // Clear previous image
        holder.fileIconImageView.setTag(null);
        holder.sizeTextView.setTag(itemFile); // A late folder count lands only on the row still showing its folder
        Glide.with(holder.itemView.getContext()).clear(holder.fileIconImageView);

        SharedPreferences sharedPreferences = holder.itemView.getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        boolean hiddenFilesShown = androidx.preference.PreferenceManager.getDefaultSharedPreferences(holder.itemView.getContext()).getBoolean("show_hidden_files", false); // Hidden files are not shown by default

// If the file is hidden and "Show Hidden Files" preference is off, hide it
        if (file.getFileName().startsWith(".") && !hiddenFilesShown) {
            holder.itemView.setVisibility(View.GONE);
            return;
        } else {
            holder.itemView.setVisibility(View.VISIBLE);

            if (file.isDirectory()) {
                // Set the appropriate icon
                holder.custom_checkbox.setVisibility(View.GONE);
                String folderName = file.getFileName().toLowerCase();

                // Matching uses contains on the lowercased name, so any folder whose name includes
                // these words gets the themed icon. The first branch that matches wins.
                if (folderName.contains("download") || folderName.contains("downloads")) {
                    holder.fileIconImageView.setImageResource(R.drawable.ic_download_modern); // Download icon
                } else if (folderName.contains("document") || folderName.contains("docs")) {
                    holder.fileIconImageView.setImageResource(R.drawable.ic_documents_modern); // Documents icon
                } else if (folderName.contains("image") || folderName.contains("pictures") || folderName.contains("dcim") || folderName.contains("photos")) {
                    holder.fileIconImageView.setImageResource(R.drawable.ic_image_modern); // Image icon
                } else if (folderName.contains("video") || folderName.contains("movies")) {
                    holder.fileIconImageView.setImageResource(R.drawable.ic_videos_modern); // Video icon
                } else if (folderName.contains("music") || folderName.contains("audio") || folderName.contains("ringtones")) {
                    holder.fileIconImageView.setImageResource(R.drawable.ic_music_modern); // Music icon
                } else {

                    holder.fileIconImageView.setImageResource(R.drawable.ic_folder_modern); // Generic folder icon
                }

                holder.fileNameTextView.setText(file.getFileName()); // Set the file name
                holder.sizeTextView.setVisibility(View.VISIBLE);
                holder.modificationDateTextView.setText(getFileDate(file.getCreationDate()));

                // Use caching to avoid recomputing the folder size multiple times
                if (fileCountCache.containsKey(itemFile)) {
                    int fileCount = fileCountCache.get(itemFile);
                    holder.sizeTextView.setText(String.valueOf(fileCount)+" items");
                } else {

                    // Calculate the number of files in a background thread
                    holder.sizeTextView.setText("Counting...");
                    new CountFilesTask(holder, itemFile).execute();
                }
                holder.itemView.setOnClickListener(view -> {
                    // Navigation replaces currentDirectory before loading. The list is filled
                    // asynchronously, so the immediate notifyDataSetChanged still shows the old
                    // entries until the background load posts the new list.
                    currentDirectory = new File(file.getPath());
                    Log.e("Current Directory","Current Directory "+currentDirectory.toString());
                    loadFolderContents();

                    notifyDataSetChanged(); // Notify the adapter to refresh the view

                    // Ensure the listener is notified of the directory change
                    String directoryPath = itemFile.getPath();
                    listener.onDirectoryChanged(directoryPath); // Notify the listener with the new directory path

                });
            } else {
                holder.custom_checkbox.setVisibility(View.VISIBLE);
                holder.custom_checkbox.setChecked(selectedFiles != null && selectedFiles.contains(itemFile));
                holder.modificationDateTextView.setVisibility(View.VISIBLE);
                String fileName = file.getFileName();
                String ext = getFileExtension(fileName); // Extract the extension
                String nameWithoutExtension = fileName;

                // Check if the file name has an extension and remove it
                int lastDotIndex = fileName.lastIndexOf('.');
                if (lastDotIndex != -1) {
                    nameWithoutExtension = fileName.substring(0, lastDotIndex); // Remove the extension
                    ext = fileName.substring(lastDotIndex); // Keep the extension

                }
                holder.fileNameTextView.setText(nameWithoutExtension + ext);

                holder.sizeTextView.setText(getFileSize(file.getSize()));
                // A modification date of 0 means none was recorded, so the creation date is shown
                // instead.
                if (file.getModificationDate() == 0)
                    holder.modificationDateTextView.setText(getFileDate(file.getCreationDate()));
                else
                    holder.modificationDateTextView.setText(getFileDate(file.getModificationDate()));

                holder.itemView.setOnClickListener(view -> {
                    if (isCopyMoveEnabled) {

                        // Do not perform any click actions while in Copy or Move mode
                        return;
                    }

                    // The first tap on a file starts a selection with that file. Later taps toggle
                    // membership, and adding a second file turns on multi-select. Only
                    // getSelectedFile reads the list, and it returns the first entry.
                    if (selectedFiles == null || selectedFiles.isEmpty()) {
                        // No files are selected, add the clicked file to the selectedFiles list
                        if (selectedFiles == null) {
                            selectedFiles = new ArrayList<>();
                        }
                        selectedFiles.add(new File(file.getPath())); // Add the single selected file
                        holder.custom_checkbox.setChecked(true); // Show checkbox as checked for the selected file
                    } else {
                        // Files are already selected, manage the list
                        if (selectedFiles.contains(itemFile)) {
                            // Unselect the file if it's already selected
                            selectedFiles.remove(itemFile);
                            holder.custom_checkbox.setChecked(false); // Uncheck the checkbox
                        } else {

                            isMultiSelect = true;
                            selectedFiles.add(itemFile); // Add file to selected list for multi-select
                            holder.custom_checkbox.setChecked(true); // Show checkbox as checked

                        }
                    }
                });
                // The dot must not be the last character. A name ending in "." falls through to
                // the default icon.
                if (lastDotIndex != -1 && lastDotIndex < fileName.length() - 1) {
                    String fileExtension = fileName.substring(lastDotIndex + 1).toLowerCase(); // Getting the file extension
                    if (fileExtension.equals("pdf")) {
                        holder.fileIconImageView.setImageResource(R.drawable.ic_file); // Default icon for PDFs
                        getPdfThumbnailInBackground(itemFile, holder.fileIconImageView); // Load PDF thumbnail in a background thread
                    }
                    else if (fileExtension.equals("apk")) {
                        holder.fileIconImageView.setImageResource(R.drawable.ic_file);
                        // Set a default icon while loading
                        new LoadApkIconTask(holder.fileIconImageView, String.valueOf(itemFile)).execute(); // Load icon in a background thread
                    }
                    else if (fileExtension.equals("zip"))
                        holder.fileIconImageView.setImageResource(R.drawable.ic_zip_modern);
                    else if (fileExtension.equals("xlsx")) {
                        holder.fileIconImageView.setImageResource(R.drawable.ic_file);
                    } else if (fileExtension.equals("jpg")) {
                        Glide.with(holder.itemView.getContext())
                                .load(file.getPath())
                                .apply(new RequestOptions()
                                        .transform(new CenterCrop(), new RoundedCorners(30))
                                ) // 30 is the corner radius
                                .into(holder.fileIconImageView);
                    } else if (fileExtension.equals("heic")) {
                        Glide.with(holder.itemView.getContext())
                                .load(file.getPath())
                                .transform(new CenterCrop(), new RoundedCorners(30))
                                .into(holder.fileIconImageView);
                    } else if (fileExtension.equals("png")) {
                        Glide.with(holder.itemView.getContext())
                                .load(file.getPath())
                                .transform(new CenterCrop(), new RoundedCorners(30))
                                .into(holder.fileIconImageView);
                    } else if (fileExtension.equals("mp4")) {
                        new ThumbnailLoader().loadVideoThumbnail(file.getPath(), holder.fileIconImageView);
                    } else {
                        // For other file types, set a default icon
                        holder.fileIconImageView.setImageResource(R.drawable.ic_file); // Default file icon
                    }

                } else {
                    holder.fileIconImageView.setImageResource(R.drawable.ic_file);
                }


            }
        }
    }






    // Method to load the initial content from the current directory
    public void loadInitialContents() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        boolean hiddenFilesShown = androidx.preference.PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("show_hidden_files", false); // Default is false

        File[] files = currentDirectory.listFiles();
        // listFiles returns null when the directory is unreadable or is not a directory. In that
        // case the existing list is left unchanged.
        if (files != null) {
            List<FileMetadataEntity> fileList = new ArrayList<>();

            for (File file : files) {
                Log.d("FileChooserAdapter", "Processing file: " + file.getName());

                // Skip hidden files if preference is not enabled
                if (!hiddenFilesShown && file.getName().startsWith(".")) {
                    Log.d("FileChooserAdapter", "Skipping hidden file: " + file.getName());
                    continue; // Skip hidden files
                }

                // Filter files based on the selected category
                if (matchesFileTypeFilter(file)) {
                    FileMetadataEntity fileMetadata = new FileMetadataEntity();
                    fileMetadata.setFileName(file.getName());
                    fileMetadata.setFileExtension(getFileExtension(file.getName()));
                    fileMetadata.setPath(file.getAbsolutePath());
                    fileMetadata.setSize(file.length());
                    fileMetadata.setCreationDate(file.lastModified());
                    fileMetadata.setModificationDate(file.lastModified());
                    fileMetadata.setAccessDate(file.lastModified());
                    fileMetadata.setDirectory(file.isDirectory());

                    fileList.add(fileMetadata);
                    Log.d("FileChooserAdapter", "File added: " + file.getName());
                } else {
                    Log.d("FileChooserAdapter", "File skipped by filter: " + file.getName());
                }
            }

            // Sort the list alphabetically by file name (case-insensitive)
            fileList.sort((file1, file2) -> {
                // Directories should appear at the top
                if (file1.isDirectory() && !file2.isDirectory()) {
                    return -1; // file1 (directory) should come before file2 (file)
                } else if (!file1.isDirectory() && file2.isDirectory()) {
                    return 1; // file1 (file) should come after file2 (directory)
                }
                // Sort alphabetically within the same type (directory or file)
                return file1.getFileName().compareToIgnoreCase(file2.getFileName());
            });

            fileMetadataList.clear();
            fileMetadataList.addAll(fileList);
            unfilteredList = null;
            Log.d("FileChooserAdapter", "Total files added: " + fileList.size());
        } else {
            Log.d("FileChooserAdapter", "No files found in directory: " + currentDirectory.getAbsolutePath());
        }
    }

    private void loadFolderContents() {

        if (currentDirectory == null) {
            Log.e("FileChooserAdapter", "currentDirectory is null, cannot load folder contents.");
            return;
        }
        shouldProgressBarBeVisible = true;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        boolean hiddenFilesShown = androidx.preference.PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("show_hidden_files", false); // Uses the same preference
        // Listing runs on the single-thread executor, so loads are serialized. The list itself is
        // swapped only on the UI thread, because RecyclerView requires adapter data changes on
        // that thread.
        executorService.execute(() -> {
            // Get the contents from the currentDirectory
            File[] files = currentDirectory.listFiles();
            // When listing fails the previous contents stay shown, and shouldProgressBarBeVisible
            // stays true.
            if (files == null) {
                Log.e("FileChooserAdapter", "No files found in the current directory: " + currentDirectory.getAbsolutePath());
                return;  // Return immediately if no files are found in the directory
            }

            List<FileMetadataEntity> fileList = new ArrayList<>();

            for (File file : files) {
                boolean isHidden = file.getName().startsWith(".");

                // Skip hidden files if the flag is false
                if (!hiddenFilesShown && isHidden) {
                    Log.d("FileChooserAdapter", "Skipping hidden file: " + file.getName());
                    continue; // Skip hidden files
                }

                // Add file metadata if it matches the file type filter
                if (matchesFileTypeFilter(file)) {
                    FileMetadataEntity fileMetadata = new FileMetadataEntity();
                    fileMetadata.setFileName(file.getName());
                    fileMetadata.setFileExtension(getFileExtension(file.getName()));
                    fileMetadata.setPath(file.getAbsolutePath());
                    fileMetadata.setSize(file.length());
                    fileMetadata.setCreationDate(file.lastModified());
                    fileMetadata.setModificationDate(file.lastModified());
                    fileMetadata.setAccessDate(file.lastModified());
                    fileMetadata.setDirectory(file.isDirectory());

                    shouldProgressBarBeVisible = false;

                    fileList.add(fileMetadata);
                    Log.d("FileChooserAdapter", "File added: " + file.getName());
                } else {
                    Log.d("FileChooserAdapter", "File skipped by filter: " + file.getName());
                }
            }

            // Sort the list alphabetically by file name (case-insensitive)
            fileList.sort((file1, file2) -> {
                // Directories should appear at the top
                if (file1.isDirectory() && !file2.isDirectory()) {
                    return -1; // file1 (directory) should come before file2 (file)
                } else if (!file1.isDirectory() && file2.isDirectory()) {
                    return 1; // file1 (file) should come after file2 (directory)
                }
                // Sort alphabetically within the same type (directory or file)
                return file1.getFileName().compareToIgnoreCase(file2.getFileName());
            });

            // Update the file metadata list on the main thread
            ((Activity) mContext).runOnUiThread(() -> {

                fileMetadataList.clear();
                fileMetadataList.addAll(fileList);
                unfilteredList = null;
                notifyDataSetChanged();
                Log.d("FileChooserAdapter", "Total files added: " + fileList.size());
            });
        });
    }


    // This method returns true if the file matches the selected category
    private boolean matchesFileTypeFilter(File file) {
        // Directories always pass, so navigation stays possible under any filter.
        if (file.isDirectory()) {
            // Always show directories regardless of the filter
            Log.d("FileChooserAdapter", "File is a directory: " + file.getName());
            return true;
        }

        Log.d("FileChooserAdapter", "fileTypeFilter: " + fileTypeFilter);

        // If no filter is applied or the filter is "*/*", show all files
        if (fileTypeFilter == null || fileTypeFilter.equals("*/*")) {
            Log.d("FileChooserAdapter", "Filter is '*/*', allowing file: " + file.getName());
            return true; // Allow all files
        }

        // Get the file extension and its MIME type
        String extension = getFileExtension(file.getName());
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType = mime.getMimeTypeFromExtension(extension);

        // Log the file details for debugging
        Log.d("FileChooserAdapter", "File: " + file.getName() + ", Extension: " + extension + ", MimeType: " + mimeType);

        // Check if the file matches the selected category
        boolean matches = mimeType != null && mimeType.startsWith(fileTypeFilter); // Check if MIME type starts with the filter
        Log.d("FileChooserAdapter", "File: " + file.getName() + " matches filter: " + matches);
        return matches; // Return true if it matches
    }


    @Override
    public int getItemCount() {
        return fileMetadataList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView fileNameTextView, sizeTextView, modificationDateTextView;
        ImageView fileIconImageView;
        ProgressBar progressBar;
        CheckBox custom_checkbox;

        public ViewHolder(@NonNull View view) {
            super(view);
            // Each row view is expected to contain all of these ids; findViewById returns null for
            // any that is missing, and binding would then fail with a NullPointerException.
            fileNameTextView = view.findViewById(R.id.file_name);
            sizeTextView = view.findViewById(R.id.size);
            modificationDateTextView = view.findViewById(R.id.modification_date);
            fileIconImageView = view.findViewById(R.id.fileIcon);
            custom_checkbox = view.findViewById(R.id.custom_checkbox);
            progressBar = view.findViewById(R.id.progressBar);


        }
    }

    private void getPdfThumbnailInBackground(final File pdfFile, final ImageView imageView) {
        // The path is captured before the background work starts. A recycled row gets a new tag,
        // so the result is applied only when the tag still equals this path, which stops a late
        // thumbnail from landing on another file's row.
        final String expectedPath = pdfFile.getAbsolutePath();
        imageView.setTag(expectedPath); // Tag the view with the file path

        if (pdfFile.exists()) {
            executorService.execute(() -> {
                Bitmap bitmap = null;
                // Open file in ParcelFileDescriptor to access it; it is closed on failure too
                try (ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)) {
                    PdfRenderer renderer = new PdfRenderer(fileDescriptor);
                    // Only the first page is rendered. Its full point size is used for the bitmap,
                    // so a large page gives a large ARGB_8888 bitmap of width times height times 4
                    // bytes.
                    PdfRenderer.Page page = renderer.openPage(0);

                    // Create a bitmap from the page
                    bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                    // Close the page and renderer
                    page.close();
                    renderer.close();
                    fileDescriptor.close();
                } catch (SecurityException e) {
                    // Handle password-protected PDFs or incorrect password
                    Log.e("PDFRenderer", "Password protected or incorrect password for PDF file: " + pdfFile.getName(), e);
                    imageView.post(() -> {
                        if (expectedPath.equals(imageView.getTag())) {
                            imageView.setImageResource(R.drawable.ic_file);
                        }
                    });
                    return; // Exit if the PDF is password protected
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // After an IOException the bitmap is still null, so the post below shows the
                // generic icon.
                final Bitmap finalBitmap = bitmap;
                imageView.post(() -> {
                    if (expectedPath.equals(imageView.getTag())) {
                        if (finalBitmap != null) {
                            imageView.setImageBitmap(finalBitmap);
                        } else {
                            imageView.setImageResource(R.drawable.ic_file); // Default PDF icon for other errors
                        }
                    }
                });
            });
        } else {
            imageView.setImageResource(R.drawable.ic_file); // Default PDF icon if file doesn't exist
        }
    }


    private String getFileDate(long timestamp) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        Date date = new Date(timestamp);
        return dateFormat.format(date);
    }


    private String getFileSize(long bytes) {
        // Zero and negative sizes return early, because log10 of a value at or below 0 is not
        // finite.
        if (bytes <= 0) {
            return "0 B";
        }

        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // digitGroups is the power of 1024 the size falls in. For example, 1,500,000 bytes gives
        // log10 about 6.18, divided by log10(1024) about 3.01, which is 2, so the result is "1.43
        // MB". Sizes of 1024^5 bytes or more would index past "TB".
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));

        return String.format("%,.2f %s", bytes / Math.pow(1024, digitGroups), units[digitGroups]);
    }

    private String getFileExtension(String fileName) {
        int lastIndexOfDot = fileName.lastIndexOf('.');
        // A dot at index 0 yields no extension, so a name like ".nomedia" has none. Its onBind
        // view shows the whole name because the split there uses lastIndexOf != -1 instead.
        return (lastIndexOfDot > 0) ? fileName.substring(lastIndexOfDot + 1) : "";
    }

    private class LoadApkIconTask extends AsyncTask<Void, Void, Drawable> {
        private final ImageView imageView;
        private final String expectedPath;

        LoadApkIconTask(ImageView imageView, String apkFilePath) {
            this.imageView = imageView;
            this.expectedPath = apkFilePath;
            // Tagging happens in the constructor, on the UI thread, before the task runs.
            // onPostExecute compares against this tag, so a row that was rebound meanwhile keeps
            // its newer icon.
            imageView.setTag(apkFilePath); // Tag the view with the file path
        }

        @Override
        protected Drawable doInBackground(Void... voids) {
            return getApkIcon(expectedPath); // Fetch the icon in the background
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // Check if the view is still tagged with the same file path
            if (expectedPath.equals(imageView.getTag())) {
                if (drawable != null) {
                    imageView.setImageDrawable(drawable); // Set the icon in the UI thread
                } else {
                    imageView.setImageResource(R.drawable.ic_file); // Default icon if no APK icon
                }
            }
        }
    }

    // Method to extract the APK icon
    private Drawable getApkIcon(String apkPath) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // Set the file path for loading the icon
            appInfo.sourceDir = apkPath;
            appInfo.publicSourceDir = apkPath;
            return appInfo.loadIcon(pm);
        }
        return null;
    }

    private static class ThumbnailLoader {
        public void loadVideoThumbnail(String videoPath, ImageView imageView) {
            Glide.with(imageView.getContext())
                    .load(videoPath)
                    .transform(new CenterCrop(), new RoundedCorners(30))  // Crop to fit and round corners (30px radius)
                    .apply(new RequestOptions().frame(1000 * 1000))  // Get a frame at 1 second
                    .into(imageView);
        }
    }

    // AsyncTask to count files in a folder
    private class CountFilesTask extends AsyncTask<Void, Void, Integer> {
        private ViewHolder holder;
        private File folder;

        public CountFilesTask(ViewHolder holder, File folder) {
            this.holder = holder;
            this.folder = folder;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int fileCount = 0;

            // Only direct children are counted, not nested ones, and the type filter applies.
            // Hidden entries are counted even when they are not shown.
            if (folder != null && folder.isDirectory()) {
                File[] files = folder.listFiles();

                if (files == null) {
                    return fileCount; // Return 0 if the directory can't be listed
                }

                for (File file : files) {
                    // Count files only if they match the specified filter
                    if (matchesFileTypeFilter(file)) {
                        fileCount++;
                    }
                }
            }

            return fileCount;
        }

        @Override
        protected void onPostExecute(Integer fileCount) {
            // Cache the result to avoid recalculating
            fileCountCache.put(folder, fileCount);
            // Update the UI with the file count, unless the row was rebound to another item
            if (folder.equals(holder.sizeTextView.getTag()))
                holder.sizeTextView.setText(fileCount + " items");
        }
    }


    public File getCurrentDirectory() {
        return currentDirectory;
    }

    public void updateList(List<FileMetadataEntity> newList) {
        fileMetadataList.clear();
        fileMetadataList.addAll(newList);
        notifyDataSetChanged();
    }

    /**
     * Filtering narrows the list as it was loaded, so deleting characters or clearing the text
     * brings the removed entries back.
     */
    public void filter(String text) {
        if (unfilteredList == null) unfilteredList = new ArrayList<>(fileMetadataList);
        List<FileMetadataEntity> filteredList = new ArrayList<>();
        for (FileMetadataEntity file : unfilteredList) {
            if (file.getFileName().toLowerCase().contains(text.toLowerCase())) {
                filteredList.add(file);
            }
        }
        updateList(filteredList);
    }


    public void goBack() {
        // Inside the app cache directory, back returns to previousDirectory instead of the parent
        // folder. Otherwise it climbs one level until the external storage root.
        if (currentDirectory != null && currentDirectory.getAbsolutePath().startsWith(mContext.getCacheDir().getAbsolutePath())) {
            if (previousDirectory != null) {
                currentDirectory = previousDirectory;
                listener.onDirectoryChanged(currentDirectory.getAbsolutePath());
                notifyDataSetChanged();
                loadFolderContents(); // Load contents of the previous directory
            } else {
                Log.e("FileMetadataAdapter", "Previous directory is null, cannot go back to the original folder.");
            }
        } else if (canGoBack()) {
            // getParentFile returns null at the filesystem root. canGoBack does not guard this
            // case, so the getAbsolutePath call on the next line would then fail.
            currentDirectory = currentDirectory.getParentFile();
            listener.onDirectoryChanged(currentDirectory.getAbsolutePath());
            loadFolderContents(); // Load contents of the parent directory
        } else {
            Log.e("FileMetadataAdapter", "Cannot go back, no parent directory");
        }
    }

    public boolean canGoBack() {
        if (currentDirectory == null) {
            Log.e("FileMetadataAdapter", "currentDirectory is null");
            return false;
        }

        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // This is an exact path comparison with the external storage root. Any other directory,
        // including ones outside that root, reports that it can go back.
        boolean canGoBack = !currentDirectory.getAbsolutePath().equals(rootPath);

        // Debug logging
        Log.d("FileMetadataAdapter", "Checking if can go back. Current directory: " + currentDirectory.getAbsolutePath() + ", External storage root: " + rootPath);

        return canGoBack;
    }
}
