/*
 * Tag constants for editor spans. As interface fields they are implicitly public, static and
 * final, so every implementing span shares them.
 */
package com.renratix.interfaces;

public interface EditorSpan {

    /**
     * Paragraph, link and header have a closing constant here but no opening one.
     */
    String PARAGRAPH_CLOSING_TAG = "</p>";

    String LINK_CLOSING_TAG = "</a>";

    String BOLD_OPENING_TAG = "<b>";
    String BOLD_CLOSING_TAG = "</b>";

    String ITALIC_OPENING_TAG = "<i>";
    String ITALIC_CLOSING_TAG = "</i>";

    String UNDERLINE_OPENING_TAG = "<u>";
    String UNDERLINE_CLOSING_TAG = "</u>";

    String STRIKE_OPENING_TAG = "<s>";
    String STRIKE_CLOSING_TAG = "</s>";

    String OL_OPENING_TAG = "<ol>";
    String OL_CLOSING_TAG = "</ol>";

    String UL_OPENING_TAG = "<ul>";
    String UL_CLOSING_TAG = "</ul>";

    String LI_OPENING_TAG = "<li>";
    String LI_CLOSING_TAG = "</li>";

    String HEADER_CLOSING_TAG = "</header>";

    String QUOTE_OPENING_TAG = "<quote>";
    String QUOTE_CLOSING_TAG = "</quote>";

    /**
     * The horizontal rule is self-closing, so it has no paired closing tag.
     */
    String HR_TAG = "<hr/>";

    /**
     * The main pair wraps whole content, as in the blank markups that Draft.isEmpty compares
     * against.
     */
    String MAIN_OPENING_TAG = "<main>";
    String MAIN_CLOSING_TAG = "</main>";
}
