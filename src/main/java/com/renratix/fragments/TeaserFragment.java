/*
 * Builds one page of a three-page teaser from the page number in its arguments. The page's parity
 * picks the layout, then the page number picks the background, title and text resources, using a
 * larger background on tablets. The page number and the fixed total of 3 go into the counter
 * views.
 */
package com.renratix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renratix.R;
import com.renratix.helpers.Device;

public class TeaserFragment extends Fragment {

    public static final String ARG_PAGE = "page";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Inflate layout and get arguments
        int page = getArguments().getInt(ARG_PAGE);
        // These stay 0 for any page other than 1, 2 or 3, because the default branch sets nothing.
        int background = 0;
        int title = 0;
        int content = 0;

        // Choose the right template and fill it with appropriate attributes
        View root;
        // For example, page 2 inflates the even layout, while pages 1 and 3 inflate the odd one.
        if (page % 2 == 0) {
            root = inflater.inflate(R.layout.fragment_teaser_even, container, false);
        } else {
            root = inflater.inflate(R.layout.fragment_teaser_odd, container, false);
        }

        switch (page) {
            case 1:
                // Each case picks the large background on tablets and the normal one otherwise;
                // the title and content strings are the same on every device.
                if (Device.isTablet(getContext())) {
                    background = R.drawable.background_teaser_1_large;
                } else {
                    background = R.drawable.background_teaser_1;
                }
                title = R.string.teaser_title_1;
                content = R.string.teaser_content_1;
                break;
            case 2:
                if (Device.isTablet(getContext())) {
                    background = R.drawable.background_teaser_2_large;
                } else {
                    background = R.drawable.background_teaser_2;
                }
                title = R.string.teaser_title_2;
                content = R.string.teaser_content_2;
                break;
            case 3:
                if (Device.isTablet(getContext())) {
                    background = R.drawable.background_teaser_3_large;
                } else {
                    background = R.drawable.background_teaser_3;
                }
                title = R.string.teaser_title_3;
                content = R.string.teaser_content_3;
                break;
            default:
                break;
        }

        // Affect attributes
        ImageView backgroundImage = root.findViewById(R.id.teaser_background);
        backgroundImage.setImageResource(background);
        TextView titleText = root.findViewById(R.id.teaser_title);
        titleText.setText(getString(title));
        TextView contentText = root.findViewById(R.id.teaser_content);
        contentText.setText(getString(content));
        TextView pageNumber = root.findViewById(R.id.teaser_page_number);
        pageNumber.setText(String.valueOf(page));
        TextView pageCount = root.findViewById(R.id.teaser_page_count);
        // The total is fixed at 3, matching the three cases of the switch, so adding a page means
        // changing both.
        pageCount.setText(String.valueOf(3));

        return root;
    }
}
