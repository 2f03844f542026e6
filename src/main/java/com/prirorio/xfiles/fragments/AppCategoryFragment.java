/*
 * Builds a three-tab screen: a ViewPager2 whose FragmentStateAdapter creates the APK,
 * installed-app and system-app pages on demand, and a TabLayout that TabLayoutMediator keeps in
 * step with the pager, labelling each tab from TITLES.
 */
package com.prirorio.xfiles.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.prirorio.xfiles.R;

/**
 * The APKs tile's screen: APK files on storage, installed apps and system apps, one tab each.
 */
public class AppCategoryFragment extends Fragment {
    /**
     * The order here must match the switch in createFragment, and the array's length sets both the
     * page count and the tab count.
     */
    private static final String[] TITLES = {"APK files", "Installed apps", "System apps"};

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories, container, false);
        ViewPager2 viewPager = view.findViewById(R.id.viewPager);
        // Passing the fragment ties the pages to this fragment's child fragment manager and
        // lifecycle.
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0:
                        return new ApkFragment();
                    case 1:
                        return new InstalledAppsFragment();
                    // Every position past 1 lands here, so with three titles only position 2
                    // reaches it.
                    default:
                        return new SystemAppsFragment();
                }
            }

            @Override
            public int getItemCount() {
                return TITLES.length;
            }
        });
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        // attach() must run after the pager has its adapter, because the mediator reads the
        // adapter's item count to build the tabs.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(TITLES[position])).attach();
        return view;
    }
}
