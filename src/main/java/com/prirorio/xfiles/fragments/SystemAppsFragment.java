/*
 * Lists the device's system apps as APK entries in a file-style list, with live search, a
 * list/grid switch and a bottom margin that makes room for the file-operations snackbar.
 * onCreateView builds the views and adapter, applies the saved layout and sort, then calls
 * loadSystemApps. That method either reads a JSON list cached in the "SystemAppsCache" preferences
 * or scans installed packages on a worker thread and caches the result. Both paths end in
 * updateUIWithFiles, which refills the list the adapter was built with and hides the progress bar.
 * The grid flag lives in the "MyPreferences" file and is read with the same key by UsbFragment.
 */
package com.prirorio.xfiles.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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

public class SystemAppsFragment extends Fragment implements FileMetadataAdapter.OnSnackbarListener {

    TextView currentDirectoryText;
    ImageView sortMenu,fileOpsMenu,gridListView;
    SearchView searchView;
    private RecyclerView recyclerView;
    private FileMetadataAdapter fileMetadataAdapter;
    /**
     * The same instance is handed to the adapter's constructor and is later cleared and refilled
     * in place by updateUIWithFiles, never replaced.
     */
    private List<FileMetadataEntity> systemAppList = new ArrayList<>();
    private ProgressBar progressBar;
    /**
     * Passed as the item argument when the file-operations snackbar is opened from the toolbar
     * button.
     */
    FileMetadataEntity metadata;

    public SystemAppsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_viewer, container, false);
        currentDirectoryText = view.findViewById(R.id.currentDirectoryText);
        // This list has no folder path to show, so the path text and the sort button are hidden.
        currentDirectoryText.setVisibility(View.GONE);
        sortMenu = view.findViewById(R.id.sortMenu);
        sortMenu.setVisibility(View.GONE);
        gridListView = view.findViewById(R.id.gridListView);
        fileOpsMenu = view.findViewById(R.id.fileOpsMenu);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Same preferences file and "isGridLayout" key as UsbFragment, so switching the layout
        // here also changes it there.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        fileMetadataAdapter = new FileMetadataAdapter(getContext(), systemAppList); // Initialize with an empty list
        recyclerView.setAdapter(fileMetadataAdapter);

        progressBar=view.findViewById(R.id.progressBar);
        // Stays visible until updateUIWithFiles hides it, whether the data came from the cache or
        // from the package scan.
        progressBar.setVisibility(View.VISIBLE);

        searchView = view.findViewById(R.id.searchFiles);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (fileMetadataAdapter != null) {
                    // Filtering runs on every keystroke; submit returns false and adds nothing
                    // beyond this.
                    fileMetadataAdapter.filter(newText);
                }
                return true;
            }
        });


        fileOpsMenu.setOnClickListener(v -> {
            // Inflate custom menu layout
            LayoutInflater inflaterSnackbar = LayoutInflater.from(v.getContext());
            fileMetadataAdapter.showCustomSnackbar(v,inflaterSnackbar,metadata, null);
        });
        // Reads the stored flag, switches the layout to the opposite one, and stores the inverse.
        // The icon shows the layout a tap would switch to, so a grid shows the list icon.
        gridListView.setOnClickListener(v -> {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            boolean isGridLayout = sharedPreferences.getBoolean("isGridLayout", false);
            if (isGridLayout) {
                gridListView.setImageResource(R.drawable.ic_grid_modern);  // Set Grid icon
                setRecyclerViewToList();              // Switch to List layout
            } else {
                gridListView.setImageResource(R.drawable.ic_list_modern);  // Set List icon
                setRecyclerViewToGrid();             // Switch to Grid layout
            }
            editor.putBoolean("isGridLayout", !isGridLayout); // Toggle state
            editor.apply();
        });
         // Runs after the adapter is attached because it resets the adapter and calls sortFiles,
         // and runs before loadSystemApps, so sorting first sees the empty list.
         setInitialIconState();
        loadSystemApps();
        return view;
    }

    /**
     * When a cached string exists it is used and no package query is made. Only when the key is
     * absent are packages scanned on a new thread, with the result cached and delivered to the UI
     * thread.
     */
    private void loadSystemApps() {
        progressBar.setVisibility(View.VISIBLE);

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("SystemAppsCache", Context.MODE_PRIVATE);
        String cachedData = sharedPreferences.getString("cached_system_apps", null);

        if (cachedData != null) {
            // Load cached data
            List<FileMetadataEntity> cachedApps = deserializeFileList(cachedData);
            updateUIWithFiles(cachedApps);
        } else {
            // Fetch data on a background thread
            new Thread(() -> {
                // getActivity() is read when the thread runs; if the fragment has been detached by
                // then it returns null and there is no screen to fill.
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                // Taken from the activity fetched at the start of the thread, so the scan can
                // continue even if the fragment detaches partway through.
                PackageManager pm = activity.getPackageManager();
                // Flags of 0 ask for no extra metadata; each ApplicationInfo still carries flags,
                // sourceDir and the label data used below.
                List<ApplicationInfo> packages = pm.getInstalledApplications(0);
                List<FileMetadataEntity> systemApps = new ArrayList<>();

                for (ApplicationInfo app : packages) {
                    // Bit test on the flags word: an app whose flags include FLAG_SYSTEM gives a
                    // nonzero AND and is kept, every other app gives 0 and is skipped.
                    if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        FileMetadataEntity file = new FileMetadataEntity();
                        // The visible label plus ".apk" becomes the shown name, while the path
                        // points at the real APK in sourceDir.
                        file.setFileName(pm.getApplicationLabel(app).toString() + ".apk");
                        file.setFileExtension("apk");
                        file.setPath(app.sourceDir);
                        // File.length returns 0 for a path that does not exist or cannot be read,
                        // so such an app is listed with size 0 rather than failing.
                        file.setSize(new File(app.sourceDir).length());
                        systemApps.add(file);
                    }
                }

                // Cache data for future use
                cacheSystemApps(systemApps);

                // Update the UI on the main thread
                activity.runOnUiThread(() -> updateUIWithFiles(systemApps));
            }).start();
        }
    }

    /**
     * Called from the worker thread in loadSystemApps; stores the list as one JSON string under
     * "cached_system_apps", the key loadSystemApps reads.
     */
    private void cacheSystemApps(List<FileMetadataEntity> systemApps) {
        Context context = getContext();
        // Once the user has left, the fragment has no context and the list is not cached.
        if (context == null) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("SystemAppsCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("cached_system_apps", serializeFileList(systemApps));
        editor.apply();
    }

    private String serializeFileList(List<FileMetadataEntity> systemApps) {
        // Convert List<FileMetadataEntity> to JSON string
        Gson gson = new Gson();
        return gson.toJson(systemApps);
    }

    private List<FileMetadataEntity> deserializeFileList(String cachedData) {
        // Convert JSON string back to List<FileMetadataEntity>
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, which a plain List
        // class would lose, so Gson builds FileMetadataEntity objects instead of maps.
        Type listType = new TypeToken<List<FileMetadataEntity>>() {}.getType();
        return gson.fromJson(cachedData, listType);
    }

    /**
     * Must run on the UI thread because it notifies the adapter and hides the progress bar; the
     * worker thread reaches it through runOnUiThread.
     */
    private void updateUIWithFiles(List<FileMetadataEntity> systemApps) {
        systemAppList.clear();
        systemAppList.addAll(systemApps);
        // The original list gets its own copy, so later changes to systemAppList and to that copy
        // don't affect each other.
        fileMetadataAdapter.setOriginalFileList(new ArrayList<>(systemAppList));
        fileMetadataAdapter.notifyDataSetChanged();

        progressBar.setVisibility(View.GONE);
    }

    private void setRecyclerViewToGrid() {
        // The preference is stored as a string and must parse as a decimal integer: "4" gives four
        // columns, a missing value gives 3, and non-numeric text throws NumberFormatException.
        int gridSize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("grid_size_preference", "3")); // Set 3 as default if not found

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), gridSize);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is set again together with the new layout manager and then notified, so all
        // rows are rebound in the new shape.
        recyclerView.setAdapter(fileMetadataAdapter);
        fileMetadataAdapter.notifyDataSetChanged();
    }
    private void setRecyclerViewToList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(fileMetadataAdapter);  // Update adapter for list view
        fileMetadataAdapter.notifyDataSetChanged();
    }
    /**
     * Applies the saved layout flag and the saved sort key and direction ("name" and ascending by
     * default) to the adapter when the view is created.
     */
    private void setInitialIconState() {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        boolean isGridLayout = sharedPreferences.getBoolean("isGridLayout", false);

        if (isGridLayout) {
            gridListView.setImageResource(R.drawable.ic_list_modern);  // Set List icon if grid view is active
            setRecyclerViewToGrid();                                   // Set the RecyclerView to behave as a grid
        } else {
            gridListView.setImageResource(R.drawable.ic_grid_modern);  // Set Grid icon if list view is active
            setRecyclerViewToList();                                   // Set the RecyclerView to behave as a list
        }
        String sortBy = sharedPreferences.getString("sort_by", "name");  // Default is "name"
        boolean ascending = sharedPreferences.getBoolean("sort_asc", true);
        fileMetadataAdapter.sortFiles(sortBy, ascending);
    }
    /**
     * Called through the snackbar listener interface; gives the list a bottom margin so the
     * snackbar does not cover its last rows.
     */
    @Override
    public void onSnackbarShown() {
        // Adjust RecyclerView to prevent overlap
        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        // The cast requires the RecyclerView's parent to give it margin-capable layout params.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();

        // Set margin based on density for dynamic sizing
        float density = getResources().getDisplayMetrics().density;
        int marginInDp = 50;
        // Converts 50 dp to pixels, dropping the fraction: at density 2.75 it is 137.5, stored as
        // 137.
        params.bottomMargin = (int) (marginInDp * density);

        recyclerView.setLayoutParams(params);
    }

    @Override
    public void onSnackbarDismissed() {
        // Reset RecyclerView margin when Snackbar is dismissed
        View fragmentView = getView();
        if (fragmentView == null) {
            Log.e("SnackbarDismissed", "Fragment view is null, cannot update RecyclerView layout.");
            return;
        }

        RecyclerView recyclerView = fragmentView.findViewById(R.id.recyclerView);
        if (recyclerView != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
            // Clears the margin added in onSnackbarShown so the list reaches the bottom again.
            params.bottomMargin = 0;
            recyclerView.setLayoutParams(params);
        } else {
            Log.e("SnackbarDismissed", "RecyclerView not found in the fragment's view.");
        }

    }
}
