package com.mitador.minesafe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 把允许目录下的文件以 content:// Uri 交给其它 App（分享/打印）。
 */

public class Files extends ContentProvider {

    static final String AUTH = "com.mitador.minesafe.files";

    /** 任意生成文件 -> 可跨应用交给任何 App（分享/打印）的 content:// Uri */
    static Uri uriFor(Context ctx, File f) {
        // Uri.encode also encodes '/', so the full path stays one segment, which is what fileOf
        // reads back with getLastPathSegment.
        return Uri.parse("content://" + AUTH + "/" + Uri.encode(f.getAbsolutePath()));
    }

    // ---- 反解，拒绝一切越权路径 ----

    private File fileOf(Uri uri) {
        if (uri == null) return null;
        String seg = uri.getLastPathSegment();
        if (seg == null || seg.length() == 0) return null;
        // getLastPathSegment has already decoded the segment. Relative paths are refused by allowed.
        File f = new File(seg);
        return allowed(f) ? f : null;
    }

    /** 只允许四处：公共 Download、公共 DCIM、应用外部私有目录、应用 cacheDir。其它一律拒。 */
    private boolean allowed(File f) {
        try {
            if (!f.isAbsolute()) return false;
            // Canonical form resolves ".." and symbolic links, so the prefix tests compare real
            // locations against canonical roots.
            String p = f.getCanonicalPath();
            String down = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getCanonicalPath();
            String dcim = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getCanonicalPath();
            String priv = getContext().getExternalFilesDir(null).getCanonicalPath();
            String cache = getContext().getCacheDir().getCanonicalPath();
            return under(p, down) || under(p, dcim) || under(p, priv) || under(p, cache);
        } catch (Throwable ignored) { return false; }
    }

    private static boolean under(String p, String root) {
        if (root == null) return false;
        // Appending the separator keeps a sibling such as ".../Download2" from matching
        // ".../Download".
        return p.equals(root) || p.startsWith(root + File.separator);
    }

    // ---- ContentProvider ----

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        File f = fileOf(uri);
        if (f == null) return null;
        // Without a projection, the name and size are returned. Unknown column names get null
        // values in the single row.
        if (projection == null) projection = new String[]{ "_display_name", "_size" };
        MatrixCursor c = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if ("_display_name".equals(projection[i])) row[i] = f.getName();
            else if ("_size".equals(projection[i])) row[i] = Long.valueOf(f.length());
            else row[i] = null;
        }
        c.addRow(row);
        return c;
    }

    @Override public String getType(Uri uri) {
        File f = fileOf(uri);
        if (f == null) return null;
        // Lower-casing makes the extension checks case-insensitive.
        String n = f.getName().toLowerCase();
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileOf(uri);
        if (f == null || !f.exists()) throw new FileNotFoundException(String.valueOf(uri));
        // The requested mode is ignored, so writes through this Uri are not possible.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) {
        File f = fileOf(uri);
        // Reports 1 only when the path is allowed and the file was actually deleted.
        return (f != null && f.delete()) ? 1 : 0;
    }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
