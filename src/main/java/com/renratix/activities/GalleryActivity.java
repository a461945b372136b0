/*
 * Shows photos full screen in a swipeable pager. onCreate first checks that the user is connected
 * and the app version is supported, then builds a GalleryAdapter from the intent's photo bundle
 * and opens the pager on the requested page. If the bundle is missing or empty, the activity
 * closes instead. exitScreen leaves through Navigation.goBack.
 */
package com.renratix.activities;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.renratix.R;
import com.renratix.adapters.GalleryAdapter;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Navigation;

/**
 * Image wrapping full screen activity.
 *
 */
public class GalleryActivity extends CommonActivity {

//    **********************************************************************************************
//    CONSTANTS
//    **********************************************************************************************

    public final static String EXTRA_BUNDLE = "photoBundle";
    /**
     * Zero-based index of the page to show first; if the extra is absent, the pager starts at 0.
     */
    public final static String EXTRA_POSITION = "photoPosition";

//    **********************************************************************************************
//    PRIVATE FIELDS
//    **********************************************************************************************

    private GalleryAdapter galleryAdapter;
    private ViewPager viewPager;

//    **********************************************************************************************
//    ACTIVITY LIFECYCLE
//    **********************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each check returns at once when it redirects, so the layout and pager are never set up
        // in that case.
        if (redirectNotConnected()) { return; }
        if (redirectDeprecatedAppVersion()) { return; }

        // The UI of this activity is very simple and the same between the portrait and landscape mode.
        setContentView(R.layout.activity_gallery);

        viewPager = (ViewPager) findViewById(R.id.gallery_pager);
        Bundle args = getIntent().getBundleExtra(EXTRA_BUNDLE);

        // A null or empty bundle would leave the pager with no pages, so the activity finishes
        // instead.
        if (args != null && args.size() != 0) {
            galleryAdapter = new GalleryAdapter(getSupportFragmentManager(), args);
            viewPager.setAdapter(galleryAdapter);
            int currentPage = getIntent().getIntExtra(EXTRA_POSITION, 0);
            // For example, an EXTRA_POSITION of 2 opens the pager on its third photo.
            viewPager.setCurrentItem(currentPage);
        } else {
            ErrorHelper.warning("");
            finish();
        }
    }

//    **********************************************************************************************
//    PUBLIC METHODS
//    **********************************************************************************************

    public void exitScreen() {
        Navigation.goBack(this);
    }
}
