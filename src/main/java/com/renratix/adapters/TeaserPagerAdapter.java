/*
 * Supplies the three teaser pages of a pager, each a new TeaserFragment told its page number
 * through its arguments.
 */
package com.renratix.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renratix.fragments.TeaserFragment;

public class TeaserPagerAdapter extends FragmentPagerAdapter {
    
    public static final int PAGE_COUNT = 3;

    public TeaserPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = new TeaserFragment();

        // Pages are numbered from 1
        Bundle bundle = new Bundle();
        // Position 0 becomes page 1, and position 2, the last of PAGE_COUNT 3, becomes page 3.
        bundle.putInt("page", position + 1);

        fragment.setArguments(bundle);
        return fragment;
    }

}
