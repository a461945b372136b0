/*
 * Serializable holder for an image's url, file path, color string and highlighted flag.
 */
package com.renratix.models;

import java.io.Serializable;

public class ImageDataHolder implements Serializable {

    public boolean highlighted;
    public String url;
    public String filePath;
    public String color;

    /**
     * Arguments run url, filePath, color, highlighted, which differs from the field declaration
     * order.
     */
    public ImageDataHolder(String url, String filePath, String color, boolean highlighted) {
        this.highlighted = highlighted;
        this.url = url;
        this.filePath = filePath;
        this.color = color;
    }

    @Override
    public String toString() {
        String toStr = "";
        toStr += "url:" + url + "|";
        toStr += "filePath:" + filePath + "|";
        toStr += "color:" + color + "|";
        toStr += "highlighted:" + highlighted;
        return toStr;
    }
}
