package com.renratix.helpers;

import android.content.Context;

import com.renratix.R;

public class License
{
    public static final String LICENSE_PUBLIC = "license-public";
    public static final String LICENSE_COPYRIGHT = "license-copyright";
    public static final String LICENSE_CC_BY = "license-cc-by";
    public static final String LICENSE_CC_BY_SA = "license-cc-by-sa";
    public static final String LICENSE_CC_BY_ND = "license-cc-by-nd";
    public static final String LICENSE_CC_BY_NC = "license-cc-by-nc";
    public static final String LICENSE_CC_BY_NC_SA = "license-cc-by-nc-sa";
    public static final String LICENSE_CC_BY_NC_ND = "license-cc-by-nc-nd";
    private static final String CC_BASE_URL = "https://creativecommons.org/licenses/";
    private static final String CC_VERSION = "/4.0/";

    /**
     * Any id other than the two constants, unknown ones included, gets the Creative Commons icon;
     * a null id throws in the switch.
     */
    static String getIcon(final String licenseId, final Context context) {
        switch(licenseId){
            case LICENSE_PUBLIC:
                return "";
            case LICENSE_COPYRIGHT:
                return context.getString(R.string.common_license_ico_copyright);
            default:
                return context.getString(R.string.common_license_ico_creative_commons);
        }
    }

    /**
     * For "license-cc-by-nc-sa" this joins the base address, "by-nc-sa" and the "/4.0/" version
     * path.
     */
    public static String getUrl(final String licenseId) {
        switch(licenseId){
            case LICENSE_PUBLIC:
            case LICENSE_COPYRIGHT:
                return "";
            default:
                return CC_BASE_URL + extractCCLicense(licenseId) + CC_VERSION;
        }
    }

    static String getAcronym(final String licenseId) {
        switch(licenseId){
            case LICENSE_PUBLIC:
            case LICENSE_COPYRIGHT:
                return "";
            default:
                // "license-cc-by-nc-sa" becomes "by-nc-sa", then "BY NC SA".
                return extractCCLicense(licenseId).replace("-"," ").toUpperCase();
        }
    }

    private static String extractCCLicense(final String licenseId) {
        // Only strips the prefix; an id without it comes back unchanged.
        return licenseId.replace("license-cc-","");
    }
}
