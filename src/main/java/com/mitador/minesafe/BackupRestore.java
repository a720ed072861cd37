/*
 * Restores the ZIP that SettingsActivity.backup() writes: the "mine.db" database file plus the
 * photo folder under "photo/". Photos are copied into this phone's photo folder (files already
 * there are kept), and each live hazard of the backup whose number is not yet in the local
 * database is inserted through Db.insertRestored with its photo paths pointed at the local copies.
 */
package com.mitador.minesafe;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** 从本地 ZIP 备份恢复隐患记录与照片；单号已存在的记录跳过。 */
class BackupRestore {

    static String restore(Context ctx, Db db, Uri uri) {
        File tmp = new File(ctx.getCacheDir(), "restore.db");
        int photos = 0;
        boolean hasDb = false;
        try {
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) return "恢复失败：无法读取所选文件";
            ZipInputStream zin = new ZipInputStream(in);
            try {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    String name = e.getName();
                    if (name.equals("mine.db")) {
                        copy(zin, tmp);
                        hasDb = true;
                    } else if (name.startsWith("photo/") && !e.isDirectory()) {
                        File f = new File(Photos.dir(ctx), new File(name).getName());
                        if (!f.exists()) { copy(zin, f); photos++; }
                    }
                }
            } finally {
                zin.close();
            }
            if (!hasDb) return "恢复失败：所选文件不是福安本地备份（缺少 mine.db）";

            int added = 0, skipped = 0;
            SQLiteDatabase src = SQLiteDatabase.openDatabase(tmp.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try {
                Cursor c = src.rawQuery("SELECT * FROM hazard ORDER BY id ASC", null);
                while (c.moveToNext()) {
                    Hazard h = db.read(c);
                    if (h.deleted) continue;
                    if (h.no.length() > 0 && db.byNoAny(h.no) != null) { skipped++; continue; }
                    h.photos = Hazard.join(local(ctx, h.photoList()));
                    h.fixPhotos = Hazard.join(local(ctx, h.fixPhotoList()));
                    if (db.insertRestored(h) > 0) added++;
                }
                c.close();
            } finally {
                src.close();
            }
            return "已恢复 " + added + " 条记录，跳过已存在 " + skipped + " 条，新增照片 " + photos + " 张";
        } catch (Exception e) {
            return "恢复失败：" + e.getMessage();
        } finally {
            tmp.delete();
        }
    }

    /** 备份里的照片路径来自旧手机，按文件名指向本机照片目录。 */
    private static ArrayList<String> local(Context ctx, ArrayList<String> paths) {
        ArrayList<String> out = new ArrayList<>();
        for (String p : paths) out.add(new File(Photos.dir(ctx), new File(p).getName()).getAbsolutePath());
        return out;
    }

    private static void copy(InputStream in, File to) throws Exception {
        FileOutputStream o = new FileOutputStream(to);
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) o.write(b, 0, n);
        o.close();
    }
}
