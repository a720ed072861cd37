/*
 * Builds hazards directly in Db as the camera's quick save would. It then drives MainActivity,
 * NoticeActivity, TypePickActivity and LedgerActivity through the Screens helpers and checks both
 * the screens and the stored rows. On the notice screen the tests edit fields, take a type from
 * the picker through a result intent, move the status through rectification feedback and
 * acceptance, soft-delete, and export a PDF. DevicePdf replaces the PDF natives so the exported
 * file can be read as text. setUp stores the worker name that the creator and checker fields are
 * compared with.
 */
package com.mitador.minesafe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Hazard notices from the home screen: the form, the type picker, status steps, delete, PDF, ledger. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePdf.class)
public class HazardTest {
    private Db db;

    @Before
    public void setUp() {
        // The same Db object inserts the fixtures and reads the results back.
        db = new Db(RuntimeEnvironment.getApplication());
        Prefs p = new Prefs(RuntimeEnvironment.getApplication());
        p.put("name", "张三");
        p.putBool("askedStorage", true);
    }

    /** A hazard as the camera's quick save stores it. */
    private Hazard saved(String place, int status) throws Exception {
        Hazard h = new Hazard();
        h.place = place; h.status = status; h.creator = "张三";
        // The photo name comes from the place's hashCode, so places with different hash codes get
        // separate files.
        h.photos = Screens.photo(RuntimeEnvironment.getApplication(), "HZ_" + place.hashCode() + ".jpg", 0xFF884422);
        db.insert(h);
        return h;
    }

    @Test
    public void homeCountsAndRecentRowsFollowTheSavedHazards() throws Exception {
        saved("一号斜井", 0);
        saved("二号巷道", 1);
        Hazard c = saved("三号溜井", 2);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        String text = Screens.text(home);
        // Three saved hazards, with statuses 0, 1 and 2, all count toward the total.
        assertTrue(text, text.contains("累计 3 条"));
        assertTrue(text.contains("一号斜井") && text.contains("二号巷道") && text.contains("三号溜井"));
        NoticeActivity n = Screens.open(home, "三号溜井", NoticeActivity.class).get();
        assertTrue(Screens.text(n).contains(c.no));
        // Each home tile label must start the activity named beside it. getNextStartedActivity
        // consumes the intent, so each loop step sees only its own tap.
        for (String[] tile : new String[][]{{"巡检台账", "PatrolListActivity"}, {"点检台账", "DjListActivity"},
                {"隐患台账", "LedgerActivity"}, {"隐患类别", "TypePickActivity"}, {"云端同步", "CloudActivity"},
                {"数据备份", "SettingsActivity"}}) {
            Screens.tap(home, tile[0]);
            assertEquals(tile[0], "com.mitador.minesafe." + tile[1],
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void noticeFormIsEditedWithAPickedTypeAndSaved() throws Exception {
        Hazard h = saved("一号斜井", 0);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<NoticeActivity> screen = Screens.open(home, "一号斜井", NoticeActivity.class);
        NoticeActivity n = screen.get();
        Screens.field(n, "具体位置").setText("一号斜井 120 米处");
        Screens.field(n, "整改责任人").setText("李四");
        Screens.field(n, "隐患描述").setText("顶板有浮石");

        Screens.tap(n, "点此选择");
        // The notice is paused and stopped as it would be while the picker is in front, then
        // resumed after the result arrives, and the picked type must still show.
        screen.pause().stop();
        ShadowActivity.IntentForResult ask = shadowOf(n).getNextStartedActivityForResult();
        // The picker is built from the exact intent the notice sent, so its extras reach it.
        TypePickActivity pick = Robolectric.buildActivity(TypePickActivity.class, ask.intent).setup().get();
        String cat = Types.categories[0];
        Types.HazardEntry obj = Types.subs(cat)[0];
        Screens.tap(pick, cat);
        Screens.tap(pick, obj.name);
        // This button confirms the object level; the picker must then finish with RESULT_OK.
        Screens.tap(pick, "只选到「" + obj.name);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // The picker's result intent is passed to the notice by hand, because the two activities
        // were built separately.
        shadowOf(n).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        screen.restart().start().resume();
        assertTrue(Screens.find(n, cat + " / " + obj.name) != null);

        Screens.tap(n, "保存修改");
        assertTrue(Screens.text(n).contains("已保存"));
        Hazard s = db.get(h.id);
        assertEquals("一号斜井 120 米处", s.place);
        assertEquals("李四", s.owner);
        assertEquals(cat, s.cat1);
        assertEquals(obj.name, s.cat2);
        // The grade is not entered on the form: it must equal what Types.riskOf gives for the
        // picked object. The requirement text must equal Types.req called with an empty third
        // argument.
        assertEquals(Types.riskOf(obj.name), s.grade);
        assertEquals("顶板有浮石", s.desc);
        assertEquals(Types.req(cat, obj.name, ""), s.req);
        // Saving keeps the hazard's number unchanged.
        assertEquals(h.no, s.no);
    }

    @Test
    public void pickerRefusesAnEmptyCustomObjectAndReturnsNothing() {
        // Built from a bare Activity, with all three strings empty and the flag false.
        Intent i = TypePickActivity.intent(Robolectric.buildActivity(Activity.class).get(), "", "", "", false);
        TypePickActivity pick = Robolectric.buildActivity(TypePickActivity.class, i).setup().get();
        Screens.tap(pick, Types.categories[1]);
        Screens.tap(pick, "＋ 自己填写管控对象");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Pressing OK with the custom object left empty must keep the dialog open, show the
        // message and set no result.
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screens.text(pick).contains("管控对象不能为空，请填写后再确定"));
        assertTrue(d.isShowing());
        assertFalse(pick.isFinishing());
        assertNull(shadowOf(pick).getResultIntent());
    }

    @Test
    public void statusGoesFromFixToRejectedToClosedAndDeleteIsSoft() throws Exception {
        Hazard h = saved("二号巷道", 0);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), NoticeActivity.class).putExtra("id", h.id);
        NoticeActivity n = Robolectric.buildActivity(NoticeActivity.class, i).setup().get();

        // Rectification feedback with a note sets status 1 and stores the note.
        Screens.tap(n, "整改反馈");
        Screens.dialogField("整改情况说明").setText("已清除浮石");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, db.get(h.id).status);
        assertEquals("已清除浮石", db.get(h.id).fixNote);
        Screens.tap(n, "验收归档");
        // Rejecting acceptance sends the hazard back to status 0 and starts checkNote with the
        // rejection text.
        Screens.press(DialogInterface.BUTTON_NEGATIVE);
        Hazard back = db.get(h.id);
        assertEquals(0, back.status);
        assertTrue(back.checkNote.startsWith("验收未通过，退回重新整改："));

        Screens.tap(n, "整改反馈");
        // This second feedback is confirmed without a note, and acceptance can still follow.
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Screens.tap(n, "验收归档");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Hazard closed = db.get(h.id);
        // Acceptance closes the hazard at status 2 and records the prefs name as checker, which
        // the notice then shows.
        assertEquals(2, closed.status);
        assertEquals("张三", closed.checker);
        assertTrue(Screens.text(n).contains("验收人：张三"));

        Screens.tap(n, "删除本条记录");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(n.isFinishing());
        // Delete is soft: get no longer returns the row and count drops to 0, but byNoAny still
        // finds it with deleted set.
        assertNull(db.get(h.id));
        assertTrue(db.byNoAny(h.no).deleted);
        assertEquals(0, db.count());
        // Reopening the same id shows a not-found message.
        assertTrue(Screens.text(Robolectric.buildActivity(NoticeActivity.class, i).setup().get()).contains("未找到本单"));
    }

    @Test
    public void noticePdfIsExportedWithItsPhotoAndSharedThroughTheProvider() throws Exception {
        Hazard h = saved("三号溜井", 0);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), NoticeActivity.class).putExtra("id", h.id);
        NoticeActivity n = Robolectric.buildActivity(NoticeActivity.class, i).setup().get();
        // Cleared so the file check reads the path set by this export.
        Photos.lastLocation = "";
        Screens.tap(n, "导出 PDF 通知单");
        // The first positive press confirms the export.
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        File pdf = new File(Photos.lastLocation);
        assertTrue(pdf.getName(), pdf.getName().equals("整改通知单_" + h.no + ".pdf"));
        String doc = new String(Photos.read(pdf), "UTF-8");
        assertTrue(doc.startsWith("%PDF-"));
        // split gives one more piece than there are matches, so subtracting 1 counts the /Type
        // /Page markers: the notice must take two pages.
        assertEquals(2, doc.split("/Type /Page").length - 1);
        // Drawn text shows up as the (text) Tj entries DevicePdf writes, and the photo's file name
        // comes through the canvas description.
        assertTrue(doc.contains("(编号 " + h.no + ")") && doc.contains("(三号溜井)"));
        assertTrue(doc.contains(new File(h.photos).getName()));

        // The next positive press shares the saved file through a chooser.
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(n).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The shared URI must come from the provider under Files.AUTH, and reading it must yield
        // as many bytes as the saved file.
        assertEquals(Files.AUTH, uri.getAuthority());
        byte[] viaProvider = n.getContentResolver().openInputStream(uri).readAllBytes();
        assertEquals(pdf.length(), viaProvider.length);
    }

    @Test
    public void ledgerFiltersByStatusAndSearchAndOpensANotice() throws Exception {
        // Statuses 0, 1 and 2 give each filter tab exactly one hazard.
        saved("一号斜井", 0);
        Hazard b = saved("二号巷道", 1);
        saved("二号溜井", 2);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        LedgerActivity l = Screens.open(home, "隐患台账", LedgerActivity.class).get();
        assertTrue(Screens.text(l).contains("3 条记录"));
        // The tab label carries its count; selecting it lists only the status-1 hazard.
        Screens.tap(l, "待验收 1");
        String text = Screens.text(l);
        assertTrue(text.contains("1 条记录") && text.contains("二号巷道") && !text.contains("一号斜井"));
        Screens.tap(l, "全部 3");
        // Two places contain the searched text, so 2 rows remain and the third place is gone.
        text = Screens.search(l, "搜索位置", "二号");
        assertTrue(text.contains("2 条记录") && !text.contains("一号斜井"));
        NoticeActivity n = Screens.open(l, "二号巷道", NoticeActivity.class).get();
        assertTrue(Screens.text(n).contains(b.no));
    }
}
