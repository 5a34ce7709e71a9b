/*
 * Reports a device as rooted when its build is signed with test keys or when an su binary or
 * Superuser package exists at one of a fixed list of paths. Both checks only read the build tags
 * and the file system.
 */
package com.elvinex.attendance.ucheckplusstud.Util;

import android.os.Build;

import java.io.File;

/**
 * Root detection without a Context. It keeps no state, so any thread may call it.
 */
public class RootUtil {
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
    };

    public static boolean isDeviceRooted() {
        // The build-tag test runs first and skips the file checks when it matches, and the path
        // scan stops at the first file it finds.
        return isBuildTestKeys() || hasSuBinary();
    }

    private static boolean isBuildTestKeys() {
        String buildTags = Build.TAGS;

        // Build.TAGS can be null, and then this test alone reports false.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }

        return false;
    }
}
