package com.renratix.models.tag;

import android.content.Context;
import android.view.View;

import com.renratix.R;
import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Misc;

public class ImageTag extends Tag implements ProportionTag {
    public static final String PROPERTY_URL = "url";
    public static final String PROPERTY_XYZ = "xyz";
    public static final String PROPERTY_XYZ_WIDTH = "xyz-width";
    public static final String PROPERTY_XYZ_HEIGHT = "xyz-height";
    public static final String PROPERTY_XYZ_VERSION = "xyz-version";
    public static final String PROPERTY_COLOR = "color";
    public static final String PROPERTY_SOURCE = "source";
    public static final String PROPERTY_LICENSE = "license";
    public static final String PROPERTY_WIDTH = "width";
    public static final String PROPERTY_HEIGHT = "height";
    public static final String PROPERTY_TITLE = "title";

    /**
     * Draft-only attribute names; write() emits them only when writePrivateInfo is true.
     */
    public static final String DRAFT_PROPERTY_FILE_PATH = "draft-file-path";
    public static final String DRAFT_PROPERTY_UPLOAD_ENDED = "draft-upload-ended";

    /**
     * Codes returned by getShape().
     */
    public static final int SHAPE_PORTRAIT = 0;
    public static final int SHAPE_LANDSCAPE = 1;
    public static final int SHAPE_SQUARE = 2;

    /**
     * Fallback used by getLicense() when license is null or empty. It is set only through
     * setUserDefaultLicense and is never written as its own attribute.
     */
    private String userDefaultLicense;
    /**
     * For width, height, xyzWidth and xyzHeight, -1 means unset, and write() skips any value below
     * 0.
     */
    private int width;
    private int height;
    private String url;
    private String xyz;
    private int xyzWidth;
    private int xyzHeight;
    private String xyzVersion;

    private String color;
    private String source;
    private String license;
    private String title;
    private String filePath;
    private boolean uploadEnded;
    private boolean uploading;
    private View.OnClickListener clickListenerToAttach;

    private int lastKnownUploadValue;
    private boolean toLoadInHighQuality = false;


    /**
     * Creates a blank image: every dimension is unset and the upload is not ended. Url, license
     * and source stay null, so getLicense() falls back to its defaults.
     */
    public ImageTag() {
        super(IMAGE);
        this.width = -1;
        this.height = -1;
        this.xyzWidth = -1;
        this.xyzHeight = -1;
        this.uploadEnded = false;
        this.uploading = false;
        this.lastKnownUploadValue = 0;
    }

    public ImageTag(String width, String height, String url, String xyz, String xyzWidth, String xyzHeight, String xyzVersion, String color, String license, String source, String filePath, String uploadEnded, String title) {
        super(IMAGE);

        // The -1 given to Misc.parseInt is the same marker the no-argument constructor uses, so an
        // image built either way writes no dimension attributes until real sizes are set.
        this.width = Misc.parseInt(width, -1);
        this.height = Misc.parseInt(height, -1);
        this.url = url;
        this.xyz = xyz;
        this.xyzWidth = Misc.parseInt(xyzWidth, -1);
        this.xyzHeight = Misc.parseInt(xyzHeight, -1);
        this.xyzVersion = xyzVersion;
        this.color = color;
        this.license = license;
        this.source = source;
        this.filePath = filePath;
        // Any value other than exactly "false" counts as ended, including null, "" or "FALSE". As
        // a result, a missing draft attribute yields true.
        this.uploadEnded = uploadEnded == null || !uploadEnded.equals("false");
        this.uploading = false;
        this.title = title;
        this.lastKnownUploadValue = 0;
    }

    /* ********************************************************************************************
        GETTERS
     ******************************************************************************************* */

    public String getLicense() {
        if (this.license == null || this.license.isEmpty()) {
            if (this.userDefaultLicense != null && !this.userDefaultLicense.isEmpty()) {
                return this.userDefaultLicense;
            }
            else {
                return "license-copyright";
            }
        }

        return this.license;
    }

    public String getSource(Context context) {
        if (getLicense().equals("license-copyright") && (this.source == null || this.source.isEmpty())) {
            return context.getString(R.string.common_license_copyright);
        }
        return this.source;
    }

    /**
     * A null source becomes "", so write() always has a value for the source attribute.
     */
    public String getWritingSource() {
        return this.source != null ? this.source : "";
    }
    /* ********************************************************************************************
        WRITE
     ******************************************************************************************* */

    public void write(StringBuilder strB, boolean writePrivateInfo, boolean writeAnyway) {
        // Nothing is written unless writeAnyway is set or the image has something to locate it by:
        // a non-empty url, or a non-empty file path when writePrivateInfo is true. For example, a
        // draft with only a file path is written for private output but dropped for public output.
        if (!writeAnyway && ((this.url == null || this.url.isEmpty() ) && (!writePrivateInfo || this.filePath == null || this.filePath.isEmpty()) )) {
            // toString() calls write(strB, true, true), which never reaches this branch, so
            // building this message does not loop back into itself.
            ErrorHelper.warning("Info: can write this imageTag (" + toString() + ")");

            return;
        }

        strB.append('<');
        strB.append(IMAGE);

        if (this.width >= 0) {
            strB.append(' ');
            strB.append(PROPERTY_WIDTH);
            strB.append("=\"");
            strB.append(this.width);
            strB.append('"');
        }

        if (this.height >= 0) {
            strB.append(' ');
            strB.append(PROPERTY_HEIGHT);
            strB.append("=\"");
            strB.append(this.height);
            strB.append('"');
        }

        // Url and xyz are written whenever they are non-null, even if empty. The emptiness test
        // above only decides whether the element is written at all.
        if (this.url != null) {
            strB.append(' ');
            strB.append(PROPERTY_URL);
            strB.append("=\"");
            strB.append(Misc.htmlEncode(this.url));
            strB.append('"');
        }

        if (this.xyz != null) {
            strB.append(' ');
            strB.append(PROPERTY_XYZ);
            strB.append("=\"");
            strB.append(Misc.htmlEncode(this.xyz));
            strB.append('"');
        }

        if (this.xyzWidth >= 0) {
            strB.append(' ');
            strB.append(PROPERTY_XYZ_WIDTH);
            strB.append("=\"");
            strB.append(this.xyzWidth);
            strB.append('"');
        }

        if (this.xyzHeight >= 0) {
            strB.append(' ');
            strB.append(PROPERTY_XYZ_HEIGHT);
            strB.append("=\"");
            strB.append(this.xyzHeight);
            strB.append('"');
        }

        if (this.xyzVersion != null) {
            strB.append(' ');
            strB.append(PROPERTY_XYZ_VERSION);
            strB.append("=\"");
            strB.append(Misc.htmlEncode(this.xyzVersion));
            strB.append('"');
        }

        if (this.color != null) {
            strB.append(' ');
            strB.append(PROPERTY_COLOR);
            strB.append("=\"");
            strB.append(Misc.htmlEncode(this.color));
            strB.append('"');
        }

        strB.append(' ');
        strB.append(PROPERTY_LICENSE);
        strB.append("=\"");
        strB.append(Misc.htmlEncode(getLicense()));
        strB.append('"');

        strB.append(' ');
        strB.append(PROPERTY_SOURCE);
        strB.append("=\"");
        strB.append(Misc.htmlEncode(getWritingSource()));
        strB.append('"');

        if (title != null) {
            strB.append(' ');
            strB.append(PROPERTY_TITLE);
            strB.append("=\"");
            strB.append(Misc.htmlEncode(title));
            strB.append('"');
        }

        // Draft state: the file path is written only if it is non-null, and the upload flag is
        // always written as "true" or "false". The string constructor reads that flag back the
        // same way.
        if (writePrivateInfo) {
            if (this.filePath != null) {
                strB.append(' ');
                strB.append(ImageTag.DRAFT_PROPERTY_FILE_PATH);
                strB.append("=\"");
                strB.append(Misc.htmlEncode(this.filePath));
                strB.append('"');
            }

            String uploadEnded = this.uploadEnded ? "true" : "false";
            strB.append(' ');
            strB.append(ImageTag.DRAFT_PROPERTY_UPLOAD_ENDED);
            strB.append("=\"");
            strB.append(Misc.htmlEncode(uploadEnded));
            strB.append('"');
        }

        strB.append("/>");
    }

    /* ********************************************************************************************
        TOOLS
     ******************************************************************************************* */

    public void setUserDefaultLicense(String userDefaultLicense) {
        this.userDefaultLicense = userDefaultLicense;
    }

    @Override
    public float getWidthByHeightRatio() {
        // Float division, for example width 1600 and height 900 give about 1.78.
        return (float) width / height;
    }

    /* ********************************************************************************************
        SIMPLE GETTERS
     ******************************************************************************************* */

    public String getColor() {
        return color;
    }

    public String getUrl() {
        return url;
    }

    public String getXyz() {
        return xyz;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /* ********************************************************************************************
        SIMPLE SETTERS
     ******************************************************************************************* */

    public void setColor(String color) {
        this.color = color;
    }

    public void setXyz(String xyz) {
        this.xyz = xyz;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setXyzVersion(String xyzVersion) {
        this.xyzVersion = xyzVersion;
    }

    public void setXyzHeight(int xyzHeight) {
        this.xyzHeight = xyzHeight;
    }

    public void setXyzWidth(int xyzWidth) {
        this.xyzWidth = xyzWidth;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFilePath(String filename) {
        this.filePath = filename;
    }

    public boolean isUploadEnded() {
        return uploadEnded;
    }

    public void setUploadEnded(boolean endedUpload) {
        this.uploadEnded = endedUpload;
    }

    public int getShape() {
        // Ratios from 0.85 to 1.15 inclusive count as square. For example, 1000x1000 gives 1.0
        // (square), 800x1000 gives 0.8 (portrait), and 1200x1000 gives 1.2 (landscape).
        float ratio = (float) width / (float) height;
        return ratio < 0.85f ? SHAPE_PORTRAIT : ratio > 1.15f ? SHAPE_LANDSCAPE : SHAPE_SQUARE;
    }

    @Override
    public String toString() {
        // Writes with private info and writeAnyway, so even an image with no url or file path is
        // shown in full, including its draft attributes.
        StringBuilder strB = new StringBuilder();
        write(strB, true, true);
        return strB.toString();
    }

    public boolean isUploading() {
        return uploading;
    }

    public boolean setUploading(boolean uploading) {
        // Returns false and changes nothing when asked to start an upload that is already in
        // progress. Setting false always succeeds, and so does setting true when no upload is
        // running. Callers should check the result before they start an upload.
        if (uploading && this.uploading) { // Double upload, we do not want it
            return false;
        }

        this.uploading = uploading;

        return true;
    }

    public boolean isToLoadInHighQuality() {
        return toLoadInHighQuality;
    }

    @Override
    public void setToLoadInHighQuality(boolean toLoadInHighQuality) {
        this.toLoadInHighQuality = toLoadInHighQuality;
    }

    public View.OnClickListener getClickListenerToAttach() {
        return clickListenerToAttach;
    }

    public void setClickListenerToAttach(View.OnClickListener clickListenerToAttach) {
        this.clickListenerToAttach = clickListenerToAttach;
    }

    public int getLastKnownUploadValue() {
        return lastKnownUploadValue;
    }

    public void setLastKnownUploadValue(int lastKnownUploadValue) {
        this.lastKnownUploadValue = lastKnownUploadValue;
    }
}
