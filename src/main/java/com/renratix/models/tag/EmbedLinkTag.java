/*
 * Models a link-preview embed and writes it as a figure element wrapping one self-closing embed
 * element. The embed element carries five attributes, source, url, link image url, description and
 * title, and each value goes through Misc.htmlEncode. getLinkImageUrl() differs from the stored
 * value: it turns a protocol-relative image URL into an absolute one, taking the scheme from the
 * embed's own url.
 */
package com.renratix.models.tag;

import com.renratix.helpers.Misc;

public class EmbedLinkTag extends EmbedTag {
    public static final String PROPERTY_LINK_IMAGE_URL = "link-image-url";
    public static final String PROPERTY_LINK_DESCRIPTION = "link-description";
    public static final String PROPERTY_LINK_TITLE = "link-title";
    private String linkImageUrl;
    private String linkDescription;
    private String linkTitle;

    public EmbedLinkTag(String url, String linkImageUrl, String linkDescription, String linkTitle) {
        // The source is fixed to SOURCE_LINK, so getSource() on this type always yields "link".
        super(SOURCE_LINK, url);
        this.linkImageUrl = linkImageUrl;
        this.linkDescription = linkDescription;
        this.linkTitle = linkTitle;
    }

    /* ********************************************************************************************
        GETTERS
     ******************************************************************************************* */


    public String getLinkImageUrl() {
        if (linkImageUrl != null && linkImageUrl.startsWith("//")) {
            return (url == null || !url.startsWith("https://") ? "http://" : "https://" ) + linkImageUrl.substring(2);
        }
        else {
            return linkImageUrl;
        }
    }

    public String getLinkDescription() {
        return linkDescription;
    }

    public String getLinkTitle() {
        return linkTitle;
    }


    /* ********************************************************************************************
        WRITE
     ******************************************************************************************* */

    public void write(StringBuilder strB) {
        // The figure wrapper is fixed here: interactive is always false and density is normal. The
        // Twitter and RenraTix embeds use weak density instead.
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
        strB.append(FigureTag.DENSITY_NORMAL);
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
        strB.append(PROPERTY_LINK_IMAGE_URL);
        strB.append("=\"");
        // The raw stored linkImageUrl is written, not the scheme-resolved value from
        // getLinkImageUrl(), so a "//" URL is written back in its original form.
        strB.append(Misc.htmlEncode(linkImageUrl));
        strB.append('"');
        strB.append(' ');
        strB.append(PROPERTY_LINK_DESCRIPTION);
        strB.append("=\"");
        strB.append(Misc.htmlEncode(linkDescription));
        strB.append('"');
        strB.append(' ');
        strB.append(PROPERTY_LINK_TITLE);
        strB.append("=\"");
        strB.append(Misc.htmlEncode(linkTitle));
        strB.append('"');
        // The embed element closes itself and the figure is closed right after it, so the output
        // is a complete figure with no caption or other children.
        strB.append("/>");
        strB.append("</");
        strB.append(FIGURE);
        strB.append('>');
    }
}
