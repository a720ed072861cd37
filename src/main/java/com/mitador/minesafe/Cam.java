/*
 * Works out camera rotation angles with the legacy Camera API. preview() combines the sensor
 * orientation and whether the lens faces front, and on tablets it also subtracts the current
 * screen rotation. jpeg() reuses that angle, unmirrored for a front lens. Every helper catches all
 * errors and returns a fixed default, so callers never see an exception.
 */
package com.mitador.minesafe;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;

/**
 * 相机方向计算工具。
 */
class Cam {

    /** 该机是否视作平板（smallestScreenWidthDp >= 600）。 */
    static boolean isTablet(Activity a) {
        try {
            return a.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 返回当前屏幕旋转角度（0/90/180/270），出错时返回 0。 */
    private static int displayRotation(Activity a) {
        try {
            // getRotation() returns Surface.ROTATION_0 to ROTATION_270 as 0 to 3, which are mapped
            // to degrees here.
            int r = a.getWindowManager().getDefaultDisplay().getRotation();
            if (r == 1) return 90;
            if (r == 2) return 180;
            if (r == 3) return 270;
        } catch (Throwable t) { /* ignore */ }
        return 0;
    }

    /** 传感器朝向 0-360，出错时返回 90。 */
    private static int sensorOrientation(int camId) {
        try {
            Camera.CameraInfo ci = new Camera.CameraInfo();
            Camera.getCameraInfo(camId, ci);
            return ci.orientation;
        } catch (Throwable t) { return 90; }
    }

    static boolean isFront(int camId) {
        try {
            Camera.CameraInfo ci = new Camera.CameraInfo();
            Camera.getCameraInfo(camId, ci);
            return ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        } catch (Throwable t) { return false; }
    }

    /**
     * 预览方向（成片方向见 jpeg）。
     * 手机：不计屏幕旋转，直接按传感器朝向计算。
     * 平板：扣除当前屏幕旋转角后再计算。
     */
    static int preview(Activity a, int camId) {
        int sensor = sensorOrientation(camId);
        boolean tab = isTablet(a);
        // Phones always use a screen rotation of 0, whatever the current rotation is.
        int display = tab ? displayRotation(a) : 0;
        boolean front = isFront(camId);
        // Front lenses are mirrored. Sensor 270 on a phone gives 360 - 270 = 90; on a tablet,
        // sensor 270 with screen 90 gives (360 - 0) % 360 = 0.
        if (front) return (360 - (sensor + display) % 360) % 360;
        // Back lens: sensor 90 with a tablet screen rotation of 270 gives (90 - 270 + 360) % 360 =
        // 180.
        return (sensor - display + 360) % 360;
    }

    /** 成片方向：成片不镜像，前置镜头取传感器角加屏幕旋转角，手机上传感器 270 即 270。 */
    static int jpeg(Activity a, int camId) {
        int p = preview(a, camId);
        return isFront(camId) ? (360 - p) % 360 : p;
    }

    /** 当前设备是否至少有一个摄像头，出错时返回 false。 */
    static boolean any() {
        try {
            return Camera.getNumberOfCameras() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 方向：1=纵向 2=横向，出错时返回 1。 */
    static int orientationOf(Activity a) {
        try {
            // The configuration value is returned as it is, so it can also be
            // ORIENTATION_UNDEFINED (0), not just 1 or 2.
            return a.getResources().getConfiguration().orientation;
        } catch (Throwable t) {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }
}
