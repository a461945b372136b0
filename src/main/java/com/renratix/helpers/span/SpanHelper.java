package com.renratix.helpers.span;

import android.text.Spannable;
import android.text.Spanned;
import android.view.View;

import com.renratix.activities.CommonActivity;
import com.renratix.data.AsyncRestClient;
import com.renratix.fragments.LinkDialogFragment;
import com.renratix.helpers.ErrorHelper;
import com.renratix.interfaces.AutoWriteSpan;
import com.renratix.view.TextEditorView;

public class SpanHelper {
    /**
     * Method to check if the selection area in an editor
     * already has a style of a certain class type applied.
     *
     * @param selectedEditor the editor in which the selection is
     * @param selectionStart start from which to check for the style
     * @param selectionEnd   end to which to check for the style
     * @param styleClass     class of the style which is being checked
     * @return true if the full or partial selected area has the style applied
     */
    public static boolean isContaining(Spanned selectedEditor, int selectionStart, int selectionEnd, Class<?> styleClass) {
        for (Object span : selectedEditor.getSpans(selectionStart, selectionEnd, styleClass)) {
            int start = selectedEditor.getSpanStart(span);
            int end = selectedEditor.getSpanEnd(span);
            // Empty spans (end == start) cover no text and do not count as styled.
            if (end > start) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method to apply a certain style to the selection area in an editor.
     * If the start is after the end, the two are swapped.
     * A style might have to be first removed from the selection area with
     * <code>SpanHelper.removeStyle</code> before applying it.
     *
     * @param selectedEditor the editor in which the selection is
     * @param selectionStart start from which to apply the style or end to which to apply it
     * @param selectionEnd   end to which to apply the style or start from which to apply it
     * @param styleClass     class of the style which is being applied
     * @param flag           flag as to how the style will behave when text is inserted
     *                       at the beginning or end of the specified range (ex. Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
     */
    public static void applyStyle(Spannable selectedEditor, int selectionStart, int selectionEnd, Class<?> styleClass, int flag) {

        // create new Span object
        Object style;
        try {
            // Needs an accessible no-arg constructor; if instantiation fails, the error is only
            // reported and no span is applied.
            style = styleClass.newInstance();

            if (selectionStart <= selectionEnd) {
                // A range past the text end is logged with the current spans instead of letting
                // setSpan throw.
                if (selectedEditor.length() >= selectionEnd) {
                    selectedEditor.setSpan(style, selectionStart, selectionEnd, flag);
                } else {
                    ErrorHelper.notice("Span applying error end = " + selectionEnd +
                            " size " + selectedEditor.length() + " span : " + SpanHelper.getDebugString(selectedEditor));
                }
            } else {
                // Reversed selection: the bounds are swapped so the span still runs from the lower
                // to the higher offset.
                if (selectedEditor.length() >= selectionStart) {
                    selectedEditor.setSpan(style, selectionEnd, selectionStart, flag);
                } else {
                    ErrorHelper.notice("Span applying error end = " + selectionStart +
                            " size " + selectedEditor.length() + " span : " + SpanHelper.getDebugString(selectedEditor));
                }
            }
        } catch (IllegalAccessException e1) {
            ErrorHelper.notice(e1);
        } catch (InstantiationException e1) {
            ErrorHelper.notice(e1);
        }
    }

    /**
     * Method for removing a certain style from a selected area.
     * Spans lying fully inside the selection are removed. Spans reaching outside of it are removed too,
     * and, if requested, re-added with their original flags on the parts outside of the selection.
     *
     * @param selectedEditor   the editor in which the selection is
     * @param selectionStart   start from which to remove the style
     * @param selectionEnd     end to which to remove the style
     * @param styleClass       class of the style which is being removed
     * @param recreateOutside  true to re-add the style on the parts of the spans outside of the selection
     */
    public static void removeStyle(final Spannable selectedEditor, final int selectionStart, final int selectionEnd, final Class<?> styleClass, final boolean recreateOutside) {
        // getSpans returns an array, so spans removed or added inside the loop do not disturb the
        // iteration.
        for (Object span : selectedEditor.getSpans(selectionStart, selectionEnd, styleClass)) {

            // get the span start, end and flags
            int classStart = selectedEditor.getSpanStart(span);
            int classEnd = selectedEditor.getSpanEnd(span);
            int classFlags = selectedEditor.getSpanFlags(span);

            // Spans fully inside the selection are simply dropped.
            if (classStart >= selectionStart && classEnd <= selectionEnd) {
                selectedEditor.removeSpan(span);
            }
            // the span reaches outside of the selection
            else {
                // remove the span
                selectedEditor.removeSpan(span);
                // The outside parts become new instances from the no-arg constructor, so fields of
                // the removed span are not carried over. Example: span 2–10 and selection 4–6 give
                // new spans 2–4 and 6–10 with the old flags.
                if (recreateOutside) {
                    // if classStart < selectionStart we need to add a span on from (classStart) to (selectionStart)
                    if (classStart < selectionStart) {
                        SpanHelper.applyStyle(selectedEditor, classStart, selectionStart, styleClass, classFlags);
                    }
                    // if classEnd > selectionEnd we need to add a span on from (selectionEnd) to (classEnd)
                    if (classEnd > selectionEnd) {
                        SpanHelper.applyStyle(selectedEditor, selectionEnd, classEnd, styleClass, classFlags);
                    }
                }
            }
        }
    }

    /**
     * Lists only AutoWriteSpan spans, e.g. "---[0:4]BoldSpan{word}---".
     */
    public static String getDebugString(Spanned selection) {
        Object[] spans = selection.getSpans(0, selection.length(), AutoWriteSpan.class);
        StringBuilder spanString = new StringBuilder("---");

        for (Object span : spans) {
            int spanStart = selection.getSpanStart(span);
            int spanEnd = selection.getSpanEnd(span);
            spanString.append("[").append(spanStart).append(":").append(spanEnd).append("]")
                    .append(span.getClass().getSimpleName()).append("{").append(selection.subSequence(spanStart, spanEnd)).append("}");
        }

        spanString.append("---");
        return spanString.toString();
    }

    public static void applyUrlSpanToFocusedText(CommonActivity activity, LinkDialogFragment linkDialogFragment) {
        View focusedEditor = activity.getCurrentFocus();
        // Does nothing unless a TextEditorView has focus.
        if (focusedEditor instanceof TextEditorView) {
            TextEditorView editor = (TextEditorView) focusedEditor;
            String url = AsyncRestClient.addProtocolIfMissing(linkDialogFragment.getTypedUrl());
            // An empty url leaves the text unchanged.
            if (!url.isEmpty()) {
                editor.setLink(url);
            }
        }
    }
}
