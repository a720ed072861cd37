/*
 * Holds one hazard record as mutable string fields plus a numeric status, and converts it to and
 * from a compact JSON object with short keys. Photo paths are kept as one '|'-separated string and
 * split into lists on demand. The rectification time and worker are taken from the fix photos
 * first, through Photos, and fall back to the stored fields when no photo yields a value.
 */
package com.mitador.minesafe;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class Hazard {
    long id;
    String no = "", level1 = "", place = "", cat1 = "", cat2 = "", cat3 = "", nature = "";
    String acc = "", grade = "一般风险", desc = "", req = "", measure = "", owner = "", deadline = "", creator = "";
    String creatorNo = "", // 上传人工号
            sender = "", senderPost = "", foundTime = "", way = "日常巡检";
    int status = 0; // 0待整改 1已整改待验收 2已闭环
    String fixNote = "", fixTime = "", fixer = "", fixerNo = "", // 整改人工号
            checkNote = "", checker = "", checkTime = "";
    String photos = "", fixPhotos = ""; // 隐患照片 / 整改照片，以“|”分隔
    long created = System.currentTimeMillis(), updated = 0;
    boolean deleted = false, dirty = false;

    ArrayList<String> photoList() {
        ArrayList<String> l = new ArrayList<>();
        if (photos == null || photos.length() == 0) return l;
        // Empty or blank segments are skipped, so "a.jpg||b.jpg" yields two entries; kept entries
        // are not trimmed.
        for (String p : photos.split("\\|")) if (p.trim().length() > 0) l.add(p);
        return l;
    }

    ArrayList<String> fixPhotoList() {
        ArrayList<String> l = new ArrayList<>();
        if (fixPhotos == null || fixPhotos.length() == 0) return l;
        for (String p : fixPhotos.split("\\|")) if (p.trim().length() > 0) l.add(p);
        return l;
    }

    static String join(ArrayList<String> l) {
        StringBuilder sb = new StringBuilder();
        // The separator goes only between items, so an empty list gives "" and a one-item list
        // gives that item alone.
        for (String p : l) { if (sb.length() > 0) sb.append('|'); sb.append(p); }
        return sb.toString();
    }

    String statusText() {
        // Any status other than 1 or 2, including out-of-range values, reads as pending.
        return status == 1 ? "已整改待验收" : (status == 2 ? "已闭环" : "待整改");
    }

    // —— 整改日期和整改负责人从“拍照日期/时间”与“水印人名+工号”取 ——
    private static long timeOf(String path) {
        try {
            String st = Photos.stampOf(path); // yyyyMMdd_HHmmss_SSS
            // Only a stamp of exactly 19 characters, the length of the pattern, is parsed;
            // otherwise, or on a parse failure, the file's modified time is used, and 0 when the
            // file is absent or anything throws.
            if (st.length() == 19) {
                try { return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA).parse(st).getTime(); }
                catch (Exception ignore) {}
            }
            File f = new File(path);
            return f.exists() ? f.lastModified() : 0;
        } catch (Throwable t) { return 0; }
    }

    /** 整改日期：问题整改照片的拍照日期/时间（取最新一张）；无整改照片则退回“整改时间” */
    String fixDoneTime() {
        long max = 0;
        // max stays 0 when no photo has a positive time, so the stored fixTime is returned
        // instead.
        for (String p : fixPhotoList()) { long t = timeOf(p); if (t > max) max = t; }
        if (max > 0) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(max));
        return fixTime == null ? "" : fixTime.trim();
    }

    /** 最新整改照（用于取水印里的整改人） */
    String latestFixPhoto() {
        String best = null; long bt = -1;
        // Starting bt at -1 means a photo with time 0 is still picked, so any non-empty list
        // returns non-null; ties go to the later entry.
        for (String p : fixPhotoList()) { long t = timeOf(p); if (t >= bt) { bt = t; best = p; } }
        return best;
    }

    /** 整改人：优先取问题整改照片水印里的整改人，否则退回字段 */
    String fixWorker() {
        String p = latestFixPhoto();
        // Index 0 of the watermark result is the name; an empty name falls back to the fixer
        // field.
        if (p != null) { String[] wn = Photos.who(p); if (wn != null && wn[0].length() > 0) return wn[0]; }
        return fixer == null ? "" : fixer;
    }

    /** 整改人工号：同上，取水印工号，否则退回字段 */
    String fixWorkerNo() {
        String p = latestFixPhoto();
        // Index 1 is the employee number, with the same fallback to fixerNo.
        if (p != null) { String[] wn = Photos.who(p); if (wn != null && wn[1].length() > 0) return wn[1]; }
        return fixerNo == null ? "" : fixerNo;
    }

    JSONObject toJson() {
        JSONObject o = new JSONObject();
        // Any exception is swallowed, so a partly filled object can be returned.
        try {
            o.put("no", no); o.put("l1", level1); o.put("pl", place); o.put("c1", cat1);
            o.put("c2", cat2); o.put("c3", cat3); o.put("na", nature); o.put("ac", acc);
            o.put("gr", grade); o.put("ds", desc); o.put("rq", req); o.put("ms", measure);
            o.put("ow", owner); o.put("dl", deadline); o.put("cr", creator); o.put("cn", creatorNo);
            o.put("sd", sender); o.put("sp", senderPost); o.put("ft", foundTime); o.put("wy", way);
            o.put("st", status); o.put("fx", fixNote); o.put("fi", fixTime); o.put("fr", fixer); o.put("fn", fixerNo);
            o.put("ck", checkNote); o.put("ce", checker); o.put("ct", checkTime);
            // Photo paths are written as JSON arrays, and created uses "ct2" because "ct" already
            // holds checkTime.
            o.put("ph", new JSONArray(photoList())); o.put("fp", new JSONArray(fixPhotoList())); o.put("ct2", created);
        } catch (Exception e) { }
        return o;
    }

    /**
     * Each field keeps its current value when its key is absent; only scalar fields are read, so
     * id, photos and fixPhotos are left unchanged.
     */
    void fromJson(JSONObject o) {
        no = o.optString("no", no); level1 = o.optString("l1", level1); place = o.optString("pl", place);
        cat1 = o.optString("c1", cat1); cat2 = o.optString("c2", cat2); cat3 = o.optString("c3", cat3);
        nature = o.optString("na", nature); acc = o.optString("ac", acc); grade = o.optString("gr", grade);
        desc = o.optString("ds", desc); req = o.optString("rq", req); measure = o.optString("ms", measure);
        owner = o.optString("ow", owner); deadline = o.optString("dl", deadline); creator = o.optString("cr", creator);
        creatorNo = o.optString("cn", creatorNo);
        sender = o.optString("sd", sender); senderPost = o.optString("sp", senderPost); foundTime = o.optString("ft", foundTime);
        way = o.optString("wy", way); status = o.optInt("st", status); fixNote = o.optString("fx", fixNote);
        fixTime = o.optString("fi", fixTime); fixer = o.optString("fr", fixer); fixerNo = o.optString("fn", fixerNo);
        checkNote = o.optString("ck", checkNote); checker = o.optString("ce", checker); checkTime = o.optString("ct", checkTime);
        created = o.optLong("ct2", created);
    }
}
