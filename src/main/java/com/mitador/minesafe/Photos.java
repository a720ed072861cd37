/*
 * Keeps photos in an app-private folder, decodes them downsampled, and stamps them with a scaled
 * info panel and a corner badge drawn on a mutable ARGB_8888 bitmap. load or loadScaled supply the
 * bitmap that watermark draws on, and save or toJpeg turn the result into JPEG output. save and
 * saveBytes name files tag_stamp.jpg, which stampOf parses back, and saveWho/who keep a .who
 * sidecar beside a photo. saveGallery and export copy bytes to public storage through ordered
 * fallbacks and record the place that worked in the shared lastLocation field.
 */
package com.mitador.minesafe;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Photo storage + the watermark renderer. */
class Photos {

    /** Human-readable location of the most recently saved photo / file, set by saveGallery and
     *  export. */
    static String lastLocation = "";

    /** App-private photo directory (external files dir, or internal files dir if that is missing). */
    static File dir(Context c) {
        // getExternalFilesDir can return null when external storage is unavailable, so the
        // internal files dir is used instead.
        File d = c.getExternalFilesDir(null);
        if (d == null) d = c.getFilesDir();
        File p = new File(d, "photo");
        if (!p.exists()) p.mkdirs();
        return p;
    }

    /** Sub-folder under dir(), created if missing. */
    static File dir(Context c, String sub) {
        // dir(c) has already created the parent "photo" folder, so only the sub-folder may still
        // be missing here.
        File p = new File(dir(c), sub);
        if (!p.exists()) p.mkdirs();
        return p;
    }

    /** Decode a photo for display/watermarking, downsampled by powers of two so the decoded width
     *  stays below about 1600px. */
    static Bitmap load(String path) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the image size without allocating pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= 1600) sample *= 2;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = sample;
            // decodeFile returns null for an unreadable or non-image file, and that null is passed
            // on to the caller.
            return BitmapFactory.decodeFile(path, opt);
        } catch (Exception e) {
            return null;
        }
    }

    /** A bitmap considered usable for stamping: present and at least 64px on each side. */
    static boolean usable(Bitmap b) {
        return b != null && b.getWidth() >= 64 && b.getHeight() >= 64;
    }

    /** load() then cap the longest edge at maxEdge px. */
    static Bitmap loadScaled(String path, int maxEdge) {
        Bitmap b = load(path);
        if (b == null) return null;
        int w = b.getWidth(), h = b.getHeight();
        int longEdge = Math.max(w, h);
        // Never upscales: a bitmap already within maxEdge is returned unchanged.
        if (longEdge <= maxEdge) return b;
        // For example, 4000x3000 with maxEdge 2000 gives s = 0.5 and a 2000x1500 result;
        // Math.max(1, ...) keeps a very thin side from rounding to 0.
        float s = maxEdge / (float) longEdge;
        Bitmap out = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)), true);
        // createScaledBitmap can hand back the same object, so the source is recycled only when a
        // new bitmap was made.
        if (out != b) b.recycle();
        return out;
    }

    /** Draw the site/time watermark block, sized relative to the photo width. */
    static Bitmap watermark(Context c, Bitmap src, String title, String segment, String place, String category,
                            String grade, String worker, String wno, String post, String dt, String badge) {
        int W = src.getWidth(), H = src.getHeight();
        Bitmap out = src;
        // Canvas needs a mutable bitmap. When src is already mutable ARGB_8888 it is drawn on
        // directly, so the caller's bitmap is changed and returned.
        if (!src.isMutable() || src.getConfig() != Bitmap.Config.ARGB_8888) {
            out = null;
            // Throwable is caught so that an out-of-memory error during copy also falls through to
            // the redraw path below.
            try { out = src.copy(Bitmap.Config.ARGB_8888, true); } catch (Throwable ignored) {}
            if (out == null) {
                // Bitmap.copy failed: draw the source onto a fresh mutable bitmap instead.
                out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
                new Canvas(out).drawBitmap(src, 0, 0, null);
            }
        }
        Canvas canvas = new Canvas(out);
        // Sizes scale with width relative to 1080px, with a floor of 0.6 so narrow photos keep
        // readable text; W = 2160 gives s = 2 and 60px body text, while W = 540 gives 0.5, raised
        // to 0.6.
        float s = W / 1080f;
        if (s < 0.6f) s = 0.6f;
        Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        txt.setTypeface(Typeface.DEFAULT_BOLD);
        txt.setTextSize(30f * s);
        txt.setColor(0xFFFFFFFF);
        txt.setShadowLayer(5f * s, 0, 1f * s, 0xCC000000);

        String loc = joinNonEmpty(" · ", segment, place);
        String catLine = joinNonEmpty(" · ", category, grade);
        // The wno value gets a label prefix only when non-empty, so a blank number adds nothing to
        // the worker line.
        String bottom = joinNonEmpty("  ", worker, wno.length() > 0 ? "工号 " + wno : "", post);

        // One fixed-height dim rounded panel that ends just above the bottom edge holds four lines:
        // title, location, category line, and the worker line with the time on the right.
        float pad = 22f * s, line = 40f * s;
        float bottomGap = pad;
        // With s = 1, pad = 22 and line = 40, the panel is 44 + 160 = 204px tall and spans from H
        // - 226 to H - 22.
        float panelH = pad * 2 + line * 4;
        RectF panel = new RectF(pad, H - bottomGap - panelH, W - pad, H - bottomGap);
        Paint band = new Paint(Paint.ANTI_ALIAS_FLAG);
        band.setColor(0x8C000000);
        canvas.drawRoundRect(panel, 10f * s, 10f * s, band);

        // The first baseline sits 0.72 of a line below the inner top, so the cap height of the
        // title stays inside the padding.
        float y = panel.top + pad + line * 0.72f;
        txt.setTextSize(32f * s); txt.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(title, panel.left + pad, y, txt); y += line;
        txt.setTextSize(30f * s);
        // An empty location shows a fixed placeholder label instead of a blank line.
        canvas.drawText(loc.length() > 0 ? loc : "位置未填", panel.left + pad, y, txt); y += line;
        canvas.drawText(catLine, panel.left + pad, y, txt); y += line;
        txt.setTextSize(26f * s); txt.setTypeface(Typeface.DEFAULT);
        canvas.drawText(bottom, panel.left + pad, y, txt);
        // Time right-aligned on the bottom line, never left of the text start.
        canvas.drawText(dt, Math.max(panel.left + pad, panel.right - pad - txt.measureText(dt)), y, txt);

        // Badge chip in the top-left corner; falls back to a generic label when none is given.
        Paint pillBg = new Paint(Paint.ANTI_ALIAS_FLAG); pillBg.setColor(0xE6C8622A);
        // The chip has a fixed size (150x52 at s = 1); its label is centred horizontally, and the
        // 9f * s offset lowers the baseline to roughly centre the text vertically.
        RectF pill = new RectF(pad, pad, pad + 150 * s, pad + 52 * s);
        canvas.drawRoundRect(pill, 8f * s, 8f * s, pillBg);
        Paint pillTxt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pillTxt.setColor(0xFFFFFFFF); pillTxt.setTextSize(26f * s); pillTxt.setTypeface(Typeface.DEFAULT_BOLD);
        pillTxt.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(badge == null || badge.length() == 0 ? "隐患取证" : badge,
                pill.centerX(), pill.centerY() + 9f * s, pillTxt);
        return out;
    }

    /**
     * Trims each part, skips null or blank ones, and puts sep only between kept parts: (" · ", " A
     * ", "", null, "B") gives "A · B", and all-blank input gives "".
     */
    static String joinNonEmpty(String sep, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p == null || p.trim().length() == 0) continue;
            if (sb.length() > 0) sb.append(sep);
            sb.append(p.trim());
        }
        return sb.toString();
    }

    static String stamp() {
        // Produces a 19-character stamp in the device time zone, the exact shape that stampOf
        // searches for.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA).format(new Date());
    }

    /** Extract the yyyyMMdd_HHmmss_SSS stamp embedded anywhere in a file's name. "" if none. */
    static String stampOf(String path) {
        try {
            String b = new File(path).getName();
            // Slides a 19-character window over the file name and returns the first window with
            // '_' at offsets 8 and 15 and digits everywhere else; "x_12345678_123456_789.jpg"
            // yields "12345678_123456_789". Digit ranges are not checked as real dates.
            for (int i = 0; i + 19 <= b.length(); i++) {
                String c = b.substring(i, i + 19);
                if (c.charAt(8) == '_' && c.charAt(15) == '_') {
                    boolean ok = true;
                    for (int j = 0; j < 19; j++) {
                        if (j == 8 || j == 15) continue;
                        char q = c.charAt(j);
                        if (q < '0' || q > '9') { ok = false; break; }
                    }
                    if (ok) return c;
                }
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /** Persist who took a photo and their number in a ".who" sidecar file next to it (two lines, UTF-8). */
    static void saveWho(File target, String who, String no) {
        try {
            if (target == null) return;
            // The sidecar is named after the photo's full file name plus ".who" in the same
            // folder, matching the photoPath + ".who" lookup in who().
            File whoFile = new File(target.getParentFile(), target.getName() + ".who");
            try (FileOutputStream s = new FileOutputStream(whoFile)) {
                // Null values are written as empty lines, so who() always finds the same two-line
                // layout; an existing sidecar is overwritten.
                String data = (who == null ? "" : who) + "\n" + (no == null ? "" : no);
                s.write(data.getBytes("UTF-8"));
                s.flush();
            }
        } catch (Throwable ignored) {}
    }

    /** [who, no] from a photo's ".who" sidecar, or null if there is none or both are empty. */
    static String[] who(String photoPath) {
        try {
            File whoFile = new File(photoPath + ".who");
            if (!whoFile.exists()) return null;
            // read never returns null; on failure it returns an empty array, which decodes to ""
            // and ends in the both-empty null result.
            byte[] d = read(whoFile);
            if (d == null) return null;
            // The split accepts both \n and \r\n endings; trailing empty strings are dropped, so
            // "A\n" gives one part and an empty number.
            String[] parts = new String(d, "UTF-8").split("\\r?\\n");
            String who = parts.length > 0 ? parts[0].trim() : "";
            String no = parts.length > 1 ? parts[1].trim() : "";
            return (who.length() == 0 && no.length() == 0) ? null : new String[]{who, no};
        } catch (Throwable ignored) { return null; }
    }

    static File save(Context c, Bitmap bmp, String tag, int qual) {
        try {
            // Any failure, including a compress or write error, returns null instead of throwing.
            File f = new File(dir(c), tag + "_" + stamp() + ".jpg");
            try (FileOutputStream s = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, qual, s);
                s.flush();
            }
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The bytes are stored as given under a .jpg name; their format is not checked.
     */
    static File saveBytes(Context c, byte[] data, String tag) {
        try {
            File f = new File(dir(c), tag + "_" + stamp() + ".jpg");
            try (FileOutputStream s = new FileOutputStream(f)) { s.write(data); s.flush(); }
            return f;
        } catch (Exception e) { return null; }
    }

    /** Write bytes to an explicit file path, creating parent folders; true if a non-empty file results. */
    private static boolean writeFile(File f, byte[] data) {
        try {
            File parent = f.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
            try (FileOutputStream s = new FileOutputStream(f)) { s.write(data); s.flush(); }
            // An empty file counts as failure, so callers move on to their next fallback location.
            return f.length() > 0;
        } catch (Throwable t) { return false; }
    }

    /** Hand a file to another app through the system share chooser. */
    static void share(Activity ctx, Uri uri, String mime, String title) {
        // A null Uri means the caller's file step failed; the user is told and no intent is sent.
        if (uri == null) { Ui.toast(ctx, "文件没生成成功，无法分享"); return; }
        try {
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType(mime);
            it.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the receiving app open a content Uri, and the ClipData copy lets
            // that grant carry through the chooser.
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try { it.setClipData(ClipData.newRawUri("", uri)); } catch (Throwable ignored) {}
            // If no app accepts the given MIME type, the type is widened to a generic binary one
            // so the chooser is not empty.
            if (ctx.getPackageManager().queryIntentActivities(it, 0).isEmpty()) it.setType("application/octet-stream");
            ctx.startActivity(Intent.createChooser(it, title));
        } catch (Throwable t) { Ui.toast(ctx, "没有可用的分享应用"); }
    }

    /** Put a photo in the phone's ordinary gallery (DCIM). MediaStore failures are caught and the
     *  direct-file fallbacks are tried instead. */
    static Uri saveGallery(Context c, File src, String name) {
        try {
            byte[] data = read(src);
            // read returns an empty array on failure, so an unreadable or empty source yields null
            // before anything is written.
            if (data.length == 0) return null;
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                    cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    cv.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/样板一号场");
                    // IS_PENDING = 1 hides the new entry from other apps until the bytes are
                    // written and the flag is cleared below.
                    cv.put(MediaStore.Images.Media.IS_PENDING, 1);
                    Uri g = c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                    if (g != null) {
                        try (OutputStream o = c.getContentResolver().openOutputStream(g)) { o.write(data); }
                        catch (Throwable e) { c.getContentResolver().delete(g, null, null); throw e; }
                        ContentValues done = new ContentValues();
                        done.put(MediaStore.Images.Media.IS_PENDING, 0);
                        c.getContentResolver().update(g, done, null, null);
                        // lastLocation holds a readable label here rather than a file path; it
                        // changes only when a save succeeds.
                        lastLocation = "相册 DCIM/样板一号场";
                        return g;
                    }
                } catch (Throwable ignored) {}
            }
            // Fallback: write into the public DCIM folder directly, then the app-private gallery folder.
            File gd = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "样板一号场"), name);
            if (writeFile(gd, data)) {
                // The media scan asks the system to index the new file so it appears in gallery
                // apps; a scan failure does not undo the save.
                try { MediaScannerConnection.scanFile(c, new String[]{gd.getAbsolutePath()}, new String[]{"image/jpeg"}, null); } catch (Throwable ignored) {}
                lastLocation = gd.getAbsolutePath();
                return Files.uriFor(c, gd);
            }
            // Last resort: the app-private gallery sub-folder under dir().
            File backup = new File(dir(c, "gallery"), name);
            if (writeFile(backup, data)) { lastLocation = backup.getAbsolutePath(); return Files.uriFor(c, backup); }
            return null;
        } catch (Throwable t) { return null; }
    }

    /** Export any generated file to a user-visible public folder. Android 10+ writes through
     *  MediaStore Downloads; otherwise the public Downloads folder, then the app's own export folder. */
    static Uri export(Context c, String name, String mime, byte[] data) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/矿山安全");
                    cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    // Same pending-then-publish pattern as saveGallery, but into the Downloads
                    // collection under the RELATIVE_PATH set above.
                    Uri u = c.getContentResolver().insert(Uri.parse("content://media/external/downloads"), cv);
                    if (u != null) {
                        try (OutputStream o = c.getContentResolver().openOutputStream(u)) { o.write(data); }
                        catch (Throwable e) { c.getContentResolver().delete(u, null, null); throw e; }
                        ContentValues done = new ContentValues();
                        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        c.getContentResolver().update(u, done, null, null);
                        lastLocation = "下载/矿山安全/" + name;
                        return u;
                    }
                } catch (Throwable ignored) {}
            }
            File dl = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "矿山安全"), name);
            if (writeFile(dl, data)) { lastLocation = dl.getAbsolutePath(); return Files.uriFor(c, dl); }
            // Chooses the same base directory as dir(), but with its own "export" folder, which
            // writeFile creates if missing.
            File d = c.getExternalFilesDir(null);
            if (d == null) d = c.getFilesDir();
            File f = new File(new File(d, "export"), name);
            if (writeFile(f, data)) { lastLocation = f.getAbsolutePath(); return Files.uriFor(c, f); }
            return null;
        } catch (Throwable t) { return null; }
    }

    /**
     * Reads in 8 KB chunks until the stream ends and returns an empty array instead of null on any
     * failure, including a missing file.
     */
    static byte[] read(File f) {
        try {
            try (FileInputStream in = new FileInputStream(f)) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[8192]; int n;
                while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                return bo.toByteArray();
            }
        } catch (Exception e) { return new byte[0]; }
    }

    /**
     * q is passed to Bitmap.compress as JPEG quality, a value from 0 to 100.
     */
    static byte[] toJpeg(Bitmap b, int q) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, q, bo);
        return bo.toByteArray();
    }
}
