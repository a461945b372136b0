/*
 * Shows one gallery photo full screen from an argument bundle, with an optional title and credit
 * line. onCreateView reads the nested bundle and first loads the image resized with width argument
 * 500. Once that load ends, whether it succeeded or failed, it fills in the title and credit and
 * then requests the variant resized with width argument 2000. showTitle and showCopyright read the
 * photoBundle field, so they only work after onCreateView has stored it. Tapping the image calls
 * exitScreen on the host, which must be a GalleryActivity or the cast fails.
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
import com.renratix.activities.GalleryActivity;
import com.renratix.data.AsyncRestClient;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.ImageHelper;
import com.renratix.helpers.Navigation;
import com.renratix.helpers.UrlHelper;
import com.renratix.interfaces.AfterAction;

public class PhotoFragment extends Fragment {

    /**
     * Key of the nested bundle inside the fragment arguments; that nested bundle holds the six
     * BUNDLE_KEY_ entries below.
     */
    public static final String ARGUMENT_KEY_BUNDLE = "bundle";
    public static final String BACKGROUND_COLOR = "#000000";
    public static final String BUNDLE_KEY_TITLE = "title";
    public static final String BUNDLE_KEY_URL = "url";
    public static final String BUNDLE_KEY_COPYRIGHT_ICO = "copyrightIco";
    public static final String BUNDLE_KEY_COPYRIGHT_ACRONYM = "copyrightAcronym";
    public static final String BUNDLE_KEY_COPYRIGHT_SOURCE = "copyrightSource";
    public static final String BUNDLE_KEY_COPYRIGHT_URL = "copyrightUrl";

    private GalleryActivity galleryActivity;
    private ImageView image;
    private TextView title;
    private TextView icoView;
    private TextView copyright;
    private Bundle photoBundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Inflate layout
        View root = inflater.inflate(R.layout.fragment_photo, container, false);
        image = root.findViewById(R.id.photo_container);
        title = root.findViewById(R.id.photo_title);
        icoView = root.findViewById(R.id.photo_copyright_ico);
        copyright = root.findViewById(R.id.photo_copyright);
        galleryActivity = (GalleryActivity) getActivity();

        // Try to get the arguments and format data
        photoBundle = getArguments().getBundle(ARGUMENT_KEY_BUNDLE);
        // Exactly six entries are required, one per BUNDLE_KEY_ constant. A bundle with a missing
        // or extra key is refused: the image is never loaded, and the title and credit views keep
        // their layout state.
        if (photoBundle == null || photoBundle.size() != 6) {
            ErrorHelper.warning("Couldn't create a photoFragment with this bundle.");
        } else {
            String url = photoBundle.getString(BUNDLE_KEY_URL);
            String expectedRealWidth = "2000";
            // The full-size address comes from the width-2000 variant; a null result from buildUrl
            // means nothing is loaded.
            String finalUrl = AsyncRestClient.buildUrl(UrlHelper.resizeImageUrl(url, expectedRealWidth));

            if (finalUrl == null) {
                ErrorHelper.warning("Couldn't load photoFragment with url " + url);
            } else {
                // To visually fasten the loading, we show a small screen, we put a background color and then we change it
                String mediumRealWidth = "500";
                // The small variant is derived from the already built full URL, so both loads
                // refer to the same image.
                final String minFinalUrl = UrlHelper.resizeImageUrl(finalUrl, mediumRealWidth);
                // Both callbacks do the same work, so the text appears and the full image is
                // requested into the same view whatever happened to the small one.
                ImageHelper.displayWithColorOnFail(minFinalUrl, image, BACKGROUND_COLOR, new AfterAction() {
                    @Override
                    public void succeeded() {
                        showTitle();
                        showCopyright();
                        ImageHelper.display(finalUrl, image);
                    }

                    @Override
                    public void failed() {
                        showTitle();
                        showCopyright();
                        ImageHelper.display(finalUrl, image);
                    }
                });
            }
        }

        // Configure the thing to do when click on the image
        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This listener is set even when the bundle was refused, so a tap always leaves
                // the screen.
                galleryActivity.exitScreen();
            }
        });

        return root;
    }

    private void showTitle() {
        String txtTitle = photoBundle.getString(BUNDLE_KEY_TITLE);
        // A null or empty title uses GONE, so the view takes no space.
        if (txtTitle == null || txtTitle.isEmpty()) {
            title.setText("");
            title.setVisibility(View.GONE);
        } else {
            title.setText(txtTitle);
            title.setVisibility(View.VISIBLE);
        }
    }

    private void showCopyright() {
        // Handle the ico text.
        String txtIco = photoBundle.getString(BUNDLE_KEY_COPYRIGHT_ICO);
        if (txtIco == null || txtIco.isEmpty()) {
            icoView.setVisibility(View.GONE);
        } else {
            icoView.setText(txtIco);
            icoView.setVisibility(View.VISIBLE);
        }

        // Handle the author text.
        String txtAcronym = photoBundle.getString(BUNDLE_KEY_COPYRIGHT_ACRONYM);
        String txtSource = photoBundle.getString(BUNDLE_KEY_COPYRIGHT_SOURCE);
        final String txtUrl = photoBundle.getString(BUNDLE_KEY_COPYRIGHT_URL);
        // The credit is the acronym, a space, then the source, and the space is added only when
        // both are present. For example, "AB" and "Site" give "AB Site", while a null acronym with
        // "Site" gives "Site". With neither, the view is hidden.
        if (txtAcronym == null) {
            txtAcronym = "";
        }
        if (txtSource != null && !txtSource.isEmpty()) {
            if (!txtAcronym.isEmpty()) {
                txtAcronym += " ";
            }
            txtAcronym += txtSource;
        }

        if (txtAcronym.isEmpty()) {
            copyright.setVisibility(View.GONE);
        } else {
            copyright.setVisibility(View.VISIBLE);
            copyright.setText(txtAcronym);
            // The credit opens an external link only when a non-empty URL is present; otherwise no
            // click listener is attached.
            if (txtUrl != null && !txtUrl.isEmpty()) {
                copyright.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Navigation.goToExternalLink(txtUrl, galleryActivity);
                    }
                });
            }
        }
    }
}
