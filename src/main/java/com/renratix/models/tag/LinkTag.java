/*
 * Holds the target of an a element and writes its opening tag with that target in a url attribute.
 * copy() returns a new tag with the same href.
 */
package com.renratix.models.tag;

import com.renratix.helpers.Misc;

public class LinkTag extends Tag {
    private String href;
    public static final String PROPERTY_URL = "url";

    public LinkTag(String href) {
        super(A_LINK);
        this.href = href;
    }

    public String getHref() {
        return href;
    }

    public void writeOpeningTag(StringBuilder strB) {
        // Encoded once up front; note that the attribute is named url, not href.
        String href = Misc.htmlEncode(this.href);

        strB.append('<');
        strB.append(A_LINK);
        strB.append(' ');
        strB.append(PROPERTY_URL);
        strB.append("=\"");
        strB.append(href);
        strB.append('"');
        strB.append('>');
    }

    public LinkTag copy() {
        return new LinkTag(href);
    }
}
