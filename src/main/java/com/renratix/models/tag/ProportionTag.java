/*
 * Gives layout code an element's size, aspect ratio and quality switch.
 */
package com.renratix.models.tag;

public interface ProportionTag {
    float getWidthByHeightRatio();
    int getWidth();
    int getHeight();
    void setToLoadInHighQuality(boolean highQuality);
}
