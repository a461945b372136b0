/*
 * Rewrites the size path segment of server image URLs. Each method swaps its family's default
 * segment (2000 for images, 750x750 for vignettes, 2000x450 for covers) for the requested size.
 */
package com.renratix.helpers;

public class UrlHelper {

    private static final String TAG = "UrlModifier";

    /**
     * SMALL and MEDIUM share the value "500", so either one yields the same URL.
     */
    public static final String IMAGE_TINY = "100";
    public static final String IMAGE_SMALL = "500";
    public static final String IMAGE_MEDIUM = "500";
    public static final String IMAGE_BIG = "1000";
    public static final String IMAGE_LARGE = "2000";

    public static final String VIGNETTE_MEDIUM = "750x750";
    public static final String VIGNETTE_LARGE = "1500x1500";

    public static final String COVER_LARGE = "2000x450";
    public static final String COVER_BIG = "1000x450";

    /**
     * Null url returns null, and asking for the default size returns url untouched. Otherwise
     * every "/2000/" is replaced: ".../2000/a.jpg" with IMAGE_BIG becomes ".../1000/a.jpg". A URL
     * without that segment comes back unchanged, and newSize must be non-null.
     */
    public static String resizeImageUrl(String url, String newSize) {
        if (url == null) {
            return null;
        }

        if (newSize.equals(IMAGE_LARGE)){
            return url;
        }

        return url.replace("/" + IMAGE_LARGE + "/", "/" + newSize + "/");
    }

    /**
     * Same rewrite, but the default vignette segment is the medium one, so only URLs containing
     * "/750x750/" change.
     */
    public static String resizeVignetteUrl(String url, String newSize) {
        if (url == null) {
            return null;
        }

        if (newSize.equals(VIGNETTE_MEDIUM)){
            return url;
        }

        return url.replace("/" + VIGNETTE_MEDIUM + "/", "/" + newSize + "/");
    }

    /**
     * Same rewrite for covers, keyed on the "/2000x450/" segment.
     */
    public static String resizeCover(String url, String newSize) {
        if (url == null) {
            return null;
        }

        if (newSize.equals(COVER_LARGE)){
            return url;
        }

        return url.replace("/" + COVER_LARGE + "/", "/" + newSize + "/");
    }
}
