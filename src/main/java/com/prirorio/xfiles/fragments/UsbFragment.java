/*
 * Browses the folders of a storage volume whose root path arrives in the "storage_path" argument,
 * with search, sort, list/grid switching and file-operation menus. Folder loading and navigation
 * are done by FileMetadataAdapter; this fragment receives each folder change through
 * onDirectoryChanged and turns it into a coloured breadcrumb of names relative to the root. The
 * hosting activity uses canGoBack, goBackToParentDirectory, refreshData and getCurrentDirectory to
 * drive back navigation and reloads. The list/grid flag and the sort settings are read from the
 * "MyPreferences" file that SystemAppsFragment also uses.
 */
package com.prirorio.xfiles.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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

public class UsbFragment extends Fragment implements OnDirectoryChangeListener, FileMetadataAdapter.OnSnackbarListener, MainActivity.MyFragmentInterface {
    private RecyclerView recyclerView;
    private FileMetadataAdapter fileMetadataAdapter;
    TextView currentDirectoryText;
    ImageView sortMenu,fileOpsMenu,gridListView;
    SearchView searchView;
    /**
     * usbPath is the root used to shorten breadcrumb paths; currentDirectory is set to that root
     * in onCreateView.
     */
    String currentDirectory,usbPath;
    /**
     * Passed as the item argument to both file-operations menus.
     */
    FileMetadataEntity metadata;
    private static final int REQUEST_CODE_OPEN_DOCUMENT_TREE = 101;
    public UsbFragment() {
        // Required empty public constructor
    }
    FileMetadataAdapter.ViewHolder holder;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("FragmentLifecycle", "SDCardFragment created");
        View view = inflater.inflate(R.layout.fragment_file_viewer, container, false);

        sortMenu = view.findViewById(R.id.sortMenu);
        gridListView = view.findViewById(R.id.gridListView);
        fileOpsMenu = view.findViewById(R.id.fileOpsMenu);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Picks the row entry animation from settings: "no_animation" maps to 0 and skips it, and
        // any unknown value falls back to the fall-down animation.
        String animationPreference = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("animation_preference", "layout_animation_fall_down");

        int animationResource;
        switch(animationPreference) {
            case "layout_animation_bounce":
                animationResource = R.anim.layout_animation_bounce;
                break;
            case "layout_animation_zoom_in":
                animationResource = R.anim.layout_animation_zoom_in;
                break;
            case "layout_animation_fade_in":
                animationResource = R.anim.layout_animation_fade_in;
                break;
            case "no_animation":
                animationResource = 0; // No animation resource, so no animation
                break;
            case "layout_animation_fall_down":
            default:
                animationResource = R.anim.layout_animation_fall_down;
                break;
        }

        if (animationResource != 0) {
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), animationResource);
            recyclerView.setLayoutAnimation(controller);
            // Makes the chosen animation play on the next layout pass, when the first rows are
            // drawn.
            recyclerView.scheduleLayoutAnimation();
        }
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        Boolean isShowHiddenFiles = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("show_hidden_files",false);

        currentDirectoryText = view.findViewById(R.id.currentDirectoryText);
        // Without arguments the fragment falls back to a fixed relative path.
        if (getArguments() != null) {
            usbPath= getArguments().getString("storage_path");

        } else {
            usbPath= "default/path/to/usb";
        }
        File usbDir = new File(usbPath);
        // The fragment is passed as both directory listener and snackbar listener, so the adapter
        // calls back into onDirectoryChanged and onSnackbarShown/onSnackbarDismissed.
        fileMetadataAdapter = new FileMetadataAdapter(getContext(), usbDir, this, this, recyclerView);
        recyclerView.setAdapter(fileMetadataAdapter);
        // Refresh the list after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fileMetadataAdapter.notifyDataSetChanged();
            }
        }, 500); // Delay in milliseconds

        // Show the starting directory
        if (fileMetadataAdapter != null) {
            // In the same relative " > " form that onDirectoryChanged gives every later folder.
            onDirectoryChanged(fileMetadataAdapter.getCurrentDirectory().toString());
        }
        // usbPath is already set at this point, so the breadcrumb call above can strip the root
        // prefix.
        currentDirectory = usbPath;

        searchView = view.findViewById(R.id.searchFiles);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                fileMetadataAdapter.filter(newText);
                return true;
            }
        });


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Read once when the view is created; a changed setting applies only the next time this
        // view is built.
        boolean usePopupMenu = preferences.getBoolean("use_popup_menu", false);
        sortMenu.setOnClickListener(v -> fileMetadataAdapter.showSortMenu(v));
        fileOpsMenu.setOnClickListener(v -> {
            LayoutInflater inflaterSnackbar = LayoutInflater.from(v.getContext());
            if (usePopupMenu) {
                fileMetadataAdapter.showPopupMenu(v,metadata);
            } else {
                fileMetadataAdapter.showCustomSnackbar(v,inflaterSnackbar,metadata, null);
            }
        });
        // Same toggle as in SystemAppsFragment: the stored flag is flipped, the icon shows the
        // other layout, and the change is shared through "MyPreferences".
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
        // Runs after the adapter is attached because it resets the adapter and sorts its entries
        // with the saved key and direction.
        setInitialIconState();

        return view;
    }

    @Override
    public void onSelectionChanged(int selectedCount) {

    }
    @Override
    public void refreshData() {
        fileMetadataAdapter.loadFolderContents();
    }


    /**
     * Returns the "sd_card_path" saved in "MyPreferences", or the root of external storage if
     * nothing is saved.
     */
    private String getSavedCurrentDirectory(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Default to root external storage if no saved directory is found
        return sharedPreferences.getString("sd_card_path", Environment.getExternalStorageDirectory().getAbsolutePath());
    }
    private void setRecyclerViewToGrid() {
        // The grid size must parse as an integer; a missing value gives 3 columns.
        int gridSize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("grid_size_preference", "3")); // Set 3 as default if not found

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), gridSize);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(fileMetadataAdapter);
        fileMetadataAdapter.notifyDataSetChanged();
    }
    private void setRecyclerViewToList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(fileMetadataAdapter);  // Update adapter for list view
        fileMetadataAdapter.notifyDataSetChanged();
    }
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
     * Used for back navigation, which is delegated to the adapter's own folder history.
     */
    public boolean canGoBack() {
        return fileMetadataAdapter.canGoBack();
    }

    public void goBackToParentDirectory(){
        fileMetadataAdapter.goBack();
    }

    /**
     * Turns an absolute path into the breadcrumb text. With usbPath "/storage/X",
     * "/storage/X/Music/Rock" becomes "/Music/Rock", which is split into "", "Music" and "Rock"
     * and joined as " > Music > Rock". Exactly the root becomes an empty string, and a path
     * outside the root is shown unchanged.
     */
    @Override
    public void onDirectoryChanged(String newDirectory) {
        // Show the path relative to the storage root, separated by " > "
        if (usbPath != null && newDirectory.startsWith(usbPath)) {
            newDirectory = newDirectory.substring(usbPath.length());
            if (!newDirectory.isEmpty()) {
                newDirectory = String.join(" > ", newDirectory.split("/"));
            } else {
                newDirectory = "";
            }
        }

        // Trim the directory path to display only the last 35 characters
        if (newDirectory.length() > 35) {
            // Keeps only the last 35 characters and adds "...", so a longer breadcrumb is always
            // 38 characters wide and shows the deepest folders.
            newDirectory = "..." + newDirectory.substring(newDirectory.length() - 35);
        }

        SpannableString spannable = new SpannableString(newDirectory);
        for (int i = 0; i < newDirectory.length(); i++) {
            if (newDirectory.charAt(i) == '>') {
                // Colours three characters, from just before each '>' to just after it, so every "
                // > " separator turns red and the folder names keep their normal colour.
                spannable.setSpan(new ForegroundColorSpan(Color.RED), i - 1, i + 2,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        currentDirectoryText.setText(spannable);
        Log.d("CurrentDirectoryText", spannable.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("FragmentLifecycle", "SDCardFragment resumed");
        // Makes the activity's fragment container visible each time this fragment comes back to
        // the front.
        getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
    }



    /**
     * Unlike the breadcrumb, this gives the full absolute path of the folder the adapter is
     * showing.
     */
    public String getCurrentDirectory(){
        return fileMetadataAdapter.getCurrentDirectory().getAbsolutePath();
    }
    /**
     * Adds a 50 dp bottom margin, scaled by screen density, so the file-operations snackbar does
     * not cover the last rows.
     */
    @Override
    public void onSnackbarShown() {
        // Adjust RecyclerView to prevent overlap
        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();

        // Set margin based on density for dynamic sizing
        float density = getResources().getDisplayMetrics().density;
        int marginInDp = 50;
        // At density 3.0 the margin is 150 px; with a fractional density the result is cut down to
        // a whole number, not rounded.
        params.bottomMargin = (int) (marginInDp * density);

        recyclerView.setLayoutParams(params);
    }

    /**
     * Removes that margin again. If the view is already gone, or has no RecyclerView, it logs an
     * error and changes nothing.
     */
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
            params.bottomMargin = 0;
            recyclerView.setLayoutParams(params);
        } else {
            Log.e("SnackbarDismissed", "RecyclerView not found in the fragment's view.");
        }
    }
}
