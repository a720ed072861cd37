/*
 * Fills the database, opens each list screen, ticks all rows and taps an export button, then opens
 * the saved xlsx as a zip and checks its sheet, styles and media parts. The export helper depends
 * on Photos.lastLocation, which the app sets to the saved file's path. Resetting it before each
 * tap keeps a path left by an earlier export from passing. Each test also checks that an empty
 * list refuses to export, and the patrol and check tests show that ticked rows still go out after
 * a search hides them.
 */
package com.mitador.minesafe;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The xlsx exports of the three list screens, read back from the saved file. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /** Taps the export button and returns the saved workbook's parts (name -> text). */
    private static HashMap<String, String> export(Activity a, String button) throws Exception {
        Photos.lastLocation = "";
        Screens.tap(a, button);
        // The message carries the path, so a failed assertion shows what, if anything, was saved.
        assertTrue("saved: " + Photos.lastLocation, Photos.lastLocation.endsWith(".xlsx"));
        HashMap<String, String> parts = new HashMap<>();
        try (ZipFile z = new ZipFile(Photos.lastLocation)) {
            // Every entry is read fully and decoded as UTF-8, which suits the XML parts. Media
            // entries are only counted by name, so their decoded text is never used.
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                try (InputStream in = z.getInputStream(e)) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    in.transferTo(bo);
                    parts.put(e.getName(), bo.toString("UTF-8"));
                }
            }
        }
        return parts;
    }

    private static int images(HashMap<String, String> parts) {
        int n = 0;
        // Counts the parts under xl/media/, one per embedded image.
        for (String k : parts.keySet()) if (k.startsWith("xl/media/")) n++;
        return n;
    }

    @Test
    public void ledgerExportsChosenHazardsWithPhotosOrCounts() throws Exception {
        LedgerActivity empty = Robolectric.buildActivity(LedgerActivity.class).setup().get();
        Screens.tap(empty, "导出清单");
        // With no hazards, the export shows a message instead of saving a file.
        assertTrue(Screens.text(empty).contains("没有可导出的记录"));

        Db db = new Db(RuntimeEnvironment.getApplication());
        Hazard a = new Hazard();
        a.place = "一号斜井"; a.grade = "重大风险"; a.fixNote = "已加固支护";
        a.photos = Screens.photo(RuntimeEnvironment.getApplication(), "h_20261201_080000_000.jpg", 0xFF336699);
        a.fixPhotos = Screens.photo(RuntimeEnvironment.getApplication(), "f_20261202_080000_000.jpg", 0xFF993366);
        db.insert(a);
        Hazard b = new Hazard();
        // These angle brackets must appear XML-escaped in the sheet.
        b.place = "二号巷道 <东>"; b.grade = "低风险";
        db.insert(b);
        LedgerActivity ledger = Robolectric.buildActivity(LedgerActivity.class).setup().get();
        Screens.tap(ledger, "全选");
        HashMap<String, String> full = export(ledger, "导出清单");
        String sheet = full.get("xl/worksheets/sheet1.xml");
        // The last value is not the grade of either hazard set above, so it must come from
        // elsewhere in the export.
        for (String v : new String[]{a.no, b.no, "一号斜井", "二号巷道 &lt;东&gt;", "已加固支护", "一般风险"})
            assertTrue(v, sheet.contains(v));
        // Two images: hazard a's before and after photos. Hazard b has none.
        assertEquals(2, images(full));
        // The styles part must hold this colour value.
        assertTrue(full.get("xl/styles.xml").contains("FFFF0000"));

        // The light export embeds no images and writes photo counts as text instead: 1 before and
        // 1 after for hazard a.
        HashMap<String, String> light = export(ledger, "轻量导出");
        assertEquals(0, images(light));
        assertTrue(light.get("xl/worksheets/sheet1.xml").contains("整改前 1 张 / 整改后 1 张"));
    }

    @Test
    public void patrolListExportsOneRowPerPatrolWithPhotos() throws Exception {
        PatrolListActivity empty = Robolectric.buildActivity(PatrolListActivity.class).setup().get();
        Screens.tap(empty, "导出 Excel");
        assertTrue(Screens.text(empty).contains("没有可导出的记录"));

        Db db = new Db(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 2; i++) {
            Patrol p = new Patrol();
            p.shift = "早班"; p.person = "王五"; p.items = "通风设施" + i;
            // Photo paths and locations are joined with |, giving each patrol two photos. descs
            // splits into an empty first entry and one text.
            p.photos = Screens.photo(RuntimeEnvironment.getApplication(), "pt_2026120" + i + "_080000_000.jpg", 0xFF226644)
                    + "|" + Screens.photo(RuntimeEnvironment.getApplication(), "pt_2026120" + i + "_090000_000.jpg", 0xFF664422);
            p.locs = "井口|三号联络巷";
            p.descs = "|风门关闭不严";
            p.rebuild();
            db.insertPatrol(p);
        }
        PatrolListActivity list = Robolectric.buildActivity(PatrolListActivity.class).setup().get();
        Screens.tap(list, "全选");
        HashMap<String, String> x = export(list, "导出 Excel");
        String sheet = x.get("xl/worksheets/sheet1.xml");
        for (String v : new String[]{"通风设施1", "通风设施2", "王五", "早班", "2026-12-01 08:00:00", "三号联络巷", "风门关闭不严"})
            assertTrue(v, sheet.contains(v));
        // Two patrols with two photos each give 4 images.
        assertEquals(4, images(x));
        // Ticks span searches: both ticked patrols go out while only one is listed.
        Screens.search(list, "搜索单号", "通风设施1");
        // The search leaves one row listed, yet the export still contains the other ticked patrol.
        assertTrue(export(list, "导出 Excel").get("xl/worksheets/sheet1.xml").contains("通风设施2"));
    }

    @Test
    public void djListExportsOneRowPerCheckWithPhotos() throws Exception {
        DjListActivity empty = Robolectric.buildActivity(DjListActivity.class).setup().get();
        Screens.tap(empty, "导出 Excel");
        assertTrue(Screens.text(empty).contains("没有可导出的记录"));

        Db db = new Db(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 2; i++) {
            Dj d = new Dj();
            d.shift = "夜班"; d.person = "赵六"; d.items = "主扇点检" + i;
            d.photos = Screens.photo(RuntimeEnvironment.getApplication(), "dj_2026121" + i + "_230000_000.jpg", 0xFF445566);
            d.locs = "主扇房";
            d.rebuild();
            db.insertDj(d);
        }
        DjListActivity list = Robolectric.buildActivity(DjListActivity.class).setup().get();
        Screens.tap(list, "全选");
        HashMap<String, String> x = export(list, "导出 Excel");
        String sheet = x.get("xl/worksheets/sheet1.xml");
        for (String v : new String[]{"主扇点检1", "主扇点检2", "赵六", "夜班", "主扇房"})
            assertTrue(v, sheet.contains(v));
        // Two checks with one photo each give 2 images.
        assertEquals(2, images(x));
        Screens.search(list, "搜索单号", "主扇点检1");
        // As with patrols, the ticked check hidden by the search is still exported.
        assertTrue(export(list, "导出 Excel").get("xl/worksheets/sheet1.xml").contains("主扇点检2"));
    }
}
