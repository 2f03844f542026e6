/*
 * Searches shared storage for names that contain the typed text, ignoring case, and shows the hits
 * through a FileMetadataAdapter. Each keystroke stores the query in currentQuery and hands a walk
 * of the tree to a single background thread. A walk is skipped if a newer query has arrived before
 * it starts, and its result is dropped if one has arrived by the time it finishes, so only the
 * latest query reaches the list. The adapter's directory changes and selection counts are shown in
 * the text above the list.
 */
package com.prirorio.xfiles.fragments;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.xfiles.R;
import com.prirorio.xfiles.Utils.FileMetadataEntity;
import com.prirorio.xfiles.adapters.FileMetadataAdapter;
import com.prirorio.xfiles.interfaces.OnDirectoryChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds files and folders under shared storage whose name contains the query, ignoring case.
 * Results go through FileMetadataAdapter, so a tap opens a file or enters a folder as the browser
 * does.
 */
public class SearchFragment extends Fragment implements OnDirectoryChangeListener {
    /**
     * One thread runs the walks in order, so two searches never run at once and later ones wait
     * behind the one in progress.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the main thread writes it and the background thread reads it.
     */
    private volatile String currentQuery = "";
    private FileMetadataAdapter fileMetadataAdapter;
    private RecyclerView recyclerView;
    private TextView currentSearchedDirectory;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        currentSearchedDirectory = view.findViewById(R.id.currentSearchedDirectory);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The browser's constructor, so folder taps have a listener.
        fileMetadataAdapter = new FileMetadataAdapter(getContext(), Environment.getExternalStorageDirectory(), this, null, recyclerView) {
            @Override
            public void loadInitialContents() {
                // The list starts empty instead of showing the storage root.
            }
        };
        recyclerView.setAdapter(fileMetadataAdapter);

        SearchView searchView = view.findViewById(R.id.searchFiles);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit is left to the SearchView's default handling, since every text change has
                // already started a search.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                search(newText);
                return true;
            }
        });
        return view;
    }

    private void search(String query) {
        currentQuery = query;
        // An empty query clears the list at once. Because currentQuery is now empty, any search
        // still queued or running drops its result.
        if (query.isEmpty()) {
            fileMetadataAdapter.updateFiles(new ArrayList<>());
            return;
        }
        // Read on the main thread before the task is queued, so the whole walk uses a single value
        // of the setting.
        boolean showHiddenFiles = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("show_hidden_files", false);
        executorService.execute(() -> {
            // A newer query was typed while this one waited: only the latest is searched.
            if (!query.equals(currentQuery)) {
                return;
            }
            List<FileMetadataEntity> matches = new ArrayList<>();
            collectMatches(Environment.getExternalStorageDirectory(), query.toLowerCase(), showHiddenFiles, matches);
            // post moves the update to the main thread, where the adapter may be touched. The
            // query is checked again because a newer one may have arrived during the walk.
            recyclerView.post(() -> {
                if (query.equals(currentQuery)) {
                    fileMetadataAdapter.updateFiles(matches);
                }
            });
        });
    }

    private void collectMatches(File dir, String query, boolean showHiddenFiles, List<FileMetadataEntity> matches) {
        File[] files = dir.listFiles();
        // listFiles returns null for a folder that cannot be read, and such a folder is skipped.
        if (files == null) return;

        for (File file : files) {
            String name = file.getName();
            // Skipping a hidden folder here also skips everything inside it, because the recursion
            // below is never reached.
            if (!showHiddenFiles && name.startsWith(".")) continue;

            // The caller has already lower-cased the query, so both sides are compared in lower
            // case: typing NOTE finds notes.txt.
            if (name.toLowerCase().contains(query)) {
                FileMetadataEntity data = new FileMetadataEntity();
                data.setFileName(name);
                // As in FileMetadataEntity.getFileType, a name with no dot or only a leading dot
                // gets an empty extension.
                data.setFileExtension(name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1) : "");
                data.setPath(file.getAbsolutePath());
                data.setSize(file.length());
                // All three dates take the last-modified time, the only timestamp File offers.
                data.setCreationDate(file.lastModified());
                data.setModificationDate(file.lastModified());
                data.setAccessDate(file.lastModified());
                data.setDirectory(file.isDirectory());
                matches.add(data);
            }
            // A matching folder is both listed and searched, so the query cam lists DCIM/Camera
            // and also any matching file inside it.
            if (file.isDirectory()) {
                collectMatches(file, query, showHiddenFiles, matches);
            }
        }
    }

    @Override
    public void onDirectoryChanged(String path) {
        currentSearchedDirectory.setText(path);
    }

    @Override
    public void onSelectionChanged(int selectedCount) {
        currentSearchedDirectory.setText(selectedCount + " selected");
    }
}
