/*
 * Models a paragraph opening tag that may carry location data: location, lat, lon, zoom, name and
 * id, all kept as strings. writeOpeningTag writes each of these attributes only when it is
 * non-null, always in that order, encoding each value. The no-argument constructor leaves every
 * field null, so its output is a bare opening p tag.
 */
package com.renratix.models.tag;

import com.renratix.helpers.Misc;

public class ParagraphTag extends Tag {
    public static final String PROPERTY_LOCATION = "location";
    private String location;

    public static final String PROPERTY_LAT = "lat";
    private String lat;

    public static final String PROPERTY_LON = "lon";
    private String lon;

    public static final String PROPERTY_ZOOM = "zoom";
    private String zoom;

    public static final String PROPERTY_NAME = "name";
    private String name;

    public static final String PROPERTY_ID = "id";
    private String id;

    public ParagraphTag() {
        super(P);
    }

    /**
     * Values are stored unparsed; lat, lon and zoom are not checked as numbers here.
     */
    public ParagraphTag(String location, String lat, String lon, String zoom, String name, String id){
        super(P);

        this.location = location;
        this.lat = lat;
        this.lon = lon;
        this.zoom = zoom;
        this.name = name;
        this.id = id;
    }

    /* ********************************************************************************************
        WRITE
     ******************************************************************************************* */

    public void writeOpeningTag(StringBuilder strB) {
        strB.append('<');
        strB.append(P);

        // An empty string is still written: location "" gives location="". Only null leaves the
        // attribute out.
        if (location != null) {
            strB.append(' ');
            strB.append(PROPERTY_LOCATION);
            strB.append("=\"");
            strB.append(Misc.htmlEncode(location));
            strB.append('"');
        }

        if (lat != null) {
            strB.append(' ');
            strB.append(PROPERTY_LAT);
            strB.append("=\"");
            strB.append(Misc.htmlEncode(lat));
            strB.append('"');
        }

        if (lon != null) {
            strB.append(' ');
            strB.append(PROPERTY_LON);
            strB.append("=\"");
            strB.append(Misc.htmlEncode(lon));
            strB.append('"');
        }

        if (zoom != null) {
            strB.append(' ');
            strB.append(PROPERTY_ZOOM);
            strB.append("=\"");
            strB.append(Misc.htmlEncode(zoom));
            strB.append('"');
        }

        if (name != null) {
            strB.append(' ');
            strB.append(PROPERTY_NAME);
            strB.append("=\"");
            strB.append(Misc.htmlEncode(name));
            strB.append('"');
        }

        if (id != null) {
            strB.append(' ');
            strB.append(PROPERTY_ID);
            strB.append("=\"");
            strB.append(Misc.htmlEncode(id));
            strB.append('"');
        }

        // Only the opening tag is written; the closing tag and the content come from the caller.
        strB.append('>');
    }
}
