/*
 * Finds every non-hidden file ending in ".apk" under external storage and shows the results in a
 * RecyclerView. The screen also offers search, list/grid switching and a file-operations snackbar.
 * onCreateView wires the views and listeners, restores the saved layout and sort, then calls
 * loadApkFiles. That method shows a JSON list cached in the "ApkCache" preferences when one
 * exists. Otherwise a worker thread runs scanDirectory, which streams each hit into apkList on the
 * UI thread, and the finished list is cached and handed to updateUIWithFiles. Every change this
 * class makes to apkList, the list the adapter is built on, runs on the UI thread.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the adapter's snackbar callbacks so the list's bottom margin can be widened while a
 * snackbar is shown and reset when it goes away.
 */
public class ApkFragment extends Fragment implements FileMetadataAdapter.OnSnackbarListener {

    private RecyclerView recyclerView;
    private FileMetadataAdapter fileMetadataAdapter;
    /**
     * Passed to the adapter's constructor; scanDirectory and updateUIWithFiles change it and then
     * notify the adapter of what changed.
     */
    private List<FileMetadataEntity> apkList = new ArrayList<>();
    private ProgressBar progressBar;
    /**
     * One worker thread, so a scan runs off the UI thread and any later submissions queue behind
     * it rather than running in parallel.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    SearchView searchView;
    FileMetadataEntity metadata;
    TextView currentDirectoryText;
    ImageView sortMenu,gridListView,fileOpsMenu;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_viewer, container, false);

        currentDirectoryText = view.findViewById(R.id.currentDirectoryText);
        // The list covers the whole storage tree rather than one folder, so the directory label
        // and the sort button are hidden.
        currentDirectoryText.setVisibility(View.GONE);
        sortMenu = view.findViewById(R.id.sortMenu);
        sortMenu.setVisibility(View.GONE);

        gridListView = view.findViewById(R.id.gridListView);
        fileOpsMenu = view.findViewById(R.id.fileOpsMenu);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // "MyPreferences" holds the list/grid flag and the saved sort; the grid toggle below reads
        // and writes the flag through this instance.
        SharedPreferences prefs = getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        fileMetadataAdapter = new FileMetadataAdapter(getContext(), apkList);
        recyclerView.setAdapter(fileMetadataAdapter);

        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        searchView = view.findViewById(R.id.searchFiles);
        // Every change of the query text goes to the adapter's filter; returning false on submit
        // leaves submission to SearchView's default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (fileMetadataAdapter != null) {
                    fileMetadataAdapter.filter(newText);
                }
                return true;
            }
        });
        // Opens the adapter's custom snackbar for the metadata field, passing no view holder.
        fileOpsMenu.setOnClickListener(v -> {
            LayoutInflater inflaterSnackbar = LayoutInflater.from(v.getContext());
            fileMetadataAdapter.showCustomSnackbar(v, inflaterSnackbar,metadata,null);
        });

        gridListView.setOnClickListener(v -> {
            SharedPreferences.Editor editor = prefs.edit();
            // The stored flag names the current layout, so a tap sets the icon for the other
            // layout, switches to it and saves the negated flag; e.g. false gives grid layout,
            // list icon, and true stored.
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
        // Runs before loadApkFiles so the layout manager is in place before any rows arrive.
        setInitialIconState();

        loadApkFiles();

        return view;
    }

    /**
     * Shows the spinner, then fills the list from the cache or from a fresh scan; once
     * "cached_apks" exists, it is shown as is and no rescan starts from here.
     */
    private void loadApkFiles() {
        progressBar.setVisibility(View.VISIBLE);

        SharedPreferences prefs = getContext().getSharedPreferences("ApkCache", Context.MODE_PRIVATE);
        String cachedJson = prefs.getString("cached_apks", null);

        // The cached path stays on the UI thread: Gson parses the JSON and updateUIWithFiles
        // replaces the list directly.
        if (cachedJson != null) {
            // Load cached data
            List<FileMetadataEntity> cachedFiles = deserializeFileList(cachedJson);
            updateUIWithFiles(cachedFiles);
        } else {
            // Load APK files in the background and update cache
            executorService.submit(() -> {
                // The walk starts at the external storage root; apkFiles collects hits for the
                // cache while scanDirectory also shows each one as it is found.
                File root = Environment.getExternalStorageDirectory();
                List<FileMetadataEntity> apkFiles = new ArrayList<>();
                scanDirectory(root, apkFiles);

                // Cache the loaded data
                cacheApkFiles(apkFiles);

                // The complete scan result then replaces the incrementally built list on the UI
                // thread and hides the spinner.
                getActivity().runOnUiThread(() -> {
                    updateUIWithFiles(apkFiles);
                });
            });
        }
    }
    /**
     * Stores the whole list as one JSON string under "cached_apks"; apply writes to disk
     * asynchronously.
     */
    private void cacheApkFiles(List<FileMetadataEntity> apkFiles) {
        SharedPreferences prefs = getContext().getSharedPreferences("ApkCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cached_apks", serializeFileList(apkFiles));
        editor.apply();
    }
    private String serializeFileList(List<FileMetadataEntity> apkFiles) {
        return new Gson().toJson(apkFiles);
    }
    /**
     * The TypeToken keeps the generic element type, so Gson builds FileMetadataEntity objects
     * instead of generic maps.
     */
    private List<FileMetadataEntity> deserializeFileList(String serializedList) {
        return new Gson().fromJson(serializedList, new TypeToken<List<FileMetadataEntity>>() {}.getType());
    }


    private void updateUIWithFiles(List<FileMetadataEntity> files) {
        // Clearing first means the rows added one by one during a scan are replaced by the final
        // list, not duplicated.
        apkList.clear();
        apkList.addAll(files);

        // Make sure both lists are updated
        fileMetadataAdapter.setOriginalFileList(new ArrayList<>(apkList)); // Update original list
        fileMetadataAdapter.notifyDataSetChanged(); // Notify the adapter

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Depth-first walk on the worker thread that skips hidden entries and matches a case-sensitive
     * ".apk" suffix, so "app.APK" is not listed.
     */
    private void scanDirectory(File dir, List<FileMetadataEntity> files) {
        // This check also ends the recursion; listFiles returns null on an I/O error or a missing
        // permission, which the next check handles.
        if (dir == null || !dir.isDirectory()) return;

        File[] fileList = dir.listFiles();
        if (fileList == null) return;

        for (File file : fileList) {
            if (file.isHidden()) continue;

            if (file.isDirectory()) {
                // Recursively scan subdirectories
                scanDirectory(file, files);
            } else if (file.getName().endsWith(".apk")) {
                Log.d("ApkFragment", "Found APK: " + file.getAbsolutePath());

                // Create a metadata entity for the APK file
                FileMetadataEntity fileMetadata = new FileMetadataEntity();
                fileMetadata.setFileName(file.getName());
                fileMetadata.setFileExtension("apk");
                fileMetadata.setPath(file.getAbsolutePath());
                fileMetadata.setSize(file.length());
                // java.io.File exposes only the last-modified time, so both dates receive it.
                fileMetadata.setCreationDate(file.lastModified());
                fileMetadata.setModificationDate(file.lastModified());

                // Add the file to the list
                files.add(fileMetadata);

                // Update the UI
                getActivity().runOnUiThread(() -> {
                    // Appends on the UI thread and notifies only the new last position; e.g. the
                    // third hit is inserted at index 2.
                    apkList.add(fileMetadata);
                    fileMetadataAdapter.notifyItemInserted(apkList.size() - 1);
                });
            }
        }
    }

    private void setRecyclerViewToGrid() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String gridSize = preferences.getString("grid_size_preference", "3"); // Default to 3 columns

        // The preference is stored as text, so "3" gives three columns; a non-numeric value makes
        // parseInt throw NumberFormatException.
        int spanCount = Integer.parseInt(gridSize);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Reattaching the adapter and calling notifyDataSetChanged make every row rebind under the
        // new layout manager.
        recyclerView.setAdapter(fileMetadataAdapter);
        fileMetadataAdapter.notifyDataSetChanged();
    }
    private void setRecyclerViewToList() {
        LinearLayoutManager listLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(listLayoutManager);
        recyclerView.setAdapter(fileMetadataAdapter);
        fileMetadataAdapter.notifyDataSetChanged();
    }

    /**
     * Applies the saved layout and sort when the view is built; the icon shows the layout a tap
     * would switch to, so grid mode shows the list icon.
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

        // Reads the same "sort_by" and "sort_asc" keys that showSortMenu in FileCategoriesFragment
        // writes, defaulting to name ascending.
        String sortBy = prefs.getString("sort_by", "name");
        boolean ascending = prefs.getBoolean("sort_asc", true);
        fileMetadataAdapter.sortFiles(sortBy, ascending);
    }
    @Override
    public void onSnackbarShown() {
        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        // Converts 50 dp to pixels through the screen density; e.g. a density of 2.0 gives a 100
        // px bottom margin that keeps the last rows above the snackbar.
        params.bottomMargin = (int) (50 * getResources().getDisplayMetrics().density); // Adjust height as needed
        recyclerView.setLayoutParams(params);
    }
    @Override
    public void onSnackbarDismissed() {
        View view = getView();
        // getView is null before onCreateView and after the view is destroyed; in that case only a
        // log line is written.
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
