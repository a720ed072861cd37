/*
 * Wraps the private "mine" shared-preferences file: each getter returns its stored value or a
 * fixed default when the key is absent, and the put methods write any key through apply. Setters
 * take free-form keys, so a value becomes visible to a getter only when written under that
 * getter's exact key string. deviceId is the one getter that writes, storing a random id the first
 * time it finds none.
 */
package com.mitador.minesafe;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Persisted user preferences (shared-preferences backed). */
class Prefs {
    private final SharedPreferences sp;

    Prefs(Context c) { this.sp = c.getSharedPreferences("mine", Context.MODE_PRIVATE); }

    String name() { return sp.getString("name", ""); }
    String no() { return sp.getString("no", ""); }
    String post() { return sp.getString("post", ""); }
    String unit() { return sp.getString("unit", "示例集团 样板一号场"); }
    String prefix() { return sp.getString("prefix", "FS4648"); }
    int days() { return sp.getInt("days", 14); }
    boolean sheetCodes() { return sp.getBoolean("sheetCodes", true); }
    boolean askedStorage() { return sp.getBoolean("askedStorage", false); }
    String serverUrl() { return sp.getString("serverUrl", ""); }
    String serverToken() { return sp.getString("serverToken", ""); }
    boolean autoSync() { return sp.getBoolean("autoSync", true); }
    long lastSyncAt() { return sp.getLong("lastSyncAt", 0); }
    String lastSyncSummary() { return sp.getString("lastSyncSummary", ""); }
    String lastSyncError() { return sp.getString("lastSyncError", ""); }
    long lastAutoAttempt() { return sp.getLong("lastAutoAttempt", 0); }
    /** A stable per-install device id. Generated once and persisted. */
    String deviceId() {
        String id = sp.getString("deviceId", "");
        if (id == null || id.length() == 0) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a
     * following getter already sees the new value.
     */
    void put(String k, String v) { sp.edit().putString(k, v).apply(); }
    void putInt(String k, int v) { sp.edit().putInt(k, v).apply(); }
    void putBool(String k, boolean v) { sp.edit().putBoolean(k, v).apply(); }
    void putLong(String k, long v) { sp.edit().putLong(k, v).apply(); }
}
