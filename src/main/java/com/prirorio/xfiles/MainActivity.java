/*
 * Builds the home screen of a file manager: storage rings for internal storage, an SD card and up
 * to five USB volumes, per-category file counts with size bars, and a horizontal strip of the
 * newest images and videos. onCreate applies the saved theme, inflates the layout, binds the
 * views, asks for storage access and starts the loaders. Most loaders compute on the shared
 * four-thread executor and post their results back with runOnUiThread. Tapping a tile puts a
 * fragment into fragment_container, and the back-stack listener switches visibility between that
 * container and the home layouts. USB attach and detach broadcasts restart a one-second poll of
 * mounted removable volumes, and storage roots reach fragments through arguments and the shared
 * "sd_card_path" preference.
 */
package com.prirorio.xfiles;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadSystemException;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.prirorio.xfiles.Utils.FileMetadataEntity;
import com.prirorio.xfiles.Utils.Utils;
import com.prirorio.xfiles.Utils.ViewAnimation;
import com.prirorio.xfiles.adapters.FileMetadataAdapter;
import com.prirorio.xfiles.adapters.FileMetadataAdapterMainActivity;
import com.prirorio.xfiles.fragments.AppCategoryFragment;
import com.prirorio.xfiles.fragments.FileCategoriesFragment;
import com.prirorio.xfiles.fragments.InternalStorageFragment;
import com.prirorio.xfiles.fragments.SDCardFragment;
import com.prirorio.xfiles.fragments.SearchFragment;
import com.prirorio.xfiles.fragments.SecureFolderFragment;
import com.prirorio.xfiles.fragments.SettingsFragment;
import com.prirorio.xfiles.fragments.UsbFragment;
import com.prirorio.xfiles.interfaces.OnDirectoryChangeListener;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends AppCompatActivity implements OnDirectoryChangeListener {
    private TextView tvNoOfImages, tvSizeOfImages;
    private TextView tvNoOfVideos, tvSizeOfVideos;
    private TextView tvNoOfApps, tvSizeOfApps;
    private TextView tvNoOfDocuments, tvSizeOfDocuments;

    private List<FileMetadataEntity> fileItemList = new ArrayList<>();
    private RecyclerView recyclerView;
    private FileMetadataAdapterMainActivity filesAdapter;

    /**
     * Root path that the back handler treats as the top of a USB fragment. It starts as the
     * external storage directory and is replaced by the slot's path each time a USB tile is
     * tapped. That value is still null if checkForUSBPath never filled the slot.
     */
    String usbRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private TextView tvPercentage, tvInternalStoragePath, tvInternalStorageUsage;
    private TextView tvExternalStoragePath, tvExternalStorageUsage, tvPercentageSDCard, tvUSBStoragePath, tvUSBStorageUsage, tvPercentageUSB, tvUSBStoragePath1, tvUSBStorageUsage1, tvUSBStoragePath2, tvUSBStorageUsage2, tvUSBStoragePath3, tvUSBStorageUsage3, tvUSBStoragePath4, tvUSBStorageUsage4, tvPercentageUSB1, tvPercentageUSB2, tvPercentageUSB3, tvPercentageUSB4;
    private CircularProgressBar cpbInternalStorage, sdcardstorageprogress, usbStorageProgress, usbStorageProgress1, usbStorageProgress2, usbStorageProgress3, usbStorageProgress4;
    private LinearLayout internalStorage, externalStorage, usbStorage, usbStorage1, usbStorage2, usbStorage3, usbStorage4, imagesLayout, videosLayout, apksLayout, documentsLayout, tvRecentLayout,googleDrive;

    private static final int REQUEST_CODE_SIGN_IN = 100;
    /**
     * usbPathsSet gathers the paths found in one check, so a volume seen once per attached device
     * is kept only once. usbPaths is rebuilt from the set after every check and fixes which path
     * goes to which slot. HashSet order is unspecified, so slot order can differ between checks.
     */
    private List<String> usbPaths = new ArrayList<>();
    Set<String> usbPathsSet = new HashSet<>();
    private ProgressBar progressBar;
    private FileMetadataAdapter fileMetadataAdapter;
    FloatingActionButton fabSetting;
    FloatingActionButton fabSearch;
    FloatingActionButton fabAdd;
    FloatingActionButton fabShare;
    FloatingActionButton fabRateUs;
    /**
     * Paths for USB slots 0 to 4, written by checkForUSBPath and read by the matching tile's click
     * listener. A slot keeps its last path when a later check finds fewer volumes, but its tile is
     * then hidden, so the stale value cannot be tapped.
     */
    private String usbSlotPath = null;
    private String usbSlotPath1 = null;
    private String usbSlotPath2 = null;
    private String usbSlotPath3 = null;
    private String usbSlotPath4 = null;
    /**
     * With these two values startCheckingForUSBPath runs a check at once and then about every 1000
     * ms while fewer than 15000 ms have passed since the start. That gives roughly fifteen or
     * sixteen checks per broadcast.
     */
    private static final long RUN_DURATION = 15000; // 15 seconds
    private static final long CHECK_INTERVAL = 1000; // 1 second
    private boolean isGridLayout = false;
    /**
     * Created during field initialisation on the thread that builds the activity, so posted checks
     * run on that thread's looper and can change views directly.
     */
    private Handler checkHandler = new Handler();
    private Runnable checkRunnable;
    private AtomicInteger taskCounter = new AtomicInteger(0);
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle toggle;
    /**
     * Total bytes of the internal volume, filled in by setInternalStorageInfo's background task.
     * It reads 0 until that task finishes, and while it is 0 updateProgress logs an error and
     * leaves the category bars untouched.
     */
    private long totalStorageSize;
    private SwipeRefreshLayout swipeRefreshLayout;

    private static final int REQUEST_AUTHORIZATION = 1001;
    /**
     * Has the same value as REQUEST_AUTHORIZATION, so onRequestPermissionsResult handles a result
     * for either code in the same branch.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 1001;

    /**
     * Four worker threads shared by the category scan, the recent-files query and the internal, SD
     * and USB usage reads. The long recursive scan holds one thread while the other tasks run on
     * the remaining three. Further tasks wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * True while the floating-button menu is expanded. Only fabAdd's listener changes it, through
     * ViewAnimation.rotateFab; the Settings and Search buttons reach that listener with
     * performClick.
     */
    boolean isRotate = false;
    /**
     * Set as a side effect of getSDCardStoragePath, so it only has meaning after that method has
     * run in the current pass.
     */
    private boolean isSDCardFound = false;
    private boolean isUSBFound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView so that the inflated views resolve its
        // attributes. A missing preference gives "default", which falls to the base theme.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String selectedTheme = sharedPreferences.getString("theme_preference", "default");
        applySelectedTheme(selectedTheme);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Attach and detach broadcasts both restart the USB poll. onDestroy undoes this
        // registration.
        registerReceiver(usbBroadcastReceiver, filter);

        // The order matters. Views are bound before listeners and loaders use the fields.
        // loadStorageInfo queues the internal-size task before loadCategoryFileCounts draws its
        // cached bars, but totalStorageSize may still be 0 at that moment, in which case the bars
        // wait for the scan's own update.
        setupWindowInsets();
        initializeViews();
        checkPermission();
        setupListeners();
        loadStorageInfo();
        loadLatest20Files();
        loadCategoryFileCounts();
        // One immediate check picks up drives attached before the activity started, because the
        // receiver only hears attach and detach events that happen later.
        checkForUSBPath();
        // promptUserForRating declares the checked DeadSystemException, so the call must be
        // wrapped; such an exception is rethrown unchecked and ends onCreate.
        try {
            promptUserForRating();
        } catch (DeadSystemException e) {
            throw new RuntimeException(e);
        }

    }
    private void setupWindowInsets() {

        // EdgeToEdge lets content draw behind the status and navigation bars. Padding the root by
        // the system-bar insets keeps the home content clear of both bars, and the listener runs
        // again whenever the insets change, for example on rotation.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            v.setPadding(insets.getInsets(WindowInsetsCompat.Type.systemBars()).left,
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).top,
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).right,
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
            // Returning the insets unconsumed lets child views still receive and use them.
            return insets;
        });
    }

    /**
     * Binds every view field used elsewhere. It must run before setupListeners and every loader,
     * since all of them dereference these fields without null checks.
     */
    private void initializeViews() {
        tvNoOfImages = findViewById(R.id.tvNoOfImages);
        tvSizeOfImages = findViewById(R.id.tvSizeOfImages);
        tvNoOfVideos = findViewById(R.id.tvNoOfVideos);
        tvSizeOfVideos = findViewById(R.id.tvSizeOfVideos);
        tvNoOfApps = findViewById(R.id.tvNoOfApps);
        tvSizeOfApps = findViewById(R.id.tvSizeOfApps);
        tvNoOfDocuments = findViewById(R.id.tvNoOfDocuments);
        tvSizeOfDocuments = findViewById(R.id.tvSizeOfDocuments);
        internalStorage = findViewById(R.id.internalStorage);
        externalStorage = findViewById(R.id.externalStorage);
        usbStorage = findViewById(R.id.usbStorage);
        usbStorage1 = findViewById(R.id.usbStorage1);
        usbStorage2 = findViewById(R.id.usbStorage2);
        usbStorage3 = findViewById(R.id.usbStorage3);
        usbStorage4 = findViewById(R.id.usbStorage4);
        usbStorageProgress = findViewById(R.id.usbStorageProgress);
        usbStorageProgress1 = findViewById(R.id.usbStorageProgress1);
        usbStorageProgress2 = findViewById(R.id.usbStorageProgress2);
        usbStorageProgress3 = findViewById(R.id.usbStorageProgress3);
        usbStorageProgress4 = findViewById(R.id.usbStorageProgress4);
        tvPercentageUSB = findViewById(R.id.tvPercentageUSB);
        tvPercentageUSB1 = findViewById(R.id.tvPercentageUSB1);
        tvPercentageUSB2 = findViewById(R.id.tvPercentageUSB2);
        tvPercentageUSB3 = findViewById(R.id.tvPercentageUSB3);
        tvPercentageUSB4 = findViewById(R.id.tvPercentageUSB4);
        tvUSBStoragePath = findViewById(R.id.tvUSBStoragePath);
        tvUSBStoragePath1 = findViewById(R.id.tvUSBStoragePath1);
        tvUSBStoragePath2 = findViewById(R.id.tvUSBStoragePath2);
        tvUSBStoragePath3 = findViewById(R.id.tvUSBStoragePath3);
        tvUSBStoragePath4 = findViewById(R.id.tvUSBStoragePath4);
        tvUSBStorageUsage = findViewById(R.id.tvUSBStorageUsage);
        tvUSBStorageUsage1 = findViewById(R.id.tvUSBStorageUsage1);
        tvUSBStorageUsage2 = findViewById(R.id.tvUSBStorageUsage2);
        tvUSBStorageUsage3 = findViewById(R.id.tvUSBStorageUsage3);
        tvUSBStorageUsage4 = findViewById(R.id.tvUSBStorageUsage4);
        // The root view is the SwipeRefreshLayout. Pull-to-refresh therefore covers the whole
        // screen, and this is the same view that receives the system-bar padding.
        swipeRefreshLayout = findViewById(R.id.main);
        fabSetting = findViewById(R.id.fabSetting);
        fabSearch = findViewById(R.id.fabSearch);
        fabAdd = findViewById(R.id.fabAdd);
        fabShare = findViewById(R.id.fabShare);
        fabRateUs = findViewById(R.id.fabRateUs);
        tvExternalStorageUsage = findViewById(R.id.tvExternalStorageUsage);
        cpbInternalStorage = findViewById(R.id.cpbInternalStorage);
        tvPercentage = findViewById(R.id.tvPercentage);
        tvInternalStoragePath = findViewById(R.id.tvInternalStoragePath);
        tvInternalStorageUsage = findViewById(R.id.tvInternalStorageUsage);
        tvExternalStoragePath = findViewById(R.id.tvExternalStoragePath);
        tvPercentageSDCard = findViewById(R.id.tvPercentageSDCard);
        sdcardstorageprogress = findViewById(R.id.sdcardstorageprogress);
        imagesLayout = findViewById(R.id.tvImagesLayout);
        videosLayout = findViewById(R.id.tvVideosLayout);
        apksLayout = findViewById(R.id.tvAppsLayout);
        documentsLayout = findViewById(R.id.tvDocumentsLayout);
        tvRecentLayout = findViewById(R.id.tvRecentLayout);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);
        isGridLayout = true;
        // Recent files scroll sideways in a single row, matching the horizontal strip that
        // loadLatest20Files fills.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }
    /**
     * Maps the stored key to a theme style and only takes effect for views inflated afterwards.
     * Keys match exactly and case-sensitively, so "Blue" or an unknown value uses the base theme.
     */
    public void applySelectedTheme(String selectedTheme) {
        switch (selectedTheme) {
            case "blue":
                setTheme(R.style.Theme_XFiles_Blue);
                break;
            case "green":
                setTheme(R.style.Theme_XFiles_Green);
                break;
            case "orange":
                setTheme(R.style.Theme_XFiles_Orange);
                break;
            case "purple":
                setTheme(R.style.Theme_XFiles_Purple);
                break;
            case "deepPurple":
                setTheme(R.style.Theme_XFiles_DeepPurple);
                break;
            case "pink":
                setTheme(R.style.Theme_XFiles_Pink);
                break;
            case "red":
                setTheme(R.style.Theme_XFiles_Red);
                break;
            case "teal":
                setTheme(R.style.Theme_XFiles_Teal);
                break;
            case "amber":
                setTheme(R.style.Theme_XFiles_Amber);
                break;
            case "lime":
                setTheme(R.style.Theme_XFiles_Lime);
                break;
            default:
                setTheme(R.style.Base_Theme_XFiles);
                break;
        }
    }

    /**
     * Wires the home tiles, the floating-button menu, pull-to-refresh, the back-stack visibility
     * switch and the back callback. It needs initializeViews to have run first.
     */
    private void setupListeners() {
        internalStorage.setOnClickListener(v -> openInternalStorageFragment());
        externalStorage.setOnClickListener(v -> openSDCardFragment());
        // Opens the slot's path and then records it as usbRootPath so that handleFragmentBack
        // knows where this USB fragment's top is. If the slot is still null, openUSBFragment only
        // shows a toast, and usbRootPath becomes null anyway.
        usbStorage.setOnClickListener(view -> {openUSBFragment(usbSlotPath);usbRootPath=usbSlotPath;});
        usbStorage1.setOnClickListener(view -> {openUSBFragment(usbSlotPath1);usbRootPath=usbSlotPath1;});
        usbStorage2.setOnClickListener(view -> {openUSBFragment(usbSlotPath2);usbRootPath=usbSlotPath2;});
        usbStorage3.setOnClickListener(view -> {openUSBFragment(usbSlotPath3);usbRootPath=usbSlotPath3;});
        usbStorage4.setOnClickListener(view -> {openUSBFragment(usbSlotPath4);usbRootPath=usbSlotPath4;});
        findViewById(R.id.searchStorage).setOnClickListener(v -> openSearchFragment());
        findViewById(R.id.secureFolder).setOnClickListener(v -> openSecureFolderFragment());

        findViewById(R.id.settingsIcon).setOnClickListener(v -> openSettingsFragment());

        // The popup offers Settings and Search through openSettingsFragment and
        // openSearchFragment, which add untagged back-stack entries.
        findViewById(R.id.fileOpsMenu).setOnClickListener(v -> openFileOpsMenu(v));
        imagesLayout.setOnClickListener(v -> openCategoriesFragment("Images"));
        videosLayout.setOnClickListener(v -> openCategoriesFragment("Videos"));
        // APKs go to AppCategoryFragment while the other categories use FileCategoriesFragment.
        // Both receive the label through the "category" argument.
        apksLayout.setOnClickListener(v -> openAppCategoryFragment("APKs"));
        documentsLayout.setOnClickListener(v -> openCategoriesFragment("Documents"));
        tvRecentLayout.setOnClickListener(v -> openCategoriesFragment("Recent"));
        // Keeps at most one Settings or Search screen opened from the buttons. A visible Settings
        // screen only produces a toast. Otherwise any tagged Search fragment and its named
        // back-stack entry are removed before Settings is pushed under the tag "SettingsFragment".
        fabSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment existingSettingsFragment = fragmentManager.findFragmentByTag("SettingsFragment");
                // isVisible is false for a tagged fragment that sits lower in the back stack, so
                // the button then pushes a fresh Settings screen on top.
                if (existingSettingsFragment != null && existingSettingsFragment.isVisible()) {
                    Toast.makeText(MainActivity.this, "Settings already opened", Toast.LENGTH_SHORT).show();
                } else {
                    Fragment existingSearchFragment = fragmentManager.findFragmentByTag("SearchFragment");
                    // Removing the fragment and popping its named entry inclusively drops that
                    // entry and everything above it, so Search and Settings never stack on each
                    // other through these buttons.
                    if (existingSearchFragment != null) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.remove(existingSearchFragment);
                        transaction.commit();
                        fragmentManager.popBackStack("SearchFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                    // The tag is what findFragmentByTag looks for. Settings opened from
                    // settingsIcon or the popup goes through openFragment without a tag, so these
                    // checks do not see it.
                    fragmentTransaction.replace(R.id.fragment_container, new SettingsFragment(), "SettingsFragment");
                    fragmentTransaction.addToBackStack("SettingsFragment");
                    fragmentTransaction.commit();
                    // Runs fabAdd's listener, which flips isRotate and hides the four small
                    // buttons if they were shown.
                    fabAdd.performClick();
                }
            }
        });
        fabSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment existingSearchFragment = fragmentManager.findFragmentByTag("SearchFragment");
                if (existingSearchFragment != null && existingSearchFragment.isVisible()) {
                    Toast.makeText(MainActivity.this, "Search already opened", Toast.LENGTH_SHORT).show();
                } else {
                    Fragment existingSettingsFragment = fragmentManager.findFragmentByTag("SettingsFragment");
                    if (existingSettingsFragment != null) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.remove(existingSettingsFragment);
                        transaction.commit();
                        fragmentManager.popBackStack("SettingsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                    fragmentTransaction.replace(R.id.fragment_container, new SearchFragment(), "SearchFragment");
                    fragmentTransaction.addToBackStack("SearchFragment");
                    fragmentTransaction.commit();
                    fabAdd.performClick();
                }
            }
        });
        fabShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.ShareApp(MainActivity.this);
            }
        });
        fabRateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.RateApp(MainActivity.this);
            }
        });
        // Toggles the floating-button menu. rotateFab receives the opposite of the current state
        // and returns the state to keep, and the four small buttons are shown or hidden to match.
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isRotate = ViewAnimation.rotateFab(view, !isRotate);
                if (isRotate) {
                    ViewAnimation.showIn(fabSetting);
                    ViewAnimation.showIn(fabSearch);
                    ViewAnimation.showIn(fabShare);
                    ViewAnimation.showIn(fabRateUs);
                } else {
                    ViewAnimation.showOut(fabSetting);
                    ViewAnimation.showOut(fabSearch);
                    ViewAnimation.showOut(fabShare);
                    ViewAnimation.showOut(fabRateUs);
                }
            }
        });
        // Each small button goes through ViewAnimation.init once here, before the first toggle can
        // call showIn or showOut on it.
        ViewAnimation.init(fabSearch);
        ViewAnimation.init(fabSetting);
        ViewAnimation.init(fabShare);
        ViewAnimation.init(fabRateUs);
        // Every attached fragment that implements MyFragmentInterface reloads itself through
        // refreshData. With none attached, for example on the bare home screen, the whole activity
        // is recreated so that onCreate runs every loader again.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            FragmentManager fragmentManager = getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            boolean fragmentRefreshed = false;
            if (!fragments.isEmpty()) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof MyFragmentInterface) {
                        ((MyFragmentInterface) fragment).refreshData();
                        fragmentRefreshed = true;
                    }
                }
            }
            if (!fragmentRefreshed) {
                recreate();
            }
            // The spinner stops right away. Any reload continues inside the fragments or in the
            // recreated activity rather than here.
            swipeRefreshLayout.setRefreshing(false);
        });
        // An empty back stack shows the home layouts and hides the container. Any entry shows only
        // the container. The listener fires on every push and pop, including those made by
        // openFragment and the back handler.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                findViewById(R.id.fragment_container).setVisibility(View.GONE);
                findViewById(R.id.linearLayoutMain).setVisibility(View.VISIBLE);
                findViewById(R.id.bottomLayout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                findViewById(R.id.linearLayoutMain).setVisibility(View.GONE);
                findViewById(R.id.bottomLayout).setVisibility(View.GONE);
            }
        });
        // Registered last, after the back-stack listener, so the back callback relies on the
        // visibility rules already in place.
        setupBackPressedCallback();
    }

    /**
     * Asks the in-app review library for a review flow and, if that request succeeds, launches it
     * over this activity. A failed request, or an exception while setting it up, is only logged.
     * The completion callback of the launched flow is empty, so nothing here depends on the
     * outcome.
     */
    public void promptUserForRating() throws DeadSystemException {
        try {
            ReviewManager reviewManager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    // launchReviewFlow needs the ReviewInfo from this same successful request,
                    // which is why it is called inside the first listener.
                    Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
                    flow.addOnCompleteListener(flowTask -> {
                    });
                } else {
                    Log.e("Review", "Review flow request failed");
                }
            });
        } catch (Exception e) {
            Log.e("Review", "Unexpected error occurred: " + e.getMessage());
        }
    }

    private void openFileOpsMenu(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(this, anchorView);
        popupMenu.getMenuInflater().inflate(R.menu.home_menu, popupMenu.getMenu());
        try {
            // Force the popup to show item icons via its hidden helper
            Field mPopup = PopupMenu.class.getDeclaredField("mPopup");
            // mPopup is a private field of PopupMenu, so setAccessible is needed before reading
            // it. A missing field or method ends in the catch, and the menu is then shown without
            // icons.
            mPopup.setAccessible(true);
            Object menuPopupHelper = mPopup.get(popupMenu);
            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuPopupHelper, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false for ids other than Settings and Search leaves those items unhandled.
        popupMenu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.menu_settings) {
                openSettingsFragment();
                return true;
            } else if (id == R.id.menu_search) {
                openSearchFragment();
                return true;
            } else {
                return false;
            }
        });

        popupMenu.show();
    }
    /**
     * Shows the last saved counts and sizes at once, then rescans shared storage on the executor.
     * Only when a category changed does it save the new values and redraw. The APK size adds the
     * installed-apps total to the size of .apk files found on storage, while the APK count covers
     * only those files.
     */
    private void loadCategoryFileCounts() {
        SharedPreferences sharedPreferences = getSharedPreferences("CategoryCounts", Context.MODE_PRIVATE);
        int savedImageCount = sharedPreferences.getInt("imageCount", 0);
        int savedVideoCount = sharedPreferences.getInt("videoCount", 0);
        int savedApkCount = sharedPreferences.getInt("apkCount", 0);
        int savedDocumentCount = sharedPreferences.getInt("documentCount", 0);
        long savedImageSize = sharedPreferences.getLong("imageSize", 0);
        long savedVideoSize = sharedPreferences.getLong("videoSize", 0);
        long savedApkSize = sharedPreferences.getLong("apkSize", 0);
        long savedDocumentSize = sharedPreferences.getLong("documentSize", 0);
        // Cached values come from the "CategoryCounts" preferences. On a first run every key is
        // missing, so every tile shows "0 Files" and "0.00 MB".
        tvNoOfImages.setText(savedImageCount + " Files");
        tvSizeOfImages.setText(formatSize(savedImageSize));
        tvNoOfVideos.setText(savedVideoCount + " Files");
        tvSizeOfVideos.setText(formatSize(savedVideoSize));
        tvNoOfApps.setText(savedApkCount + " Files");
        tvSizeOfApps.setText(formatSize(savedApkSize));
        tvNoOfDocuments.setText(savedDocumentCount + " Files");
        tvSizeOfDocuments.setText(formatSize(savedDocumentSize));
        // totalStorageSize may still be 0 here because setInternalStorageInfo fills it from
        // another thread. In that case updateProgress logs an error and leaves every bar unchanged
        // until the scan updates them.
        boolean barsDrawn = totalStorageSize > 0;
        updateProgressBars(savedImageSize, savedVideoSize, savedApkSize, savedDocumentSize, totalStorageSize);
        executor.submit(() -> {
            Log.d("loadCategoryFileCounts", "Starting background file scan");

            // One-element arrays let the anonymous listener add to values captured as final. All
            // updates happen on the single executor thread that runs this scan.
            final int[] imageCount = {0};
            final int[] videoCount = {0};
            final int[] apkCount = {0};
            final int[] documentCount = {0};
            final long[] imageSize = {0};
            final long[] videoSize = {0};
            final long[] apkSize = {0};
            final long[] documentSize = {0};
            // The scan covers the whole primary shared storage tree, so its time grows with the
            // number of files. That is why it runs off the UI thread.
            File root = Environment.getExternalStorageDirectory();
            Log.d("loadCategoryFileCounts", "Root directory: " + root.getAbsolutePath());
            scanAllFiles(root, new FileScanListener() {
                @Override
                public void onFileFound(File file) {
                    // Extensions are lowercased before the switch, so "IMG.JPG" counts as an
                    // image. A name with no usable extension yields "" and matches no case.
                    String extension = getFileExtension(file.getName()).toLowerCase();
                    long fileSize = file.length();

                    // Only the listed extensions count, and anything else is ignored. For example,
                    // three .png files of 2 MB each give imageCount 3 and imageSize 6291456, shown
                    // as "6.00 MB".
                    switch (extension) {
                        case "jpg":
                        case "jpeg":
                        case "png":
                        case "gif":
                            imageCount[0]++;
                            imageSize[0] += fileSize;
                            break;
                        case "mp4":
                        case "avi":
                        case "mkv":
                        case "mov":
                            videoCount[0]++;
                            videoSize[0] += fileSize;
                            break;
                        case "apk":
                            apkCount[0]++;
                            apkSize[0] += fileSize;
                            break;
                        case "doc":
                        case "pdf":
                        case "xls":
                        case "docx":
                        case "xlsx":
                            documentCount[0]++;
                            documentSize[0] += fileSize;
                            break;
                    }
                }
            });

            // Get installed apps size
            long installedAppsSize = getInstalledAppsSize();
            Log.d("loadCategoryFileCounts", "Installed apps size: " + installedAppsSize);

            // A category's count and size are written together whenever either one differs, and
            // the UI is redrawn only if at least one category changed.
            boolean isDataChanged = false;
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (imageCount[0] != savedImageCount || imageSize[0] != savedImageSize) {
                isDataChanged = true;
                editor.putInt("imageCount", imageCount[0]);
                editor.putLong("imageSize", imageSize[0]);
            }
            if (videoCount[0] != savedVideoCount || videoSize[0] != savedVideoSize) {
                isDataChanged = true;
                editor.putInt("videoCount", videoCount[0]);
                editor.putLong("videoSize", videoSize[0]);
            }
            // The saved APK size already includes installedAppsSize, so the comparison has to use
            // the same sum. Otherwise every run would look changed.
            if (apkCount[0] != savedApkCount || apkSize[0] + installedAppsSize != savedApkSize) {
                isDataChanged = true;
                editor.putInt("apkCount", apkCount[0]);
                editor.putLong("apkSize", apkSize[0] + installedAppsSize);
            }
            if (documentCount[0] != savedDocumentCount || documentSize[0] != savedDocumentSize) {
                isDataChanged = true;
                editor.putInt("documentCount", documentCount[0]);
                editor.putLong("documentSize", documentSize[0]);
            }
            // apply writes the preferences asynchronously. The UI update is posted separately and
            // uses the scanned values directly rather than reading them back.
            if (isDataChanged) {
                editor.apply();
                // Views may only be touched on the main thread, so the new texts and bar widths
                // are posted there.
                runOnUiThread(() -> {
                    Log.d("loadCategoryFileCounts", "Updating UI with new values");
                    tvNoOfImages.setText(imageCount[0] + " Files");
                    tvSizeOfImages.setText(formatSize(imageSize[0]));
                    tvNoOfVideos.setText(videoCount[0] + " Files");
                    tvSizeOfVideos.setText(formatSize(videoSize[0]));
                    tvNoOfApps.setText(apkCount[0] + " Files");
                    tvSizeOfApps.setText(formatSize(apkSize[0] + installedAppsSize));
                    tvNoOfDocuments.setText(documentCount[0] + " Files");
                    tvSizeOfDocuments.setText(formatSize(documentSize[0]));
                    updateProgressBars(imageSize[0], videoSize[0], apkSize[0] + installedAppsSize, documentSize[0], totalStorageSize);
                });
            } else {
                // No changes, so only bars drawn before the total size was known are drawn again
                Log.d("loadCategoryFileCounts", "No changes detected, not updating UI");
                if (!barsDrawn) {
                    runOnUiThread(() -> updateProgressBars(savedImageSize, savedVideoSize, savedApkSize, savedDocumentSize, totalStorageSize));
                }
            }
        });
    }
    /**
     * Redraws the four category bars as shares of the internal volume's total size. Each call
     * starts a new two-second animation from zero width.
     */
    private void updateProgressBars(long imageSize, long videoSize, long apkSize, long documentSize, long totalSize) {
        Log.d("updateProgressBars", "Updating progress bars");
        updateProgress(findViewById(R.id.videoProgressBar), videoSize, totalSize);
        updateProgress(findViewById(R.id.imageProgressBar), imageSize, totalSize);
        updateProgress(findViewById(R.id.appsProgressBar), apkSize, totalSize);
        updateProgress(findViewById(R.id.documentsProgressBar), documentSize, totalSize);
    }
    /**
     * Animates the bar's width from 0 to the category's percentage of totalSize. Each frame sets
     * the width to that percentage of the parent's current width. For example, 10 GB of a 100 GB
     * volume is 10%, so inside a 500 px parent the bar ends at 50 px.
     */
    private void updateProgress(View progressBar, long size, long totalSize) {
        if (totalSize > 0) {
            int targetColor = ContextCompat.getColor(this, R.color.white);
            // The float division avoids integer truncation. Sizes smaller than the total give
            // values between 0 and 100.
            ValueAnimator animator = ValueAnimator.ofFloat(0, (float) size / totalSize * 100);
            animator.setDuration(2000);

            animator.addUpdateListener(animation -> {
                float widthProgress = (float) animation.getAnimatedValue();

                // Once the animated width reaches 8% of the parent, the icon matching this bar is
                // tinted with the white color resource. Below that, the icon keeps its existing
                // tint.
                if (widthProgress >= 8) {
                    if (progressBar.getId() == R.id.imageProgressBar) {
                        ((ImageView) findViewById(R.id.imageIcon)).setImageTintList(ColorStateList.valueOf(targetColor));
                    } else if (progressBar.getId() == R.id.videoProgressBar) {
                        ((ImageView) findViewById(R.id.iconVideos)).setImageTintList(ColorStateList.valueOf(targetColor));
                    } else if (progressBar.getId() == R.id.appsProgressBar) {
                        ((ImageView) findViewById(R.id.apkIcon)).setImageTintList(ColorStateList.valueOf(targetColor));
                    } else if (progressBar.getId() == R.id.documentsProgressBar) {
                        ((ImageView) findViewById(R.id.iconDocuments)).setImageTintList(ColorStateList.valueOf(targetColor));
                    }
                }
                // The parent's width is read on every frame. If layout has not happened yet it is
                // 0, and the bar stays at zero width for those frames.
                int parentWidth = ((View) progressBar.getParent()).getWidth();
                ViewGroup.LayoutParams params = progressBar.getLayoutParams();
                params.width = (int) ((widthProgress / 100) * parentWidth);
                progressBar.requestLayout();
            });
            animator.start();
        } else {
            Log.e("updateProgress", "Total storage size is zero");
        }
    }
    /**
     * Adds up, for every installed application the package manager returns, the length of its
     * sourceDir file plus the size of its data directory. An app that throws is logged and
     * skipped, and the loop moves on to the next one.
     */
    private long getInstalledAppsSize() {
        long totalSize = 0;
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        for (ApplicationInfo appInfo : apps) {
            try {
                // sourceDir is the application's base package file. A file that cannot be read
                // reports a length of 0 and adds nothing.
                File file = new File(appInfo.sourceDir);
                totalSize += file.length();

                // Try to get the app's data directory size
                totalSize += getAppDataSize(appInfo.packageName);
            } catch (SecurityException e) {
                Log.e("getInstalledAppsSize", "SecurityException for app: " + appInfo.packageName, e);
            } catch (Exception e) {
                Log.e("getInstalledAppsSize", "Error getting size for app: " + appInfo.packageName, e);
            }
        }
        Log.d("getInstalledAppsSize", "Total installed apps size: " + totalSize);
        return totalSize;
    }

    /**
     * Callback used by scanAllFiles for each non-hidden regular file. It is called on the scanning
     * thread, in directory-walk order.
     */
    private interface FileScanListener {
        void onFileFound(File file);
    }

    /**
     * Depth-first walk that calls the listener for each regular file under directory. Hidden
     * entries are skipped along with their whole subtree. A failure on one entry is logged and the
     * walk continues with its siblings. Recursion depth equals the depth of the directory tree.
     */
    private void scanAllFiles(File directory, FileScanListener listener) {
        if (directory == null || !directory.isDirectory()) {
            Log.e("scanAllFiles", "Invalid directory: " + directory);
            return;
        }

        File[] files;
        try {
            // listFiles returns null for a directory that cannot be listed. That case reaches the
            // else branch below and is only logged.
            files = directory.listFiles();
        } catch (SecurityException e) {
            Log.e("scanAllFiles", "SecurityException when accessing: " + directory.getAbsolutePath(), e);
            return;
        } catch (Exception e) {
            Log.e("scanAllFiles", "Exception when accessing: " + directory.getAbsolutePath(), e);
            return;
        }

        if (files != null) {
            for (File file : files) {
                try {
                    // isHidden is checked before isDirectory, so a hidden folder's contents are
                    // never visited.
                    if (file.isHidden()) {
                        continue; // Skip hidden files and directories
                    }

                    // Directories go through the same checks recursively, and the listener is
                    // never called for a directory itself.
                    if (file.isDirectory()) {
                        scanAllFiles(file, listener); // Recursively scan subdirectories
                    } else {
                        listener.onFileFound(file); // Process files immediately
                    }
                } catch (SecurityException e) {
                    Log.e("scanAllFiles", "SecurityException when accessing file: " + file.getAbsolutePath(), e);
                } catch (Exception e) {
                    Log.e("scanAllFiles", "Exception when accessing file: " + file.getAbsolutePath(), e);
                }
            }
        } else {
            Log.e("scanAllFiles", "No files in directory: " + directory.getAbsolutePath());
        }
    }


    /**
     * Size of the app's folder under the system data directory, or 0 when that folder does not
     * exist or cannot be read.
     */
    private long getAppDataSize(String packageName) {
        long size = 0;
        try {
            // getDataDirectory is the system data root, so this is its "data/<package>" child.
            File dataDir = new File(Environment.getDataDirectory(), "data/" + packageName);
            if (dataDir.exists()) {
                size = getFolderSize(dataDir);
            }
        } catch (SecurityException e) {
            Log.e("getAppDataSize", "SecurityException when accessing data for package: " + packageName, e);
        }
        return size;
    }
    /**
     * Recursively adds up the lengths of regular files beneath folder. A folder that cannot be
     * listed yields null from listFiles and counts as 0.
     */
    private long getFolderSize(File folder) {
        long size = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                } else if (file.isDirectory()) {
                    size += getFolderSize(file);
                }
            }
        }
        return size;
    }

    /**
     * Returns the text after the last dot, or "" when no such text exists. "photo.JPG" gives
     * "JPG"; ".nomedia" gives "" because the dot is at index 0; "file." and "readme" also give "".
     */
    private String getFileExtension(String fileName) {
        int lastIndexOf = fileName.lastIndexOf('.');
        return (lastIndexOf > 0 && lastIndexOf < fileName.length() - 1) ?
                fileName.substring(lastIndexOf + 1) : "";
    }

    /**
     * Fills the internal and SD storage rows. getSDCardStoragePath must run first, because it sets
     * isSDCardFound and saves the card root to "sd_card_path" before the flag is tested.
     */
    private void loadStorageInfo() {
        String sdCardStoragePath = getSDCardStoragePath(this);
        if(isSDCardFound){
            externalStorage.setVisibility(View.VISIBLE);
            tvExternalStoragePath.setText(sdCardStoragePath);
        }
        tvInternalStoragePath.setText(getInternalStoragePath());
        tvInternalStorageUsage.setText(getStorageUsage(getInternalStoragePath()));
        // Without a card the path is the text "No SD card found", which is not an existing file.
        // getStorageUsage therefore returns its "Invalid path" message, and updateStorageUI takes
        // its else branch.
        tvExternalStorageUsage.setText(getStorageUsage(sdCardStoragePath));
        setInternalStorageInfo(getInternalStoragePath(),getStorageUsage(getInternalStoragePath()));
        updateStorageUI(sdCardStoragePath);
        setStorageProgress(getInternalStoragePath(), cpbInternalStorage, tvPercentage);
    }
    /**
     * Reads the SD card's used percentage on the executor and posts it to the SD ring and label. A
     * missing path or a StatFs failure writes a message into the percentage label and sets the
     * ring to 0.
     */
    private void updateStorageUI(String sdCardStoragePath) {
        executor.submit(() -> {
            if (sdCardStoragePath != null && new File(sdCardStoragePath).exists()) {
                try {
                    StatFs stat = new StatFs(sdCardStoragePath);
                    // Block counts are multiplied as long values so that large volumes do not
                    // overflow int arithmetic.
                    long totalBytes = stat.getBlockCount() * (long) stat.getBlockSize();
                    long availableBytes = stat.getAvailableBlocks() * (long) stat.getBlockSize();
                    long usedBytes = totalBytes - availableBytes;
                    // The percentage is truncated, not rounded. For 64 GB in total with 16.1 GB
                    // free, 74.8% shows as "74%".
                    int usedPercentage = (int) ((usedBytes / (double) totalBytes) * 100);
                    runOnUiThread(() -> {
                        tvPercentageSDCard.setText(String.format("%d%%", usedPercentage));
                        sdcardstorageprogress.setProgress(usedPercentage);
                    });
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        tvPercentageSDCard.setText("Error retrieving storage usage");
                        sdcardstorageprogress.setProgress(0);
                    });
                }
            } else {
                runOnUiThread(() -> {
                    tvPercentageSDCard.setText("Invalid path or no SD card found");
                    sdcardstorageprogress.setProgress(0);
                });
            }
        });
    }

    /**
     * Builds a "used / total" string for the volume holding path, for example "48.00 GB / 64.00
     * GB". A null or non-existent path, or an IllegalArgumentException from StatFs, returns a
     * message instead.
     */
    private String getStorageUsage(String path) {
        if (path != null && new File(path).exists()) {
            try {
                StatFs stat = new StatFs(path);
                long totalBytes = stat.getBlockCount() * (long) stat.getBlockSize();
                long availableBytes = stat.getAvailableBlocks() * (long) stat.getBlockSize();
                long usedBytes = totalBytes - availableBytes;
                return String.format("%s / %s", formatSize(usedBytes), formatSize(totalBytes));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return "Error retrieving storage usage";
            }
        } else {
            return "Invalid path or no SD card found";
        }
    }
    // Set storage progress for CircularProgressBar
    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void setStorageProgress(String internalPath, CircularProgressBar storageProgress, TextView percentageTextView) {
        // Runs synchronously on the UI thread, without checking whether the path exists. It sets
        // the internal ring and its label from the same used-over-total ratio that
        // setInternalStorageInfo later computes again in the background.
        StatFs stat = new StatFs(internalPath);
        long totalBytes = stat.getBlockCount() * (long) stat.getBlockSize();
        long availableBytes = stat.getAvailableBlocks() * (long) stat.getBlockSize();
        long usedBytes = totalBytes - availableBytes;
        float usedPercentage = ((float) usedBytes / totalBytes) * 100;
        storageProgress.setProgress(usedPercentage);
        // %.0f rounds, so 74.6% shows as "75%", while the SD and USB labels truncate.
        percentageTextView.setText(String.format("%.0f%%", usedPercentage));

    }
    /**
     * Uses binary units and switches to GB at 1024³ bytes. For example, 524288000 bytes gives
     * "500.00 MB" and 1610612736 bytes gives "1.50 GB". Formatting follows the default locale, so
     * the decimal separator can differ.
     */
    private String formatSize(long sizeInBytes) {
        double sizeInMB = sizeInBytes / (1024.0 * 1024.0);
        double sizeInGB = sizeInBytes / (1024.0 * 1024.0 * 1024.0);
        return (sizeInGB >= 1) ? String.format("%.2f GB", sizeInGB) : String.format("%.2f MB", sizeInMB);
    }

    /**
     * Queries MediaStore on the executor for the twenty most recently added images and videos. It
     * builds entities from name, path, added time and size, counts how many were added since the
     * last saved open time, then hands the list to the adapter on the UI thread and saves the
     * current time.
     */
    private void loadLatest20Files() {
        Log.d(TAG, "loadLatest20Files: Loading the latest 20 files");
        executor.submit(() -> {
            List<FileMetadataEntity> updatedFileItemList = new ArrayList<>();int newFilesCount = 0;
            // On a first run the stored time is 0, so every loaded file counts as new.
            long lastOpenTimestamp = getLastOpenedTimestamp();

            Uri uri = MediaStore.Files.getContentUri("external");
            String[] projection = {
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DATE_ADDED,
                    MediaStore.Files.FileColumns.SIZE
            };

            Log.d(TAG, "loadLatest20Files: Querying MediaStore");

            // Query for both image and video files
            Cursor cursor = getContentResolver().query(uri, projection, MediaStore.Files.FileColumns.MEDIA_TYPE + "=1 OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=3", null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");

            // A null cursor skips the loop, so the adapter still receives an empty list and the
            // open time is still saved.
            if (cursor != null) {
                Log.d(TAG, "loadLatest20Files: Cursor is not null, processing files");

                // Get column indices once
                int nameIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                int dataIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                int dateAddedIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
                int sizeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);

                // Check if any index is invalid
                if (nameIndex == -1 || dataIndex == -1 || dateAddedIndex == -1 || sizeIndex == -1) {
                    // Returning here skips the UI post entirely, so neither the adapter nor the
                    // saved open time changes on this run.
                    Log.e(TAG, "loadLatest20Files: One or more column indices are invalid.");
                    cursor.close();
                    return; // Exit the background thread
                }

                // The query is sorted by DATE_ADDED descending, so stopping after twenty rows
                // keeps the newest twenty. Fewer rows simply end the loop early.
                for (int i = 0; i < 20 && cursor.moveToNext(); i++) {
                    // DATE_ADDED is in seconds while the saved open time comes from
                    // System.currentTimeMillis, so it is converted to milliseconds before
                    // comparing. For example, 100 becomes 100000.
                    long modificationDate = cursor.getLong(dateAddedIndex) * 1000L;
                    String fileName = cursor.getString(nameIndex);
                    String filePath = cursor.getString(dataIndex);
                    long size = cursor.getLong(sizeIndex);

                    Log.d(TAG, "File: " + fileName + ", Path: " + filePath + ", DateAdded: " + modificationDate + ", Size: " + size);

                    FileMetadataEntity fileItem = new FileMetadataEntity();
                    fileItem.setFileName(fileName);
                    fileItem.setPath(filePath);
                    fileItem.setModificationDate(modificationDate);
                    fileItem.setSize(size);
                    updatedFileItemList.add(fileItem);
                    // Only the newest twenty rows are looked at, so the snackbar reports at most
                    // 20 even if more files were added.
                    if (modificationDate > lastOpenTimestamp) {
                        newFilesCount++;
                    }
                }
                cursor.close();
            } else {
                Log.d(TAG, "loadLatest20Files: Cursor is null");
            }

            int finalNewFilesCount = newFilesCount;
            // The first call creates and attaches the adapter. Later calls, for example after a
            // swipe refresh recreation, replace its data instead.
            runOnUiThread(() -> {
                if (filesAdapter != null) {
                    filesAdapter.updateFiles(updatedFileItemList);
                    filesAdapter.notifyDataSetChanged();
                    Log.d(TAG, "loadLatest20Files: Files updated in adapter");
                } else {
                    Log.d(TAG, "loadLatest20Files: Adapter is null, setting up adapter");
                    filesAdapter = new FileMetadataAdapterMainActivity(this, updatedFileItemList);
                    recyclerView.setAdapter(filesAdapter);
                    filesAdapter.notifyDataSetChanged();
                    Log.d(TAG, "loadLatest20Files: Adapter set and data refreshed");
                }

                if (finalNewFilesCount > 0) {
                    Snackbar.make(recyclerView, finalNewFilesCount + " new files found", Snackbar.LENGTH_SHORT).show();
                }

                // The time is saved after the count is shown, so the next load only counts files
                // added after this one.
                saveLastOpenedTimestamp();
            });

            Log.d(TAG, "loadLatest20Files: Files loaded count: " + updatedFileItemList.size());
        });
    }

    /**
     * Saves the current time in milliseconds as "last_open_timestamp" in "app_prefs".
     * loadLatest20Files compares added times against this value.
     */
    private void saveLastOpenedTimestamp() {
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_open_timestamp", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Reads the time written by saveLastOpenedTimestamp, or 0 if nothing has been saved yet.
     */
    private long getLastOpenedTimestamp() {
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        return prefs.getLong("last_open_timestamp", 0);
    }
    private static final int REQUEST_CODE_PERMISSION = 100;

    /**
     * On Android 11 and later, shared-storage access depends on all-files access, which can only
     * be granted from a system settings screen. Older versions request runtime read and write
     * permissions with code 100.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                requestAllFilesPermission();
            }
        } else {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, REQUEST_CODE_PERMISSION);
            }
        }
    }
    private void requestAllFilesPermission() {
        try {
            // The package URI opens this app's own all-files-access toggle. The result comes back
            // to onActivityResult with REQUEST_CODE_PERMISSION.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
            startActivityForResult(intent, REQUEST_CODE_PERMISSION);
        } catch (Exception e) {
            // If no activity handles the per-app screen, the general all-files-access list opens
            // instead.
            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_PERMISSION);
        }
    }

    private String getSavedCurrentDirectory(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return preferences.getString("sd_card_path", Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * The callback is always enabled, so it intercepts every back press. The three browsing
     * fragments first climb their own directory tree; other fragments are popped; on the bare home
     * screen the activity finishes.
     */
    private void setupBackPressedCallback() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

                // findFragmentById returns the fragment currently shown in the container, so the
                // type checks route back presses to the browser that is on screen.
                if (fragment instanceof InternalStorageFragment) {
                    handleFragmentBack((InternalStorageFragment) fragment);
                } else if (fragment instanceof SDCardFragment) {
                    handleFragmentBack((SDCardFragment) fragment);
                } else if (fragment instanceof UsbFragment) {
                    handleFragmentBack((UsbFragment) fragment);
                } else if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                } else {
                    finish();
                }
            }
        });
    }
    /**
     * The first branch pops the fragment when it is showing the storage root and a back-stack
     * entry exists. Otherwise, if canGoBack says it can, the fragment moves to the parent
     * directory. If neither applies, the activity finishes.
     */
    private void handleFragmentBack(InternalStorageFragment fragment) {
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The root is the primary shared storage directory, the same path
        // openInternalStorageFragment saves before opening.
        if (fragment.getCurrentDirectory().equals(rootPath) && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (fragment.canGoBack()) {
            fragment.goBackToParentDirectory();
        } else {
            finish();
        }
    }

    private void handleFragmentBack(SDCardFragment fragment) {
        // The card root is computed again on each back press. That call also rewrites
        // "sd_card_path" and isSDCardFound.
        String rootPath = getSDCardStoragePath(this);
        if (fragment.getCurrentDirectory().equals(rootPath) && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (fragment.canGoBack()) {
            fragment.goBackToParentDirectory();
        } else {
            finish();
        }
    }

    private void handleFragmentBack(UsbFragment fragment) {
        // usbRootPath is the path of the tile that was tapped last. equals with a null argument is
        // false, so the check then falls to canGoBack.
        if (fragment.getCurrentDirectory().equals(usbRootPath) && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (fragment.canGoBack()) {
            fragment.goBackToParentDirectory();
        } else {
            finish();
        }
    }

    /**
     * Reads the volume holding path on the executor, stores its total bytes in totalStorageSize
     * for the category bars, and sets the internal ring to the used percentage. Any exception is
     * logged and the ring keeps its current value. The usage argument is not read.
     */
    private void setInternalStorageInfo(String path, String usage) {
        executor.submit(() -> {
            try {
                File storageFile = new File(path);
                StatFs stat = new StatFs(storageFile.getPath());

                long blockSize = stat.getBlockSizeLong();
                long totalBlocks = stat.getBlockCountLong();
                long availableBlocks = stat.getAvailableBlocksLong();

                long totalStorageSizeBytes = totalBlocks * blockSize;
                // This background write is what updateProgress later reads on the UI thread as the
                // denominator for every category bar.
                totalStorageSize = totalStorageSizeBytes;

                // Both values are in GB as floats, and only their ratio is used. For example, 128
                // GB in total with 32 GB available gives 75.
                float totalStorage = (float) totalStorageSizeBytes / (1024 * 1024 * 1024);
                float usedStorage = (float) (totalStorageSizeBytes - (availableBlocks * blockSize)) / (1024 * 1024 * 1024);

                if (totalStorage > 0) {
                    float progress = (usedStorage / totalStorage) * 100;
                    runOnUiThread(() -> cpbInternalStorage.setProgress(progress));
                } else {
                    Log.e("StorageInfo", "Total storage is zero or less.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("StorageInfo", "Error while setting storage info: " + e.getMessage());
            }
        });
    }

    // Helper methods for retrieving storage paths
    private String getInternalStoragePath() {
        // The primary shared storage root. It is also the default for "sd_card_path" and the root
        // used by the internal browser's back handling.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Treats the second app-specific external files directory as the SD card and climbs to its
     * volume root. As side effects it sets isSDCardFound and saves the root to "sd_card_path".
     * Without a second entry it clears the flag and returns a message string instead of a path.
     */
    private String getSDCardStoragePath(Context context) {
        File[] externalStorageDirs = context.getExternalFilesDirs(null);
        if (externalStorageDirs.length > 1 && externalStorageDirs[1] != null) {
            // The app's files directory sits at <volume>/Android/data/<package>/files, so four
            // getParentFile calls go from files to package, to data, to Android, and then to the
            // volume root.
            String sdCardPath = externalStorageDirs[1].getParentFile()
                    .getParentFile()
                    .getParentFile()
                    .getParentFile()
                    .getAbsolutePath();
            isSDCardFound = true;
            saveSDCardPathToPreferences(context, sdCardPath);
            return sdCardPath;
        } else {
            isSDCardFound = false;
            return "No SD card found";
        }
    }

    /**
     * The USB, internal and SD save methods all write the same "sd_card_path" key in
     * "MyPreferences", so it holds whichever root was saved last. The USB variant also stores null
     * when given null.
     */
    private void saveUSBPathToPreferences(Context context, String usbPath) {
        SharedPreferences preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("sd_card_path", usbPath);
        editor.apply();
    }
    private void saveInternalStoragePath(Context context) {
        String internalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        SharedPreferences preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("sd_card_path", internalStoragePath);
        editor.apply();
    }
    private void saveSDCardPathToPreferences(Context context, String sdCardPath) {
        SharedPreferences preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("sd_card_path", sdCardPath);
        editor.apply();
    }

    /**
     * Replaces the container's fragment and adds an unnamed back-stack entry. That entry triggers
     * the back-stack listener, which hides the home layouts. Only enter and exit animations are
     * set, so popping runs no custom animation.
     */
    private void openFragment(Fragment fragment, int enterAnimation, int exitAnimation) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(enterAnimation, exitAnimation);
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * The internal root is saved to "sd_card_path" before the browser opens, replacing any SD or
     * USB root written earlier.
     */
    private void openInternalStorageFragment() {
        saveInternalStoragePath(this);
        openFragment(new InternalStorageFragment(), R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openSDCardFragment() {
        SDCardFragment sdCardFragment = new SDCardFragment();
        Bundle bundle = new Bundle();
        // Without a card, this argument is the text "No SD card found" rather than a path.
        bundle.putString("storage_path", getSDCardStoragePath(this));
        sdCardFragment.setArguments(bundle);
        openFragment(sdCardFragment, R.anim.slide_in_right, R.anim.slide_out_left);
    }
    private void openSearchFragment() {
        openFragment(new SearchFragment(), R.anim.slide_in_right, R.anim.slide_out_left);
    }
    private void openSettingsFragment() {
        openFragment(new SettingsFragment(), R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Same transaction shape as openFragment, carrying the category label ("Images", "Videos",
     * "Documents" or "Recent") as the "category" argument.
     */
    private void openCategoriesFragment(String category) {
        Bundle bundle = new Bundle();
        bundle.putString("category", category);

        FileCategoriesFragment fragment = new FileCategoriesFragment();
        fragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left
        );
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
    /**
     * Used only for the APKs tile. It passes the label to AppCategoryFragment in the same argument
     * key.
     */
    private void openAppCategoryFragment(String category) {
        Bundle bundle = new Bundle();
        bundle.putString("category", category);

        AppCategoryFragment fragment = new AppCategoryFragment();
        fragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left
        );
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
    public void openSecureFolderFragment() {
        openFragment(new SecureFolderFragment(), R.anim.slide_in_right, R.anim.slide_out_left);
    }
    /**
     * Fills USB slot 0 from a background StatFs read of the given path: path text, "used / total"
     * text, truncated percentage and ring. Error branches only touch the percentage label and the
     * ring, so the path and usage texts keep their previous values.
     */
    private void updateUSBStorageUI(String usbStoragePath) {
        executor.submit(() -> {
            if (usbStoragePath != null && new File(usbStoragePath).exists()) {
                try {
                    StatFs stat = new StatFs(usbStoragePath);
                    // Block counts are multiplied as long values, so volumes larger than 2 GB do
                    // not overflow.
                    long totalBytes = stat.getBlockCount() * (long) stat.getBlockSize();
                    long availableBytes = stat.getAvailableBlocks() * (long) stat.getBlockSize();
                    long usedBytes = totalBytes - availableBytes;
                    int usedPercentage = (int) ((usedBytes / (double) totalBytes) * 100);
                    runOnUiThread(() -> {
                        tvUSBStoragePath.setText(usbStoragePath);
                        tvUSBStorageUsage.setText(String.format("%s / %s", formatSize(usedBytes), formatSize(totalBytes)));
                        tvPercentageUSB.setText(String.format("%d%%", usedPercentage));
                        usbStorageProgress.setProgress(usedPercentage);
                    });
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        tvPercentageUSB.setText("Error retrieving storage usage");
                        usbStorageProgress.setProgress(0);
                    });
                }
            } else {
                runOnUiThread(() -> {
                    tvPercentageUSB.setText("Invalid path or no USB found");
                    usbStorageProgress.setProgress(0);
                });
            }
        });
    }
    /**
     * Same calculation as updateUSBStorageUI, written to the views of slot 1.
     */
    private void updateUSBStorageUI1(String usbStoragePath) {
        executor.submit(() -> {
            if (usbStoragePath != null && new File(usbStoragePath).exists()) {
                try {
                    StatFs stat = new StatFs(usbStoragePath);
                    long totalBytes = stat.getBlockCount() * (long) stat.getBlockSize();
                    long availableBytes = stat.getAvailableBlocks() * (long) stat.getBlockSize();
                    long usedBytes = totalBytes - availableBytes;
                    int usedPercentage = (int) ((usedBytes / (double) totalBytes) * 100);
                    runOnUiThread(() -> {
                        tvUSBStoragePath1.setText(usbStoragePath);
                        tvUSBStorageUsage1.setText(String.format("%s / %s", formatSize(usedBytes), formatSize(totalBytes)));
                        tvPercentageUSB1.setText(String.format("%d%%", usedPercentage));
                        usbStorageProgress1.setProgress(usedPercentage);
                    });
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        tvPercentageUSB1.setText("Error retrieving storage usage");
                        usbStorageProgress1.setProgress(0);
                    });
                }
            } else {
                runOnUiThread(() -> {
                    tvPercentageUSB1.setText("Invalid path or no USB found");
                    usbStorageProgress1.setProgress(0);
                });
            }
        });
    }
    /**
     * Same calculation as updateUSBStorageUI, written to the views of slot 2.
     */
    private void updateUSBStorageUI2(String usbStoragePath) {
        executor.submit(() -> {
            if (usbStoragePath != null && new File(usbStoragePath).exists()) {
                try {
                    StatFs stat = new StatFs(usbStoragePath);
                    long totalBytes = stat.getBlockCount() * (long) stat.getBlockSize();
                    long availableBytes = stat.getAvailableBlocks() * (long) stat.getBlockSize();
                    long usedBytes = totalBytes - availableBytes;
                    int usedPercentage = (int) ((usedBytes / (double) totalBytes) * 100);
                    runOnUiThread(() -> {
                        tvUSBStoragePath2.setText(usbStoragePath);
                        tvUSBStorageUsage2.setText(String.format("%s / %s", formatSize(usedBytes), formatSize(totalBytes)));
                        tvPercentageUSB2.setText(String.format("%d%%", usedPercentage));
                        usbStorageProgress2.setProgress(usedPercentage);
                    });
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        tvPercentageUSB2.setText("Error retrieving storage usage");
                        usbStorageProgress2.setProgress(0);
                    });
                }
            } else {
                runOnUiThread(() -> {
                    tvPercentageUSB2.setText("Invalid path or no USB found");
                    usbStorageProgress2.setProgress(0);
                });
            }
        });
    }
    /**
     * Same calculation as updateUSBStorageUI, written to the views of slot 3.
     */
    private void updateUSBStorageUI3(String usbStoragePath) {
        executor.submit(() -> {
            if (usbStoragePath != null && new File(usbStoragePath).exists()) {
                try {
                    StatFs stat = new StatFs(usbStoragePath);
                    long totalBytes = stat.getBlockCount() * (long) stat.getBlockSize();
                    long availableBytes = stat.getAvailableBlocks() * (long) stat.getBlockSize();
                    long usedBytes = totalBytes - availableBytes;
                    int usedPercentage = (int) ((usedBytes / (double) totalBytes) * 100);
                    runOnUiThread(() -> {
                        tvUSBStoragePath3.setText(usbStoragePath);
                        tvUSBStorageUsage3.setText(String.format("%s / %s", formatSize(usedBytes), formatSize(totalBytes)));
                        tvPercentageUSB3.setText(String.format("%d%%", usedPercentage));
                        usbStorageProgress3.setProgress(usedPercentage);
                    });
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        tvPercentageUSB3.setText("Error retrieving storage usage");
                        usbStorageProgress3.setProgress(0);
                    });
                }
            } else {
                runOnUiThread(() -> {
                    tvPercentageUSB3.setText("Invalid path or no USB found");
                    usbStorageProgress3.setProgress(0);
                });
            }
        });
    }
    /**
     * Same calculation as updateUSBStorageUI, written to the views of slot 4.
     */
    private void updateUSBStorageUI4(String usbStoragePath) {
        executor.submit(() -> {
            if (usbStoragePath != null && new File(usbStoragePath).exists()) {
                try {
                    StatFs stat = new StatFs(usbStoragePath);
                    long totalBytes = stat.getBlockCount() * (long) stat.getBlockSize();
                    long availableBytes = stat.getAvailableBlocks() * (long) stat.getBlockSize();
                    long usedBytes = totalBytes - availableBytes;
                    int usedPercentage = (int) ((usedBytes / (double) totalBytes) * 100);
                    runOnUiThread(() -> {
                        tvUSBStoragePath4.setText(usbStoragePath);
                        tvUSBStorageUsage4.setText(String.format("%s / %s", formatSize(usedBytes), formatSize(totalBytes)));
                        tvPercentageUSB4.setText(String.format("%d%%", usedPercentage));
                        usbStorageProgress4.setProgress(usedPercentage);
                    });
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        tvPercentageUSB4.setText("Error retrieving storage usage");
                        usbStorageProgress4.setProgress(0);
                    });
                }
            } else {
                runOnUiThread(() -> {
                    tvPercentageUSB4.setText("Invalid path or no USB found");
                    usbStorageProgress4.setProgress(0);
                });
            }
        });
    }

    /**
     * Polls checkForUSBPath on checkHandler, starting at once and repeating every CHECK_INTERVAL
     * until RUN_DURATION has passed. A volume that becomes mounted or unmounted within that window
     * is therefore reflected in the tiles.
     */
    private void startCheckingForUSBPath() {
        // Cancelling pending posts first means a second broadcast restarts the window instead of
        // running two polls side by side.
        checkHandler.removeCallbacksAndMessages(null);
        final long startTime = System.currentTimeMillis();
        final long endTime = startTime + RUN_DURATION;

        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                checkForUSBPath();

                // Continue checking if within the 15-second window
                if (System.currentTimeMillis() < endTime) {
                    checkHandler.postDelayed(this, CHECK_INTERVAL);
                }
            }
        };
        // The runnable reposts itself only while the current time is before endTime. The last
        // check runs at or just after the fifteen-second mark.
        checkHandler.post(checkRunnable);
    }
    /**
     * Rebuilds the USB slot list from scratch on the main thread and then shows, fills or hides
     * the five USB tiles. A volume is only collected while at least one USB device reports a
     * manufacturer name. Usage figures for each slot are read asynchronously by the per-slot
     * update methods.
     */
    private void checkForUSBPath() {
        usbPaths.clear();
        usbPathsSet.clear();
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();

        // With no attached USB device this loop does nothing, so the list stays empty and every
        // USB tile is hidden.
        for (UsbDevice device : deviceList.values()) {
            String manufacturerName = device.getManufacturerName();
            for (StorageVolume volume : storageVolumes) {
                // Only removable volumes in the mounted state are considered. The same volume is
                // added once for each attached device, and the set collapses the duplicates.
                if (volume.isRemovable() && volume.getState().equals(Environment.MEDIA_MOUNTED)) {
                    String usbPath = getVolumePath(volume);
                    // Before Android 11 getVolumePath returns null, so nothing is collected on
                    // those versions.
                    if (manufacturerName != null && usbPath != null) {
                        Log.d(TAG, "USB Path found: " + usbPath);
                        usbPathsSet.add(usbPath);
                    }
                }
            }
        }

         // The list is rebuilt from the set after the loops, so its order follows the set's
         // iteration order.
         usbPaths = new ArrayList<>(usbPathsSet);

        // With no paths, every tile is hidden, but the usbSlotPath fields keep their old
        // values.
        if (usbPaths.isEmpty()) {
            Log.d(TAG, "No USB path found.");
            usbStorage.setVisibility(View.GONE);
            usbStorage1.setVisibility(View.GONE);
            usbStorage2.setVisibility(View.GONE);
            usbStorage3.setVisibility(View.GONE);
            usbStorage4.setVisibility(View.GONE);
        } else {
            LinearLayout[] usbLayouts = {
                    usbStorage, usbStorage1, usbStorage2, usbStorage3, usbStorage4
            };

            // Update UI elements for each USB device up to the limit
            for (int i = 0; i < usbPaths.size() && i < 5; i++) {
                String path = usbPaths.get(i);
                switch (i) {
                    case 0:
                        usbSlotPath = path;
                        updateUSBStorageUI(path);
                        usbStorage.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        usbSlotPath1 = path;
                        updateUSBStorageUI1(path);
                        usbStorage1.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        usbSlotPath2 = path;
                        updateUSBStorageUI2(path);
                        usbStorage2.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        usbSlotPath3 = path;
                        updateUSBStorageUI3(path);
                        usbStorage3.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        usbSlotPath4 = path;
                        updateUSBStorageUI4(path);
                        usbStorage4.setVisibility(View.VISIBLE);
                        break;
                }
                // Repeats the visibility set from the switch for the same slot. Paths beyond the
                // fifth are ignored by the loop condition.
                usbLayouts[i].setVisibility(View.VISIBLE);
            }

            // Hide remaining USB layouts if fewer than 5 devices are connected
            for (int i = usbPaths.size(); i < 5; i++) {
                // Hides the slots above the number of paths found. For example, two paths leave
                // slots 2, 3 and 4 hidden. With five or more paths this loop does nothing.
                usbLayouts[i].setVisibility(View.GONE);
            }
        }

    }
    /**
     * Returns the mount directory of the volume on Android 11 and later, and null on older
     * versions. Callers pass only mounted volumes here.
     */
    private String getVolumePath(StorageVolume volume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return volume.getDirectory().getAbsolutePath();
        }
        return null;
    }

    private void promptUserToSelectUSB() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Select USB Device");
        final String[] usbPathArray = usbPaths.toArray(new String[0]);
        builder.setItems(usbPathArray, (dialog, which) -> {
            String selectedUSBPath = usbPathArray[which];
            openUSBFragment(selectedUSBPath);
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Saves the path to "sd_card_path" even when it is null, then either opens UsbFragment with
     * the path as "storage_path" or shows a toast if there is no path.
     */
    private void openUSBFragment(String usbPath) {
        saveUSBPathToPreferences(this, usbPath);
        if (usbPath != null) {
            UsbFragment usbFragment = new UsbFragment();
            Bundle bundle = new Bundle();
            bundle.putString("storage_path", usbPath);
            usbFragment.setArguments(bundle);
            openFragment(usbFragment, R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            Toast.makeText(this, "No USB storage detected.", Toast.LENGTH_SHORT).show();
        }
    }
    private String getVolumePath(StorageVolume volume, Context context) {
        try {
            Method getPath = StorageVolume.class.getDeclaredMethod("getPath");
            return (String) getPath.invoke(volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static final String TAG = "ContentValues";
    /**
     * Reacts to any USB device attach or detach with a toast and a fresh fifteen-second poll. The
     * poll re-reads the mounted volumes rather than using the device carried in the intent.
     */
    private BroadcastReceiver usbBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                        Toast.makeText(context, "USB Connected", Toast.LENGTH_SHORT).show();
                        startCheckingForUSBPath(); // Start checking for available USB paths
                        break;
                    case UsbManager.ACTION_USB_DEVICE_DETACHED:
                        Toast.makeText(context, "USB Disconnected", Toast.LENGTH_SHORT).show();
                        startCheckingForUSBPath(); // Also start checking when disconnected
                        break;
                }
            }
        }
    };

    /**
     * Only logs the outcome for code 1001. The storage request in checkPermission uses code 100,
     * so its result gets no handling here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, which happens when the request is cancelled, counts as
        // denied.
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("Permission", "Notification permission granted");
            } else {
                Log.d("Permission", "Notification permission denied");
            }
        }
    }

    /**
     * Recreates the activity when the night-mode bits report day or night, so the theme and its
     * resources are applied again. The undefined value does nothing.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Masking keeps only the night bits. For example, uiMode 0x21 & 0x30 gives 0x20, which is
        // UI_MODE_NIGHT_YES.
        int currentNightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                onDayMode();
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                onNightMode();
                break;
        }
    }

    private void onDayMode() {
        recreate();
    }

    private void onNightMode() {
        recreate();
    }
    @Override
    public void onDirectoryChanged(String newDirectory) {

    }
    @Override
    public void onSelectionChanged(int selectionCount) {

    }

    /**
     * Unregisters the USB receiver registered in onCreate, so broadcasts no longer reach a
     * destroyed activity, cancels a pending USB poll and ends the worker threads.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(usbBroadcastReceiver);
        checkHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
    }

    /**
     * After the all-files-access settings screen returns, the grant is checked with
     * isExternalStorageManager rather than resultCode. A toast appears only if access is still
     * missing on Android 11 and later.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    Toast.makeText(this, "Permission denied. Cannot access all files.", Toast.LENGTH_SHORT).show();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * After a recreation with fragments restored on the back stack, the back-stack listener has
     * not fired. So the container is shown again here and the home layouts are hidden.
     */
    @Override
    public void onResume() {
        super.onResume();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // With an empty back stack nothing changes here, and the layouts keep whatever visibility
        // they last had.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                findViewById(R.id.linearLayoutMain).setVisibility(View.GONE);
                findViewById(R.id.bottomLayout).setVisibility(View.GONE);
            }
        }

    }


    /**
     * Contract for fragments that can reload their own content. Pull-to-refresh calls refreshData
     * on every attached fragment implementing it, and recreates the activity when none does.
     */
    public interface MyFragmentInterface {
        void refreshData();
    }
    private double bytesToGB(long bytes) {
        return bytes / (1024d * 1024d * 1024d);
    }
}
