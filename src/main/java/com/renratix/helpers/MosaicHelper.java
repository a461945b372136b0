/*
 * Lays out a photo mosaic by splitting a flat list of ProportionTag items into rows, and marks
 * which item should load in high quality. Both methods treat tablet or landscape as a wide screen
 * using the same test. So the high-quality flag lands on the photo that the row layout leaves
 * alone on the last row. They agree only when both are called under the same device state.
 */
package com.renratix.helpers;

import android.content.Context;

import com.renratix.models.tag.ProportionTag;

import java.util.ArrayList;
import java.util.List;

public class MosaicHelper {

    /**
     * Wide screens get rows of three, except that 4 remaining become 2 and 2, and 2 remaining form
     * one pair. So 7 items give 3,2,2 and 8 give 3,3,2, and a lone item occurs only when the list
     * has exactly one.
     */
    public static List<List<ProportionTag>> makeLinesFromFullList(Context context, List<ProportionTag> fullRequestAsProportionTagList) {
        List<List<ProportionTag>> correctWidthPhotos = new ArrayList<>();
        boolean supportsLandscape = Device.isTablet(context) || Device.isLandscape(context);
        int nbProport = fullRequestAsProportionTagList.size();
        int nbToTreat = nbProport;

        int currentProportIndex = 0;
        while (currentProportIndex < nbProport) {
            nbToTreat = nbProport - currentProportIndex;
            List<ProportionTag> line = new ArrayList<>();
            if (supportsLandscape) {
                switch (nbToTreat) {
                    case 1:
                        line.add(fullRequestAsProportionTagList.get(currentProportIndex));
                        currentProportIndex += 1;
                        break;
                    case 4: // 4 left: two lines of 2
                        // No break
                    case 2:
                        line.add(fullRequestAsProportionTagList.get(currentProportIndex));
                        line.add(fullRequestAsProportionTagList.get(currentProportIndex + 1));
                        currentProportIndex += 2;
                        break;
                    default:
                        line.add(fullRequestAsProportionTagList.get(currentProportIndex));
                        line.add(fullRequestAsProportionTagList.get(currentProportIndex + 1));
                        line.add(fullRequestAsProportionTagList.get(currentProportIndex + 2));
                        currentProportIndex += 3;
                }
            } else {
                // 2 photos per line in portrait orientation, 1 for the last one if alone.
                if (nbToTreat == 1) {
                    line.add(fullRequestAsProportionTagList.get(currentProportIndex));
                    currentProportIndex += 1;
                } else {
                    line.add(fullRequestAsProportionTagList.get(currentProportIndex));
                    line.add(fullRequestAsProportionTagList.get(currentProportIndex + 1));
                    currentProportIndex += 2;
                }
            }
            // Each pass adds exactly one row and moves the index past it, so the loop ends exactly
            // at nbProport; an empty list returns no rows.
            correctWidthPhotos.add(line);
        }
        return correctWidthPhotos;
    }

    /**
     * Sets the {@code isHighQuality} flag to true for the last picture of the full list when it is alone on its
     * line, in order to load it at high quality. All other pictures get the flag set to false.
     */
    public static void setHighQualityFlag(final Context context, final List<ProportionTag> proportionTagList) {
        final int size = proportionTagList.size();
        final boolean supportsLandscape = Device.isTablet(context) || Device.isLandscape(context);
        // Position is 1-based, so it equals size only on the last item.
        int position = 1;

        for (ProportionTag pt : proportionTagList) {
            pt.setToLoadInHighQuality(false);

            if (position == size) {
                if (supportsLandscape) {
                    // On wide screens the last row holds one photo only when the whole list has a
                    // single item.
                    if (position == 1) {
                        pt.setToLoadInHighQuality(true);
                    }
                } else {
                    // In portrait the last photo is alone when the count is odd, for example 5
                    // items give rows 2,2,1.
                    if (position % 2 == 1) {
                        // Odd number of photos.
                        pt.setToLoadInHighQuality(true);
                    }
                }
            }
            position++;
        }
    }

}
