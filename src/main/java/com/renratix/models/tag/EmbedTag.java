/*
 * Common base for embed elements: it stores the source kind and url, and it defines the attribute
 * names and source values that the concrete embed types write.
 */
package com.renratix.models.tag;

public abstract class EmbedTag extends Tag {
    public static final String PROPERTY_SOURCE = "source";
    public static final String PROPERTY_URL = "url";

    public static final String SOURCE_TWITTER = "twitter";
    public static final String SOURCE_LINK = "link";
    public static final String SOURCE_RENRATIX = "renratix";

    /**
     * Package-private rather than private so that EmbedLinkTag can read it directly in
     * getLinkImageUrl().
     */
    String url;
    private String source;

    /**
     * Package-private constructor: only types in this package can create an embed.
     */
    EmbedTag(String source, String url) {
        super(EMBED);
        this.source = source;
        this.url = url;
    }

    /* ********************************************************************************************
        GETTERS
     ******************************************************************************************* */

    public String getSource() {
        return source;
    }

    public String getUrl() {
        return url;
    }
}
