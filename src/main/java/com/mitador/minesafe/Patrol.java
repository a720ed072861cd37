/*
 * Holds one patrol record whose photos, locations and per-photo descriptions are stored as three
 * '|'-joined strings aligned by index. The list getters split these strings and pad or trim the
 * location and description lists to the photo count. rebuild sorts all three lists together by
 * shot time, writes them back, and derives the start/end time, date and start/end route from the
 * first and last photo. Shot time comes from a timestamp read through Photos.stampOf, falling back
 * to the file's modification time.
 */
package com.mitador.minesafe;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** 巡检记录：一次巡检 = 多张照片 + 每张地点/描述，自动生成日期/时间/路线。 */
class Patrol {
    long id;
    String no = "";
    String date = "";         // yyyy-MM-dd（按开始时间自动）
    String shift = "";        // 早班 / 中班 / 夜班
    String startTime = "";    // yyyy-MM-dd HH:mm:ss
    String endTime = "";
    String startRoute = "";   // 起始地址（首张照片地点，自动）
    String endRoute = "";     // 终点地址（末张照片地点，自动）
    String person = "";
    String personNo = "";
    String items = "";
    /**
     * The '|' separator also splits locs and descs, so position i in each of the three strings
     * belongs to the same photo.
     */
    String photos = "";       // '|' 分隔的文件路径（rebuild 后按拍摄时间升序）
    String locs = "";         // 与 photos 一一对应
    String descs = "";        // 与 photos 一一对应（每条巡检描述，按张）
    long created = System.currentTimeMillis();
    long updated = 0;
    boolean deleted = false, dirty = false;

    static final String PREFIX = "FAX123";
    static final String[] SHIFTS = {"早班", "中班", "夜班"};
    static final String NO_LOC = "位置未填";

    ArrayList<String> photoList() {
        ArrayList<String> l = new ArrayList<>();
        // Blank entries are skipped, so the count reflects only non-blank paths.
        if (photos != null && photos.length() > 0) for (String s : photos.split("\\|")) if (s.trim().length() > 0) l.add(s);
        return l;
    }
    ArrayList<String> locList() {
        ArrayList<String> l = new ArrayList<>();
        // The limit −1 keeps trailing empty fields, so a blank location keeps its slot. The list
        // is then padded with "" or cut to the photo count, but left as stored when there are no
        // photos.
        if (locs != null && locs.length() > 0) for (String s : locs.split("\\|", -1)) l.add(s == null ? "" : s);
        int n = photoList().size();
        while (l.size() < n) l.add("");
        while (l.size() > n && n > 0) l.remove(l.size() - 1);
        return l;
    }
    ArrayList<String> descList() {
        ArrayList<String> l = new ArrayList<>();
        if (descs != null && descs.length() > 0) for (String s : descs.split("\\|", -1)) l.add(s == null ? "" : s);
        int n = photoList().size();
        while (l.size() < n) l.add("");
        while (l.size() > n && n > 0) l.remove(l.size() - 1);
        return l;
    }
    /**
     * An out-of-range index gives "".
     */
    String descAt(int i) { ArrayList<String> l = descList(); return (i >= 0 && i < l.size()) ? l.get(i) : ""; }
    static String join(ArrayList<String> l) {
        StringBuilder sb = new StringBuilder();
        // Null entries are written as empty fields between separators.
        for (int i = 0; i < l.size(); i++) { if (i > 0) sb.append('|'); sb.append(l.get(i) == null ? "" : l.get(i)); }
        return sb.toString();
    }
    int photoCount() { return photoList().size(); }
    String firstPhoto() { ArrayList<String> l = photoList(); return l.isEmpty() ? "" : l.get(0); }
    String lastPhoto() { ArrayList<String> l = photoList(); return l.isEmpty() ? "" : l.get(l.size() - 1); }
    /**
     * Returns everything between the first and last photo; two or fewer photos give an empty list.
     */
    ArrayList<String> middlePhotos() {
        ArrayList<String> l = photoList(), mid = new ArrayList<>();
        if (l.size() <= 2) return mid;
        for (int i = 1; i < l.size() - 1; i++) mid.add(l.get(i));
        return mid;
    }

    /** 取照片的拍摄时间（毫秒时间戳）：解析时间戳 yyyyMMdd_HHmmss_SSS；失败用文件 lastModified。 */
    static long photoTime(String path) {
        try {
            String st = Photos.stampOf(path);
            // The length 19 matches yyyyMMdd_HHmmss_SSS exactly. A stamp that is unparsable or of
            // another length falls back to lastModified, and a missing file or any thrown error
            // gives 0.
            if (st.length() == 19) {
                try { return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA).parse(st).getTime(); }
                catch (Exception ignore) {}
            }
            File f = new File(path);
            if (f.exists()) return f.lastModified();
        } catch (Throwable ignore) {}
        return 0;
    }

    static String fmt(long ms) {
        // Zero or negative times give "", so an unknown shot time shows as empty text.
        if (ms <= 0) return "";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(ms));
    }

    static String photoTimeText(String path) { return fmt(photoTime(path)); }

    /** 按拍摄时间对照片、地点、描述排序，并重算开始/结束时间（日期取开始日）。 */
    void rebuild() {
        ArrayList<String> ph = photoList(), lc = locList(), ds = descList();
        int n = ph.size();
        // 同步排序三元组
        for (int i = 1; i < n; i++) {
            // Insertion sort that swaps photo, location and description at the same index, so each
            // triple stays together. Equal times keep their order because a <= b stops the inner
            // loop. lc and ds hold n entries here because their getters pad to the photo count.
            // photoTime is re-read on every comparison.
            for (int j = i; j > 0; j--) {
                long a = photoTime(ph.get(j - 1)), b = photoTime(ph.get(j));
                if (a <= b) break;
                String tp = ph.get(j); ph.set(j, ph.get(j - 1)); ph.set(j - 1, tp);
                String tl = lc.get(j); lc.set(j, lc.get(j - 1)); lc.set(j - 1, tl);
                String td = ds.get(j); ds.set(j, ds.get(j - 1)); ds.set(j - 1, td);
            }
        }
        photos = join(ph); locs = join(lc); descs = join(ds);
        if (n == 0) { startTime = endTime = date = ""; startRoute = endRoute = ""; return; }
        startTime = fmt(photoTime(ph.get(0)));
        endTime = fmt(photoTime(ph.get(n - 1)));
        // When the first photo's time is unknown, startTime is empty and date keeps its previous
        // value.
        if (startTime.length() >= 10) date = startTime.substring(0, 10);
        String a = lc.get(0) == null ? "" : lc.get(0).trim();
        String b = lc.get(n - 1) == null ? "" : lc.get(n - 1).trim();
        // A blank first or last location becomes NO_LOC.
        startRoute = a.length() > 0 ? a : NO_LOC;
        endRoute = b.length() > 0 ? b : NO_LOC;
    }

    /** 当前时间自动归类班次：08-16 早班，16-24 中班，0-8 夜班。 */
    String shiftNow() {
        // Hours 8–15 map to the first shift, 16–23 to the second, and 0–7 to the third; for
        // example, 16:30 gives 中班.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h >= 8 && h < 16) return SHIFTS[0];
        if (h >= 16 && h < 24) return SHIFTS[1];
        return SHIFTS[2];
    }
}
