/*
 * Holds a fixed list of fragments and serves them to a pager by position: the page count is the
 * list size and each page is the fragment at that index.
 */
package com.zenrivo.easysquare.usecases.onboarding;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the onboarding pager: the intro pages followed by the landing page.
 */
public class OnBoardingAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments;

    public OnBoardingAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments) {
        // With this behavior only the page on screen is resumed; the other pages created by the
        // pager stop at the started state.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions below getCount(), so every index stays inside the
        // list.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
