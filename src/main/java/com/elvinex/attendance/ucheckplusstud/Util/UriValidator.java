package com.elvinex.attendance.ucheckplusstud.Util;

import android.content.Context;
import android.net.Uri;

import java.util.List;

/**
 * Checks on a file the user picked, given by its content Uri.
 */
public class UriValidator {

    /**
     * @return the display name, or null when it cannot be read
     */
    public static String getFileName(Context context, Uri uri) {
        return null;
    }

    /**
     * @return the size in bytes, or -1 when unknown
     */
    public static long getFileSize(Context context, Uri uri) {
        return -1L;
    }

    public static boolean checkFileExistence(Context context, Uri uri) {
        return false;
    }

    /**
     * @param allowedExtensions lower-case extensions without the dot
     */
    public static boolean checkFileExtension(Context context, Uri uri, List<String> allowedExtensions) {
        return false;
    }

    /**
     * @return true when the file is larger than limitBytes
     */
    public static boolean checkFileSizeLimit(Context context, Uri uri, int limitBytes) {
        return false;
    }
}
