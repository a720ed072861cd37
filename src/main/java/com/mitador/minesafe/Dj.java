/*
 * Holds one record of several photos, storing each photo's location and description in
 * pipe-separated strings that run parallel to the pipe-separated photo paths. photoList, locList
 * and descList split these strings into lists, with the two text lists padded or cut to the photo
 * count, and join puts lists back together. rebuild sorts all three lists together by capture time
 * from photoTime, writes them back and derives the date, start and end times and start and end
 * locations from the first and last photo. shiftNow picks a shift label from the current hour.
 */
package com.mitador.minesafe;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** 一条记录（若干张照片），照片按拍摄时间从早到晚重排 */
class Dj {
    long id;
    String no = "";           // 序号
    String date = "";
    String shift = "";
    String startTime = "";    // 最早一张照片的拍摄时间
    String endTime = "";      // 最晚一张照片的拍摄时间
    String startRoute = "";   // 开始位置 = 第1张(最早)照片位置
    String endRoute = "";     // 结束位置 = 最后1张(最晚)照片位置
    String person = "";
    String personNo = "";
    String items = "";
    String photos = "";       // 照片路径，用 | 分隔
    String locs = "";         // 每张照片的位置描述，用 | 分隔，与 photos 一一对应；未填为空字符串
    String descs = "";        // 每张照片的情况描述，用 | 分隔，与 photos 一一对应；未填为空字符串
    long created = System.currentTimeMillis();
    long updated = 0;
    boolean deleted = false;
    boolean dirty = false;

    ArrayList<String> photoList() {
        ArrayList<String> a = new ArrayList<>();
        // Blank and whitespace-only segments are dropped, so "a||b" gives two paths; kept segments
        // are not trimmed.
        if (photos != null && photos.length() > 0)
            for (String s : photos.split("\\|")) if (s.trim().length() > 0) a.add(s);
        return a;
    }

    /** 与 photoList() 一一对应的位置描述（不足补空；没有照片时不截断） */
    ArrayList<String> locList() {
        ArrayList<String> a = new ArrayList<>();
        if (locs != null && locs.length() > 0)
            for (String s : locs.split("\\|", -1)) a.add(s == null ? "" : s);
        int n = photoList().size();
        while (a.size() < n) a.add("");
        while (a.size() > n && n > 0) a.remove(a.size() - 1);
        return a;
    }

    /** 与 photoList() 一一对应的情况描述（不足补空；没有照片时不截断） */
    ArrayList<String> descList() {
        ArrayList<String> a = new ArrayList<>();
        if (descs != null && descs.length() > 0)
            for (String s : descs.split("\\|", -1)) a.add(s == null ? "" : s);
        int n = photoList().size();
        while (a.size() < n) a.add("");
        while (a.size() > n && n > 0) a.remove(a.size() - 1);
        return a;
    }

    /** 取第 idx 张照片的情况描述（越界或未填返回空字符串） */
    String descAt(int idx) {
        ArrayList<String> d = descList();
        return (idx >= 0 && idx < d.size()) ? d.get(idx) : "";
    }

    /**
     * Reverses the split: null elements become empty strings and an empty list gives "". A list
     * holding one empty string also gives "", which reads back as no entries before padding.
     */
    static String join(ArrayList<String> a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.size(); i++) {
            if (i > 0) sb.append('|');
            String s = a.get(i);
            sb.append(s == null ? "" : s);
        }
        return sb.toString();
    }

    int photoCount() { return photoList().size(); }
    String firstPhoto() { ArrayList<String> l = photoList(); return l.isEmpty() ? "" : l.get(0); }
    String lastPhoto() { ArrayList<String> l = photoList(); return l.isEmpty() ? "" : l.get(l.size() - 1); }
    ArrayList<String> middlePhotos() {
        ArrayList<String> l = photoList(); ArrayList<String> m = new ArrayList<>();
        // With two or fewer photos there is nothing between the first and the last.
        if (l.size() <= 2) return m;
        for (int i = 1; i < l.size() - 1; i++) m.add(l.get(i));
        return m;
    }

    /** 从文件名解析拍摄时间戳（毫秒）；解析不到则退回文件修改时间 */
    static long photoTime(String path) {
        try {
            String base = Photos.stampOf(path);
            // Only a 19-character stamp is parsed, matching the pattern's length (8+1+6+1+3). A
            // different length or a failed parse falls back to the file's modification time, and a
            // missing file gives 0.
            if (base.length() == 19) {
                try {
                    return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA).parse(base).getTime();
                } catch (Exception ignored) { }
            }
            File f = new File(path);
            if (f.exists()) return f.lastModified();
        } catch (Throwable ignored) { }
        return 0;
    }

    static String fmt(long ms) {
        // A zero or negative time gives "", so photos whose time is unknown show a blank time.
        if (ms <= 0) return "";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(ms));
    }

    static String photoTimeText(String path) { return fmt(photoTime(path)); }

    /**
     * 照片变动后重排：按拍摄时间从早到晚排列 photos；
     * startTime=最早拍摄时间，endTime=最晚拍摄时间；
     * startRoute=第1张（最早）拍摄地点，endRoute=最后1张（最晚）拍摄地点。
     * locs/descs 与 photos 同序交换，重排后仍一一对应。
     */
    void rebuild() {
        ArrayList<String> p = photoList();
        ArrayList<String> l = locList();
        ArrayList<String> d = descList();
        int n = p.size();
        // 按时间排序，locs/descs 与 photos 同步交换，保证下标一一对应
        for (int i = 1; i < n; i++) {
            int j = i;
            while (j > 0 && photoTime(p.get(j - 1)) > photoTime(p.get(j))) {
                String sp = p.get(j); p.set(j, p.get(j - 1)); p.set(j - 1, sp);
                // l and d hold exactly n entries here because locList and descList pad and trim to
                // the photo count when n > 0, so indexes j and j-1 are valid.
                String sl = l.get(j); l.set(j, l.get(j - 1)); l.set(j - 1, sl);
                String sd = d.get(j); d.set(j, d.get(j - 1)); d.set(j - 1, sd);
                j--;
            }
        }
        photos = join(p);
        locs = join(l);
        descs = join(d);
        // With no photos only the derived fields are cleared; shift, person, items and the other
        // fields stay as they are.
        if (n == 0) {
            date = ""; startTime = ""; endTime = ""; startRoute = ""; endRoute = "";
            return;
        }
        startTime = fmt(photoTime(p.get(0)));
        endTime = fmt(photoTime(p.get(n - 1)));
        // date takes the yyyy-MM-dd prefix of startTime; when startTime is "" because the time is
        // unknown, date keeps its earlier value.
        if (startTime.length() >= 10) date = startTime.substring(0, 10);
        String s = l.get(0) == null ? "" : l.get(0).trim();
        String e = l.get(n - 1) == null ? "" : l.get(n - 1).trim();
        // A blank location at either end is shown as NO_LOC rather than left empty.
        startRoute = s.length() > 0 ? s : NO_LOC;
        endRoute = e.length() > 0 ? e : NO_LOC;
    }

    static final String NO_LOC = "位置未填";
    /** 序号前缀 */
    static final String PREFIX = "FAX123";
    static final String[] SHIFTS = {"早班", "中班", "夜班"};

    String shiftNow() {
        // Uses the device's default time zone. Hours 8–15 give SHIFTS[0], 16–23 give SHIFTS[1] and
        // 0–7 give SHIFTS[2]; for example 16:30 gives h = 16, so SHIFTS[1].
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h >= 8 && h < 16) return SHIFTS[0];
        if (h >= 16 && h < 24) return SHIFTS[1];
        return SHIFTS[2];
    }
}
