/*
 * Represents an embed whose source is fixed to "renratix" and whose content is an HTML snippet.
 * write() outputs a non-interactive, weak-density figure wrapping a self-closing embed element
 * with source, url and html attributes. All three values are encoded with Misc.htmlEncode.
 */
package com.renratix.models.tag;

import com.renratix.helpers.Misc;

public class EmbedRenraTixTag extends EmbedTag {
    public static final String PROPERTY_HTML = "html";
    private String html;

    public EmbedRenraTixTag(String url, String html) {
        super(SOURCE_RENRATIX, url);
        this.html = html;
    }

    /* ********************************************************************************************
        GETTERS
     ******************************************************************************************* */

    public String getHtml() {
        return html;
    }

    /* ********************************************************************************************
        WRITE
     ******************************************************************************************* */

    public void write(StringBuilder strB) {
        // The figure wrapper is built from FigureTag constants rather than from a FigureTag
        // instance, so FigureTag's constructor defaults do not affect this output.
        strB.append('<');
        strB.append(FIGURE);
        strB.append(' ');
        strB.append(FigureTag.PROPERTY_INTERACTIVE);
        strB.append("=\"");
        strB.append(FigureTag.INTERACTIVE_FALSE);
        strB.append('"');
        strB.append(' ');
        strB.append(FigureTag.PROPERTY_DENSITY);
        strB.append("=\"");
        strB.append(FigureTag.DENSITY_WEAK);
        strB.append('"');
        strB.append('>');

        strB.append('<');
        strB.append(EMBED);
        strB.append(' ');
        strB.append(PROPERTY_SOURCE);
        strB.append("=\"");
        strB.append(Misc.htmlEncode(getSource()));
        strB.append('"');
        strB.append(' ');
        strB.append(PROPERTY_URL);
        strB.append("=\"");
        strB.append(Misc.htmlEncode(getUrl()));
        strB.append('"');
        strB.append(' ');
        strB.append(PROPERTY_HTML);
        strB.append("=\"");
        // The HTML is stored as an attribute value rather than as child markup, so the whole embed
        // stays a single self-closing element inside the figure.
        strB.append(Misc.htmlEncode(html));
        strB.append('"');
        strB.append("/>");
        strB.append("</");
        strB.append(FIGURE);
        strB.append('>');
    }
}
