/*
 * Syncs hazard records and their photos with the self-hosted cloud server over HTTP/JSON. A push
 * sends Db.dirty() (soft deletes included) after uploading the photos they reference, then marks
 * them clean; a pull takes the server's records and keeps each one whose updated stamp is newer
 * than the local copy, downloading photos this phone lacks. Photos travel by SHA-256 of their
 * bytes, so one picture is stored once. Work runs on a background thread and every callback
 * lands on the main thread. Outcomes are stored in Prefs (lastSyncAt, summary, error).
 */
package com.mitador.minesafe;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** 云端同步：以单号为唯一标识，按 updated 合并；照片按 SHA-256 去重。 */
class Cloud {
    /** 自动同步最短间隔 */
    static final long AUTO_GAP = 10 * 60 * 1000L;

    interface Listener {
        void onProgress(String message);
        void onDone(Result result);
    }

    interface Check {
        void done(boolean ok, String msg);
    }

    static class Result {
        boolean ok;
        String message;

        Result(boolean ok, String message) { this.ok = ok; this.message = message; }
    }

    /** 去掉首尾空白与末尾斜杠；未写协议时补 http://；空输入返回 ""。 */
    static String cleanBase(String typed) {
        String s = typed == null ? "" : typed.trim();
        if (s.length() == 0) return "";
        if (!s.contains("://")) s = "http://" + s;
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** 只接受带主机名的 http / https 地址。 */
    static boolean validBase(String base) {
        try {
            URL u = new URL(base);
            String proto = u.getProtocol();
            return ("http".equals(proto) || "https".equals(proto)) && u.getHost().length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    static String statusText(Prefs p) {
        String base = cleanBase(p.serverUrl());
        if (base.length() == 0) return "云端：未配置服务器";
        if (p.lastSyncError().length() > 0) return "云端：上次同步失败 · " + p.lastSyncError();
        if (p.lastSyncAt() <= 0) return "云端：" + base + " · 尚未同步";
        return "云端：" + base + " · 上次同步 "
                + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(p.lastSyncAt()));
    }

    /** 开启自动同步且配置了服务器时，最多每 AUTO_GAP 推拉一次；跳过时不回调。 */
    static void autoSyncAsync(Context ctx, Listener l) {
        Prefs p = new Prefs(ctx);
        if (!p.autoSync() || cleanBase(p.serverUrl()).length() == 0) return;
        long now = System.currentTimeMillis();
        if (Math.abs(now - p.lastAutoAttempt()) < AUTO_GAP) return;
        p.putLong("lastAutoAttempt", now);
        syncAsync(ctx, true, false, l);
    }

    static void syncAsync(Context ctx, final boolean push, final boolean force, final Listener l) {
        final Context app = ctx.getApplicationContext();
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final Result r = sync(app, push, force, new Listener() {
                    public void onProgress(final String message) {
                        ui.post(new Runnable() { public void run() { l.onProgress(message); } });
                    }
                    public void onDone(Result result) {}
                });
                ui.post(new Runnable() { public void run() { l.onDone(r); } });
            }
        }).start();
    }

    static void testAsync(Context ctx, final String base, final String token, final Check c) {
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                boolean ok = false;
                String msg;
                try {
                    HttpURLConnection con = open(base + "/api/ping", "GET", token);
                    int code = con.getResponseCode();
                    if (code == 200) {
                        JSONObject o = new JSONObject(new String(body(con), "UTF-8"));
                        ok = o.optBoolean("ok");
                        msg = ok ? "连接成功，云端现有 " + o.optInt("records") + " 条记录" : "服务器应答异常";
                    } else if (code == 401 || code == 403) {
                        msg = "访问密钥不正确（HTTP " + code + "）";
                    } else {
                        msg = "服务器返回 HTTP " + code;
                    }
                    con.disconnect();
                } catch (Exception e) {
                    msg = "无法连接：" + e.getMessage();
                }
                final boolean fOk = ok;
                final String fMsg = msg;
                ui.post(new Runnable() { public void run() { c.done(fOk, fMsg); } });
            }
        }).start();
    }

    /** 同步主流程（后台线程）：可选先推送本机改动，再拉取云端更新。 */
    static Result sync(Context ctx, boolean push, boolean force, Listener l) {
        Prefs p = new Prefs(ctx);
        String base = cleanBase(p.serverUrl());
        String token = p.serverToken();
        if (base.length() == 0) return new Result(false, "尚未配置云服务器地址");
        Db db = new Db(ctx);
        try {
            int up = 0, down = 0;
            int[] photos = new int[2];
            if (push) {
                if (force) db.markAllDirty();
                ArrayList<Hazard> dirty = db.dirty();
                l.onProgress("正在上传 " + dirty.size() + " 条本机改动…");
                JSONArray arr = new JSONArray();
                for (Hazard h : dirty) {
                    JSONObject o = h.toJson();
                    o.put("up", h.updated);
                    o.put("del", h.deleted);
                    o.put("phs", uploadPhotos(base, token, h.photoList(), photos));
                    o.put("fps", uploadPhotos(base, token, h.fixPhotoList(), photos));
                    arr.put(o);
                }
                if (arr.length() > 0) {
                    JSONObject req = new JSONObject();
                    req.put("device", p.deviceId());
                    req.put("records", arr);
                    call(base + "/api/push", "POST", token, req.toString().getBytes("UTF-8"));
                    for (Hazard h : dirty) db.setClean(h.id);
                }
                up = dirty.size();
            }
            l.onProgress("正在下载云端更新…");
            JSONArray recs = new JSONObject(new String(call(base + "/api/pull", "GET", token, null), "UTF-8"))
                    .optJSONArray("records");
            for (int i = 0; recs != null && i < recs.length(); i++) {
                JSONObject o = recs.getJSONObject(i);
                Hazard local = db.byNoAny(o.optString("no"));
                long updated = o.optLong("up");
                if (local != null && local.updated >= updated) continue;
                Hazard h = local != null ? local : new Hazard();
                h.fromJson(o);
                h.updated = updated;
                h.deleted = o.optBoolean("del");
                h.photos = Hazard.join(downloadPhotos(ctx, base, token, o.optJSONArray("phs"), photos));
                h.fixPhotos = Hazard.join(downloadPhotos(ctx, base, token, o.optJSONArray("fps"), photos));
                if (local == null) db.insertRemote(h);
                else db.updateRemote(h);
                down++;
            }
            String summary = "上传 " + up + " 条 · 下载 " + down + " 条 · 照片上传 " + photos[0]
                    + " 张、下载 " + photos[1] + " 张";
            p.putLong("lastSyncAt", System.currentTimeMillis());
            p.put("lastSyncSummary", summary);
            p.put("lastSyncError", "");
            return new Result(true, summary);
        } catch (Exception e) {
            String msg = "同步失败：" + e.getMessage();
            p.put("lastSyncError", msg);
            return new Result(false, msg);
        } finally {
            try { db.close(); } catch (Throwable ignored) {}
        }
    }

    /** 上传服务器缺少的照片，返回 [{n: 文件名, h: sha256}]。 */
    private static JSONArray uploadPhotos(String base, String token, ArrayList<String> paths, int[] count) throws Exception {
        JSONArray refs = new JSONArray();
        for (String path : paths) {
            File f = new File(path);
            if (!f.isFile()) continue;
            byte[] data = Photos.read(f);
            String sha = sha256(data);
            HttpURLConnection con = open(base + "/api/photo/" + sha, "HEAD", token);
            int code = con.getResponseCode();
            con.disconnect();
            if (code == 404) {
                call(base + "/api/photo/" + sha, "PUT", token, data);
                count[0]++;
            } else if (code != 200) {
                throw new Exception("照片检查失败 HTTP " + code);
            }
            refs.put(new JSONObject().put("n", f.getName()).put("h", sha));
        }
        return refs;
    }

    /** 把引用的照片落到本机照片目录（已存在同名文件则不再下载），返回本地路径。 */
    private static ArrayList<String> downloadPhotos(Context ctx, String base, String token, JSONArray refs, int[] count) throws Exception {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; refs != null && i < refs.length(); i++) {
            JSONObject r = refs.getJSONObject(i);
            File f = new File(Photos.dir(ctx), new File(r.getString("n")).getName());
            if (!f.exists()) {
                byte[] data = call(base + "/api/photo/" + r.getString("h"), "GET", token, null);
                FileOutputStream o = new FileOutputStream(f);
                o.write(data);
                o.close();
                count[1]++;
            }
            out.add(f.getAbsolutePath());
        }
        return out;
    }

    private static HttpURLConnection open(String url, String method, String token) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        con.setConnectTimeout(8000);
        con.setReadTimeout(30000);
        if (token != null && token.length() > 0) con.setRequestProperty("Authorization", "Bearer " + token);
        return con;
    }

    /** 发一次请求；非 2xx 抛出带状态码的异常。 */
    private static byte[] call(String url, String method, String token, byte[] send) throws Exception {
        HttpURLConnection con = open(url, method, token);
        try {
            if (send != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", method.equals("PUT") ? "image/jpeg" : "application/json; charset=utf-8");
                OutputStream o = con.getOutputStream();
                o.write(send);
                o.close();
            }
            int code = con.getResponseCode();
            if (code == 401 || code == 403) throw new Exception("访问密钥不正确");
            if (code < 200 || code >= 300) throw new Exception("服务器返回 HTTP " + code);
            return body(con);
        } finally {
            con.disconnect();
        }
    }

    private static byte[] body(HttpURLConnection con) throws Exception {
        InputStream in = con.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        in.close();
        return bo.toByteArray();
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
