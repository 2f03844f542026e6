package com.prirorio.xfiles.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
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
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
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

public class SDCardFragment extends Fragment implements OnDirectoryChangeListener, FileMetadataAdapter.OnSnackbarListener, MainActivity.MyFragmentInterface {
    private static final int REQUEST_CODE_OPEN_DOCUMENT_TREE = 101;
    private FileMetadataAdapter fileMetadataAdapter;
    String currentDirectory;
    TextView currentDirectoryText;
    RecyclerView recyclerView;
    SearchView searchView;
    ImageView sortMenu, gridListView, fileOpsMenu;
    FileMetadataAdapter.ViewHolder holder;
    FileMetadataEntity metadata;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("FragmentLifecycle", "SDCardFragment created");
        View view = inflater.inflate(R.layout.fragment_file_viewer, container, false);
        sortMenu = view.findViewById(R.id.sortMenu);
        gridListView = view.findViewById(R.id.gridListView);
        fileOpsMenu = view.findViewById(R.id.fileOpsMenu);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator()); // this is the standard animator

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String animationType = preferences.getString("animation_preference", "layout_animation_fall_down");
        // Pick the layout animation chosen in the settings
        int animationResId = R.anim.layout_animation_fall_down;
        // An unknown preference value falls through and keeps the fall-down animation set just
        // above. Only "no_animation" sets 0, which skips loading an animation.
        switch (animationType) {
            case "layout_animation_fall_down":
                animationResId = R.anim.layout_animation_fall_down;
                break;

            case "layout_animation_zoom_in":
                animationResId = R.anim.layout_animation_zoom_in;
                break;

            case "layout_animation_bounce":
                animationResId = R.anim.layout_animation_bounce;
                break;

            case "layout_animation_fade_in":
                animationResId = R.anim.layout_animation_fade_in;
                break;

            case "no_animation":
                animationResId = 0;
                break;
        }
        // Load animation if an animation is selected
        if (animationResId != 0) {
            // Load the selected layout animation
            LayoutAnimationController layoutAnimationController = AnimationUtils.loadLayoutAnimation(getContext(), animationResId);
            // Apply the layout animation to the RecyclerView
            recyclerView.setLayoutAnimation(layoutAnimationController);
            recyclerView.scheduleLayoutAnimation();
        }
        // The layout mode and sort order live in the "MyPreferences" file. The animation, grid
        // size and popup choice live in the default preferences, so both files must be edited to
        // change the persisted state.
        SharedPreferences sharedPrefs = getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        currentDirectoryText = view.findViewById(R.id.currentDirectoryText);

        // The "storage_path" argument decides which volume this fragment browses. The literal
        // fallback is only used when no arguments bundle was passed.
        String rootDirPath = getArguments() != null ? getArguments().getString("storage_path") : "default/path/to/sdcard";
        File rootDir = new File(rootDirPath);
        fileMetadataAdapter = new FileMetadataAdapter(getContext(), rootDir, this, this, recyclerView);
        recyclerView.setAdapter(fileMetadataAdapter);
        // Runs one extra refresh 500 ms after creation, after the adapter has had time to load the
        // starting directory. The Handler is bound to the looper of the thread that runs
        // onCreateView.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Notify the adapter to refresh the data
                fileMetadataAdapter.notifyDataSetChanged();
            }
        }, 500);
        currentDirectory = rootDirPath;

        searchView = view.findViewById(R.id.searchFiles);
        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Whenever the text changes, update the adapter's filter
                fileMetadataAdapter.filter(newText);
                return true;
            }
        });
        // Whether file operations are shown as a popup menu instead of a snackbar
        boolean usePopupMenu = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("use_popup_menu", false);
        sortMenu.setOnClickListener(v -> fileMetadataAdapter.showSortMenu(v));
        // usePopupMenu is read once when the view is created, so changing the setting takes effect
        // only when the view is recreated. metadata is the field as it stands when the click
        // happens.
        fileOpsMenu.setOnClickListener(anchorView -> {
            LayoutInflater inflaterSnackbar = LayoutInflater.from(anchorView.getContext());
            if (usePopupMenu){
                fileMetadataAdapter.showPopupMenu(anchorView, metadata);
            } else {
                fileMetadataAdapter.showCustomSnackbar(anchorView, inflaterSnackbar, metadata, null);
            }
        });

        // The icon shows the mode the user would switch to, not the current one. The stored flag
        // is flipped after the layout change so that it matches the new mode.
        gridListView.setOnClickListener(v -> {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            boolean isGridView = sharedPrefs.getBoolean("isGridLayout", false);
            if (isGridView) {
                // Switch to list view
                gridListView.setImageResource(R.drawable.ic_grid_modern);
                setRecyclerViewToList();
            } else {
                // Switch to grid view
                gridListView.setImageResource(R.drawable.ic_list_modern);
                setRecyclerViewToGrid();
            }
            // Update the shared preference to the new state
            editor.putBoolean("isGridLayout", !isGridView);
            editor.apply();
        });
        // Must run after the adapter is created and set, because it swaps the layout manager and
        // sorts the adapter's files.
        setInitialIconState();
        return view;
    }

    @Override
    public void refreshData() {
        fileMetadataAdapter.loadFolderContents();
    }

    // Method to switch RecyclerView to grid mode
    private void setRecyclerViewToGrid() {
        // Retrieve the grid size preference from the PreferenceManager
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String gridSize = preferences.getString("grid_size_preference", "3"); // Default to 3 if not set
        // The preference is stored as a string. A non-numeric value throws NumberFormatException,
        // and GridLayoutManager rejects a span count below 1.
        int spanCount = Integer.parseInt(gridSize);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);

        // Re-attaching the same adapter after swapping the layout manager makes the RecyclerView
        // rebind all views for the new layout.
        recyclerView.setAdapter(fileMetadataAdapter);
        fileMetadataAdapter.notifyDataSetChanged(); // Notify data set change to adjust layout
    }

    // Method to switch RecyclerView to list mode
    private void setRecyclerViewToList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setAdapter(fileMetadataAdapter);
        fileMetadataAdapter.notifyDataSetChanged(); // Notify data set change to adjust layout
    }

    private void setInitialIconState() {
        SharedPreferences sharedPrefs = getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        boolean isGridView = sharedPrefs.getBoolean("isGridLayout", false);
        if (isGridView) {
            // Set the icon to indicate the option to switch to list view
            gridListView.setImageResource(R.drawable.ic_list_modern);
            setRecyclerViewToGrid();
        } else {
            // Set the icon to indicate the option to switch to grid view
            gridListView.setImageResource(R.drawable.ic_grid_modern);
            setRecyclerViewToList();
        }
        // Retrieve the saved sorting preferences
        String sortBy = sharedPrefs.getString("sort_by", "name"); // Default to "name"
        boolean ascending = sharedPrefs.getBoolean("sort_asc", true); // Default to ascending

        // Apply the retrieved sorting preferences to the file list adapter
        fileMetadataAdapter.sortFiles(sortBy, ascending);
    }

    // Method to check if the fragment can go back in file navigation
    public boolean canGoBack() {
        return fileMetadataAdapter.canGoBack();
    }

    // Method to go back to the parent directory in file navigation
    public void goBackToParentDirectory() {
        fileMetadataAdapter.goBack();
    }

    @Override
    public void onDirectoryChanged(String newDirectory) {
        // Get the SD card path
        String sdCardPath = getSDCardPath(getContext());

        // Remove the SD card path if it is present
        if (sdCardPath != null && newDirectory.startsWith(sdCardPath)) {
            // Stripping the SD card root leaves a leading '/', so split yields an empty first
            // element. "/Music/Rock" becomes " > Music > Rock", with the separator in front.
            newDirectory = newDirectory.substring(sdCardPath.length());
            if (newDirectory.isEmpty()) {
                newDirectory = "";
            } else {
                // Replace '/' with ' > '
                newDirectory = String.join(" > ", newDirectory.split("/"));
            }
        }

        // Keep only the last characters if the string exceeds the character limit
        int charLimit = 35;
        // Keeps the tail because the deepest folder matters most. With a limit of 35, a
        // 50-character path keeps its last 35 characters and becomes 38 long with the "..."
        // prefix.
        if (newDirectory.length() > charLimit) {
            newDirectory = "..." + newDirectory.substring(newDirectory.length() - charLimit);
        }

        SpannableString spannableString = new SpannableString(newDirectory);

        // Apply color to '>' characters
        for (int i = 0; i < newDirectory.length(); i++) {
            // Each '>' comes from the " > " join, so a span from i - 1 to i + 2 colours the arrow
            // together with the spaces on both sides. A '>' at index 0, left after truncation,
            // would give a start of -1 and setSpan would throw, so any change to the truncation
            // must keep a character before each arrow.
            if (newDirectory.charAt(i) == '>') {
                spannableString.setSpan(new ForegroundColorSpan(Color.RED), i - 1, i + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Set the SpannableString to the TextView
        currentDirectoryText.setText(spannableString);
        Log.d("CurrentDirectoryText", spannableString.toString());
    }

    public String getSDCardPath(Context context) {
        File[] externalDirs = context.getExternalFilesDirs(null);
        // Index 0 is primary shared storage. The second entry, if present and mounted, is taken as
        // the removable card. It returns null when there is only one volume or the second one is
        // unavailable.
        if (externalDirs.length > 1 && externalDirs[1] != null) {
            // Up from <card>/Android/data/<package>/files to the card root the fragment browses.
            return externalDirs[1].getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath();
        }
        return null; // Return null if SD card path is not found
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("FragmentLifecycle", "SDCardFragment resumed");
        // Show the fragment container if it was hidden
        getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
    }

    // Method to get the current directory path from FileMetadataAdapter
    public String getCurrentDirectory() {
        // Reports the directory the adapter is currently showing, which may differ from the
        // currentDirectory field. That field is only ever set to the starting path.
        return fileMetadataAdapter.getCurrentDirectory().getAbsolutePath();
    }

    @Override
    public void onSnackbarShown() {
        // Make room for the snackbar below the RecyclerView
        RecyclerView fileRecyclerView = getView().findViewById(R.id.recyclerView);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fileRecyclerView.getLayoutParams();
        // Converts 50dp to pixels for this screen, for example 150 px at a density of 3.0.
        layoutParams.bottomMargin = (int) (50 * getResources().getDisplayMetrics().density); // Set bottom margin to 50dp
        fileRecyclerView.setLayoutParams(layoutParams);
    }

    @Override
    public void onSnackbarDismissed() {
        // Get the fragment's root view
        View view = getView();
        // The snackbar can outlive the fragment's view, for example after navigating away. In that
        // case there is no layout left to reset.
        if (view == null) {
            Log.e("SnackbarDismissed", "Fragment view is null, cannot update RecyclerView layout.");
            return;
        }

        // Find the RecyclerView in the fragment's view hierarchy
        RecyclerView fileRecyclerView = view.findViewById(R.id.recyclerView);

        // Check if the RecyclerView was found
        if (fileRecyclerView != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fileRecyclerView.getLayoutParams();

            // Reset the bottom margin to 0
            layoutParams.bottomMargin = 0;

            fileRecyclerView.setLayoutParams(layoutParams);
        } else {
            Log.e("SnackbarDismissed", "RecyclerView not found in the fragment's view.");
        }
    }

    @Override
    public void onSelectionChanged(int selectedCount) {

    }
}
