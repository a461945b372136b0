/*
 * Supplies the read-only views and spans that ViewBuilder asks for when rendering tagged content
 * for display. Image tags in a mosaic open GalleryActivity at their own position, links and
 * mentions become clickable spans, and videos become a WebView for youtube and vimeo or a
 * DMWebVideoView for dailymotion. createImageView attaches the click listener that
 * createGalleryForMosaicView stored on each ImageTag, so an image opens the gallery only if that
 * method ran first for its tag.
 */
package com.renratix.helpers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.dailymotion.websdk.DMWebVideoView;
import com.renratix.activities.CommonActivity;
import com.renratix.activities.GalleryActivity;
import com.renratix.helpers.span.LinkSpan;
import com.renratix.helpers.span.MentionSpan;
import com.renratix.helpers.span.ParagraphSpan;
import com.renratix.models.tag.ImageTag;
import com.renratix.models.tag.LinkTag;
import com.renratix.models.tag.MentionTag;
import com.renratix.models.tag.ParagraphTag;
import com.renratix.models.tag.ProportionTag;
import com.renratix.models.tag.VideoTag;
import com.renratix.view.EditableImageView;
import com.renratix.view.RobotoRegularView;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ReadableViewBuilder extends ViewBuilder {
    public ReadableViewBuilder(final CommonActivity commonActivity, String defaultImageLicence) {
        super(commonActivity, defaultImageLicence);
    }

    @Override
    protected void createGalleryForMosaicView(final List<ProportionTag> proportionTags) {
        // Keys are "0", "1", … taken from the bundle size at insertion; null and non-image tags
        // are skipped, so the keys have no gaps.
        Bundle galleryBundle = new Bundle();

        // Prepare properties for gallery
        for (ProportionTag tag : proportionTags) {
            if (tag == null || !(tag instanceof ImageTag)) {
                continue;
            }

            Bundle currentImageBundle = new Bundle();
            ImageTag imageTagTag = (ImageTag)tag;

            currentImageBundle.putString("url", imageTagTag.getUrl());
            currentImageBundle.putString("title", imageTagTag.getTitle());
            currentImageBundle.putString("copyrightSource", imageTagTag.getSource(commonActivity));

            String license = imageTagTag.getLicense();
            currentImageBundle.putString("copyrightIco", License.getIcon(license, commonActivity));
            currentImageBundle.putString("copyrightUrl", License.getUrl(license));
            currentImageBundle.putString("copyrightAcronym", License.getAcronym(license));

            galleryBundle.putBundle(String.valueOf(galleryBundle.size()), currentImageBundle);
        }

        // The second pass uses the same filter as the first, so each image's position equals its
        // bundle key: for [image, video, image] the images get positions 0 and 1.
        if (galleryBundle.size() > 0) {
            int i = 0;

            for (ProportionTag tag : proportionTags) {
                if (tag == null || !(tag instanceof ImageTag)) {
                    continue;
                }

                ImageTag imageTag = (ImageTag)tag;

                final int position = i;
                imageTag.setClickListenerToAttach(new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View v) {
                                                          Intent intent = new Intent(commonActivity, GalleryActivity.class);
                                                          // Every listener shares one gallery bundle holding
                                                          // all images, so the gallery can page through them
                                                          // starting at the tapped one.
                                                          intent.putExtra("photoBundle", galleryBundle);
                                                          intent.putExtra("photoPosition", position);

                                                          Navigation.goTo(intent, Navigation.AnimatedTransition.NONE, commonActivity);
                                                      }
                                                  }
                );

                i++;
            }
        }
    }

    @Override
    protected TextView instantiateTextView() {
        TextView textView = new RobotoRegularView(commonActivity);

        // LinkMovementMethod routes taps on the text to its clickable spans; without it, link and
        // mention spans would not react.
        textView.setClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        return textView;
    }

    @Override
    protected EditableImageView createImageView(final ImageTag imageTag) {
        EditableImageView imageView = new EditableImageView(commonActivity);

        imageView.setTag(imageTag);
        imageView.autoShowTitleMark();

        // Images flagged for high quality ask for the larger size parameter; others ask for the
        // smaller one.
        String quality = imageTag.isToLoadInHighQuality() ? "2000" : "500";
        imageView.setImage(UrlHelper.resizeImageUrl(imageTag.getUrl(), quality), imageTag.getColor());
        imageView.setOnClickListener(imageTag.getClickListenerToAttach());
        return imageView;
    }

    @Override
    protected void configureVideoTagCallBack(VideoTag videoTag) {
        videoTag.usePreviewRatio(false);
    }

    @Override
    protected void checkPropertiesForImageTag(Attributes attributes) throws SAXException {
        // In reading mode an image tag needs only a "url" attribute.
        checkProperties("image", new String[]{"url"}, attributes);
    }

    @Override
    public void applyLinkSpan(Spannable stringBuilder, LinkTag linkTag, int start, int end) {
        // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of the range out of the
        // link.
        stringBuilder.setSpan(new LinkSpan(linkTag, commonActivity, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void applyMentionSpan(Spannable stringBuilder, MentionTag mentionTag, int start, int end) {
        stringBuilder.setSpan(new MentionSpan(mentionTag, commonActivity, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    protected View createVideoView(final VideoTag videoTag) {
        View view;

        switch (videoTag.getSource()) {
            case "youtube":
            case "vimeo":
                String videoUrl = videoTag.getUrl();
                // Only http and https URLs are loaded; a null URL or any other scheme produces a
                // warning and no view.
                String videoUrlScheme = videoUrl == null ? null : Uri.parse(videoUrl).getScheme();
                if (!"https".equalsIgnoreCase(videoUrlScheme) && !"http".equalsIgnoreCase(videoUrlScheme)) {
                    ErrorHelper.warning("Invalid url value (" + videoUrl + ") found in VideoTag.");
                    return null;
                }

                WebView webView = new WebView(commonActivity);
                // Embedded players need JavaScript, while file access is turned off for this
                // WebView.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                webView.getSettings().setAllowFileAccess(false);

                webView.loadUrl(videoUrl);

                webView.setWebChromeClient(new WebChromeClient());
                view = webView;
                break;

            case "dailymotion":
                DMWebVideoView videoView = new DMWebVideoView(commonActivity);
                videoView.setVideoId(videoTag.getSourceId());

                commonActivity.registerDMWebVideoView(videoView);
                view = videoView;
                break;

            // An unknown source, like a rejected URL above, returns null, so callers must handle
            // having no view for a video.
            default:
                ErrorHelper.warning("Invalid source value (" + videoTag.getSource() + ") found in VideoTag.");
                return null;
        }

        // The VideoTag is kept on the view so it can be recovered from the view later.
        view.setTag(videoTag);

        return view;
    }

    @Override
    void buildParagraphSpan(ParagraphTag tag, SpannableStringBuilder builtString) {
        // The span covers the whole built string, and INCLUSIVE_INCLUSIVE extends it over text
        // later added at either end.
        builtString.setSpan(new ParagraphSpan(tag), 0, builtString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }

    /**
     * Reading mode needs no extra step after parsing ends or after a text group, so both hooks are
     * empty.
     */
    @Override
    void afterParsingEnd() {

    }

    @Override
    void afterEndOfTextGroup() {

    }
}
