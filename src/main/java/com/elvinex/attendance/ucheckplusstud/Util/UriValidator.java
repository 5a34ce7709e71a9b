/*
 * Answers questions about a file the user picked through the content resolver. It reads the name
 * and size from an OpenableColumns query, and checks whether the file opens, whether its extension
 * is allowed and whether it exceeds a size limit. Query and open failures are logged and turned
 * into null, -1 or false.
 */
package com.elvinex.attendance.ucheckplusstud.Util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.InputStream;
import java.util.List;

/**
 * Checks on a file the user picked, given by its content Uri (the picker's CATEGORY_OPENABLE
 * Uris answer the OpenableColumns query).
 */
public class UriValidator {

    /**
     * @return the display name, or null when it cannot be read
     */
    public static String getFileName(Context context, Uri uri) {
        return queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
    }

    /**
     * @return the size in bytes, or -1 when unknown
     */
    public static long getFileSize(Context context, Uri uri) {
        String value = queryColumn(context, uri, OpenableColumns.SIZE);
        // SIZE can be null when the provider does not know it, and that becomes -1.
        return value == null ? -1L : Long.parseLong(value);
    }

    public static boolean checkFileExistence(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // openInputStream can return null, which also counts as missing. The stream is closed
            // at once, because only opening it matters.
            return in != null;
        } catch (Exception e) {
            ULog.e("파일을 열 수 없습니다 : " + e.getMessage());
            return false;
        }
    }

    /**
     * @param allowedExtensions lower-case extensions without the dot
     */
    public static boolean checkFileExtension(Context context, Uri uri, List<String> allowedExtensions) {
        String fileName = getFileName(context, uri);
        if (fileName == null || fileName.lastIndexOf('.') == -1) {
            return false;
        }
        // Only the text after the last dot counts, lower-cased. For example, "scan.Final.PDF"
        // gives "pdf", and a name with no dot fails.
        return allowedExtensions.contains(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase());
    }

    /**
     * @return true when the file is larger than limitBytes
     */
    public static boolean checkFileSizeLimit(Context context, Uri uri, int limitBytes) {
        // An unknown size of -1 is never larger than a non-negative limit, so a file of unknown
        // size passes this check.
        return getFileSize(context, uri) > limitBytes;
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            // Only the first row is read, and a null value is treated the same as a missing row.
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        } catch (Exception e) {
            ULog.e("파일 정보를 읽을 수 없습니다 : " + e.getMessage());
        }
        return null;
    }
}
