/*
 * Replaces Camera.takePicture for tests that register this shadow, such as CameraTest, so a real
 * 720×1280 JPEG reaches the jpeg callback synchronously within the call.
 */
package com.mitador.minesafe;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/** Robolectric's camera shadow, handing back a real (striped, so not blank) JPEG as the device would. */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 1280; y++)
            for (int x = 0; x < 720; x++) b.setPixel(x, y, ((x / 40 + y / 40) % 2 == 0) ? 0xFF2255AA : 0xFFDDAA33);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, bo);
        // Only the jpeg callback is called, with a null camera; the shutter and raw callbacks are
        // never invoked.
        jpeg.onPictureTaken(bo.toByteArray(), null);
    }
}
