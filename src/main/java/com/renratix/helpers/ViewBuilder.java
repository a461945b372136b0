package com.renratix.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.adapters.ReaderAdapter;
import com.renratix.helpers.span.BoldSpan;
import com.renratix.helpers.span.HeaderSpan;
import com.renratix.helpers.span.ItalicSpan;
import com.renratix.helpers.span.MarginBulletSpan;
import com.renratix.helpers.span.NumberedBulletSpan;
import com.renratix.helpers.span.UnderlineSpan;
import com.renratix.models.Pair;
import com.renratix.models.tag.EmbedLinkTag;
import com.renratix.models.tag.EmbedRenraTixTag;
import com.renratix.models.tag.EmbedTag;
import com.renratix.models.tag.EmbedTwitterTag;
import com.renratix.models.tag.FigureTag;
import com.renratix.models.tag.HeaderTag;
import com.renratix.models.tag.ImageTag;
import com.renratix.models.tag.LinkTag;
import com.renratix.models.tag.MentionTag;
import com.renratix.models.tag.ParagraphTag;
import com.renratix.models.tag.ProportionTag;
import com.renratix.models.tag.QuoteTag;
import com.renratix.models.tag.Tag;
import com.renratix.models.tag.VideoTag;
import com.renratix.view.EditableImageView;
import com.renratix.view.EmbedLinkView;
import com.renratix.view.EmbedRenraTixView;
import com.renratix.view.EmbedTwitterView;
import com.renratix.view.QuoteView;
import com.renratix.view.SeparatorView;
import com.renratix.view.TextEditorView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Contains all the conversion and building of all the views in different formats for all
 * activities that extend the RenraTix Activity.
 * Thanks to this abstract class the views created are all similar with the same types of params,
 * margins, callbacks registered and spans applied to each TextView.
 */
public abstract class ViewBuilder extends DefaultHandler {

    /** Contains the common activity */
    protected CommonActivity commonActivity;

    /** Contains the restored views with their groups (pairs) */
    Stack<Object> viewStack;

    /** Contains the text to build a the next view */
    private Stack<Object> textStack;

    /** The pixel text size generated from text size in density */
    private int pixelTextSize;

    /** The default image license */
    private String defaultImageLicence;

    /** Indicate how margins will be generated  */
    public enum MarginMode {

        /** Won't set any margins to embeds views */
        NONE,

        /** Generate margins for trip */
        TRIP,

        /** Generate small bottom margins  */
        COMMENT,
    }

    /**
     * ViewBuilder constructor used by all sub classes.
     * @param commonActivity the common activity
     * @param defaultImageLicence the default pre-define license
     */
    ViewBuilder(CommonActivity commonActivity, String defaultImageLicence) {
        this.commonActivity = commonActivity;
        this.defaultImageLicence = defaultImageLicence;
        // The int cast truncates the dimension to whole pixels.
        this.pixelTextSize = (int) commonActivity.getResources().getDimension(R.dimen.editor_text_size);
        // Called here so the first parse works without an explicit call; later parses must call
        // init again, or views from the previous document stay on the stacks and are returned
        // again.
        init();
    }

    /**
     * Reset stacks and data used by the parser. Has to be call before each parsing operation.
     */
    public void init() {
        this.viewStack = new Stack<>();
        this.textStack = new Stack<>();
    }

    /**
     * A implementation of a DefaultHandler method. Create a SpannableStringBuilder (and doesn't apply
     * Span styles to it) with the string found. */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

        // SAX may deliver one run of text in several calls. Each chunk becomes its own builder,
        // and the end handlers join adjacent builders back in document order.
        String stringResult = new String(ch, start, length);
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(stringResult);
        textStack.push(spanBuilder);
    }

    /**
     * A implementation of a DefaultHandler method. Parse and analyse all the xml tags used to describe
     * a trip, throw an exception in case of invalid xml content, so any trip with a invalid
     * xml will not work, ensuring the validation from an editor to viewer. Push onto the
     * stacks the content (either Tag, View or Pair).
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

        // Inline and text-group tags go onto textStack. Block content (embeds, quotes, images,
        // videos, figures, separators) goes onto viewStack. Each end handler only reads the stack
        // its opening tag pushed to.
        switch (qName) {
            case "xml":
            case "main":
            case "button":
                // Nothing to do.
                break;

            case "embed":
                checkProperties(qName, new String[]{"url", "source"}, attributes);

                // url and source were checked non-null above, so the switch on the source cannot
                // hit a null string.
                String embedUrl = attributes.getValue("url");
                String embedSource = attributes.getValue("source");
                EmbedTag embedTag;

                // Check what kind of Embed source it is.
                switch (embedSource) {

                    case "twitter":
                        checkProperties(qName, new String[]{"html"}, attributes);
                        String html = attributes.getValue("html");
                        embedTag = new EmbedTwitterTag(embedUrl, html);
                        break;

                    case "link":
                        checkProperties(qName, new String[]{"link-image-url", "link-description",
                                "link-title"}, attributes);

                        String linkImage = attributes.getValue("link-image-url");
                        String linkDesc = attributes.getValue("link-description");
                        String linkTitle = attributes.getValue("link-title");
                        embedTag = new EmbedLinkTag(embedUrl, linkImage, linkDesc, linkTitle);
                        break;

                    case "renratix":
                        checkProperties(qName, new String[]{"html"}, attributes);
                        String renratixHtml = attributes.getValue("html");
                        embedTag = new EmbedRenraTixTag(embedUrl, renratixHtml);
                        break;

                    default:
                        // An unknown source aborts the whole parse, so every source accepted here
                        // also needs a case in endOfEmbed.
                        throw new SAXException("Invalid source value found in tag " + qName);
                }

                // The EmbedTag waits on viewStack until endOfEmbed pops it and replaces it with
                // the matching view.
                viewStack.push(embedTag);
                break;

            case "quote":
                // about is not required and may be null.
                QuoteTag quoteTag = new QuoteTag(attributes.getValue("about"));
                viewStack.push(quoteTag);
                break;

            case "mention":
                checkProperties(qName, new String[]{"login", "user", "full-name"}, attributes);
                // parseInt throws NumberFormatException, not SAXException, when user is not a
                // decimal integer.
                MentionTag mentionTag = new MentionTag(attributes.getValue("login"),
                        Integer.parseInt(attributes.getValue("user")), attributes.getValue("full-name"));
                textStack.push(mentionTag);
                break;

            case "image":
                checkProperties(qName, new String[]{"width", "height"}, attributes);
                checkPropertiesForImageTag(attributes);
                ImageTag imageTag = new ImageTag(attributes.getValue("width"),
                        attributes.getValue("height"),
                        attributes.getValue("url"),
                        attributes.getValue("xyz"),
                        attributes.getValue("xyz-width"),
                        attributes.getValue("xyz-height"),
                        attributes.getValue("xyz-version"),
                        attributes.getValue("color"),
                        attributes.getValue("license"),
                        attributes.getValue("source"),
                        attributes.getValue("draft-file-path"),
                        attributes.getValue("draft-upload-ended"),
                        attributes.getValue("title"));

                // A null default licence skips the call, so the tag keeps whatever it was built
                // with.
                if (this.defaultImageLicence != null)
                    imageTag.setUserDefaultLicense(this.defaultImageLicence);
                viewStack.push(imageTag);
                break;

            case "video":
                checkProperties(qName, new String[]{"url", "source", "width", "height"}, attributes);
                // width and height must be decimal integers, or parseInt throws
                // NumberFormatException rather than SAXException.
                VideoTag videoTag = new VideoTag(attributes.getValue("url"),
                                                 attributes.getValue("source"),
                                                 Integer.parseInt(attributes.getValue("width")),
                                                 Integer.parseInt(attributes.getValue("height")));
                configureVideoTagCallBack(videoTag);
                viewStack.push(videoTag);
                break;

            case "figure":
                FigureTag figureTag = new FigureTag(attributes.getValue("interactive"),
                                                    attributes.getValue("size"),
                                                    attributes.getValue("style"),
                                                    attributes.getValue("before"),
                                                    attributes.getValue("after"),
                                                    attributes.getValue("density"));
                viewStack.push(figureTag);
                break;

            case "header":
                HeaderTag headerTag = new HeaderTag((attributes.getValue("size")),
                                                    attributes.getValue("location"),
                                                    attributes.getValue("lat"),
                                                    attributes.getValue("lon"),
                                                    attributes.getValue("zoom"),
                                                    attributes.getValue("name"),
                                                    attributes.getValue("id"));
                // Headers and paragraphs are text groups: their Tag stays on textStack until
                // endOfTextGroup collapses the text above it into one view.
                textStack.push(headerTag);
                break;

            case "p":
                ParagraphTag paragraphTag = new ParagraphTag(attributes.getValue("location"),
                                                             attributes.getValue("lat"),
                                                             attributes.getValue("lon"),
                                                             attributes.getValue("zoom"),
                                                             attributes.getValue("name"),
                                                             attributes.getValue("id"));
                textStack.push(paragraphTag);
                break;

            case "a":
                checkProperties(qName, new String[]{"url"}, attributes);
                String url = attributes.getValue("url");
                textStack.push(new LinkTag(url));
                break;

            case "u":
            case "b":
            case "i":
            case "li":
            case "ul":
            case "ol":
            case "figcaption":
                // These carry no attributes, so a plain Tag named after qName is enough for the
                // end handlers to match on.
                Tag tag = new Tag(qName);
                textStack.push(tag);
                break;

            case "hr":
                // hr has no content, so the separator view is built on open and its closing tag is
                // ignored.
                viewStack.push(createSeparator());
                break;

            default:
                throw new SAXException("Unrecognized opening tag found by parser: " + qName);
        }
    }

    /**
     * A implementation of a DefaultHandler method. Most operations will be made on the textStack.
     * Calls specific methods to manage the creation of views, paragraphs, quotes, embedded trips, pictures,
     * videos. */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        switch (qName) {
            // These elements are fully handled in startElement, so their closing tag needs no
            // work.
            case "video":
            case "hr":
            case "xml":
            case "main":
            case "button":
            case "image":
                // The image have open / close element but the data are in element attributes.
                break;

            case "embed":
                endOfEmbed();
                break;

            case "quote":
                endOfQuote();
                break;

            // Inline tags collapse into one styled builder that stays on textStack for the
            // enclosing group.
            case "u":
            case "b":
            case "i":
            case "li":
            case "mention":
            case "a":
                endOfTextTag(qName);
                break;

            // Group tags turn the collected text into a TextView on viewStack.
            case "header":
            case "p":
            case "ul":
            case "ol":
            case "figcaption":
                endOfTextGroup(qName);
                break;

            case "figure":
                endOfFigure();
                break;

            default:
                throw new SAXException("Unrecognized closing tag found by parser: " + qName);
        }
    }

    /**
     * Automatically set the margin of all children built view.
     * @param marginMode the margin mode used
     * @return the built stack conatining final views for the reader
     */
    Stack<Object> getBuiltViews(MarginMode marginMode) {

        int size = viewStack.size();
        Stack<Object> result = new Stack<>();

        // The stack is read from index 0 upwards, which is document order, so previous and next
        // are the neighbours on screen.
        int i = 0;
        while (i < size) {
            Object objPrevious = (i - 1 >= 0)? viewStack.elementAt(i - 1) : null;
            Object objCurrent = viewStack.elementAt(i);
            Object objNext = (i + 1 < size)? viewStack.elementAt(i + 1) : null;

            // Anything that is not a View or Pair, such as an unclosed Tag, is logged and dropped,
            // but it still counts as a neighbour for the elements around it.
            if (objCurrent instanceof View || objCurrent instanceof Pair) {
                autoSetMargins(commonActivity, marginMode, objPrevious, objCurrent, objNext);
                result.push(objCurrent);
            } else ErrorHelper.notice("Element of type " + objCurrent.getClass().getName()
                    + " found on stack instead of view or Pair (ignored).");

            i++;
        }

        // viewStack is not cleared here; init must run before the next parse.
        afterParsingEnd();
        return result;
    }

    /**
     * Set the margins of the current element depending on the given margin mode.
     */
    public static void autoSetMargins(Context context, MarginMode marginMode, Object objPrevious, Object objCurrent, Object objNext) {
        // NONE has no case, so margins already on the views are left as they are.
        switch (marginMode) {
            case TRIP:
                autoSetMarginsTrip(context, objPrevious, objCurrent, objNext);
                break;
            case COMMENT:
                autoSetCommentMargins(context, objCurrent, objNext);
                break;
        }
    }

    /**
     * Automatically set the margin of the current view of a trip, depending on its neighbours.
     */
    public static void autoSetMarginsTrip(Context context, Object objPrevious, Object objCurrent, Object objNext) {

        // Pair entries (galleries and their captions) fall outside this check and keep their
        // margins.
        if (objCurrent instanceof View) {

            int horizontalMargin = (int) context.getResources().getDimension(R.dimen.editor_elements_horizontal_margin);
            int verticalMargin = (int) context.getResources().getDimension(R.dimen.editor_elements_vertical_margin);
            int bottomMargin = 0;

            // Horizontal margins don't change & if this object is the last, add bottom margin.
            if (objNext == null) {
                // Only the last element gets a bottom margin; spacing between elements comes from
                // each one's top margin.
                bottomMargin = verticalMargin;
            }

            // All textViews on top go through this.
            if (objCurrent instanceof TextView || objCurrent instanceof EmbedRenraTixView) {

                verticalMargin = (int) context.getResources().getDimension(R.dimen.editor_text_top_margin);

                // If previous is an embed element, no vertical margins needed.
                if (objPrevious instanceof Pair || objPrevious instanceof ReaderAdapter.InnerSeparatorSize) {
                    // Text right after a gallery or inner separator sits flush against it.
                    verticalMargin = 0;
                }

                // If it is a textView inside a quote layout, different margins need to be set.
                if(QuoteView.isNestedIntoQuoteView((View) objCurrent)) {

                    // If previous object is a textView in a Quote, both will be very close.
                    if (objPrevious == null || (objPrevious instanceof View && QuoteView.isNestedIntoQuoteView((View) objPrevious))) {

                        // With no previous element, or when the previous one is also quote text,
                        // both top and horizontal margins are zero.
                        verticalMargin = 0;
                        horizontalMargin = 0;

                    // Otherwise keep the top margin, without horizontal margins.
                    } else {
                        horizontalMargin = 0;
                    }

                    // No bottom margin inside a quote.
                    bottomMargin = 0;
                } else {
                    // If it is also the last element, add more margin to fix the previous case.
                    if (objNext == null) {
                        // A trailing text view gets double bottom spacing, e.g. a vertical margin
                        // of 16px becomes 32px.
                        bottomMargin *= 2;
                    }
                }
            }

            // All separators, Quote & embeds don't have text, so horizontal margins should be added on left & right.
            else if (objCurrent instanceof SeparatorView || objCurrent instanceof QuoteView || objCurrent instanceof EmbedTwitterView || objCurrent instanceof EmbedLinkView) {

                // Twitter embeds use their own horizontal margin.
                if (objCurrent instanceof EmbedTwitterView) {
                    horizontalMargin = (int) context.getResources().getDimension(R.dimen.editor_elements_twitter_horizontal_margin);
                }

                // If previous is an embed element, no vertical margins needed.
                if (objPrevious instanceof Pair || objPrevious instanceof ReaderAdapter.InnerSeparatorSize) {
                    verticalMargin = 0;
                }

                // The quote re-spaces the views it contains each time its own margins are set.
                if (objCurrent instanceof QuoteView)
                    ((QuoteView) objCurrent).autoAdjustContentMargins();
            }

            // Every view reaching here must already carry MarginLayoutParams. The factories in
            // this class set LinearLayout.LayoutParams, which qualify; a view with none fails
            // here.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ((View) objCurrent).getLayoutParams();
            params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, bottomMargin);
        }
    }

    /**
     * Set specific margins for comments and views contain into.
     */
    private static void autoSetCommentMargins(Context context, Object objCurrent, Object objNext) {

        if (objCurrent instanceof View) {

            int verticalMargin = (int) context.getResources().getDimension(R.dimen.editor_comments_read_vertical_margin);
            // Comments only get spacing between items: each one but the last gets the vertical
            // margin, and top and side margins are always zero.
            int value = objNext == null ? 0 : verticalMargin;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ((View) objCurrent).getLayoutParams();
            params.setMargins(0, 0, 0, value);
        }
    }

    /**
     * Utils method, used by all parsers, to check if an embedded tag has the required properties
     * @param tag the current tag name
     * @param properties the properties expected to be found
     * @throws SAXException if there is a missing property
     */
    void checkProperties(String tag, String[] properties, Attributes attributes) throws SAXException{

        // All missing names are gathered before throwing, so one error lists them all. For
        // example, an embed with neither url nor source reports "missing required properties: url
        // source parsing the tag: embed". Only null counts as missing; an empty value passes.
        String errorProperty = "";
        for (String property: properties)
            if (attributes.getValue(property) == null)
                errorProperty += " " + property;

        if (!errorProperty.isEmpty())
            throw new SAXException("missing required properties:" + errorProperty
                    + " parsing the tag: " + tag);
    }

    /**
     * Checks the image specific properties. Implemented by sub-classes.
     * @param attributes the given attribute
     * @throws SAXException if there is a missing property
     */
    protected abstract void checkPropertiesForImageTag(Attributes attributes) throws SAXException;

    /**
     * Creates a textView object using {@link #instantiateTextView()} and styles it
     * @param spannable the given spannable string builder to apply to the text view.
     * @return the created text view
     */
    public TextView createTextView(Spanned spannable) {

        TextView textView = instantiateTextView();
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setText(spannable);

        // Apply specific style for edit text if necessary.
        if (textView instanceof TextEditorView)
            ((TextEditorView) textView).setTextWatcherEnabled(true);

        // Set style attributes
        textView.setTextColor(ContextCompat.getColor(commonActivity, R.color.grey_dark));
        // pixelTextSize is already in pixels, so PX avoids a second density scaling.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelTextSize);
        textView.setLinkTextColor(ContextCompat.getColor(commonActivity, R.color.blue_light));

        return textView;
    }

    /**
     * Has to be define in sub-classes. Most of the time just use {@link TextEditorView}
     * or {@link TextView}
     * @return the created text view
     */
    protected abstract TextView instantiateTextView();

    /**
     * Called when adding a caption to style the text view
     * @param captionTextView the given text view
     */
    public void applyCaptionStyle(TextView captionTextView) {

        captionTextView.setTypeface(null, Typeface.ITALIC);
        Font.loadFont(captionTextView, "fonts/Roboto Slab 100.ttf");
        // getDimension already returns pixels, hence the PX unit.
        captionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, commonActivity.getResources().getDimension(R.dimen.editor_text_size_caption));
        int internalMargin = commonActivity.getResources().getDimensionPixelOffset(R.dimen.editor_caption_internal_horizontal_margin);
        captionTextView.setPadding(internalMargin, internalMargin, internalMargin, internalMargin);
        captionTextView.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /* ------------------------------------------------------------------------------------- */
    /* ---------------------------------- VIEWS FACTORIES ---------------------------------- */
    /* ------------------------------------------------------------------------------------- */

    /**
     * Create a {@link SeparatorView}.
     * @return the created separator view
     */
    public SeparatorView createSeparator() {

        SeparatorView result = new SeparatorView(commonActivity);
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        result.setLayoutParams(params);
        return result;
    }

    private QuoteView createQuoteView() {

        QuoteView quoteView = new QuoteView(commonActivity);
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        quoteView.setLayoutParams(params);
        return quoteView;
    }

    protected abstract EditableImageView createImageView(ImageTag imageTag);

    /* ------------------------------------------------------------------------------------- */
    /* ---------------------------- SAX VIEW-FROM-STRING PARSERS --------------------------- */
    /* ------------------------------------------------------------------------------------- */

    /**
     * Apply a link span to the given part of the string.
     * @param spannableString The current String that will be applied a span style.
     * @param linkTag The tag that contains the link and all information about it.
     * @param startSpan The start span position (from the beginning of the String)
     * @param endSpan The end span position (from the beginning of the String)
     */
    public abstract void applyLinkSpan(Spannable spannableString, LinkTag linkTag, int startSpan, int endSpan);

    /**
     * Apply a Mention Span to the spannableString.
     * @param spannableString the spannableString that will be used.
     * @param mentionTag the tag already parsed of the mention
     * @param startSpan the beginning index of the span
     * @param endSpan the ending index of the span
     */
    public abstract void applyMentionSpan(Spannable spannableString, MentionTag mentionTag, int startSpan, int endSpan);

    abstract void buildParagraphSpan(ParagraphTag paragraphTag, SpannableStringBuilder spannableStringBuilder);

    protected abstract View createVideoView(final VideoTag videoTag);

    protected abstract void createGalleryForMosaicView(List<ProportionTag> proportionTagsMosaic);

    protected abstract void configureVideoTagCallBack(VideoTag videoTag);

    /**
     * Called at the end of each text group. Each class can implement specific processing here.
     */
    abstract void afterEndOfTextGroup();

    /**
     * Called at the end of all parsing, every time {#link getBuiltViews()} is called. Each class
     * can implement specific processing here.
     */
    abstract void afterParsingEnd();

    /**
     * Views built from parsed content are not editable.
     */
    private EmbedLinkView createEmbedLinkView() {

        EmbedLinkView embedLinkView = new EmbedLinkView(commonActivity);
        embedLinkView.setEditable(false);
        return embedLinkView;
    }

    private EmbedTwitterView createEmbedTwitterView() {

        EmbedTwitterView embedTwitterView = new EmbedTwitterView(commonActivity);
        embedTwitterView.setEditable(false);
        return embedTwitterView;
    }

    private EmbedRenraTixView createEmbedRenraTixView() {

        EmbedRenraTixView embedRenraTixView = new EmbedRenraTixView(commonActivity);
        embedRenraTixView.setEditable(false);
        return embedRenraTixView;
    }

    /**
     * Called when an embedTag is closed in the endElement of the SAXParser. Creates the embed
     * view and put it into the stack. The end operation add the margins into them.
     */
    private void endOfEmbed() throws SAXException {

        // Assumes the top of viewStack is the EmbedTag pushed by the matching opening tag; any
        // other object there makes the cast fail.
        EmbedTag currentEmbed = (EmbedTag)viewStack.pop();
        View embedView;

        switch (currentEmbed.getSource()) {

            case "twitter":
                embedView = createEmbedTwitterView();
                // Twitter and RenraTix embeds wrap their width, while link embeds fill the parent.
                embedView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ((EmbedTwitterView)embedView).setEmbedTwitterTag((EmbedTwitterTag)currentEmbed);
                ((EmbedTwitterView)embedView).generateViewContent();
                viewStack.push(embedView);
                break;


            case "link":
                embedView = createEmbedLinkView();
                embedView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ((EmbedLinkView)embedView).setEmbedLinkTag((EmbedLinkTag)currentEmbed);
                ((EmbedLinkView)embedView).generateViewContent();
                viewStack.push(embedView);
                break;


            case "renratix":
                embedView = createEmbedRenraTixView();
                embedView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ((EmbedRenraTixView)embedView).setEmbedRenraTixTag((EmbedRenraTixTag)currentEmbed);
                ((EmbedRenraTixView)embedView).generateViewContent();
                viewStack.push(embedView);
                break;

            default:
                throw new SAXException("Invalid source value (" + currentEmbed.getSource() + ") found in embedTag.");
        }
    }

    /**
     * Closes an inline tag: pops text back to its opening Tag, joins it into one builder, styles
     * it, and pushes the result back as text for the enclosing tag.
     */
    private void endOfTextTag(String currentTag) throws SAXException {

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        Object object;
        // Stays null if the stack empties before an opening Tag is found.
        Tag poppedTag = null;

        // Iterate through the string popping object until we find a match for the current tag.
        while (!textStack.empty()) {
            object = textStack.pop();

            if (object instanceof Tag) {

                poppedTag = (Tag) object;
                if (poppedTag.tag.equals(currentTag)) {
                    break;
                } else {
                    // Inline tags must close in reverse order of opening; any other Tag on top
                    // aborts the parse.
                    throw new SAXException("Found unexpected closing tag waiting for " + currentTag + " and found " + poppedTag.tag);
                }

            // Otherwise it could be only spannable strings, apply them onto each other.
            } else if (object instanceof SpannableStringBuilder) {
                // Builders come off in reverse, so each popped one is prepended. If "ab" then "cd"
                // were pushed, "cd" pops first, then "ab" plus "cd" gives "abcd".
                spannableStringBuilder = ((SpannableStringBuilder) object).append(spannableStringBuilder);
            }
        }

        // Apply the proper Span with the content.
        switch(currentTag) {
            case "a":
                // Android rejects zero-length SPAN_EXCLUSIVE_EXCLUSIVE spans, so empty content
                // gets no span.
                if (spannableStringBuilder.length() > 0)
                    applyLinkSpan(spannableStringBuilder, (LinkTag) poppedTag, 0, spannableStringBuilder.length());
                break;

            case "b":
                if (spannableStringBuilder.length() > 0)
                    spannableStringBuilder.setSpan(new BoldSpan(), 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;

            case "u":
                if (spannableStringBuilder.length() > 0)
                    spannableStringBuilder.setSpan(new UnderlineSpan(), 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;

            case "i":
                if (spannableStringBuilder.length() > 0)
                    spannableStringBuilder.setSpan(new ItalicSpan(), 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;

            case "mention":
                if (poppedTag != null) {
                    // The visible text is any inner text followed by "@" and the login, and the
                    // mention span covers all of it.
                    spannableStringBuilder.append("@");
                    MentionTag mentionTag = (MentionTag) poppedTag;
                    spannableStringBuilder.append(mentionTag.getLogin());
                    applyMentionSpan(spannableStringBuilder, mentionTag, 0, spannableStringBuilder.length());

                } else {
                    ErrorHelper.warning("MatchingOpeningTag could not be found.");
                }
                break;
        }

        // Pushed back even when empty, so the enclosing group still finds a text entry here.
        textStack.push(spannableStringBuilder);
    }

    /**
     * Closes a quote: pops finished views down to the QuoteTag and moves them into a new
     * QuoteView.
     */
    private void endOfQuote() {

        QuoteView quoteView = createQuoteView();

        while (!viewStack.empty()) {
            Object object = viewStack.pop();

            if (object instanceof QuoteTag) {
                quoteView.setQuoteTag((QuoteTag) object);
                break;

            } else {
                if (object instanceof Tag) {
                    // The unexpected Tag has already been popped and is discarded; the views
                    // gathered so far still form the quote.
                    ErrorHelper.warning("Found Tag: " + object.getClass().getCanonicalName()
                            + " instead of expected QuoteTag");
                    break;
                }
                // Views come off in reverse, so each one is added before those already added to
                // keep document order.
                quoteView.addContentLastToFirst((View) object);
            }
        }
        quoteView.autoAdjustContentMargins();
        viewStack.push(quoteView);
    }

    /**
     * Parse a group of text such as paragraphs, lists and headers, depending on the type
     * of the group, this method will build a proper View and push it onto the view stack.
     */
    private void endOfTextGroup(String currentTag) throws SAXException {

        SpannableStringBuilder finalString = new SpannableStringBuilder();
        // The loop stops once one Tag has been consumed. object starts null so the loop runs
        // whenever the stack has content.
        Object object = null;
        TextView textView;

        //Depending on what type of paragraph it is, build a type of view in consequent.
        while (!textStack.empty() && (!(object instanceof Tag))) {

            object = textStack.pop();
            Object lastElement = null;

            if (!textStack.empty())
                lastElement = textStack.lastElement();

            if (object instanceof SpannableStringBuilder) {

                finalString = ((SpannableStringBuilder) object).append(finalString);

                // In a list, a builder sitting directly on another builder is separated by a
                // newline, so each closed li ends up on its own line under the bullet span.
                if ((currentTag.equals("ul") || currentTag.equals("ol")) && lastElement != null && lastElement instanceof SpannableStringBuilder) {
                    finalString = new SpannableStringBuilder("\n").append(finalString);
                }
            } else if (object instanceof  Tag) {

                switch (((Tag) object).tag) {
                    case "ol":
                        // INCLUSIVE_INCLUSIVE spans accept zero length, so an empty group still
                        // builds its view.
                        finalString.setSpan(new NumberedBulletSpan(commonActivity), 0, finalString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        viewStack.push(createTextView(finalString));
                        break;

                    case "ul":
                        finalString.setSpan(new MarginBulletSpan(commonActivity), 0, finalString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        viewStack.push(createTextView(finalString));
                        break;

                    case "figcaption":
                        textView = createTextView(finalString);
                        applyCaptionStyle(textView);
                        viewStack.push(textView);
                        break;

                    case "p":
                        // The subclass styles the text before it is set on the view.
                        buildParagraphSpan((ParagraphTag) object, finalString);
                        viewStack.push(createTextView(finalString));
                        break;

                    case "header":
                        finalString.setSpan(new HeaderSpan((HeaderTag) object), 0, finalString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        viewStack.push(createTextView(finalString));
                        break;

                    default:
                        throw new SAXException("Found unexpected closing tag waiting for " + currentTag + " and found " + ((Tag) object).tag);
                }
            }
        }

        // Once the new object is built, call an specific method.
        afterEndOfTextGroup();
    }

    /**
     * Closes a figure: pops down to its FigureTag and pushes back either the single content view,
     * or a Pair for the gallery and another for its caption.
     */
    private void endOfFigure() throws SAXException {

        List<ProportionTag> mosaicTags = new ArrayList<>();
        TextView captionTextView = null;
        FigureTag figureTag = null;
        View galleryView = null;
        boolean figureContainContentGallery = false;

        // Depending on whether the figure contains a gallery or one element, do differ processing
        // For gallery, add the caption, for the content add it to the view in the stack.

        while (!viewStack.empty()) {

            Object object = viewStack.pop();

            // Once single content was found, only the FigureTag may lie beneath it; anything else
            // aborts the parse.
            if (figureContainContentGallery) {
                if (object instanceof  FigureTag) {
                    break;
                }
                throw new SAXException("Invalid stack content found " + object.getClass().getCanonicalName() + " instead of expected FigureTag.");
            }

            // If it is a view, it could only be the caption.
            else if (object instanceof TextView) {
                // figcaption closes after the content, so its TextView is popped first.
                captionTextView = (TextView) object;
            } else if (object instanceof ProportionTag) {
                // Inserting at index 0 restores document order from the reverse pops.
                mosaicTags.add(0, (ProportionTag)object);
            }

            // If it is an single element it could be either a SeparatorView or QuoteView, twitter embed,
            // link embed or image.
            else if (object instanceof EmbedLinkView || object instanceof EmbedTwitterView
                    || object instanceof EmbedRenraTixView || object instanceof QuoteView
                    || object instanceof SeparatorView || object instanceof ImageView) {

                galleryView = (View)object;
                figureContainContentGallery = true;

            } else if (object instanceof FigureTag){
                figureTag = (FigureTag) object;
                break;

            } else {
                throw new SAXException("Invalid stack content found " + object.getClass().getCanonicalName() + " instead of expected EditableSeparatorView, EditableQuoteView, EmbedLinkView, EmbedTwitterView, ImageView (/!\\), TextView, FigureTag or ProportionTag");
            }
        }

        // Push whatever element were added, the caption or the content.
        if (figureContainContentGallery) {
            // For single content only the view is pushed back; the FigureTag and any caption
            // popped above it are dropped.
            viewStack.push(galleryView);

        } else {
            createGalleryForMosaicView(mosaicTags);
            // figureTag stays null if the stack emptied before a FigureTag was found.
            viewStack.push(new Pair<>(mosaicTags, figureTag));
            if (captionTextView != null) {
                viewStack.push(new Pair<>(captionTextView, figureTag));
            }
        }
    }

    public View createViewFromProportionTag(ProportionTag proportionTag) {
        final View imageView;

        if (proportionTag instanceof ImageTag)
            imageView = createImageView((ImageTag) proportionTag);

        else if (proportionTag instanceof VideoTag)
            imageView = createVideoView((VideoTag) proportionTag);

        else {
            ErrorHelper.warning("Invalid content found " + proportionTag.getClass().getCanonicalName()
                    + " instead of expected VideoTag or ImageTag");
            // Callers must handle null for any ProportionTag other than ImageTag and VideoTag.
            return null;
        }

        return imageView;
    }
}
