/*
 * Base of every element model here. It holds the element name and defines the name constants that
 * subclasses pass to the constructor and write into markup.
 */
package com.renratix.models.tag;

public class Tag {
    public static final String XML = "xml";
    public static final String FIGURE = "figure";
    public static final String P = "p";
    public static final String HEADER = "header";
    public static final String MAIN = "main";

    public static final String UL = "ul";
    public static final String OL = "ol";
    public static final String LI = "li";
    public static final String QUOTE = "quote";

    public static final String A_LINK = "a";
    public static final String B = "b";
    public static final String I = "i";
    public static final String U = "u";

    public static final String IMAGE = "image";
    public static final String VIDEO = "video";
    public static final String HR = "hr";
    public static final String MENTION = "mention";

    public static final String FIG_CAPTION = "figcaption";
    public static final String EMBED = "embed";

    public static final String BUTTON = "button";

    /**
     * Public and mutable; each subclass sets it once through super(...) with its own constant.
     */
    public String tag;

    public Tag(String tag) {
        this.tag = tag;
    }
}
