/*
 * Drives the patrol and daily-check ledgers end to end under Robolectric. Each test opens a list
 * screen from the home screen and calls record twice, saving two records on different days and
 * shifts. It then checks the first record in Db, in the exported PDF text, and on the list through
 * listedByShiftAndSearch. record starts the detail screen, feeds it a camera result, edits it and
 * exports it, reading the export's file path back from Photos.lastLocation.
 */
package com.mitador.minesafe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Patrols and daily checks: started from their list, photos from the camera, edits, PDF, list filters. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePdf.class)
public class LineTest {

    /**
     * Runs before each test, so every record is saved under the same stored user name, which the
     * first record's person field must equal, and with askedStorage already true.
     */
    @Before
    public void setUp() {
        Prefs p = new Prefs(RuntimeEnvironment.getApplication());
        p.put("name", "王五");
        p.putBool("askedStorage", true);
    }

    /** Back on the list: its shift chip shows only that day's record, and a search finds the other one. */
    private static void listedByShiftAndSearch(ActivityController<? extends Activity> screen, String shift,
                                               int day, String keyword, int otherDay) {
        Activity list = screen.get();
        // Pausing and resuming brings the list back to the front, as after returning from the
        // detail screens; it must then show both saved records.
        screen.pause().resume();
        // The shift chip's label ends in its count, and each shift holds one of the two records.
        Screens.tap(list, shift + " 1");
        String text = Screens.text(list);
        assertTrue(text, text.contains("1 条记录") && text.contains("2026-12-" + day) && !text.contains("2026-12-" + otherDay));
        // Switches back to all records (count 2), so the search runs over both.
        Screens.tap(list, "全部 2");
        text = Screens.search(list, "搜索单号", keyword);
        assertTrue(text.contains("1 条记录") && text.contains("2026-12-" + otherDay));
    }

    /** From the list screen: starts a new record, fills it from a camera return and exports its PDF. */
    private static String record(Activity list, String start, String shoot, String items, String shift,
                                 String pdfButton, String prefix, int day) throws Exception {
        Screens.tap(list, start);
        Intent open = shadowOf(list).getNextStartedActivity();
        // One helper serves both lists: the detail class follows from the started intent's class
        // name.
        Class<? extends Activity> cls = open.getComponent().getClassName().endsWith("DjActivity")
                ? DjActivity.class : PatrolActivity.class;
        Activity detail = Robolectric.buildActivity(cls, open).setup().get();
        // Exporting before anything is recorded must leave the screen showing a prompt that
        // contains 再导出.
        Screens.tap(detail, pdfButton);
        assertTrue(Screens.text(detail).contains("再导出"));

        Screens.tap(detail, shoot);
        ShadowActivity.IntentForResult cam = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), cam.intent.getComponent().getClassName());
        // The camera result carries three index-aligned lists: photo i was shot at locs[i] with
        // descs[i]. File names carry the date and time, so prefix XJ and day 10 give
        // XJ_20261210_080000_000.jpg; day must therefore be two digits.
        Intent shots = new Intent()
                .putStringArrayListExtra("photos", new ArrayList<>(Arrays.asList(
                        Screens.photo(detail, prefix + "_202612" + day + "_093000_000.jpg", 0xFF3366AA),
                        Screens.photo(detail, prefix + "_202612" + day + "_080000_000.jpg", 0xFFAA6633),
                        Screens.photo(detail, prefix + "_202612" + day + "_070000_000.jpg", 0xFF66AA33))))
                .putStringArrayListExtra("locs", new ArrayList<>(Arrays.asList("三号联络巷", "井口", "风井")))
                .putStringArrayListExtra("descs", new ArrayList<>(Arrays.asList("风门关闭不严", "", "")));
        shadowOf(detail).receiveResult(cam.intent, Activity.RESULT_OK, shots);
        // Typed items outlast removing the first photo and describing the next one.
        Screens.field(detail, "如：").setText(items);
        // The shot removed here must be the 07:00 one at 风井, since the record later starts at
        // 08:00 at 井口 and ends at 三号联络巷.
        Screens.tap(detail, "\u2715 移除这张");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(items, Screens.field(detail, "如：").getText().toString());
        Screens.tap(detail, "拍摄描述 未填写");
        Screens.dialogField("写清").setText("井口正常");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(items, Screens.field(detail, "如：").getText().toString());
        Screens.tap(detail, shift);
        Screens.tap(detail, "保存");

        // Cleared so the PDF read below must come from this export, not from an earlier one.
        Photos.lastLocation = "";
        Screens.tap(detail, pdfButton);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        return new String(Photos.read(new File(Photos.lastLocation)), "UTF-8");
    }

    @Test
    public void patrolIsRecordedFromItsPhotosExportedAndListedByShift() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<PatrolListActivity> screen = Screens.open(home, "巡检台账", PatrolListActivity.class);
        PatrolListActivity list = screen.get();
        String pdf = record(list, "开始巡检", "开始巡检拍照", "巡检通风设施", "夜班", "导出巡检单 PDF", "XJ", 10);
        record(list, "开始巡检", "开始巡检拍照", "巡检排水泵房", "早班", "导出巡检单 PDF", "XJ", 11);

        Patrol first = new Db(list).patrolList("夜班", "").get(0);
        assertEquals("巡检通风设施", first.items);
        // 08:00 is the time of the earliest remaining photo, not the clock time.
        assertEquals("2026-12-10 08:00", first.startTime.substring(0, 16));
        assertEquals("井口", first.startRoute);
        assertEquals("三号联络巷", first.endRoute);
        assertEquals("王五", first.person);
        // The PDF must carry the record number, the description from the camera and the one typed
        // in the dialog.
        assertTrue(pdf.contains(first.no) && pdf.contains("风门关闭不严") && pdf.contains("井口正常"));
        assertTrue(pdf.contains("XJ_20261210_080000_000.jpg") && pdf.contains("XJ_20261210_093000_000.jpg"));

        listedByShiftAndSearch(screen, "夜班", 10, "排水", 11);
    }

    @Test
    public void dailyCheckIsRecordedFromItsPhotosExportedAndListedByShift() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<DjListActivity> screen = Screens.open(home, "点检台账", DjListActivity.class);
        DjListActivity list = screen.get();
        String pdf = record(list, "开始点检", "开始点检拍照", "点检主扇运转", "中班", "导出点检单 PDF", "DJ", 12);
        record(list, "开始点检", "开始点检拍照", "点检提升机", "早班", "导出点检单 PDF", "DJ", 13);

        Dj first = new Db(list).djList("中班", "").get(0);
        assertEquals("点检主扇运转", first.items);
        assertEquals("井口", first.startRoute);
        assertTrue(pdf.contains(first.no) && pdf.contains("风门关闭不严"));
        assertTrue(pdf.contains("DJ_20261212_080000_000.jpg") && pdf.contains("DJ_20261212_093000_000.jpg"));

        listedByShiftAndSearch(screen, "中班", 12, "提升机", 13);
    }
}
