package com.renratix.helpers;

import com.renratix.models.tag.ProportionTag;

import java.util.Collection;

public class PictureSizeWizard {
    /**
     * Common row height at which the images plus the gaps between them fill availableWidth. For
     * example, width 1000, margin 10 and ratios 1.5 and 1.0 give (1000 - 10) / 2.5 = 396. An empty
     * collection returns 0, before any division.
     */
    public static float computeMagicHeight(int availableWidth, int marginWidth, Collection<ProportionTag> proportionTags) {
        if (proportionTags.isEmpty()) {
            return 0;
        }

        // Common height for which the images, side by side with their margins,
        // fill the available width: width left for images / sum(width/height)
        float sumWidthByHeightRatio = 0;
        for (ProportionTag proportionTag : proportionTags) {
            sumWidthByHeightRatio += proportionTag.getWidthByHeightRatio();
        }

        int borderWidth = (proportionTags.size() - 1) * marginWidth;
        int availableWidthForImages = availableWidth - borderWidth;
        float magicHeight = availableWidthForImages / sumWidthByHeightRatio;

        return magicHeight;
    }
}
