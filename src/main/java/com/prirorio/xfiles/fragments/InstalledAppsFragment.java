/*
 * Lists the user-installed, non-system apps as .apk entries in a RecyclerView, using the shared
 * file-viewer layout with its directory label and sort button hidden. On creation it wires search,
 * a file-operations menu and a grid/list toggle. It then restores the saved layout and loads the
 * app list, either at once or, on Android 11 and later, after QUERY_ALL_PACKAGES is granted.
 * Loading first reads a JSON cache from SharedPreferences; only when no cache exists does a
 * background thread query PackageManager, build the entries, write the cache and post the result
 * to the UI thread. installedAppList is handed to the adapter at construction, and each refresh
 * refills that same instance in place.
 */
package com.prirorio.xfiles.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

/**
 * Implements FileMetadataAdapter.OnSnackbarListener; its two callbacks grow and reset the
 * RecyclerView's bottom margin.
 */
public class InstalledAppsFragment extends Fragment implements FileMetadataAdapter.OnSnackbarListener {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_QUERY_ALL_PACKAGES = 100;

    /**
     * Built once in onCreateView around installedAppList and then shared by the listeners, the
     * layout switchers and the loader.
     */
    private FileMetadataAdapter fileMetadataAdapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    ImageView gridListView;
    ImageView sortMenu;
    ImageView fileOpsMenu;
    TextView currentDirectoryText;
    FileMetadataEntity metadata;
    SearchView searchView;
    /**
     * Handed to the adapter at construction, so updateUIWithFiles clears and refills this instance
     * instead of assigning a new list.
     */
    private List<FileMetadataEntity> installedAppList = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_viewer, container, false);

        // "MyPreferences" holds the grid/list flag and the sort settings, apart from the default
        // preferences that hold the user settings read next.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Read once here and captured by the click lambda, so a changed setting only takes effect
        // when the view is created again.
        boolean usePopupMenu = preferences.getBoolean("use_popup_menu", false); // Default to false

        currentDirectoryText = view.findViewById(R.id.currentDirectoryText);
        currentDirectoryText.setVisibility(View.GONE);

        sortMenu = view.findViewById(R.id.sortMenu);
        sortMenu.setVisibility(View.GONE);

        gridListView = view.findViewById(R.id.gridListView);
        fileOpsMenu = view.findViewById(R.id.fileOpsMenu);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter is bound while the list is still empty, so the RecyclerView has an adapter
        // before any data arrives.
        fileMetadataAdapter = new FileMetadataAdapter(getContext(), installedAppList);
        recyclerView.setAdapter(fileMetadataAdapter);

        progressBar = view.findViewById(R.id.progressBar);
        // Only updateUIWithFiles hides the progress bar again.
        progressBar.setVisibility(View.VISIBLE);

        searchView = view.findViewById(R.id.searchFiles);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behaviour,
                // since filtering already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (fileMetadataAdapter != null) {
                    // The adapter filters on every keystroke, and returning true marks the change
                    // as handled.
                    fileMetadataAdapter.filter(newText);  // Call the filter method in the adapter
                }
                return true;
            }
        });

        fileOpsMenu.setOnClickListener(v -> {
            LayoutInflater inflaterSnackbar = LayoutInflater.from(v.getContext());

            // Both branches require API 26 or higher, so below that level a click on this menu
            // does nothing.
            if (usePopupMenu) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    fileMetadataAdapter.showPopupMenu(v, metadata);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    fileMetadataAdapter.showCustomSnackbar(v, inflaterSnackbar, metadata, null);
            }
        });

        gridListView.setOnClickListener(v -> {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The flag is read at click time, the opposite layout is applied, and then the flag is
            // inverted. For example, false switches to the grid, shows the list icon and stores
            // true. The icon therefore always shows the layout the next click will switch to.
            boolean isGrid = sharedPreferences.getBoolean("isGridLayout", false);
            if (isGrid) {
                gridListView.setImageResource(R.drawable.ic_grid_modern);
                setRecyclerViewToList();
            } else {
                gridListView.setImageResource(R.drawable.ic_list_modern);
                setRecyclerViewToGrid();
            }
            editor.putBoolean("isGridLayout", !isGrid);
            editor.apply();
        });

        // QUERY_ALL_PACKAGES is checked only on API 30 and up. If it has to be requested, setup
        // and loading wait for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (getActivity().checkSelfPermission(android.Manifest.permission.QUERY_ALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.QUERY_ALL_PACKAGES}, REQUEST_QUERY_ALL_PACKAGES);
            } else {
                // The layout manager is set before loading starts. sortFiles therefore runs while
                // installedAppList is still empty.
                setInitialIconState();
                loadInstalledApps();
            }
        } else {
            setInitialIconState();
            loadInstalledApps();
        }

        return view;
    }

    private void loadInstalledApps() {
        progressBar.setVisibility(View.VISIBLE);

        SharedPreferences prefs = getContext().getSharedPreferences("InstalledAppsCache", Context.MODE_PRIVATE);
        String cachedJson = prefs.getString("cached_installed_apps", null);

        // On a cache hit the JSON is parsed and shown synchronously on the calling thread, and
        // PackageManager is not queried at all.
        if (cachedJson != null) {
            List<FileMetadataEntity> fileModelList = deserializeFileList(cachedJson);
            updateUIWithFiles(fileModelList);
        } else {
            // If no cache exists, load the installed apps in a background thread
            new Thread(() -> {

                // The user may leave before this thread runs; the fragment then has no activity.
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                PackageManager pm = activity.getPackageManager();
                List<ApplicationInfo> packages;

                // API 33 and above takes the ApplicationInfoFlags overload with no flags; older
                // versions pass GET_META_DATA as a plain int.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packages = pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0));
                } else {
                    packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                }

                Log.d("InstalledApps", "Number of installed apps: " + packages.size());

                List<FileMetadataEntity> appList = new ArrayList<>();
                for (ApplicationInfo app : packages) {
                    Log.d("InstalledApp", "App: " + pm.getApplicationLabel(app) + ", Package: " + app.packageName);

                    // Only packages without FLAG_SYSTEM in their flags become list entries.
                    if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        FileMetadataEntity appInfo = new FileMetadataEntity();
                        // The entry name is the app label plus ".apk", so a label "Notes" gives
                        // "Notes.apk". The path is publicSourceDir, and the size is the byte
                        // length of the file at sourceDir.
                        appInfo.setFileName(pm.getApplicationLabel(app).toString() + ".apk");
                        appInfo.setFileExtension("apk");
                        appInfo.setPath(app.publicSourceDir);
                        appInfo.setSize(new File(app.sourceDir).length());
                        appInfo.setIcon(pm.getApplicationIcon(app));
                        appList.add(appInfo);
                    }
                }

                // The cache is written on this background thread before the UI update is posted;
                // apply() queues the disk write.
                cacheInstalledApps(appList);

                // updateUIWithFiles touches views, so it is posted to the UI thread through the
                // activity captured at the start of the thread.
                activity.runOnUiThread(() -> {
                    updateUIWithFiles(appList);
                });
            }).start();
        }
    }

    /**
     * Stores the whole list as one JSON string under "cached_installed_apps". A later
     * loadInstalledApps reads it back instead of querying PackageManager.
     */
    private void cacheInstalledApps(List<FileMetadataEntity> installedApps) {
        Context context = getContext();
        // Once the user has left, the fragment has no context and the list is not cached.
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences("InstalledAppsCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cached_installed_apps", serializeFileList(installedApps));
        editor.apply();
    }

    /**
     * Produces a JSON array with one object per entity, which deserializeFileList reads back.
     */
    private String serializeFileList(List<FileMetadataEntity> fileModelList) {
        Gson gson = new Gson();
        return gson.toJson(fileModelList);
    }

    private List<FileMetadataEntity> deserializeFileList(String serializedFileList) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic List<FileMetadataEntity> type, so
        // Gson builds entity objects instead of generic maps.
        Type type = new TypeToken<List<FileMetadataEntity>>() {
        }.getType();
        return gson.fromJson(serializedFileList, type);
    }

    /**
     * Must run on the UI thread. It refills the shared list in place and gives the adapter a
     * separate copy as its original list for filtering. It then redraws everything and hides the
     * progress bar.
     */
    private void updateUIWithFiles(List<FileMetadataEntity> files) {
        installedAppList.clear();
        installedAppList.addAll(files);
        fileMetadataAdapter.setOriginalFileList(new ArrayList<>(installedAppList));
        fileMetadataAdapter.notifyDataSetChanged();

        progressBar.setVisibility(View.GONE);

    }

    /**
     * The span count is parsed from the "grid_size_preference" string, which defaults to "3"; a
     * value of "4" gives four columns. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    private void setRecyclerViewToGrid() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String gridSize = preferences.getString("grid_size_preference", "3");
        int spanCount = Integer.parseInt(gridSize);  // Convert the grid size string to an integer
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter is set again and notified so items are rebound under the new layout manager.
        recyclerView.setAdapter(fileMetadataAdapter);
        fileMetadataAdapter.notifyDataSetChanged();
    }

    /**
     * Switches to a single-column vertical list and rebinds the same adapter.
     */
    private void setRecyclerViewToList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(fileMetadataAdapter);
        fileMetadataAdapter.notifyDataSetChanged();
    }

    /**
     * Applies the stored layout and its matching toggle icon, then the stored sort. For example,
     * isGridLayout true gives the grid with the list icon. The sort defaults to "name" in
     * ascending order.
     */
    private void setInitialIconState() {

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        boolean isGrid = sharedPreferences.getBoolean("isGridLayout", false);
        if (isGrid) {
            gridListView.setImageResource(R.drawable.ic_list_modern);
            setRecyclerViewToGrid();
        } else {
            gridListView.setImageResource(R.drawable.ic_grid_modern);
            setRecyclerViewToList();
        }

        String sortBy = sharedPreferences.getString("sort_by", "name");  // Default to name
        boolean ascending = sharedPreferences.getBoolean("sort_asc", true);  // Default to ascending
        fileMetadataAdapter.sortFiles(sortBy, ascending);
    }

    /**
     * 50 dp is converted to pixels through the display density, so a density of 2.0 gives a
     * 100-pixel bottom margin. The cast requires the RecyclerView's parent to use margin layout
     * params.
     */
    @Override
    public void onSnackbarShown() {
        // Adjust the RecyclerView bottom margin when Snackbar is shown
        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        params.bottomMargin = (int) (50 * getResources().getDisplayMetrics().density); // Adjust as needed
        recyclerView.setLayoutParams(params);
    }

    /**
     * Sets the bottom margin back to 0 whatever it was before. If the view or the RecyclerView is
     * missing, it only logs.
     */
    @Override
    public void onSnackbarDismissed() {
        // Reset the RecyclerView bottom margin when Snackbar is dismissed
        View view = getView();
        if (view == null) {
            Log.e("SnackbarDismissed", "Fragment view is null, cannot update RecyclerView layout.");
            return;
        }

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        if (recyclerView != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
            params.bottomMargin = 0; // Reset to original margin, adjust if needed
            recyclerView.setLayoutParams(params);
        } else {
            Log.e("SnackbarDismissed", "RecyclerView not found in the fragment's view.");
        }
    }

    /**
     * Reacts only to request code 100. An empty grantResults array, as when the request is
     * interrupted, is treated the same as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_QUERY_ALL_PACKAGES) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setInitialIconState();
                loadInstalledApps(); // Permission granted, load installed apps
            } else {
                Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
