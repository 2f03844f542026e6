/*
 * Shows the external storage root in the shared file-viewer layout and leaves browsing, sorting
 * and file operations to FileMetadataAdapter. On creation it picks a layout animation from
 * preferences and builds the adapter with the root directory, passing itself in two listener
 * positions. It then wires search, the sort menu, the file-operations menu and the grid/list
 * toggle, and restores the saved layout and sort. Directory-change callbacks are turned into a
 * shortened breadcrumb with red separators, and selection counts drive a badge. Back navigation
 * and the current path are answered by delegating to the adapter.
 */
package com.prirorio.xfiles.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.xfiles.MainActivity;
import com.prirorio.xfiles.R;
import com.prirorio.xfiles.Utils.FileMetadataEntity;
import com.prirorio.xfiles.adapters.FileMetadataAdapter;
import com.prirorio.xfiles.interfaces.OnDirectoryChangeListener;

import java.io.File;

/**
 * Besides the directory and snackbar callbacks, it implements MyFragmentInterface, whose
 * refreshData reloads the adapter's current folder.
 */
public class InternalStorageFragment extends Fragment implements OnDirectoryChangeListener, FileMetadataAdapter.OnSnackbarListener, MainActivity.MyFragmentInterface {

    /**
     * The request code that onRequestPermissionsResult matches for the notification permission.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 1001;
    private FileMetadataAdapter fileMetadataAdapter;
    TextView currentDirectoryText;
    /**
     * Set to the root path at creation; getCurrentDirectory reads the adapter's directory instead
     * of this field.
     */
    String currentDirectory;
    RecyclerView recyclerView;
    File rootDirectory;
    ImageView gridListView;
    ImageView sortMenu;
    ImageView fileOpsMenu;
    FileMetadataEntity metadata;
    SearchView searchView;
    LinearLayout wantToShowHideWithScroll;
    /**
     * A badge showing how many items are selected; onSelectionChanged shows and hides it.
     */
    TextView noOfFilesText;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("FragmentLifecycle", "InternalStorageFragment created");
        View view = inflater.inflate(R.layout.fragment_file_viewer, container, false);

        noOfFilesText = view.findViewById(R.id.noOfFilesText);
        sortMenu = view.findViewById(R.id.sortMenu);
        gridListView = view.findViewById(R.id.gridListView);
        fileOpsMenu = view.findViewById(R.id.fileOpsMenu);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String animationPref = preferences.getString("animation_preference", "layout_animation_fall_down");

        // Apply the layout animation based on the preference
        int animationId = R.anim.layout_animation_fall_down;
        switch (animationPref) {
            case "layout_animation_fall_down":
                animationId = R.anim.layout_animation_fall_down;
                break;
            case "layout_animation_fade_in":
                animationId = R.anim.layout_animation_fade_in;
                break;
            case "layout_animation_zoom_in":
                animationId = R.anim.layout_animation_zoom_in;
                break;
            case "layout_animation_bounce":
                animationId = R.anim.layout_animation_bounce;
                break;
            case "no_animation":
                animationId = 0;
                break;
        }

        if (animationId != 0) {
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), animationId);
            recyclerView.setLayoutAnimation(controller);
            // Makes the chosen animation run on the RecyclerView's next layout pass.
            recyclerView.scheduleLayoutAnimation();
        }

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Captured once by the file-operations click lambda, so a change in settings takes effect
        // only when the view is recreated.
        boolean usePopupMenu = preferences.getBoolean("use_popup_menu", false);

        currentDirectoryText = view.findViewById(R.id.currentDirectoryText);

        // The root is the primary shared storage from Environment.getExternalStorageDirectory, and
        // onDirectoryChanged strips it from displayed paths.
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        rootDirectory = new File(rootPath);

        // The adapter receives the RecyclerView and this fragment for its callbacks, and it starts
        // at rootDirectory.
        fileMetadataAdapter = new FileMetadataAdapter(getContext(), rootDirectory,
                this, this, recyclerView);
        recyclerView.setAdapter(fileMetadataAdapter);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 500);

        currentDirectory = rootPath;

        // Setup the SearchView to filter files in InternalStorageFragment
        searchView = view.findViewById(R.id.searchFiles);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter is created above before this listener can fire, so no null check is
                // made here.
                fileMetadataAdapter.filter(newText);  // Call the filter method in the adapter
                return true;
            }
        });

        // The sort menu is built and handled by the adapter, anchored to the tapped view.
        sortMenu.setOnClickListener(v -> fileMetadataAdapter.showSortMenu(v));
        fileOpsMenu.setOnClickListener(v -> {
            LayoutInflater inflaterSnackbar = LayoutInflater.from(v.getContext());

            if (usePopupMenu) {
                fileMetadataAdapter.showPopupMenu(v, metadata);
            } else {
                fileMetadataAdapter.showCustomSnackbar(v, inflaterSnackbar, metadata, null);
            }
        });

        gridListView.setOnClickListener(v -> {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Same toggle as in setInitialIconState: the stored flag is inverted after switching.
            // The icon shows the layout the next tap will switch to.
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

        // Runs after the adapter is set, so the layout switch and sortFiles act on the bound
        // adapter.
        setInitialIconState();

        return view;
    }

    private void setRecyclerViewToGrid() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String gridSize = preferences.getString("grid_size_preference", "3");
        // "3" gives three columns; a non-numeric stored value makes Integer.parseInt throw
        // NumberFormatException.
        int spanCount = Integer.parseInt(gridSize);  // Convert the grid size string to an integer
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(fileMetadataAdapter);
        fileMetadataAdapter.notifyDataSetChanged();
    }

    /**
     * Reloads whatever folder the adapter is showing at that moment.
     */
    @Override
    public void refreshData() {
        fileMetadataAdapter.loadFolderContents();
    }

    private void setRecyclerViewToList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(fileMetadataAdapter);
        fileMetadataAdapter.notifyDataSetChanged();
    }

    /**
     * Restores the stored layout with the opposite icon, then the sort, which defaults to
     * ascending by "name".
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

        String sortBy = sharedPreferences.getString("sort_by", "name");
        boolean ascending = sharedPreferences.getBoolean("sort_asc", true);
        fileMetadataAdapter.sortFiles(sortBy, ascending);
    }

    /**
     * Worked example with a root of /storage/emulated/0. The path
     * /storage/emulated/0/Download/Docs leaves /Download/Docs, which splits into "", "Download"
     * and "Docs". The join then gives " > Download > Docs", with a leading separator because the
     * relative path starts with a slash. Paths outside the root keep their full text.
     */
    @Override
    public void onDirectoryChanged(String newDirectory) {
        // Get the external storage directory path
        String internalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // Check if the new directory starts with the internal storage path
        if (newDirectory.startsWith(internalStoragePath)) {
            // Remove the internal storage path part
            String relativePath = newDirectory.substring(internalStoragePath.length());

            // Replace "/" with " > " unless the directory is the root
            if (!relativePath.isEmpty()) {
                newDirectory = String.join(" > ", relativePath.split("/"));
            } else {
                newDirectory = "";
            }
        }

        // Truncate the path if it's too long
        if (newDirectory.length() > 35) {
            // Keeps the last 35 characters after "...", so the result is at most 38 characters
            // long. A 50-character path keeps characters 15 to 49.
            newDirectory = "..." + newDirectory.substring(newDirectory.length() - 35);
        }

        SpannableString spannableString = new SpannableString(newDirectory);

        // Apply color to '>' and surrounding spaces
        for (int i = 0; i < newDirectory.length(); i++) {
            if (newDirectory.charAt(i) == '>') {
                // Each '>' is coloured together with one character on each side, clamped to the
                // string bounds. In " > Download" the '>' at index 1 colours the range 0 to 3.
                int startIndex = Math.max(0, i - 1);
                int endIndex = Math.min(newDirectory.length(), i + 2);
                spannableString.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Set the formatted directory path to the TextView
        currentDirectoryText.setText(spannableString);
        Log.d("CurrentDirectoryText", spannableString.toString());
    }


    @Override
    @SuppressLint("SetTextI18n")
    public void onSelectionChanged(int selectedCount) {
        // A count of 0 hides the badge; any other count is shown as a plain number.
        if (selectedCount == 0) {
            noOfFilesText.setVisibility(View.GONE);
        } else {
            noOfFilesText.setVisibility(View.VISIBLE);
            noOfFilesText.setText(String.valueOf(selectedCount));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("FragmentLifecycle", "InternalStorageFragment resumed");
        // Each time the fragment resumes, it makes the activity's fragment_container visible
        // again.
        getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
    }

    public boolean canGoBack() {
        // The adapter tracks the navigation history, so this fragment keeps no back stack of its
        // own.
        return fileMetadataAdapter.canGoBack();  // Delegate to the adapter's canGoBack method
    }

    public void goBackToParentDirectory() {
        fileMetadataAdapter.goBack();  // Delegate to the adapter's goBack method
    }

    public String getCurrentDirectory() {
        // Returns the absolute path of the adapter's current directory, which follows navigation,
        // not the currentDirectory field.
        return fileMetadataAdapter.getCurrentDirectory().getAbsolutePath();
    }

    @Override
    public void onSnackbarShown() {
        // Adjust the RecyclerView bottom margin when Snackbar is shown
        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        // 50 dp is turned into pixels through the display density, for example 150 pixels at
        // density 3.0. The cast requires margin layout params from the parent.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        params.bottomMargin = (int) (50 * getResources().getDisplayMetrics().density); // Adjust as needed
        recyclerView.setLayoutParams(params);
    }

    @Override
    public void onSnackbarDismissed() {
        // Reset the RecyclerView bottom margin when Snackbar is dismissed
        // Safely get the view
        View view = getView();
        if (view == null) {
            Log.e("SnackbarDismissed", "Fragment view is null, cannot update RecyclerView layout.");
            return;
        }

        // Find the RecyclerView by its ID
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
     * Requests POST_NOTIFICATIONS only on API 33 and above, and only when it is not yet granted.
     * Below API 33 nothing happens. It runs only when called from outside, since onCreateView does
     * not call it.
     */
    public void checkAndRequestNotificationPermission() {
        // Check if the device is running Android 13 (API 33) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Check if the notification permission has been granted
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {

                // Request the notification permission
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
            }
        }
    }

    /**
     * The notification result is only logged, and an empty grantResults array counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            // Check if permission was granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                Log.d("Permission", "Notification permission granted");
            } else {
                // Permission denied
                Log.d("Permission", "Notification permission denied");
            }
        }
    }
}
