/*
 * Checks License's lookups: Creative Commons ids give their URL and acronym, while LICENSE_PUBLIC
 * and LICENSE_COPYRIGHT give empty strings.
 */
package com.renratix.helpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LicenseTest {

    @Test
    public void creativeCommonsIdsGiveTheirUrlAndAcronymOthersNone() {
        assertEquals("https://creativecommons.org/licenses/by-nc-sa/4.0/", License.getUrl(License.LICENSE_CC_BY_NC_SA));
        assertEquals("BY NC", License.getAcronym(License.LICENSE_CC_BY_NC));
        assertEquals("", License.getUrl(License.LICENSE_PUBLIC));
        assertEquals("", License.getAcronym(License.LICENSE_COPYRIGHT));
    }
}
