/*
 * Turns parsed markup into editable views by overriding ViewBuilder's SAX callbacks and view
 * factories. Header, quote and hr tags abort parsing, and ol/ul lists are parsed as plain
 * paragraphs. Text goes into TextEditorView instances and images and videos into EditableImageView
 * instances. When a text group ends, consecutive text editors at the top of viewStack are merged
 * into one. Each paragraph span ends with a newline, and afterParsingEnd removes the last newline
 * from every text editor once parsing has finished.
 */
package com.renratix.helpers;

import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.helpers.span.LinkSpan;
import com.renratix.helpers.span.MentionSpan;
import com.renratix.helpers.span.ParagraphSpan;
import com.renratix.interfaces.AfterAction;
import com.renratix.models.tag.ImageTag;
import com.renratix.models.tag.LinkTag;
import com.renratix.models.tag.MentionTag;
import com.renratix.models.tag.ParagraphTag;
import com.renratix.models.tag.ProportionTag;
import com.renratix.models.tag.VideoTag;
import com.renratix.view.EditableImageView;
import com.renratix.view.TextEditorView;

import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EditableViewBuilder extends ViewBuilder {

    public EditableViewBuilder(CommonActivity activity, String defaultImageLicence) {
        super(activity, defaultImageLicence);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Throwing SAXException stops the whole parse, so a document holding any of these three
        // tags yields no editable view; ol and ul are passed up as "p", so list items become
        // ordinary paragraphs.
        switch (qName) {
            case "header":
            case "quote":
            case "hr":
                throw new SAXException("The opening <" + qName + "> tag found by editable view parser is not allowed here.");
            case "ol":
            case "ul":
                super.startElement(uri, localName, "p", attributes);
                break;
            default:
                super.startElement(uri, localName, qName, attributes);
                break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // This must match startElement tag for tag: if ol/ul were opened as "p" but closed under
        // their own name, the parent builder would see elements that do not pair up.
        switch (qName) {
            case "header":
            case "quote":
            case "hr":
                throw new SAXException("The closing </" + qName + "> tag found by editable view parser is not allowed here.");
            case "ol":
            case "ul":
                super.endElement(uri, localName, "p");
                break;
            default:
                super.endElement(uri, localName, qName);
                break;
        }
    }

    @Override
    protected void createGalleryForMosaicView(List<ProportionTag> proportionTags) {
        //no gallery view is created in editable view.
    }

    @Override
    protected TextView instantiateTextView() {
        // The editor gets a back-reference to this builder, and its background and padding are
        // cleared so that it lines up with the surrounding content.
        TextEditorView newTextView = new TextEditorView(commonActivity);
        newTextView.setEditableViewBuilder(this);
        newTextView.enableTextContextualMenu();
        newTextView.setBackground(null);
        newTextView.setPadding(0, 0, 0, 0);
        return newTextView;
    }

    @Override
    protected EditableImageView createImageView(final ImageTag tag) {
        EditableImageView editableImageView = new EditableImageView(commonActivity);
        editableImageView.setTag(tag);
        editableImageView.autoShowTitleMark();
        // The image is first loaded from the local draft file. On success it shows the last known
        // upload value while uploading, or a stopped marker if the upload is neither running nor
        // ended. On failure it falls back to the remote url resized with "500".
        ImageHelper.loadWithFilePath(tag.getFilePath(), editableImageView.getImageView(), tag.getColor(), new AfterAction() {
            @Override
            public void succeeded() {
                if (tag.isUploading()) {
                    editableImageView.setUploadCounterValue(tag.getLastKnownUploadValue());
                } else if (! tag.isUploadEnded()) {
                    editableImageView.showStoppedInfo();
                }
            }

            @Override
            public void failed() {
                String lowResImgUrl = UrlHelper.resizeImageUrl(tag.getUrl(), "500");
                editableImageView.setImage(lowResImgUrl, tag.getColor());
            }
        });
        return editableImageView;
    }

    @Override
    public void applyLinkSpan(Spannable spannable, LinkTag tag, int start, int stop) {
        // With exclusive-exclusive bounds, text typed right before or after the link does not
        // become part of it; mentions below use the same rule.
        spannable.setSpan(new LinkSpan(tag), start, stop,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void applyMentionSpan(Spannable spannable, MentionTag tag, int start, int stop) {
        spannable.setSpan(new MentionSpan(tag), start, stop,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    @Override
    protected View createVideoView(final VideoTag tag) {
        EditableImageView view = new EditableImageView(commonActivity);
        view.setTag(tag);
        // Videos appear only as a still preview image with a grey placeholder colour, built on the
        // same editable image view as pictures.
        view.setImage(tag.generatePreviewImageUrl(), "#888888");
        return view;
    }

    @Override
    protected void configureVideoTagCallBack(VideoTag tag) {
        tag.usePreviewRatio(true);
    }

    @Override
    protected void checkPropertiesForImageTag(Attributes attributes) throws SAXException {
        //image tag needs either an url or a draft file path.
        String imageUrl = attributes.getValue("url");
        String filePath = attributes.getValue("draft-file-path");
        // Rejected only when both values are null or empty: url="" with no draft-file-path throws,
        // while a draft-file-path alone is accepted.
        if ((imageUrl == null || imageUrl.isEmpty()) && (filePath == null || filePath.isEmpty())) {
            throw new SAXException("image tag must contain either properties url or draft-file-path.");
        }
    }

    @Override
    void afterEndOfTextGroup() {
        //consecutive text views on top of the stack are merged into the lowest of them.
        Stack<TextEditorView> extraTextViewStack = new Stack<>();
        // Example: stack [A, T1, T2, T3] with T = TextEditorView pops T3 then T2, leaving T2 on
        // top of the extra stack, and stops at T1 because A sits below it. Popping the extra stack
        // then appends T2 before T3, which keeps the document order.
        while (viewStack.size() >= 2 && viewStack.elementAt(viewStack.size() - 1) instanceof TextEditorView
                && viewStack.elementAt(viewStack.size() - 2) instanceof TextEditorView) {
            extraTextViewStack.push((TextEditorView) viewStack.pop());
        }
        if (! viewStack.isEmpty() && viewStack.elementAt(viewStack.size() - 1) instanceof TextEditorView) {
            TextEditorView textView = (TextEditorView) viewStack.peek();
            SpannableStringBuilder text = new SpannableStringBuilder(textView.getText());
            while (! extraTextViewStack.isEmpty()) {
                text.append(extraTextViewStack.pop().getText());
            }
            // The watcher is switched off only while the merged text is set, so that this
            // replacement does not reach it.
            textView.setTextWatcherEnabled(false);
            textView.setText(text);
            textView.setTextWatcherEnabled(true);
        }
    }

    @Override
    void buildParagraphSpan(ParagraphTag paragraphTag, SpannableStringBuilder builtString) {
        // Example: "abc" becomes "abc\n" and the span covers 0..3, everything except the new
        // newline. Inclusive bounds let text typed at either edge join the paragraph.
        builtString.append("\n");
        builtString.setSpan(new ParagraphSpan(paragraphTag), 0, builtString.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    @Override
    void afterParsingEnd() {
        //remove last '\n' character.
        for (Object object : viewStack) {
            if (object instanceof TextEditorView) {
                TextEditorView textEditorView = (TextEditorView) object;
                Editable text = textEditorView.getEditableText();
                // Only one trailing newline is removed per editor: the one added by the last
                // paragraph span. The watcher is paused so that this trim is not passed on as an
                // edit.
                if (text.toString().endsWith("\n")) {
                    textEditorView.setTextWatcherEnabled(false);
                    text.replace(text.length() - 1, text.length(), "");
                    textEditorView.setTextWatcherEnabled(true);
                }
            }
        }
    }

    @Override
    public void applyCaptionStyle(TextView view) {
        super.applyCaptionStyle(view);
        if (view instanceof TextEditorView) {
            TextEditorView textView = (TextEditorView) view;
            textView.setAllowReturn(false);
            // Captions are limited to the "confCaptionLimit" preference, 130 when it is unset, and
            // returns are not allowed in them.
            textView.setMaxLength(Data.getSharedPreferences(commonActivity).getInt("confCaptionLimit", 130));
            textView.setHint(R.string.common_view_editable_figure_caption_hint);
        }
    }
}
