/*
 * Serializes a range of a Spanned into tagged markup. It walks the boundaries where any
 * AutoWriteSpan starts or ends, and for each segment writes opening tags in a fixed nesting order,
 * then the escaped text, then the closing tags in reverse order. Zero-length paragraph spans
 * become empty open/close pairs at their position. The isParagraphOpen field carries state between
 * segments and across calls on the same instance, so inline formatting is only written while a
 * paragraph is open.
 */
package com.renratix.helpers;

import android.text.Spanned;

import com.renratix.helpers.span.BoldSpan;
import com.renratix.helpers.span.HeaderSpan;
import com.renratix.helpers.span.ItalicSpan;
import com.renratix.helpers.span.LinkSpan;
import com.renratix.helpers.span.MentionSpan;
import com.renratix.helpers.span.ParagraphSpan;
import com.renratix.helpers.span.UnderlineSpan;
import com.renratix.interfaces.AutoWriteSpan;

public class TextWriter {
	/**
	 * Set when a paragraph's opening tag is written and cleared when its closing tag is written;
	 * because it lives on the instance, a reused writer starts from the state the previous call
	 * left.
	 */
	private boolean isParagraphOpen = false;

	public void spannedToXML(StringBuilder outputStream, Spanned precondSpanned, int start, int end){
		int i = start;
		// Forces one pass even when start equals end, so a zero-length range still emits any empty
		// paragraph at that position.
		boolean firstLoop = true;
		
		while(i < end || firstLoop){
			// Next start or end of any AutoWriteSpan before end, so every span either fully covers
			// the segment [i, nextIndex) or misses it.
			int nextIndex = precondSpanned.nextSpanTransition(i, end, AutoWriteSpan.class);

			writeFullTagAt(outputStream, precondSpanned, i, ParagraphSpan.class);

			// writeOpeningTag returns a non-zero value only for a MentionSpan, so these additions
			// leave i unchanged.
			i += writeOpeningTag(outputStream, precondSpanned, i, nextIndex, ParagraphSpan.class, false);
			i += writeOpeningTag(outputStream, precondSpanned, i, nextIndex, HeaderSpan.class, false);
			i += writeOpeningTag(outputStream, precondSpanned, i, nextIndex, LinkSpan.class, false);
			// Inline spans pass true, so they reopen on every segment they cover and close again
			// at its end. A bold span over [0,10) with a boundary at 5 is written as two separate
			// bold pairs.
			i += writeOpeningTag(outputStream, precondSpanned, i, nextIndex, BoldSpan.class, isParagraphOpen);
			i += writeOpeningTag(outputStream, precondSpanned, i, nextIndex, ItalicSpan.class, isParagraphOpen);
			i += writeOpeningTag(outputStream, precondSpanned, i, nextIndex, UnderlineSpan.class, isParagraphOpen);
			// Content starts past the mention's text so handleTextContent does not also write it as
			// plain content.
			int mentionLength = writeOpeningTag(outputStream, precondSpanned, i, nextIndex, MentionSpan.class, false);

			handleTextContent(outputStream, precondSpanned, i + mentionLength, nextIndex);

			// Closing order mirrors the opening order so the tags nest properly.
			writeClosingTag(outputStream, precondSpanned, i, nextIndex, UnderlineSpan.class, isParagraphOpen);
			writeClosingTag(outputStream, precondSpanned, i, nextIndex, ItalicSpan.class, isParagraphOpen);
			writeClosingTag(outputStream, precondSpanned, i, nextIndex, BoldSpan.class, isParagraphOpen);
			writeClosingTag(outputStream, precondSpanned, i, nextIndex, LinkSpan.class, false);
			writeClosingTag(outputStream, precondSpanned, i, nextIndex, HeaderSpan.class, false);
			writeClosingTag(outputStream, precondSpanned, i, nextIndex, ParagraphSpan.class, false);

			i = nextIndex;
			
			firstLoop = false;
		}

		// The trailing empty paragraph is only written for a non-empty range; when start equals
		// end, the first pass already wrote the empty paragraphs at that position.
		if (end > start) {
			writeFullTagAt(outputStream, precondSpanned, end, ParagraphSpan.class);
		}
	}

	/**
	 * Opens every span of spanClass that overlaps the segment, skipping empty spans, inline spans
	 * outside a paragraph and, unless isOkForParagraph, spans that do not start exactly at
	 * spanStart. Returns the length of the last mention opened, or 0.
	 */
	private int writeOpeningTag(
			StringBuilder outputStream,
			Spanned precondSpanned,
			int spanStart,
			int spanEnd,
			Class spanClass,
			boolean isOkForParagraph) {
		Object[] spans = precondSpanned.getSpans(spanStart, spanEnd, spanClass);
		int result = 0;

		for(Object span : spans){
			int startSpanStart = precondSpanned.getSpanStart(span);
			int startSpanEnd = precondSpanned.getSpanEnd(span);

			if (startSpanStart == startSpanEnd) {
				continue;
			}

			if (!isParagraphOpen && (span instanceof LinkSpan || span instanceof BoldSpan || span instanceof ItalicSpan || span instanceof UnderlineSpan || span instanceof MentionSpan)) {
				continue;
			}

			// Block-level spans open only in the segment where they begin, so a paragraph crossing
			// several segments gets one opening tag.
			if (!isOkForParagraph && startSpanStart != spanStart) {
				continue;
			}

			AutoWriteSpan mySpan = (AutoWriteSpan) span;
			mySpan.writeOpeningTag(outputStream);

			if(span instanceof ParagraphSpan)
				isParagraphOpen = true;

			if(span instanceof MentionSpan){
				// A mention covering [4,9) returns 5, so the caller starts the plain text at i+5,
				// after the mention's characters.
				result = precondSpanned.getSpanEnd(span) - precondSpanned.getSpanStart(span);
			}
		}

		return result;
	}

	/**
	 * Mirrors writeOpeningTag, except that block-level spans close only in the segment where they
	 * end.
	 */
	private void writeClosingTag(StringBuilder outputStream, Spanned precondSpanned, int spanStart, int spanEnd, Class spanClass, boolean isOkForParagraph) {
		Object[] spans = precondSpanned.getSpans(spanStart, spanEnd, spanClass);

		for(Object span: spans){
			int startSpanStart = precondSpanned.getSpanStart(span);
			int startSpanEnd = precondSpanned.getSpanEnd(span);

			if (startSpanStart == startSpanEnd) {
				continue;
			}

			if (!isParagraphOpen && (span instanceof LinkSpan || span instanceof BoldSpan || span instanceof ItalicSpan || span instanceof UnderlineSpan || span instanceof MentionSpan)) {
				continue;
			}

			if (!isOkForParagraph && startSpanEnd != spanEnd) {
				continue;
			}

			AutoWriteSpan mySpan = (AutoWriteSpan) span;
			mySpan.writeClosingTag(outputStream);

			if(span instanceof ParagraphSpan)
				isParagraphOpen = false;
		}
	}

	/**
	 * Writes an adjacent open and close pair for each zero-length span of spanClass sitting
	 * exactly at position; spans with any length are skipped here.
	 */
	private static void writeFullTagAt(StringBuilder outputStream, Spanned span, int position, Class spanClass) {
		Object[] tableSpans = span.getSpans(position, position, spanClass);

		for(Object spanRaw: tableSpans) {
			int startSpanStart = span.getSpanStart(spanRaw);
			int startSpanEnd = span.getSpanEnd(spanRaw);

			if (startSpanStart != startSpanEnd) {
				continue;
			}

			AutoWriteSpan autoSpan = (AutoWriteSpan)spanRaw;

			autoSpan.writeOpeningTag(outputStream);
			autoSpan.writeClosingTag(outputStream);
		}
	}

	/**
	 * Out-of-range bounds are clamped to the text, with a warning, rather than letting subSequence
	 * throw.
	 */
	private static void handleTextContent(StringBuilder outputStream, CharSequence text, int start, int end) {
		if (start < 0) {
			ErrorHelper.warning("Called handleTextContent ["+start+","+end+"] on ["+text.toString()+"] (length: "+text.length()+")");
			start = 0;
		}

		if (end > text.length()) {
			ErrorHelper.warning("Called handleTextContent ["+start+","+end+"] on ["+text.toString()+"] (length: "+text.length()+")");
			end = text.length();
		}

		// Newlines, carriage returns and tabs are dropped before HTML encoding, so layout in the
		// output comes only from span tags.
		String contentString = text.subSequence(start, end).toString().replace("\n", "").replace("\r", "").replace("\t", "");
		contentString = Misc.htmlEncode(contentString);
		
		outputStream.append(contentString);
	}
}
