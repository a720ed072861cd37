/*
 * Walks through the first start. With no saved name the home screen opens Settings, and a bad
 * server address is refused with nothing stored. A valid save then shows on the home screen and
 * drives the hazard number prefix, the default deadline in the notice's date picker and the unit
 * name in the PDF. The second test turns the database path into a directory, so opening the
 * database fails, and checks the error screen and the crash log.
 */
package com.mitador.minesafe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Settings saved on first start and used by the other screens; crash records. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePdf.class)
public class SettingsTest {

    @Test
    public void firstStartAsksForSettingsWhichNumbersDeadlinesAndPdfsThenUse() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // No name is stored yet, so the home screen starts Settings first.
        Intent ask = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), ask.getComponent().getClassName());
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, ask).setup().get();
        Screens.field(s, "姓名").setText("张三 ");
        Screens.field(s, "工号").setText("A07");
        Screens.field(s, "岗位").setText("安全员");
        Screens.field(s, "单位与矿山名称").setText("北山矿业 二号矿");
        Screens.field(s, "单据编号前缀").setText("BS2");
        Screens.field(s, "默认整改期限").setText("30");
        // An ftp address is rejected: the screen stays open, and even the valid name is not saved.
        Screens.field(s, "例如 http").setText("ftp://files");
        Screens.tap(s, "保存设置");
        assertTrue(Screens.text(s).contains("服务器地址格式不正确"));
        assertFalse(s.isFinishing());
        assertEquals("", new Prefs(s).name());

        // An empty server address is accepted, and the name is stored trimmed.
        Screens.field(s, "例如 http").setText("");
        Screens.tap(s, "保存设置");
        assertTrue(s.isFinishing());
        Prefs p = new Prefs(s);
        assertEquals("张三", p.name());
        assertEquals("A07", p.no());
        assertEquals(30, p.days());

        home.pause().resume();
        assertTrue(Screens.text(home.get()).contains("张三 · 安全员"));
        Db db = new Db(s);
        Hazard h = new Hazard();
        db.insert(h);
        String day = new SimpleDateFormat("yyMMdd", Locale.CHINA).format(new Date());
        assertEquals("BS2-" + day + "01", h.no);

        NoticeActivity n = Robolectric.buildActivity(NoticeActivity.class,
                new Intent(s, NoticeActivity.class).putExtra("id", h.id)).setup().get();
        Screens.field(n, "整改期限").performClick();
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 30);
        // Both sides use the 0-based month, so they compare directly; the picker opens on today
        // plus the 30 saved days.
        assertEquals(due.get(Calendar.YEAR) + "-" + due.get(Calendar.MONTH) + "-" + due.get(Calendar.DAY_OF_MONTH),
                picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth());

        Screens.tap(n, "导出 PDF 通知单");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        String pdf = new String(Photos.read(new File(Photos.lastLocation)), "UTF-8");
        // The two words of the unit name appear as separate parenthesised PDF strings.
        assertTrue(pdf.contains("(北山矿业)") && pdf.contains("(二号矿)"));
    }

    @Test
    public void aScreenThatFailsShowsTheReportAndAppendsTheCrashLog() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        MainActivity home = c.get();
        new Prefs(home).put("name", "张三");
        File dbFile = home.getDatabasePath("mine.db");
        dbFile.getParentFile().mkdirs();
        // With a directory at the database path, the database fails to open when the screen is set
        // up.
        assertTrue(new File(dbFile, "not-a-database").mkdirs());
        c.setup();
        assertTrue(Screens.text(home).contains("启动失败（已记录）"));
        // Resuming fails again and adds a second entry; entries are counted by their ====
        // separator.
        c.pause().resume();
        String log = new String(Photos.read(new File(new File(home.getExternalFilesDir(null), "log"), "crash.txt")), "UTF-8");
        assertEquals(2, log.split("==== ").length - 1);
        assertTrue(log.contains("SQLite"));
        // Its close button finishes the screen.
        Screens.tap(home, "关闭");
        assertTrue(home.isFinishing());
    }
}
