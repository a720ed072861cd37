/*
 * Drives CameraActivity under Robolectric, with DeviceCamera replacing the hardware so each
 * shutter press yields a real JPEG. The @Before step grants the camera permission and stores the
 * worker name and number that the shots and records are checked against. The three capture tests
 * use the shoot helper, which opens the camera, feeds one preview frame, presses the shutter and
 * waits for a new file in the photo folder. Each then calls finishShot and checks where the result
 * went: a new row in the hazard table, a result intent for the home screen, or an existing
 * hazard's rectification photos.
 */
package com.mitador.minesafe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;

/** The watermark camera: shots, the new-hazard save, and photos handed back to the asking screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class CameraTest {

    @Before
    public void grant() {
        // The permission is granted on the application shadow before any activity is built, so
        // openCamera in each test finds it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The assertions read these prefs back: the name as creator, patrol person and
        // rectification worker, and the name and number from the shot through Photos.who.
        Prefs p = new Prefs(RuntimeEnvironment.getApplication());
        p.put("name", "张三");
        p.put("no", "A07");
        p.putBool("askedStorage", true);
    }

    /** Opens the camera as the preview surface would, lets a frame arrive and presses the shutter. */
    static void shoot(CameraActivity cam) throws Exception {
        // The test calls this directly, in place of the preview surface callback.
        cam.openCamera();
        ShadowCamera sc = Shadow.extract(field(cam, "camera"));
        // Delivers one all-zero frame through the shadow of the activity's private camera before
        // the shutter is pressed.
        sc.invokePreviewCallback(new byte[16]);
        // The file count is taken before the shot so the wait below ends on a new file rather than
        // on one already there. For example, with 1 file present it waits for 2.
        int before = Photos.dir(cam).list().length;
        cam.shoot();
        // The test polls instead of asserting at once, so it still passes if the file is written
        // after shoot() returns.
        Screens.waitFor(() -> Photos.dir(cam).list().length > before);
        // Advancing the main looper 600 ms runs main-thread work posted with a delay after the
        // save, before the caller checks the screen or calls finishShot.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    }

    /**
     * Reads a private field of CameraActivity by reflection. It throws NoSuchFieldException if the
     * name is absent, so renaming camera or overlay in the activity breaks these tests.
     */
    static Object field(CameraActivity cam, String name) throws Exception {
        Field f = CameraActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(cam);
    }

    @Test
    public void tapFocusAndPictureAngleFollowTheLensOfAPortraitPhone() throws Exception {
        // Registers a back lens at 90° as id 0 and a front lens at 270° as id 1 in ShadowCamera's
        // static table, so the switch button has a second camera to move to.
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        CameraActivity cam = Robolectric.buildActivity(CameraActivity.class).setup().get();
        cam.openCamera();
        Camera camera = (Camera) field(cam, "camera");
        Camera.Parameters p = camera.getParameters();
        // Allowing one focus area and writing the parameters back gives doFocus room to set an
        // area that the assertion below can read.
        shadowOf(p).setMaxNumFocusAreas(1);
        camera.setParameters(p);
        android.view.View overlay = (android.view.View) field(cam, "overlay");
        // The right edge's middle of the upright preview is the top edge of the sensor turned 90°.
        cam.doFocus(overlay.getWidth() * 0.9f, overlay.getHeight() * 0.5f);
        // Focus areas use the -1000..1000 sensor space. 0.9 across the upright view is 0.1 down
        // from the sensor top, so -1000 + 0.1 × 2000 = -800. The vertical middle maps to 0. The
        // expected box is 300 wide, spanning ±150 around (0, -800).
        assertEquals(new android.graphics.Rect(-150, -950, 150, -650),
                camera.getParameters().getFocusAreas().get(0).rect);
        // With the phone upright, the picture rotation equals the lens orientation: 90 for the
        // back lens, and 270 for the front lens after the switch.
        assertEquals(90, shadowOf(camera.getParameters()).getRotation());

        // The switch replaces the camera object, so the field is read again instead of reusing
        // camera.
        Screens.tap(cam, "⟳");
        assertEquals(270, shadowOf(((Camera) field(cam, "camera")).getParameters()).getRotation());
    }

    /**
     * Returns the path of the HZ_ or XJ_ .jpg whose name is greatest in string order, or null when
     * none match. Names are compared, not modification times.
     */
    static String newestShot(Activity a) {
        String best = null;
        for (File f : Photos.dir(a).listFiles())
            if ((f.getName().startsWith("HZ_") || f.getName().startsWith("XJ_")) && f.getName().endsWith(".jpg"))
                if (best == null || f.getName().compareTo(new File(best).getName()) > 0) best = f.getPath();
        return best;
    }

    @Test
    public void quickSaveOfANewHazardStoresTheWatermarkedShotAndOpensTheNotice() throws Exception {
        CameraActivity cam = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // finishShot with no shot taken yet must only show a prompt and must not store a hazard.
        cam.finishShot();
        assertTrue(Screens.text(cam).contains("先按快门拍一张"));
        assertEquals(0, new Db(cam).count());

        shoot(cam);
        String shot = newestShot(cam);
        // The stored shot must carry the prefs name and number, as read back by Photos.who.
        assertArrayEquals(new String[]{"张三", "A07"}, Photos.who(shot));
        // A copy with the same file name and byte length must also exist in a folder under the
        // public DCIM directory.
        File gallery = new File(new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DCIM), "样板一号场"), new File(shot).getName());
        assertEquals(new File(shot).length(), gallery.length());
        // This second finishShot, now with a shot, saves the hazard, opens its notice by the id
        // extra and finishes the camera.
        cam.finishShot();
        Intent open = shadowOf(cam).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), open.getComponent().getClassName());
        Hazard h = new Db(cam).get(open.getLongExtra("id", -1));
        // photos equals the single shot path, so no other photo was attached.
        assertEquals(shot, h.photos);
        assertTrue(h.no.startsWith("FS4648-"));
        assertEquals("张三", h.creator);
        assertTrue(cam.isFinishing());
    }

    @Test
    public void homePatrolCardTurnsTheReturnedShotsIntoAPatrolRecord() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.tap(home, "安全巡检");
        // The home card asks the camera for a result and flags it as a patrol with a boolean
        // extra; the camera is then built from that same intent.
        Intent ask = shadowOf(home).getNextStartedActivityForResult().intent;
        assertTrue(ask.getBooleanExtra("patrol", false));
        CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, ask).setup().get();
        shoot(cam);
        shoot(cam);
        cam.finishShot();
        Intent back = shadowOf(cam).getResultIntent();
        // Each shot adds one photo and one location entry, so two shots give two lists of two.
        assertEquals(2, back.getStringArrayListExtra("photos").size());
        assertEquals(2, back.getStringArrayListExtra("locs").size());

        // Handing the result back to home makes it store a Patrol and open PatrolActivity with the
        // new row id.
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, back);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(PatrolActivity.class.getName(), detail.getComponent().getClassName());
        Patrol pt = new Db(home).getPatrol(detail.getLongExtra("id", -1));
        assertEquals(2, pt.photoCount());
        assertEquals("张三", pt.person);
        assertTrue(pt.startTime.length() > 0);
    }

    @Test
    public void rectificationShotsJoinTheHazardAndSubmitItForAcceptance() throws Exception {
        Db db = new Db(RuntimeEnvironment.getApplication());
        Hazard h = new Hazard();
        h.place = "一号斜井";
        db.insert(h);
        // With fixFor set, the shot is attached to that existing hazard instead of creating a new
        // one.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("fixFor", h.id);
        CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, i).setup().get();
        shoot(cam);
        cam.finishShot();
        Hazard after = db.get(h.id);
        // Status 1 is the value HazardTest reaches after rectification feedback. The one
        // rectification photo and the worker name come from this single shot and the prefs name.
        assertEquals(1, after.status);
        assertEquals(1, after.fixPhotoList().size());
        assertEquals("张三", after.fixWorker());
    }
}
