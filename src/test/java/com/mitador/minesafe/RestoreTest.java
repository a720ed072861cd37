/*
 * Backs up two hazards, one with a photo, through the Settings screen, then wipes the database and
 * the photo as on a fresh install. It then restores the ZIP twice and a non-ZIP file once. Each
 * restore picks its file through the chooser result and waits for the screen's message.
 */
package com.mitador.minesafe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Backup to a ZIP and restore from it, both from the Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    /**
     * Feeds the file back as the chooser's pick, then runs the main looper until the expected
     * message appears, because the restore reports back from background work.
     */
    private static void restore(SettingsActivity set, File file, String expect) throws Exception {
        Screens.tap(set, "从本地备份恢复");
        Intent pick = shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        shadowOf(set).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Screens.waitFor(() -> Screens.text(set).contains(expect));
    }

    @Test
    public void backupThenRestoreOnAFreshInstallBringsRecordsBackOnce() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Db db = new Db(app);
        String photo = Screens.photo(app, "h_20261203_100000_000.jpg", 0xFF884422);
        Hazard a = new Hazard();
        a.place = "一号斜井";
        a.photos = photo;
        db.insert(a);
        Hazard b = new Hazard();
        b.place = "二号巷道";
        db.insert(b);
        // Record a is marked clean before the backup; after the restore it must be dirty again
        // while keeping its updated time.
        db.setClean(a.id);

        SettingsActivity set = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Screens.tap(set, "一键导出本地备份");
        Screens.waitFor(() -> Screens.text(set).contains("已导出"));
        File zip = new File(app.getCacheDir(), "backup.zip");
        Files.copy(new File(Photos.lastLocation).toPath(), zip.toPath());

        // Closing and deleting the database and deleting the photo leaves nothing to reuse, so the
        // record and the photo file must both come from the ZIP.
        db.close();
        app.deleteDatabase("mine.db");
        assertTrue(new File(photo).delete());
        restore(set, zip, "已恢复 2 条记录");
        db = new Db(app);
        Hazard back = db.byNo(a.no);
        assertEquals("一号斜井", back.place);
        assertEquals(a.updated, back.updated);
        assertTrue(back.dirty);
        assertTrue(new File(back.photos).isFile());
        assertNotNull(db.byNo(b.no));
        LedgerActivity ledger = Robolectric.buildActivity(LedgerActivity.class).setup().get();
        assertTrue(Screens.text(ledger).contains(a.no));

        // Restoring the same ZIP again adds nothing: both numbers already exist, so the count
        // stays 2.
        restore(set, zip, "已恢复 0 条记录，跳过已存在 2 条");
        assertEquals(2, db.count());

        File text = new File(app.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "not a backup".getBytes());
        restore(set, text, "恢复失败");
        db.close();
    }
}
