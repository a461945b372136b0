/*
 * Rich-text EditText that keeps ParagraphSpans split at newlines, swaps typed smiley text for
 * emoji, and lets a selection be made bold, italic, underlined or linked from the selection menu.
 * A single TextWatcher drives the span upkeep: beforeTextChanged merges paragraphs around newlines
 * about to be deleted, onTextChanged records where newlines and smiley-ending characters landed,
 * and afterTextChanged acts on those records. The watcher is inert until initEmpty or
 * setTextWatcherEnabled turns it on. Links take two steps: askForLink saves the selection and
 * opens a dialog, and setLink later applies a LinkSpan there through the EditableViewBuilder,
 * which must be set first. write serialises the styled text as XML.
 */
package com.renratix.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;

import com.renratix.R;
import com.renratix.activities.CommonActivity;
import com.renratix.fragments.LinkDialogFragment;
import com.renratix.helpers.EditableViewBuilder;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Lang;
import com.renratix.helpers.Misc;
import com.renratix.helpers.Smiley;
import com.renratix.helpers.TextWriter;
import com.renratix.helpers.ViewHelper;
import com.renratix.helpers.filter.MaxLengthFilter;
import com.renratix.helpers.span.BoldSpan;
import com.renratix.helpers.span.ItalicSpan;
import com.renratix.helpers.span.LinkSpan;
import com.renratix.helpers.span.ParagraphSpan;
import com.renratix.helpers.span.SpanHelper;
import com.renratix.helpers.span.UnderlineSpan;
import com.renratix.models.tag.LinkTag;

import java.util.ArrayList;
import java.util.List;

/**
 * TextEditorView which can be enlighten with a ToolBar.
 */
public class TextEditorView extends RobotoRegularEditText {

    /**
     * Set only when the view is built with a CommonActivity context, otherwise null; the
     * max-length popup and the link dialog both use it.
     */
    private CommonActivity commonActivity;

    private EditableViewBuilder editableViewBuilder;

    /**
     * When false, the input filter installed in init strips newlines from inserted text.
     */
    private boolean allowReturn = true;

    /**
     * Selection saved by askForLink; setLink applies the link to this range rather than to the
     * current selection.
     */
    private int lastStartPosition;
    private int lastEndPosition;

    /**
     * Starts false, so edits are ignored by the TextWatcher until initEmpty or
     * setTextWatcherEnabled enables it.
     */
    private boolean textWatcherEnabled = false;

    public TextEditorView(Context context) {
        super(context);
        init(context);
    }

    public TextEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Appends a MaxLengthFilter after the existing filters so the newline filter from init keeps
     * working; each call adds one more filter. On reaching the limit, the plural error string
     * chosen by the limit is passed to Lang.t with the limit under the key "number" and shown as a
     * long popup.
     */
    public void setMaxLength(int length){
        MaxLengthFilter maxLengthFilter = new MaxLengthFilter(length){
            @Override
            public void onMaxLengthReached(int length) {
                String errorMessage = Lang.t(TextEditorView.this.commonActivity.getResources().getQuantityString(R.plurals.error_max_length_reached, length), "number", String.valueOf(length));
                Misc.longPopup(TextEditorView.this.commonActivity, errorMessage);
            }
        };

        InputFilter[] currentFilters = getFilters();
        if (currentFilters != null) {
            InputFilter[] newFilters = new InputFilter[currentFilters.length + 1];
            System.arraycopy(currentFilters, 0, newFilters, 0, currentFilters.length);
            newFilters[currentFilters.length] = maxLengthFilter;
            setFilters(newFilters);
        } else {
            setFilters(new InputFilter[] { maxLengthFilter } );
        }
    }

    /**
     * Runs from every constructor. setFilters here replaces the whole filter array, so
     * setMaxLength has to be called afterwards for both filters to apply.
     */
    private void init(Context context) {

        if (context instanceof CommonActivity) {
            commonActivity = (CommonActivity) context;
        }

        addTextChangedListener(new TextWatcher() {

            // Per-edit state, following TextWatcher's call order: reset in beforeTextChanged,
            // filled in onTextChanged, consumed in afterTextChanged.
            private int position;
            private boolean endOfSmileyTyped;
            private List<Integer> enterInsertedPositions;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                if(!textWatcherEnabled){
                    return;
                }

                endOfSmileyTyped = false;
                position = -1;
                enterInsertedPositions = null;

                // Newlines among the characters about to be replaced are handled now, while they
                // are still in the text for onEnterRemoved to locate; an index past the end is
                // only logged.
                for (int i = start; i < start+count; i++) {
                    if (s.length()>i) {
                        if (s.charAt(i) == '\n') {
                            onEnterRemoved(i);
                            hackForceRedraw();
                        }
                    }else{
                        ErrorHelper.warning("Try to get index "+i+" in "+s);
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(!textWatcherEnabled){
                    return;
                }

                // Only the first changed character is tested for ')', '(' or 'p'; its index lets
                // afterTextChanged look back from it for a smiley.
                if (s.length()>start) {
                    if (s.charAt(start) == ')' || s.charAt(start) == '(' || s.charAt(start) == 'p') {
                        position = start;
                        endOfSmileyTyped = true;
                    }

                    // Records the index of every inserted newline; pasting "a\nb\n" at 3 records 4
                    // and 6.
                    for (int i = start; i < start + count; i++) {
                        if (s.length() > i) {
                            if (s.charAt(i) == '\n') {
                                if (enterInsertedPositions == null) {
                                    enterInsertedPositions = new ArrayList<>();
                                }

                                enterInsertedPositions.add(i);
                            }
                        } else {
                            ErrorHelper.warning("Try to get index " + i + " in " + s);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if(!textWatcherEnabled){
                    return;
                }

                // Kept locally, since the smiley replacement edit re-enters this watcher.
                List<Integer> insertedPositions = enterInsertedPositions;

                // Check for smiley replacements
                if (endOfSmileyTyped) {
                    onEndOfSmileyPressed(position);
                }

                // Check for \n
                if (insertedPositions != null) {

                    // Each recorded newline splits its paragraph span; one redraw then covers all
                    // of them.
                    for (Integer enterInsertedPosition : insertedPositions) {
                        onEnterInserted(enterInsertedPosition);
                    }

                    hackForceRedraw();
                }
            }
        });

        setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // Returning null accepts the inserted text unchanged, returning a string replaces it: with
        // allowReturn false, pasting "a\nb" inserts "ab". Deletions (end equal to start) pass
        // straight through.
        setFilters(
                new InputFilter[] {
                        new InputFilter() {
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                if(!allowReturn && end > start){
                                    String str = source.subSequence(start, end).toString();
                                    if (str.contains("\n")) {
                                        return str.replaceAll("\n", "");
                                    }
                                }

                                return null;
                            }
    }});

        setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Adds the menu_text_enlightment items to the selection action mode and routes their clicks to
     * styling or the link dialog.
     */
    public void enableTextContextualMenu() {
        this.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.setTitle("");
                mode.getMenuInflater().inflate(R.menu.menu_text_enlightment, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that the menu needs no update after creation.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            // Bold, italic and underline toggle their span class on the selection, link opens the
            // dialog, and any other item returns false, reporting it as not handled here.
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                Editable text = getEditableText();

                Class<?> style;

                switch (item.getItemId()) {
                    case R.id.bold:
                        style = BoldSpan.class;
                        break;
                    case R.id.italic:
                        style = ItalicSpan.class;
                        break;
                    case R.id.underlined:
                        style = UnderlineSpan.class;
                        break;
                    case R.id.link:
                        return askForLink();
                    default:
                        return false;
                }

                return toggleStyle(text, style);
            }
        });
    }

    /**
     * Splits the paragraph span holding the newline just inserted at position: the reused span
     * ends at position and a new ParagraphSpan runs from position+1 to the old end, leaving the
     * newline between them. A span 0–11 around a newline at 4 becomes 0–4 and 5–11; with no span
     * there, the two become 4–4 and 5–5.
     */
    private void onEnterInserted(final int position) {

        ParagraphSpan newParagSpanBeforeEnter = null;
        int spanStart;
        int spanEnd;

        Editable spannable = getEditableText();

        // An index at or past the end of the text is reported and nothing is changed.
        if(position>=spannable.length()){
            ErrorHelper.notice("onEnterInserted() called out of bounds, at "+position+" in ["+spannable.toString()+"]");
            return;
        }

        // search spans around the \n
        ParagraphSpan[] spans = spannable.getSpans(position, position+1, ParagraphSpan.class);

        if(spans == null || spans.length == 0){

            // No span found create new one for text before and for text after
            Log.e("RenraTix", "onEnterInserted() No span found create new one");
            newParagSpanBeforeEnter = new ParagraphSpan();

            spanStart = position;
            spanEnd = position+1;

        }else{
            // Extra spans over the newline are removed so a single span is split; the first one's
            // bounds define both halves.
            if(spans.length>1){
                Log.e("RenraTix", "onEnterInserted() "+spans.length+" spans found.");
            }

            // we reuse the first span for text before \n
            newParagSpanBeforeEnter = spans[0];

            spanStart = spannable.getSpanStart(newParagSpanBeforeEnter);
            spanEnd = spannable.getSpanEnd(newParagSpanBeforeEnter);

            // we remove others span if any
            for(int i = 1; i<spans.length; i++){
                Log.e("RenraTix", "onEnterInserted() Span deleted");
                spannable.removeSpan(spans[i]);
            }
        }

        // \n is a new span
        spannable.removeSpan(newParagSpanBeforeEnter);

        spannable.setSpan(newParagSpanBeforeEnter,
                spanStart,
                position, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // a new span to span text after \n
        spannable.setSpan(new ParagraphSpan(),
                position+1,
                spanEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE
        );
    }

    /**
     * Merges the paragraphs on both sides of the newline at position, before it is deleted. Every
     * span touching position is removed and the one with the smallest start kept; every span
     * touching position+1 is removed and the largest end taken; the kept span is then set across
     * both. Spans 0–4 and 5–11 around a newline at 4 give 0–11, which the deletion shrinks to
     * 0–10.
     */
    private void onEnterRemoved(final int position) {

        Editable spannable = getEditableText();

        if(position>=spannable.length()){
            ErrorHelper.notice("onEnterRemoved() called out of bounds, at "+position+" in ["+spannable.toString()+"]");
            return;
        }

        int spanStart;
        ParagraphSpan newParagSpanBeforeEnter = null;

        // Spans around the \n
        ParagraphSpan[] spans = spannable.getSpans(position, position, ParagraphSpan.class);

        if(spans == null || spans.length == 0){
            Log.e("RenraTix", "onEnterRemoved() No span found create new one");
            newParagSpanBeforeEnter = new ParagraphSpan();
            spanStart = position;
        }else{
            if(spans.length>1){
                Log.e("RenraTix", "onEnterRemoved() "+spans.length+" spans found.");
            }
            // search for the smallest spanStart
            newParagSpanBeforeEnter = spans[0];
            spanStart = spannable.getSpanStart(newParagSpanBeforeEnter);
            // Removing each span here keeps the later query at position+1 from counting it again;
            // -1, returned for a detached span, is skipped.
            for(ParagraphSpan span : spans){

                int tmpSpanStart = spannable.getSpanStart(span);
                spannable.removeSpan(span);
                if(tmpSpanStart!=-1 && tmpSpanStart<spanStart){
                    spanStart = tmpSpanStart;
                    newParagSpanBeforeEnter = span;
                }
            }
        }

        int spanEnd;

        // Span after the \n
        spans = spannable.getSpans(position+1, position+1, ParagraphSpan.class);

        // With no span after the newline, the merged span ends just past it.
        if(spans == null || spans.length == 0){
            Log.e("RenraTix", "onEnterRemoved() No span found create new one");
            spanEnd = position+1;
        }else{
            if(spans.length>1){
                Log.e("RenraTix", "onEnterRemoved() "+spans.length+" spans found.");
            }

            spanEnd = spannable.getSpanEnd(spans[0]);

            // search for the biggest spanEnd
            for(ParagraphSpan span : spans){
                int tmpSpanEnd = spannable.getSpanEnd(span);
                spannable.removeSpan(span);
                if(tmpSpanEnd!=-1 && tmpSpanEnd>spanEnd){
                    spanEnd = tmpSpanEnd;
                }
            }
        }

        // Inclusive at both ends so text typed at either edge of the paragraph joins it.
        spannable.setSpan(newParagSpanBeforeEnter,
                spanStart,
                spanEnd,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }

    /**
     * Replaces any LinkSpan in the saved range with one for link, built by editableViewBuilder,
     * which setEditableViewBuilder must have set.
     */
    public void setLink(String link) {
        Editable text = getEditableText();

        SpanHelper.removeStyle(text, lastStartPosition, lastEndPosition, LinkSpan.class, false);

        /* Apply url */
        editableViewBuilder.applyLinkSpan(text, new LinkTag(link), lastStartPosition, lastEndPosition);
    }

    /**
     * Returns true even when the activity is finishing and no dialog opens, so the menu item
     * always counts as handled.
     */
    private boolean askForLink() {
        lastStartPosition = getSelectionStart();
        lastEndPosition = getSelectionEnd();

        if (!commonActivity.isFinishing()) {
            LinkDialogFragment dialog = new LinkDialogFragment();
            dialog.show(commonActivity.getSupportFragmentManager(), "LinkDialogFragment");
        }

        return true;
    }

    /**
     * Removes the style if SpanHelper.isContaining finds it in the selection, else applies it.
     * SPAN_EXCLUSIVE_INCLUSIVE makes text typed at the end of the range take the style, while text
     * typed at its start does not.
     */
    private boolean toggleStyle(Editable text, Class<?> style) {

        int start = getSelectionStart();
        int end = getSelectionEnd();

        if (SpanHelper.isContaining(text, start, end, style)) {
            SpanHelper.removeStyle(text, start, end, style, true);
        } else {
            SpanHelper.applyStyle(text, start, end, style, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        return true;
    }


    /**
     * Takes up to seven characters ending at lastSmileyPoint and asks Smiley.getEmojiIfMatch for
     * an emoji; on a match, the emoji.length() characters ending at the typed character are
     * replaced by it. For lastSmileyPoint 10 the token spans indices 4 to 10; for 3, Math.max
     * clamps it to 0 to 3.
     */
    private void onEndOfSmileyPressed(final int lastSmileyPoint) {

        String text = getText().toString();

        // On recherche le {...}
        int index_end = lastSmileyPoint+1;
        int index_start = Math.max(0, index_end - 7);

        String token = text.substring(index_start, index_end);

        String emoji = Smiley.getEmojiIfMatch(token);

        if (emoji != null) {

            Editable editToken = getEditableText();

            int insertPoint = index_end - emoji.length();
            editToken.delete(insertPoint, index_end);
            editToken.insert(insertPoint, emoji);

        }
    }

    /**
     * Appends the whole text, spans included, to the accumulator as XML through TextWriter.
     */
    public void write(StringBuilder xmlResultAccumulator) {
        TextWriter writer = new TextWriter();
        Spanned spanned = getText();
        writer.spannedToXML(xmlResultAccumulator, spanned, 0, spanned.length());
    }

    /**
     * BUG DE FOU , effectue nimporte quel action sur padding pour forcer le redraw, sinon bug textview
     **/
    private void hackForceRedraw() {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        // Flipping the bottom padding by one pixel guarantees a change on every call: 16 becomes
        // 17, then 16 again, so it never drifts more than one from its start.
        if (bottom % 2 == 0) {
            bottom += 1;
        } else {
            bottom -= 1;
        }
        setPadding(left, top, right, bottom);
    }

    public void setEditableViewBuilder(EditableViewBuilder editableViewBuilder) {
        this.editableViewBuilder = editableViewBuilder;
    }

    public void setAllowReturn(boolean allowReturn) {
        this.allowReturn = allowReturn;
    }

    /**
     * Turning it off suspends paragraph upkeep and smiley replacement for later edits.
     */
    public void setTextWatcherEnabled(boolean textWatcherEnabled){
        this.textWatcherEnabled = textWatcherEnabled;
    }

    /**
     * Clears the text with the watcher off so no span handling runs on the reset. With
     * withParagSpan, a zero-length ParagraphSpan inclusive at both ends grows with the first typed
     * text into the first paragraph. The watcher is left on afterwards, whatever its earlier
     * state.
     */
    public void initEmpty(boolean withParagSpan, String hint){

        // on évite de declancher le textWatcher
        textWatcherEnabled = false;

        // modification pour spanified
        SpannableString spannable = new SpannableString("");

        if(withParagSpan){
            ParagraphSpan span = new ParagraphSpan();
            spannable.setSpan(span, 0, 0, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        setText(spannable);

        // on met le hint
        setHintAndColor(hint);

        // on réactive le textWatcher
        textWatcherEnabled = true;
    }

    public void setHintAndColor(String string) {
        // A null hint keeps whatever hint is already set.
        if(string!=null){
            ViewHelper.setHint(this, string);
        }
    }
}
