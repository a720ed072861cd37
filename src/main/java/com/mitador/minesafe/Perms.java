/*
 * Checks and requests runtime permissions across Android versions, and treats any failure during a
 * check as not granted. Storage write access is checked and requested only below API 29, and
 * requests are made only from API 23, where runtime prompts exist.
 */
package com.mitador.minesafe;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/* 运行时权限判断与申请；出错一律按未授予处理 */
class Perms {

    static boolean has(Activity activity, String perm) {
        try {
            if (Build.VERSION.SDK_INT >= 23)
                return activity.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
            // Before API 23, permissions are granted at install, so the package manager answers
            // directly.
            return activity.getPackageManager().checkPermission(perm, activity.getPackageName())
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) { return false; }
    }

    static boolean needStorage(Activity activity) {
        // From API 29 on, this never reports the write-storage permission as needed.
        return Build.VERSION.SDK_INT < 29 && !has(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void askStorage(Activity activity, int code) {
        // Requests run only between API 23 and 28, so a call elsewhere does nothing and reports no
        // result.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29) {
            try { activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code); }
            catch (Throwable t) { }
        }
    }

    static boolean hasCamera(Activity activity) { return has(activity, Manifest.permission.CAMERA); }

    static void askCamera(Activity activity, int code) {
        if (Build.VERSION.SDK_INT >= 23) {
            try { activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, code); }
            catch (Throwable t) { }
        }
    }
}
