/*
 * Holds the attributes of a figure wrapper and writes only its opening tag. The no-argument
 * constructor gives these defaults: interactive true, size compressed, style default and density
 * weak. The full constructor uses the same defaults for a null size, style or density, but keeps
 * interactive, before and after exactly as given. writeOpeningTag always writes interactive, size,
 * style and density, and writes before and after only when they are non-null.
 */
package com.renratix.models.tag;

import com.renratix.helpers.Misc;

public class FigureTag extends Tag {
    public static final String INTERACTIVE_TRUE = "true";
    public static final String INTERACTIVE_FALSE = "false";
    public static final String PROPERTY_INTERACTIVE = "interactive";
    /**
     * Holds INTERACTIVE_TRUE or INTERACTIVE_FALSE as text, not a boolean, because it is written
     * straight into the attribute.
     */
    private String interactive;

    public static final String SIZE_COMPRESSED = "compressed";
    public static final String SIZE_EXPANDED = "expanded";
    public static final String SIZE_LEFT = "left";
    public static final String PROPERTY_SIZE = "size";
    private String size;

    public static final String STYLE_DEFAULT = "default";
    public static final String STYLE_CUSTOM = "custom";
    public static final String STYLE_STICK = "stick";
    public static final String PROPERTY_STYLE = "style";
    private String style;

    public static final String PROPERTY_BEFORE = "before";
    private String before;

    public static final String PROPERTY_AFTER = "after";
    private String after;

    private String density;
    public static final String DENSITY_WEAK = "weak";
    public static final String DENSITY_NORMAL = "normal";
    public static final String DENSITY_STRONG = "strong";
    public static final String PROPERTY_DENSITY = "density";

    public FigureTag() {
        super(FIGURE);
        interactive = INTERACTIVE_TRUE;
        size = SIZE_COMPRESSED;
        style = STYLE_DEFAULT;
        density = DENSITY_WEAK;
    }

    /**
     * Interactive gets no fallback here, unlike size, style and density, so a null interactive
     * reaches Misc.htmlEncode as null.
     */
    public FigureTag(String interactive, String size, String style, String before, String after, String density){
        super(FIGURE);

        this.interactive = interactive;
        this.size = size;
        this.style = style;
        this.before = before;
        this.after = after;
        this.density = density;

        // These checks test the parameters and then overwrite the fields. For example, a null size
        // becomes "compressed", while an empty string is kept as it is.
        if (size == null) {
            this.size = SIZE_COMPRESSED;
        }
        if (style == null) {
            this.style = STYLE_DEFAULT;
        }
        if (density == null) {
            this.density = DENSITY_WEAK;
        }
    }

    /* ********************************************************************************************
        WRITE
     ******************************************************************************************* */

    public void writeOpeningTag(StringBuilder strB) {
        strB.append('<');
        strB.append(FIGURE);
        strB.append(' ');
        strB.append(PROPERTY_INTERACTIVE);
        strB.append("=\"");
        strB.append(Misc.htmlEncode(interactive));
        strB.append('"');

        strB.append(' ');
        strB.append(PROPERTY_SIZE);
        strB.append("=\"");
        strB.append(Misc.htmlEncode(size));
        strB.append('"');

        strB.append(' ');
        strB.append(PROPERTY_STYLE);
        strB.append("=\"");
        strB.append(Misc.htmlEncode(style));
        strB.append('"');

        // Before and after are the only attributes that can be left out. The attribute order is
        // always interactive, size, style, before, after, density.
        if (before != null) {
            strB.append(' ');
            strB.append(PROPERTY_BEFORE);
            strB.append("=\"");
            strB.append(Misc.htmlEncode(before));
            strB.append('"');
        }

        if (after != null) {
            strB.append(' ');
            strB.append(PROPERTY_AFTER);
            strB.append("=\"");
            strB.append(Misc.htmlEncode(after));
            strB.append('"');
        }

        strB.append(' ');
        strB.append(PROPERTY_DENSITY);
        strB.append("=\"");
        strB.append(Misc.htmlEncode(density));
        strB.append('"');

        // Only the opening tag is produced; the closing tag and any children must be written by
        // the caller.
        strB.append('>');
    }
}
