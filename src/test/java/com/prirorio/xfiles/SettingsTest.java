/*
 * Checks that each choice made on the settings screen changes how the file browser behaves. start
 * points storage at a temporary folder holding three visible files and one hidden one, then opens
 * MainActivity. browse opens internal storage and waits for its rows, set taps a setting and, for
 * a list setting, its entry in the dialog that follows, and back returns through the back
 * dispatcher. Rows are read only from laid-out children, and the h1000dp qualifier gives a
 * 1000dp-high screen so every file and setting gets a row.
 */
package com.prirorio.xfiles;

import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.xfiles.fragments.SettingsFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SettingsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Device.useStorage(temp.getRoot());
        // Sizes 10, 3000, 300 and 1 give each file a distinct place when sorted by size:
        // descending is b.bin, c.doc, a.txt, .hidden.
        Device.file(temp.getRoot(), "a.txt", 10);
        Device.file(temp.getRoot(), "b.bin", 3000);
        Device.file(temp.getRoot(), "c.doc", 300);
        Device.file(temp.getRoot(), ".hidden", 1);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.run(1000);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Returns the first laid-out row whose textId view shows text; if none does, the
     * AssertionError lists every text seen, in row order.
     */
    private static View row(RecyclerView list, int textId, String text) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
            if (texts.get(i).equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError(text + " is not in " + texts);
    }

    /** Taps the setting with this title on the settings screen and, for a list, the entry. */
    private void set(String title, String entry) throws Exception {
        row(((PreferenceFragmentCompat) shown()).getListView(), android.R.id.title, title).performClick();
        Device.run(300);
        // A null entry is for a switch setting, which the tap alone toggles, so there is no dialog
        // to answer.
        if (entry == null) return;
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if (entry.equals(choices.getItemAtPosition(i).toString())) {
                // Every entry whose label equals entry is clicked, through the list's own
                // item-click path, so the setting receives it as a choice.
                choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
            }
        }
        Device.run(300);
    }

    private RecyclerView browse() throws Exception {
        activity.findViewById(R.id.internalStorage).performClick();
        Device.run(500);
        RecyclerView list = shown().getView().findViewById(R.id.recyclerView);
        // The listing comes from a worker thread.
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            Thread.sleep(50);
            Device.run(100);
        }
        Device.run(500);
        return list;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    private void back() throws Exception {
        activity.getOnBackPressedDispatcher().onBackPressed();
        Device.run(500);
    }

    @Test
    public void eachSettingReachesItsReader() throws Exception {
        // By default the list is in name order and ".hidden" is left out.
        assertEquals(List.of("a.txt", "b.bin", "c.doc"), names(browse()));
        back();

        activity.findViewById(R.id.settingsIcon).performClick();
        Device.run(500);
        assertTrue(shown() instanceof SettingsFragment);
        set("Theme", "Blue");
        set("List animation", "Fade in");
        set("Grid columns", "4 columns");
        set("Sort by", "Size");
        set("Sort order", "Descending");
        set("Show hidden files", null);
        back();

        RecyclerView list = browse();
        // Size descending puts 3000 before 300 before 10 before 1, and ".hidden" now shows.
        assertEquals(List.of("b.bin", "c.doc", "a.txt", ".hidden"), names(list));
        assertTrue(list.getLayoutAnimation().getAnimation() instanceof AlphaAnimation);
        shown().getView().findViewById(R.id.gridListView).performClick();
        Device.run(500);
        // The grid has as many columns as the "Grid columns" setting chose.
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // The theme is checked on a freshly built MainActivity, which resolves colorPrimary from
        // the theme chosen earlier.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        TypedValue primary = new TypedValue();
        next.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(ContextCompat.getColor(next, R.color.bluePrimary), primary.data);
    }

    @Test
    public void popupMenuAndNoAnimation() throws Exception {
        activity.findViewById(R.id.settingsIcon).performClick();
        Device.run(500);
        set("List animation", "No animation");
        set("Use popup menu", null);
        back();

        RecyclerView list = browse();
        // With "No animation" the list has no layout animation at all.
        assertNull(list.getLayoutAnimation());
        row(list, R.id.file_name, "b.bin").performLongClick();
        Device.run(300);
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu());
        // A long click shows a popup menu, and no view with id action_lock exists in the activity.
        assertNull(activity.findViewById(R.id.action_lock));
    }
}
