/*
 * Holds the attributes of a header element. The size is converted to an int, while location, lat,
 * lon, zoom, name and id are kept as the strings given.
 */
package com.renratix.models.tag;

import com.renratix.helpers.Misc;

public class HeaderTag extends Tag {
    public static final String PROPERTY_SIZE = "size";
    private int size;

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

    public HeaderTag(String size, String location, String lat, String lon, String zoom, String name, String id) {
        super(HEADER);

        // Misc.parseInt receives 1 as its second argument; the other values are stored without
        // parsing.
        this.size = Misc.parseInt(size, 1);
        this.location = location;
        this.lat = lat;
        this.lon = lon;
        this.zoom = zoom;
        this.name = name;
        this.id = id;
    }
}
