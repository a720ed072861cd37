/*
 * Runs the sync paths against a local SyncServer that each test opens with a given access key and
 * closes through try-with-resources. Settings are entered and checked through SettingsActivity and
 * stored in Prefs. Cloud then reads them when CloudActivity, MainActivity or a direct Cloud.sync
 * call syncs the hazards in Db. The first test keeps one server across a simulated reinstall, so
 * the records uploaded before the database is deleted are the ones downloaded after it. The other
 * tests cover a failed sync, the address rules and the conditions for automatic sync.
 */
package com.mitador.minesafe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    @Test
    public void settingsTestsTheServerAndSyncScreenPushesPullsAndResends() throws Exception {
        try (SyncServer server = new SyncServer("k1")) {
            SettingsActivity set = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            Screens.field(set, "姓名").setText("李四");
            // The address is typed with surrounding spaces and a trailing slash, and the
            // connection test must still succeed.
            Screens.field(set, "例如 http").setText("  " + server.base + "/ ");
            Screens.field(set, "服务器未启用认证").setText("k1");
            Screens.tap(set, "测试连接");
            Screens.waitFor(() -> Screens.text(set).contains("✓ 连接成功"));

            Screens.field(set, "服务器未启用认证").setText("wrong");
            Screens.tap(set, "测试连接");
            Screens.waitFor(() -> Screens.text(set).contains("✗ 访问密钥不正确"));
            Screens.field(set, "例如 http").setText("ftp://host");
            Screens.tap(set, "测试连接");
            // There is no wait here: the format error must be on screen as soon as the tap
            // returns.
            assertTrue(Screens.text(set).contains("✗ 地址格式不正确"));

            Screens.field(set, "例如 http").setText(server.base + "/");
            Screens.field(set, "服务器未启用认证").setText("k1");
            Screens.tap(set, "保存设置");
            Prefs p = new Prefs(set);
            // The saved address has lost its trailing slash, so it equals server.base exactly.
            assertEquals(server.base, p.serverUrl());
            assertEquals("k1", p.serverToken());

            Db db = new Db(set);
            // Both hazards point at this one photo file; its content is checked again after the
            // reinstall.
            File photo = new File(Photos.dir(set), "h_20261224_101010_000.jpg");
            Files.write(photo.toPath(), "photo-bytes".getBytes());
            for (String place : new String[]{"一号斜井", "二号巷道"}) {
                Hazard h = new Hazard();
                h.place = place;
                h.photos = photo.getPath();
                db.insert(h);
            }
            CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class).setup().get();
            // Newly inserted hazards count as pending: the screen shows 2 before the sync and
            // db.dirty() is empty after it.
            assertTrue(Screens.text(cloud).contains("待同步 2 条"));
            Screens.tap(cloud, "立即同步");
            Screens.waitFor(() -> Screens.text(cloud).contains("✓ 上传 2 条"));
            assertTrue(db.dirty().isEmpty());
            assertTrue(Cloud.statusText(p).contains("上次同步"));
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The home screen must show the same status line that Cloud.statusText builds from the
            // stored prefs.
            assertTrue(Screens.text(home).contains(Cloud.statusText(p)));

            // A second, fresh install: empty database, same server settings.
            db.close();
            // The database is closed first so its file can be deleted. The photo is deleted too,
            // so the later byte check can only pass if the download writes it again.
            RuntimeEnvironment.getApplication().deleteDatabase("mine.db");
            assertTrue(photo.delete());
            db = new Db(set);
            assertEquals(0, db.count());
            CloudActivity fresh = Robolectric.buildActivity(CloudActivity.class).setup().get();
            Screens.tap(fresh, "仅下载云端");
            // Download-only uploads nothing and fetches both server records. They are not marked
            // dirty, and the photo comes back at the path it had before.
            Screens.waitFor(() -> Screens.text(fresh).contains("✓ 上传 0 条 · 下载 2 条"));
            assertEquals(2, db.count());
            assertTrue(db.dirty().isEmpty());
            assertEquals(photo.getPath(), db.list(-1, "一号斜井").get(0).photos);
            assertEquals("photo-bytes", new String(Files.readAllBytes(photo.toPath())));

            // The full re-upload asks for confirmation first. Pressing the positive button sends
            // both local records again even though none is dirty.
            Screens.tap(fresh, "全量重传本机");
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.waitFor(() -> Screens.text(fresh).contains("✓ 上传 2 条 · 下载 0 条"));
            db.close();
        }
    }

    @Test
    public void syncFailureIsKeptAndShownAndLeavesRecordsUnsynced() throws Exception {
        try (SyncServer server = new SyncServer("right")) {
            Prefs p = new Prefs(RuntimeEnvironment.getApplication());
            p.put("serverUrl", server.base);
            p.put("serverToken", "wrong");
            Db db = new Db(RuntimeEnvironment.getApplication());
            db.insert(new Hazard());
            // Cloud.sync is called directly and returns its Result to the caller, so no waiting is
            // needed; the listener does nothing here.
            Cloud.Result r = Cloud.sync(RuntimeEnvironment.getApplication(), true, false, new Cloud.Listener() {
                public void onProgress(String m) {}
                public void onDone(Cloud.Result x) {}
            });
            // A rejected key makes the sync fail; the failure is kept for the status text and the
            // record stays in dirty().
            assertFalse(r.ok);
            assertTrue(Cloud.statusText(p).contains("上次同步失败"));
            assertEquals(1, db.dirty().size());
            db.close();
        }
    }

    @Test
    public void addressRules() {
        assertEquals("", Cloud.cleanBase("  "));
        assertEquals("http://10.0.0.5:8787", Cloud.cleanBase(" 10.0.0.5:8787/ "));
        // An https address passes; an ftp scheme, or a scheme with no host, fails.
        assertTrue(Cloud.validBase("https://fuan.example.com"));
        assertFalse(Cloud.validBase("ftp://fuan.example.com"));
        assertFalse(Cloud.validBase("http://"));
    }

    @Test
    public void autoSyncOnlyWhenOnAndServerSetAndNotTooOften() throws Exception {
        Prefs p = new Prefs(RuntimeEnvironment.getApplication());
        final int[] calls = {0};
        Cloud.Listener l = new Cloud.Listener() {
            public void onProgress(String m) {}
            public void onDone(Cloud.Result r) { calls[0]++; }
        };
        // No server address is set yet, so this call must not even record an attempt time.
        Cloud.autoSyncAsync(RuntimeEnvironment.getApplication(), l);
        assertEquals(0, p.lastAutoAttempt());
        try (SyncServer server = new SyncServer("")) {
            p.put("serverUrl", server.base);
            p.putBool("autoSync", false);
            // With an address set but autoSync off, there is still no attempt.
            Cloud.autoSyncAsync(RuntimeEnvironment.getApplication(), l);
            assertEquals(0, p.lastAutoAttempt());
            p.putBool("autoSync", true);
            Cloud.autoSyncAsync(RuntimeEnvironment.getApplication(), l);
            // Once autoSync is enabled, the sync runs off the test thread and reports through
            // onDone exactly once.
            Screens.waitFor(() -> calls[0] == 1);
            // A second call right after the first must not sync again: after 200 ms and draining
            // the main looper, onDone has still run only once.
            Cloud.autoSyncAsync(RuntimeEnvironment.getApplication(), l);
            Thread.sleep(200);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(1, calls[0]);
        }
    }
}
