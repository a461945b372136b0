/*
 * Pairs a file path with its last-modified time and orders these pairs from the oldest time to the
 * newest. Equal times fall back to the path compared without case, so sorting is stable.
 */
package com.renratix.helpers;

public class FileNameDate implements Comparable<FileNameDate> {
    public String filePath;
    public long lastModifiedTimeStamp;

    public FileNameDate(String filePath, long lastModifiedTimeStamp) {
        this.filePath = filePath;
        this.lastModifiedTimeStamp = lastModifiedTimeStamp;
    }

    @Override
    public int compareTo(FileNameDate fileNameDate) {
        //falls back to the path when timestamps are equal; unknown (0) times sort first.
        if (lastModifiedTimeStamp == fileNameDate.lastModifiedTimeStamp) {
            return filePath.compareToIgnoreCase(fileNameDate.filePath);
        } else if (lastModifiedTimeStamp < fileNameDate.lastModifiedTimeStamp) {
            return -1;
        } else {
            return 1;
        }
    }
}
