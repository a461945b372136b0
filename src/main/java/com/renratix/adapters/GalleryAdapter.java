/*
 * Pages through photos, creating a PhotoFragment for each page on demand. The bundle holds one
 * nested bundle per photo, keyed by its position as a string ("0", "1", ...), and the page count
 * is the number of entries in it.
 */
package com.renratix.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.renratix.fragments.PhotoFragment;

public class GalleryAdapter extends FragmentStatePagerAdapter {

    private Bundle photoBundles;

    public GalleryAdapter(FragmentManager fm, Bundle bundle) {
        super(fm);
        photoBundles = bundle;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new PhotoFragment();
        Bundle b = new Bundle();
        // Each fragment receives its photo's bundle under the "bundle" argument key.
        b.putBundle("bundle",photoBundles.getBundle(String.valueOf(position)));
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public int getCount() {
        return photoBundles.size();
    }
}
