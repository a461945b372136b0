/*
 * Holds a reduced, serialisable summary of a trip, adding an author login and a published-ago text
 * that Trip lacks, with no timeline ordering or status logic. All fields are public and are set
 * once by the constructor in parameter order. The two image helpers choose between vignette and
 * cover exactly as Trip does, and toString gives a boxed multi-line dump.
 */
package com.renratix.models;

import java.io.Serializable;

public class TripLight implements Serializable {

    public int id;
    public String realUrl;
    public String title;
    public String coverUrl;
    public String coverColor;
    public String vignetteUrl;
    public String vignetteColor;
    public String dateString;
    public String duration;
    public int authorId;
    public String authorLogin;
    public String lastStepPublishedAgo;

    public TripLight(int id, String realUrl, String title, String coverUrl, String coverColor,
                     String vignetteUrl, String vignetteColor, String dateString, String duration,
                     int authorId, String authorLogin, String lastStepPublishedAgo) {
        this.id = id;
        this.realUrl = realUrl;
        this.title = title;
        this.coverUrl = coverUrl;
        this.coverColor = coverColor;
        this.vignetteUrl = vignetteUrl;
        this.vignetteColor = vignetteColor;
        this.dateString = dateString;
        this.duration = duration;
        this.authorId = authorId;
        this.authorLogin = authorLogin;
        this.lastStepPublishedAgo = lastStepPublishedAgo;
    }

    /**
     * Returns vignetteUrl when it is non-null and non-empty, otherwise coverUrl, which may itself
     * be null.
     */
    public String getAutoImageUrl() {
        if(vignetteUrl == null || vignetteUrl.isEmpty()) {
            return coverUrl;
        } else {
            return vignetteUrl;
        }
    }

    /**
     * Decides on vignetteUrl rather than vignetteColor, so the colour stays paired with the image
     * picked above.
     */
    public String getAutoImageColor() {
        if(vignetteUrl == null || vignetteUrl.isEmpty()) {
            return coverColor;
        } else {
            return vignetteColor;
        }
    }

    /**
     * Prints one "| name :value" row per field between a header line and a closing "+---"; null
     * fields print as "null".
     */
    public String toString() {
        final String COLUMN_MARKER = "| ";
        final String BACKCHAR = "\n";
        String str = "";
        str += "+- TripLight -" + BACKCHAR;
        str += COLUMN_MARKER + "id                   :" + this.id + BACKCHAR;
        str += COLUMN_MARKER + "realUrl              :" + this.realUrl + BACKCHAR;
        str += COLUMN_MARKER + "title                :" + this.title + BACKCHAR;
        str += COLUMN_MARKER + "coverUrl             :" + this.coverUrl + BACKCHAR;
        str += COLUMN_MARKER + "coverColor           :" + this.coverColor + BACKCHAR;
        str += COLUMN_MARKER + "vignetteUrl          :" + this.vignetteUrl + BACKCHAR;
        str += COLUMN_MARKER + "vignetteColor        :" + this.vignetteColor + BACKCHAR;
        str += COLUMN_MARKER + "dateString           :" + this.dateString + BACKCHAR;
        str += COLUMN_MARKER + "duration             :" + this.duration + BACKCHAR;
        str += COLUMN_MARKER + "authorId             :" + this.authorId + BACKCHAR;
        str += COLUMN_MARKER + "authorLogin          :" + this.authorLogin + BACKCHAR;
        str += COLUMN_MARKER + "lastStepPublishedAgo :" + this.lastStepPublishedAgo + BACKCHAR;
        str += "+---";
        return str;
    }

}
