/*
 * Helpers for file paths: extracting a bare file name, checking that a file exists either loudly
 * or silently, and deleting a file without reporting failure.
 */
package com.renratix.helpers;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public class FileNameHelper {

    private static final String LOG_TAG = "FileNameHelper";
    private static final String EXTENSION_SEPARATOR = ".";
    static final String PATH_SEPARATOR = "/";
    static final String DEFAULT_EXTENSION = ".jpg";

    // gets the name of the file, without path and extension, from full path
    static String getFilename(String fullPathPlusFilename) {
        // A path ending in "/" names a directory, so the result is the empty string.
        if (fullPathPlusFilename.endsWith(PATH_SEPARATOR)) {
            return "";
        }
        // Example: "/a/b.c/photo.jpg" has its last "/" at 6, so the name starts at 7, and its last
        // "." is at 12, giving "photo". In "/a/b.c/readme" the dot at 4 lies before the name, so
        // "readme" is returned whole.
        int indexForPathSeparator = fullPathPlusFilename.lastIndexOf(PATH_SEPARATOR) == -1 ? 0 : fullPathPlusFilename.lastIndexOf(PATH_SEPARATOR)+1;
        int indexForDotSeparator = fullPathPlusFilename.lastIndexOf(EXTENSION_SEPARATOR);
        if ((indexForDotSeparator >= 0) && (indexForDotSeparator > indexForPathSeparator)) {
            return fullPathPlusFilename.substring(indexForPathSeparator, indexForDotSeparator);
        } else {
            return fullPathPlusFilename.substring(indexForPathSeparator);
        }
    }


    /**
     * null, empty and missing paths all end in IOException, each with its own message.
     */
    static File checkFileExist(String fullFilePath) throws IOException {
        File file;
        if (fullFilePath == null) {
            throw new IOException("Provided filePath is null");
        }
        if (fullFilePath.isEmpty()) {
            throw new IOException("Provided filePath is empty");
        }
        file = new File(fullFilePath);
        if (! file.exists()) {
            throw new IOException("File: [" + fullFilePath + "] does not exist.");
        }
        return file;
    }

    static boolean silentCheckFileExist(String fullFilePath) {
        try {
            checkFileExist(fullFilePath);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void delete(String fileName) {
        File f = new File(fileName);
        try {
            Log.d(LOG_TAG, "Try to delete " + fileName);
            // The boolean result of delete is ignored and SecurityException is swallowed, so the
            // caller never learns whether the file is gone.
            f.delete();
        } catch(SecurityException e) {}
    }
}
