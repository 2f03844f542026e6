/*
 * Lists the files of one category, taken from the "category" argument, found under external
 * storage. The category is one of "Images", "Videos", "Documents", "Recent" or "APKs", and the
 * screen also offers search, a sort menu, list/grid switching and a snackbar. onCreateView reads
 * the argument, wires the views, restores layout and sort, and then calls loadCategoryFiles. That
 * method shows any JSON list cached under the category in "FileCache" at once. It also always
 * starts a background rescan whose result replaces both the cache and the screen. scanDirectory
 * walks the tree, isFileMatchingCategory decides by lowercase extension, and this class changes
 * fileList only through updateUIWithFiles on the UI thread.
 */
package com.prirorio.xfiles.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prirorio.xfiles.R;
import com.prirorio.xfiles.Utils.FileMetadataEntity;
import com.prirorio.xfiles.adapters.FileMetadataAdapter;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the adapter's snackbar callbacks so the list's bottom margin can be widened while a
 * snackbar is shown and reset afterwards.
 */
public class FileCategoriesFragment extends Fragment implements FileMetadataAdapter.OnSnackbarListener {
    private RecyclerView recyclerView;
    private String category;
    ImageView sortMenu,gridListView,fileOpsMenu;
    private ProgressBar progressBar;
    SearchView searchView;
    FileMetadataEntity metadata;
    TextView currentDirectoryText;

    private FileMetadataAdapter fileAdapter;
    /**
     * The list the adapter is constructed with; updateUIWithFiles clears and refills it on the UI
     * thread, then notifies the adapter.
     */
    public List<FileMetadataEntity> fileList = new ArrayList<>();
    /**
     * A cached pool gives each loadCategoryFiles call its own thread, so two calls can scan at the
     * same time and whichever finishes last sets the cache and the list.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    FileMetadataAdapter.ViewHolder holder;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_viewer, container, false);

        // The category string is both the cache key in "FileCache" and the selector in
        // isFileMatchingCategory.
        if (getArguments() != null) {
            category = getArguments().getString("category");
        }

        currentDirectoryText = view.findViewById(R.id.currentDirectoryText);
        sortMenu = view.findViewById(R.id.sortMenu);
        gridListView = view.findViewById(R.id.gridListView);
        fileOpsMenu = view.findViewById(R.id.fileOpsMenu);

        recyclerView = view.findViewById(R.id.recyclerView);
        sortMenu.setVisibility(View.GONE);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // The category view spans the whole storage tree, so the directory label is hidden along
        // with the sort button.
        currentDirectoryText.setVisibility(View.GONE);

        fileAdapter = new FileMetadataAdapter(getContext(), fileList);
        recyclerView.setAdapter(fileAdapter);

        // "MyPreferences" holds the list/grid flag used by the toggle below and the sort keys
        // written by showSortMenu.
        SharedPreferences prefs = getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        // Search input field
        searchView = view.findViewById(R.id.searchFiles);
        // Filtering happens on every text change; returning false on submit leaves submission to
        // SearchView's default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (fileAdapter != null) {
                    Log.d("SearchQuery", "Searching for: " + newText);
                    fileAdapter.filter(newText);
                }
                return true;
            }
        });

        fileOpsMenu.setOnClickListener(v -> {
            LayoutInflater inflaterSnackbar = LayoutInflater.from(v.getContext());
            // Opens the adapter's custom snackbar with the metadata and holder fields.
            fileAdapter.showCustomSnackbar(v, inflaterSnackbar,metadata,holder);
        });
        // Restores layout and sort before loadCategoryFiles starts filling the list.
        setInitialIconState();

        loadCategoryFiles();

        gridListView.setOnClickListener(v -> {
            SharedPreferences.Editor editor = prefs.edit();
            // The stored flag names the current layout, so a tap switches to the other one and
            // saves the negated flag; e.g. true gives list layout, grid icon, and false stored.
            boolean isGridLayout = prefs.getBoolean("isGridLayout", false);

            if (isGridLayout) {
                gridListView.setImageResource(R.drawable.ic_grid_modern);
                setRecyclerViewToList();
            } else {
                gridListView.setImageResource(R.drawable.ic_list_modern);
                setRecyclerViewToGrid();
            }
            editor.putBoolean("isGridLayout", !isGridLayout);
            editor.apply();
        });
        return view;
    }

    /**
     * Shows the sort options anchored on sortMenu; each choice sorts the adapter at once and saves
     * "sort_by" and "sort_asc", which setInitialIconState applies the next time the view is built.
     */
    public void showSortMenu() {
        PopupMenu popupMenu = new PopupMenu(getContext(), sortMenu);
        popupMenu.getMenuInflater().inflate(R.menu.sort_menu, popupMenu.getMenu());

        // An id that matches no branch leaves both keys untouched, apply still runs, and returning
        // true marks the click as handled.
        popupMenu.setOnMenuItemClickListener(item -> {
           SharedPreferences.Editor  editor = getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
            if (item.getItemId() == R.id.sort_by_name_asc) {
                editor.putString("sort_by", "name");
                editor.putBoolean("sort_asc", true);
                fileAdapter.sortFiles("name", true);
            } else if (item.getItemId() == R.id.sort_by_name_desc) {
                editor.putString("sort_by", "name");
                editor.putBoolean("sort_asc", false);
                fileAdapter.sortFiles("name", false);
            } else if (item.getItemId() == R.id.sort_by_size_asc) {
                editor.putString("sort_by", "size");
                editor.putBoolean("sort_asc", true);
                fileAdapter.sortFiles("size", true);
            } else if (item.getItemId() == R.id.sort_by_size_desc) {
                editor.putString("sort_by", "size");
                editor.putBoolean("sort_asc", false);
                fileAdapter.sortFiles("size", false);
            } else if (item.getItemId() == R.id.sort_by_date_asc) {
                editor.putString("sort_by", "date");
                editor.putBoolean("sort_asc", true);
                fileAdapter.sortFiles("date", true);
            } else if (item.getItemId() == R.id.sort_by_date_desc) {
                editor.putString("sort_by", "date");
                editor.putBoolean("sort_asc", false);
                fileAdapter.sortFiles("date", false);
            } else if (item.getItemId() == R.id.sort_by_extension_asc) {
                editor.putString("sort_by", "extension");
                editor.putBoolean("sort_asc", true);
                fileAdapter.sortFiles("extension", true);
            } else if (item.getItemId() == R.id.sort_by_extension_desc) {
                editor.putString("sort_by", "extension");
                editor.putBoolean("sort_asc", false);
                fileAdapter.sortFiles("extension", false);
            } else if (item.getItemId() == R.id.sort_by_type_asc) {
                editor.putString("sort_by", "type");
                editor.putBoolean("sort_asc", true);
                fileAdapter.sortFiles("type", true);
            } else if (item.getItemId() == R.id.sort_by_type_desc) {
                editor.putString("sort_by", "type");
                editor.putBoolean("sort_asc", false);
                fileAdapter.sortFiles("type", false);
            }
            editor.apply();
            return true;
        });

        popupMenu.show();
    }
    private void setRecyclerViewToGrid() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String gridSize = preferences.getString("grid_size_preference", "3"); // Default to 3 columns

        // The grid size preference is stored as text, so "3" gives three columns; a non-numeric
        // value makes parseInt throw NumberFormatException.
        int spanCount = Integer.parseInt(gridSize);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Reattaching the adapter and calling notifyDataSetChanged make every row rebind under the
        // new layout manager.
        recyclerView.setAdapter(fileAdapter);
        fileAdapter.notifyDataSetChanged();
    }
    private void setRecyclerViewToList() {
        LinearLayoutManager listLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(listLayoutManager);
        recyclerView.setAdapter(fileAdapter);
        fileAdapter.notifyDataSetChanged();
    }
    /**
     * Applies the saved layout, setting the icon to the layout a tap would switch to, and then
     * applies the saved sort, which defaults to name ascending.
     */
    private void setInitialIconState() {
        SharedPreferences prefs = getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        boolean isGridLayout = prefs.getBoolean("isGridLayout", false);

        if (isGridLayout) {
            gridListView.setImageResource(R.drawable.ic_list_modern);
            setRecyclerViewToGrid();
        } else {
            gridListView.setImageResource(R.drawable.ic_grid_modern);
            setRecyclerViewToList();
        }

        String sortBy = prefs.getString("sort_by", "name");
        boolean ascending = prefs.getBoolean("sort_asc", true);
        fileAdapter.sortFiles(sortBy, ascending);
    }
    /**
     * Needs the view created, since it uses progressBar and the category read in onCreateView.
     */
    public void loadCategoryFiles() {
        // Retrieve cached file list from shared preferences
        SharedPreferences prefs = getContext().getSharedPreferences("FileCache", Context.MODE_PRIVATE);
        String cachedJson = prefs.getString(category, null);

        progressBar.setVisibility(View.VISIBLE);

        // Load cached data if available, but don't return early
        if (cachedJson != null) {
            // Cached rows appear at once and updateUIWithFiles hides the spinner, while the rescan
            // below still runs and later replaces them.
            List<FileMetadataEntity> cachedFiles = deserializeFileList(cachedJson);
            updateUIWithFiles(cachedFiles);  // Load cached files into the UI
        }

        // Background loading of files
        executorService.submit(() -> {
            List<FileMetadataEntity> categoryFiles = new ArrayList<>();
            File root = Environment.getExternalStorageDirectory();

            // Integer.MAX_VALUE as the depth lets the walk descend through any realistic number of
            // folder levels.
            scanDirectory(root, category, categoryFiles, Integer.MAX_VALUE);

            // The result, empty included, replaces both the cache and the screen.
            // If the category is "Recent", sort by date and save only the latest 20 files
            if ("Recent".equals(category)) {
                // Newest first by modification date, then cut to the first 20; e.g. 35 matching
                // files keep the 20 most recently modified.
                categoryFiles.sort((f1, f2) -> Long.compare(f2.getModificationDate(), f1.getModificationDate()));
                // subList is a view of the sorted list; it is serialized for the cache, and
                // updateUIWithFiles copies its elements into fileList.
                categoryFiles = categoryFiles.subList(0, Math.min(categoryFiles.size(), 20));  // Save only the 20 recent files
            }
            // Cache the updated category files
            cacheFiles(category, categoryFiles);
            // updateUIWithFiles moves itself onto the UI thread, so calling it from this worker is
            // allowed.
            updateUIWithFiles(categoryFiles);  // Update UI with new files
        });
    }

    /**
     * One JSON string per category, keyed by the category name, so each category's cache is
     * replaced independently.
     */
    private void cacheFiles(String category, List<FileMetadataEntity> files) {
        SharedPreferences prefs = getContext().getSharedPreferences("FileCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(category, new Gson().toJson(files));
        editor.apply();
    }
    private String serializeFileList(List<FileMetadataEntity> files) {
        return new Gson().toJson(files);
    }
    private List<FileMetadataEntity> deserializeFileList(String json) {
        Type listType = new TypeToken<List<FileMetadataEntity>>() {}.getType();
        return new Gson().fromJson(json, listType);
    }
    /**
     * Removing the key makes the next loadCategoryFiles show nothing until its scan finishes.
     */
    private void clearCache(String category) {
        SharedPreferences prefs = getContext().getSharedPreferences("FileCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(category);
        editor.apply();
    }
    /**
     * A walk for the "Recent" set that collects every matching file and keeps the list capped at
     * the 20 newest. The cap is applied at the end of each directory visit on the shared list.
     */
    private void loadRecentFiles(File directory, List<FileMetadataEntity> recentFiles) {
        if (directory == null || !directory.isDirectory()) return;

        File[] files = directory.listFiles();
        if (files == null) return;

        for (File file : files) {
            if (file.isHidden()) continue;

            if (file.isDirectory()) {
                loadRecentFiles(file, recentFiles);
            } else {
                if (isFileMatchingCategory(file, "Recent")) {
                    FileMetadataEntity fileEntity = new FileMetadataEntity();
                    fileEntity.setFileName(file.getName());
                    fileEntity.setPath(file.getAbsolutePath());
                    fileEntity.setSize(file.length());
                    fileEntity.setCreationDate(file.lastModified());
                    fileEntity.setModificationDate(file.lastModified());
                    fileEntity.setDirectory(file.isDirectory());
                    recentFiles.add(fileEntity);
                }
            }
        }
        // Trimming happens whenever a directory finishes with 20 or more entries collected; e.g.
        // 25 after a folder are sorted newest first and the 5 oldest are dropped, so the list
        // returns to 20 before the walk continues.
        if (recentFiles.size() >= 20) {
            recentFiles.sort((f1, f2) -> Long.compare(f2.getModificationDate(), f1.getModificationDate()));
            if (recentFiles.size() > 20) {
                recentFiles.subList(20, recentFiles.size()).clear();
            }
        }
    }


    /**
     * Safe to call from any thread: runOnUiThread posts the work from a worker and runs it
     * immediately when already on the UI thread.
     */
    private void updateUIWithFiles(List<FileMetadataEntity> categoryFiles) {
        getActivity().runOnUiThread(() -> {
            fileList.clear();
            fileList.addAll(categoryFiles);
            // The adapter receives its own copy, so later clear and addAll calls on fileList do
            // not change that stored list.
            fileAdapter.setOriginalFileList(new ArrayList<>(fileList));
            fileAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        });
    }
    /**
     * matches requires the whole extension to fit one alternative; e.g. "Photo.JPG" lowercases to
     * "jpg" and counts as an image, "a.jpgx" does not, and an unknown category returns false.
     */
    private boolean isFileMatchingCategory(File file, String category) {
        String extension = getFileExtension(file.getName()).toLowerCase();
        switch (category) {
            case "Images":
                return extension.matches("jpg|jpeg|png|gif|heic");
            case "Videos":
                return extension.matches("mp4|mkv|avi|mov");
            case "Documents":
                return extension.matches("pdf|doc|docx|xls|xlsx");
            case "Recent":
                // "Recent" accepts the image, video and document extensions plus apk and the zip,
                // rar and 7z archives.
                return extension.matches("jpg|jpeg|png|gif|heic|mp4|mkv|avi|mov|pdf|doc|docx|xls|xlsx|apk|zip|rar|7z");
            case "APKs":
                return extension.equals("apk");
            default:
                return false;
        }
    }
    /**
     * The depth drops by one per folder level and a negative value stops the walk; e.g. depth 0
     * still lists the files in dir, but its subfolders get -1 and are skipped.
     */
    private void scanDirectory(File dir, String category, List<FileMetadataEntity> files, int depth) {
        if (dir == null || !dir.isDirectory() || depth < 0) return;

        File[] fileList = dir.listFiles();
        if (fileList == null) return;

        for (File file : fileList) {
            if (file.isHidden()) continue;

            if (file.isDirectory()) {
                // Recursively scan subdirectories
                scanDirectory(file, category, files, depth - 1);
            } else {
                // Check if file matches the category
                if (isFileMatchingCategory(file, category)) {
                    FileMetadataEntity fileMetadata = new FileMetadataEntity();
                    fileMetadata.setFileName(file.getName());
                    // The stored extension keeps its original case, e.g. "JPG", although matching
                    // used the lowercase form.
                    fileMetadata.setFileExtension(getFileExtension(file.getName()));
                    fileMetadata.setPath(file.getAbsolutePath());
                    fileMetadata.setSize(file.length());
                    fileMetadata.setCreationDate(file.lastModified());
                    fileMetadata.setModificationDate(file.lastModified());
                    // Directories are handled in the branch above, so this is false here.
                    fileMetadata.setDirectory(file.isDirectory());

                    // Add file to the list, but don't update the UI here
                    files.add(fileMetadata);
                }
            }
        }
    }
    /**
     * Takes the text after the last dot; e.g. "report.final.pdf" gives "pdf", while ".profile"
     * (dot at index 0), "notes." (dot last) and "README" (no dot) all give "".
     */
    private String getFileExtension(String fileName) {
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex > 0 && lastDotIndex < fileName.length() - 1) {
            return fileName.substring(lastDotIndex + 1);
        }
        return "";
    }

    @Override
    public void onSnackbarShown() {
        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        // Converts 50 dp to pixels through the screen density; e.g. a density of 3.0 gives a 150
        // px bottom margin that keeps the last rows above the snackbar.
        params.bottomMargin = (int) (50 * getResources().getDisplayMetrics().density); // Adjust height as needed
        recyclerView.setLayoutParams(params);
    }
    @Override
    public void onSnackbarDismissed() {
        View view = getView();
        // getView is null before onCreateView and after the view is destroyed; in that case only a
        // log line is written and the layout is left alone.
        if (view == null) {
            Log.e("SnackbarDismissed", "Fragment view is null, cannot update RecyclerView layout.");
            return;
        }
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        if (recyclerView != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
            params.bottomMargin = 0; // Reset margin
            recyclerView.setLayoutParams(params);
        } else {
            Log.e("SnackbarDismissed", "RecyclerView not found in the fragment's view.");
        }
    }
}
