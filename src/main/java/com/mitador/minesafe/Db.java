/*
 * Keeps the app's local SQLite store of hazard, patrol and dj records. It creates the three tables
 * on a fresh install, steps older files forward in onUpgrade, and adds any missing columns on
 * every open through ensureSchema. Each record kind has a mapper from object to ContentValues and
 * one from cursor to object, plus insert, update and soft-delete writers, reads that skip
 * soft-deleted rows, and a generator for day-based record numbers. Local edits stamp updated and
 * set dirty. Deletes only flag the row. The remote and restore paths for hazards set dirty by
 * their own rules.
 */
package com.mitador.minesafe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** SQLite 本地数据库：隐患、巡查与点检记录 */
class Db extends SQLiteOpenHelper {
    private static final String NAME = "mine.db";
    /**
     * Raising VER makes SQLiteOpenHelper call onUpgrade with the old number. A new step there
     * needs its own o < VER guard so that files at any older version pass through every later
     * step.
     */
    private static final int VER = 9; // v9: 新增点检 dj 表
    /**
     * One {name, type} pair per hazard column except id. ensureColumns adds any pair whose name
     * the live table lacks, so a new hazard column belongs here as well as in onCreate and in
     * cv/read. The type text goes straight into ALTER TABLE, which is why the DEFAULT clauses are
     * part of it.
     */
    static final String[][] HAZARD_COLS = {
            {"no","TEXT"},{"level1","TEXT"},{"place","TEXT"},{"cat1","TEXT"},{"cat2","TEXT"},{"cat3","TEXT"},
            {"nature","TEXT"},{"acc","TEXT"},{"grade","TEXT"},{"ds","TEXT"},{"rq","TEXT"},{"ms","TEXT"},
            {"owner","TEXT"},{"deadline","TEXT"},{"creator","TEXT"},{"creatorNo","TEXT"},
            {"sender","TEXT"},{"senderPost","TEXT"},{"foundTime","TEXT"},{"way","TEXT"},
            {"st","INTEGER"},{"fixNote","TEXT"},{"fixTime","TEXT"},{"fixer","TEXT"},{"fixerNo","TEXT"},
            {"checkNote","TEXT"},{"checker","TEXT"},{"checkTime","TEXT"},
            {"photos","TEXT"},{"fixPhotos","TEXT"},{"created","INTEGER"},
            {"updated","INTEGER DEFAULT 0"},{"deleted","INTEGER DEFAULT 0"},{"dirty","INTEGER DEFAULT 1"}};
    /**
     * Kept so nextNo can read the number prefix from Prefs.
     */
    private final Context ctx;

    Db(Context c) {
        super(c, NAME, null, VER);
        ctx = c;
    }

    /**
     * Column template shared by patrol and dj; it matches PATROL_TABLE and DJ_TABLE minus id. A
     * column added here is added to both tables by ensureColumns, so the two layouts cannot
     * diverge through this list.
     */
    static final String[][] LINE_COLS = {
            {"no","TEXT"},{"date","TEXT"},{"shift","TEXT"},{"startTime","TEXT"},{"endTime","TEXT"},
            {"startRoute","TEXT"},{"endRoute","TEXT"},{"person","TEXT"},{"personNo","TEXT"},
            {"items","TEXT"},{"photos","TEXT"},{"locs","TEXT"},{"descs","TEXT"},{"created","INTEGER"},
            {"updated","INTEGER DEFAULT 0"},{"deleted","INTEGER DEFAULT 0"},{"dirty","INTEGER DEFAULT 1"}};
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get the full current layout here and onUpgrade never runs for them. The
        // column order differs from HAZARD_COLS, which does no harm because every access in this
        // class names its columns.
        db.execSQL("CREATE TABLE hazard (id INTEGER PRIMARY KEY AUTOINCREMENT, no TEXT, level1 TEXT, place TEXT, cat1 TEXT, cat2 TEXT, grade TEXT, ds TEXT, rq TEXT, ms TEXT, owner TEXT, deadline TEXT, creator TEXT, creatorNo TEXT, sender TEXT, senderPost TEXT, foundTime TEXT, way TEXT, st INTEGER, fixNote TEXT, fixTime TEXT, checkNote TEXT, checker TEXT, checkTime TEXT, photos TEXT, fixPhotos TEXT, created INTEGER, fixer TEXT, fixerNo TEXT, cat3 TEXT, nature TEXT, acc TEXT, updated INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 1)");
        // Backs the lookups by no in byNo and byNoAny.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_hazard_no ON hazard(no)");
        db.execSQL(PATROL_TABLE);
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_patrol_no ON patrol(no)");
        db.execSQL(DJ_TABLE);
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_dj_no ON dj(no)");
    }

    // ---- 自愈：打开数据库时补齐缺失的列，避免"no such column" ----
    private static void addCol(SQLiteDatabase db, String colDdl) {
        // Any failure is swallowed, which makes each upgrade step repeatable: re-adding an
        // existing column or re-creating an existing table throws and is ignored. The catch covers
        // every other error too, so a failed step leaves no trace.
        try { db.execSQL(colDdl); } catch (Throwable ignore) {} // 已存在则抛错，忽略
    }
    private static ArrayList<String> columnsOf(SQLiteDatabase db, String table) {
        ArrayList<String> cols = new ArrayList<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            int idx = c.getColumnIndex("name");
            if (idx >= 0 && c.getString(idx) != null) cols.add(c.getString(idx));
        }
        c.close();
        return cols;
    }
    /**
     * Runs right after a column is added to give existing rows sync-ready values. deleted=0 keeps
     * them visible, dirty=1 puts every old row into dirty(), and updated copies created, so a row
     * with created 1700 gets updated 1700 instead of the 0 default.
     */
    private static void backfillAddedColumn(SQLiteDatabase db, String table, String col) {
        if ("deleted".equals(col)) {
            db.execSQL("UPDATE " + table + " SET deleted=0");
        } else if ("dirty".equals(col)) {
            db.execSQL("UPDATE " + table + " SET dirty=1");
        } else if ("updated".equals(col)) {
            db.execSQL("UPDATE " + table + " SET updated=created");
        }
    }
    /**
     * Compares the live columns with the template, adds each missing one through ALTER TABLE, then
     * backfills it. Errors are swallowed per column and for the whole pass, so one bad column does
     * not stop the rest and an open never fails here.
     */
    private static void ensureColumns(SQLiteDatabase db, String table, String[][] cols) {
        try {
            ArrayList<String> have = columnsOf(db, table);
            // An empty list means the table is absent. ALTER TABLE cannot create a table, so the
            // pass is skipped and creation is left to onCreate or onUpgrade.
            if (have.isEmpty()) return;
            for (String[] col : cols) {
                if (!have.contains(col[0])) {
                    try {
                        // SQLite fills existing rows with the column's DEFAULT, or NULL if there
                        // is none. backfillAddedColumn then overrides that for the three sync
                        // columns.
                        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + col[0] + " " + col[1]);
                        backfillAddedColumn(db, table, col[0]);
                    } catch (Throwable ignore) {}
                }
            }
        } catch (Throwable ignore) {}
    }
    /**
     * Runs on every open, so a file whose upgrade steps were skipped or partly failed still ends
     * up with every template column.
     */
    private static void ensureSchema(SQLiteDatabase db) {
        ensureColumns(db, "hazard", HAZARD_COLS);
        // patrol 与 dj 共用同一列模板
        ensureColumns(db, "patrol", LINE_COLS);
        ensureColumns(db, "dj", LINE_COLS);
    }
    // 写入：先直写，失败再补列重试一次；记录最后一次 SQLite 错误
    String lastError = "";
    /**
     * Tries the insert once. On failure it adds any missing template columns and tries exactly
     * once more. Example: a patrol table lacking descs fails the first insertOrThrow,
     * ensureColumns adds descs, and the second attempt returns the new id. If the retry also fails
     * the caller gets -1.
     */
    private long write(String table, String[][] cols, ContentValues cv) {
        long id = tryInsert(table, cv);
        // AUTOINCREMENT row ids start at 1, so any positive value is a real row and tryInsert's -1
        // marks failure.
        if (id > 0) return id;
        ensureColumns(getWritableDatabase(), table, cols);
        return tryInsert(table, cv);
    }
    private long tryInsert(String table, ContentValues cv) {
        try {
            // insertOrThrow raises an exception instead of returning -1, so the exception text can
            // be kept in lastError.
            long id = getWritableDatabase().insertOrThrow(table, null, cv);
            lastError = "";
            return id;
        } catch (Throwable t) {
            lastError = t.toString();
            return -1;
        }
    }
    /**
     * SQLiteOpenHelper calls onOpen after onCreate or onUpgrade, so the column repair sees the
     * final layout on every open.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        ensureSchema(db);
    }

    // 按 Types.migrate 把旧的大类名称迁移为新名称
    private static void migrateCategories(SQLiteDatabase db) {
        // Collects all changes first and applies them only after the cursor is closed, so the
        // table is not modified while it is being read.
        ArrayList<Object[]> updates = new ArrayList<Object[]>();
        Cursor c = db.rawQuery("SELECT id, cat1 FROM hazard", null);
        while (c.moveToNext()) {
            long id = c.getLong(0);
            // A NULL cat1 is handed to Types.migrate as an empty string.
            String raw = c.isNull(1) ? "" : c.getString(1);
            String mapped = Types.migrate(raw);
            // A row is queued only when the mapped name is non-empty and differs from the stored
            // one; null, empty or unchanged results leave it alone.
            if (mapped != null && mapped.length() > 0 && !mapped.equals(raw)) updates.add(new Object[]{mapped, id});
        }
        c.close();
        for (Object[] u : updates) {
            // Each update runs separately and its failure is ignored, so one bad row does not
            // block the others.
            try { db.execSQL("UPDATE hazard SET cat1=? WHERE id=?", u); } catch (Throwable ignore) {}
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int o, int n) {
        // The version checks are independent ifs, not else-ifs. A file at version 1 runs every
        // step from v2 through v9 in order, while a file at version 7 runs only the v8 and v9
        // steps.
        if (o < 2) {
            // v1 → 大类重命名
            String[][] map = new String[][]{
                {"顶板与采场","顶板与采场管理"}, {"爆破与火工品","爆破与民爆物品"},
                {"供配电与电气","供配电与机电"}, {"防排水","防排水与探放水"},
                {"消防与动火","消防与防灭火"}, {"地表与边坡","地下硐室与地表设施"}
            };
            // Each {old, new} pair is one UPDATE that matches the exact old cat1 text. Values that
            // differ in any character stay as they are.
            for (String[] m : map) {
                try {
                    db.execSQL("UPDATE hazard SET cat1=? WHERE cat1=?",
                            new Object[]{m[1], m[0]});
                } catch (Throwable ignore) {}
            }
        }
        // Column additions go through addCol so that a column that already exists does not abort
        // the upgrade.
        if (o < 3) {
            addCol(db, "ALTER TABLE hazard ADD COLUMN fixer TEXT");
            addCol(db, "ALTER TABLE hazard ADD COLUMN fixerNo TEXT");
        }
        if (o < 4) {
            addCol(db, "ALTER TABLE hazard ADD COLUMN cat3 TEXT");
            addCol(db, "ALTER TABLE hazard ADD COLUMN nature TEXT");
            addCol(db, "ALTER TABLE hazard ADD COLUMN acc TEXT");
            // Category renaming runs after the v4 columns are added and uses Types.migrate instead
            // of a fixed pair table.
            migrateCategories(db);
        }
        if (o < 5) {
            // v5：隐患等级口径统一 — 旧版"重大隐患/一般隐患"→"重大风险/一般风险"，默认一律当作"一般风险"（走常规闭环），不当"重大"
            try {
                // The two renames must run before the sweeps below. Otherwise the old labels would
                // count as non-standard and the first one would be reset to the default.
                db.execSQL("UPDATE hazard SET grade='重大风险' WHERE grade='重大隐患'");
                db.execSQL("UPDATE hazard SET grade='一般风险' WHERE grade='一般隐患'");
                // 空或非标准值（含自由文本）一律默认"一般风险" — 走普通闭环，不当重大
                db.execSQL("UPDATE hazard SET grade='一般风险' WHERE grade IS NULL OR grade=''");
                // Catches every value outside the four accepted grades, free text included. NULL
                // NOT IN (...) evaluates to NULL, not true, so NULL grades need the separate
                // statement before this one.
                db.execSQL("UPDATE hazard SET grade='一般风险' WHERE grade NOT IN ('重大风险','较大风险','一般风险','低风险')");
            } catch (Throwable ignore) {}
        }
        if (o < 6) {
            addCol(db, "ALTER TABLE hazard ADD COLUMN updated INTEGER DEFAULT 0");
            addCol(db, "ALTER TABLE hazard ADD COLUMN deleted INTEGER DEFAULT 0");
            addCol(db, "ALTER TABLE hazard ADD COLUMN dirty INTEGER DEFAULT 1");
            try {
                // Only rows whose updated is NULL or 0 take created. The following statements mark
                // every row dirty, so the whole table counts as unsynced once after this step.
                db.execSQL("UPDATE hazard SET updated=created WHERE updated IS NULL OR updated=0");
                db.execSQL("UPDATE hazard SET deleted=0 WHERE deleted IS NULL");
                db.execSQL("UPDATE hazard SET dirty=1");
            } catch (Throwable ignore) {}
        }
        // addCol also runs the CREATE TABLE. If patrol already exists, the error is swallowed and
        // the existing table is kept.
        if (o < 7) {
            // v7：新增巡查记录表 patrol
            addCol(db, PATROL_TABLE);
            addCol(db, "CREATE INDEX IF NOT EXISTS idx_patrol_no ON patrol(no)");
        }
        // Adds descs to patrol tables that lack it. PATROL_TABLE already includes descs, so after
        // the v7 step above this ALTER fails and the error is swallowed.
        if (o < 8) {
            // v8：巡查问题描述 descs
            addCol(db, "ALTER TABLE patrol ADD COLUMN descs TEXT");
        }
        // Creates dj with the same DDL that onCreate uses, then its index, so both exist after any
        // upgrade from below v9.
        if (o < 9) {
            // v9：新增点检记录表 dj（与 patrol 同结构）
            addCol(db, DJ_TABLE);
            addCol(db, "CREATE INDEX IF NOT EXISTS idx_dj_no ON dj(no)");
        }
    }

    // ---- 写/读 ----
    private ContentValues cv(Hazard h) {
        // Maps every persisted field to its column. The object fields desc, req and measure go to
        // the short columns ds, rq and ms, and read() reverses the same mapping. Booleans are
        // stored as 1 or 0.
        ContentValues v = new ContentValues();
        v.put("no", h.no);
        v.put("level1", h.level1);
        v.put("place", h.place);
        v.put("cat1", h.cat1);
        v.put("cat2", h.cat2);
        v.put("cat3", h.cat3);
        v.put("nature", h.nature);
        v.put("acc", h.acc);
        v.put("grade", h.grade);
        v.put("ds", h.desc);
        v.put("rq", h.req);
        v.put("ms", h.measure);
        v.put("owner", h.owner);
        v.put("deadline", h.deadline);
        v.put("creator", h.creator);
        v.put("creatorNo", h.creatorNo);
        v.put("sender", h.sender);
        v.put("senderPost", h.senderPost);
        v.put("foundTime", h.foundTime);
        v.put("way", h.way);
        v.put("st", h.status);
        v.put("fixNote", h.fixNote);
        v.put("fixTime", h.fixTime);
        v.put("fixer", h.fixer);
        v.put("fixerNo", h.fixerNo);
        v.put("checkNote", h.checkNote);
        v.put("checker", h.checker);
        v.put("checkTime", h.checkTime);
        v.put("photos", h.photos);
        v.put("fixPhotos", h.fixPhotos);
        v.put("created", h.created);
        v.put("updated", h.updated);
        v.put("deleted", h.deleted ? 1 : 0);
        v.put("dirty", h.dirty ? 1 : 0);
        return v;
    }

    /**
     * Returns the column's text, or an empty string when the cursor has no such column or the
     * value is NULL, so callers never see null strings.
     */
    private static String s(Cursor c, String field) {
        int i = c.getColumnIndex(field);
        if (i < 0) return "";
        String value = c.getString(i);
        return value != null ? value : "";
    }
    /**
     * Builds a Hazard from the current cursor row. id, st and created are required and throw if
     * absent. updated, deleted and dirty are looked up leniently, so rows still load when those
     * columns are missing.
     */
    Hazard read(Cursor c) {
        Hazard h = new Hazard();
        h.id = c.getLong(c.getColumnIndexOrThrow("id"));
        h.no = s(c, "no");
        h.level1 = s(c, "level1");
        h.place = s(c, "place");
        h.cat1 = s(c, "cat1");
        h.cat2 = s(c, "cat2");
        h.cat3 = s(c, "cat3");
        h.nature = s(c, "nature");
        h.acc = s(c, "acc");
        h.grade = s(c, "grade");
        h.desc = s(c, "ds");
        h.req = s(c, "rq");
        h.measure = s(c, "ms");
        h.owner = s(c, "owner");
        h.deadline = s(c, "deadline");
        h.creator = s(c, "creator");
        h.creatorNo = s(c, "creatorNo");
        h.sender = s(c, "sender");
        h.senderPost = s(c, "senderPost");
        h.foundTime = s(c, "foundTime");
        h.way = s(c, "way");
        h.status = c.getInt(c.getColumnIndexOrThrow("st"));
        h.fixNote = s(c, "fixNote");
        h.fixTime = s(c, "fixTime");
        h.fixer = s(c, "fixer");
        h.fixerNo = s(c, "fixerNo");
        h.checkNote = s(c, "checkNote");
        h.checker = s(c, "checker");
        h.checkTime = s(c, "checkTime");
        h.photos = s(c, "photos");
        h.fixPhotos = s(c, "fixPhotos");
        h.created = c.getLong(c.getColumnIndexOrThrow("created"));
        int ui = c.getColumnIndex("updated");
        h.updated = ui >= 0 ? c.getLong(ui) : 0;
        int di = c.getColumnIndex("deleted");
        h.deleted = di >= 0 && c.getInt(di) != 0;
        int dy = c.getColumnIndex("dirty");
        // A missing dirty column reads as true, the same value the column defaults to.
        h.dirty = dy < 0 || c.getInt(dy) != 0;
        return h;
    }

    /**
     * Local creation: fills an empty no from nextNo, stamps updated with the current time, and
     * forces deleted=false and dirty=true before writing. created is used as the caller set it.
     * Returns the new id, also stored in h.id, or -1 if both write attempts fail.
     */
    long insert(Hazard h) {
        if (h.no == null || h.no.length() == 0) h.no = nextNo();
        h.updated = System.currentTimeMillis();
        h.deleted = false;
        h.dirty = true;
        h.id = write("hazard", HAZARD_COLS, cv(h));
        return h.id;
    }

    /**
     * Overwrites every column of the row with h.id, so h must be fully loaded; fields left empty
     * on the object blank the stored values. An id with no row changes nothing.
     */
    void update(Hazard h) {
        h.updated = System.currentTimeMillis();
        h.dirty = true;
        getWritableDatabase().update("hazard", cv(h), "id=?", new String[]{String.valueOf(h.id)});
    }

    /**
     * Soft delete: the row stays, but it is flagged, marked dirty and re-stamped, so the deletion
     * itself counts as an unsynced change. get, byNo, list and count then skip it, while all(),
     * dirty() and byNoAny still return it.
     */
    void delete(long id) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("dirty", 1);
        values.put("updated", System.currentTimeMillis());
        getWritableDatabase().update("hazard", values, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Stores a record received from elsewhere as already synced. no, updated and deleted are kept
     * exactly as given and dirty is cleared. It uses plain insert without the column-repair retry,
     * so a failure returns -1 and leaves lastError untouched.
     */
    long insertRemote(Hazard h) {
        h.dirty = false;
        h.id = getWritableDatabase().insert("hazard", null, cv(h));
        return h.id;
    }

    // 恢复记录：保留已有编号和 updated，缺失时补齐；标记为待同步
    long insertRestored(Hazard h) {
        // Example: a restored record with updated 0 and created 1700 gets updated 1700. With both
        // at 0 it gets the current time.
        if (h.no == null || h.no.length() == 0) h.no = nextNo();
        if (h.updated <= 0) {
            h.updated = h.created > 0 ? h.created : System.currentTimeMillis();
        }
        h.deleted = false;
        h.dirty = true;
        h.id = getWritableDatabase().insert("hazard", null, cv(h));
        return h.id;
    }

    /**
     * Like update, but keeps h.updated as given and clears dirty, so the row no longer appears in
     * dirty().
     */
    void updateRemote(Hazard h) {
        h.dirty = false;
        getWritableDatabase().update("hazard", cv(h), "id=?", new String[]{String.valueOf(h.id)});
    }

    /**
     * Flags every hazard row, deleted ones included, so the next dirty() returns the whole table.
     * Failures are ignored.
     */
    void markAllDirty() {
        try { getWritableDatabase().execSQL("UPDATE hazard SET dirty=1"); } catch (Throwable ignore) {}
    }

    /**
     * Clears dirty on one row without touching updated. A missing id or a failure changes nothing.
     */
    void setClean(long id) {
        try { getWritableDatabase().execSQL("UPDATE hazard SET dirty=0 WHERE id=?", new Object[]{id}); } catch (Throwable ignore) {}
    }

    Hazard get(long id) {
        // Returns null both for an unknown id and for a soft-deleted row.
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM hazard WHERE id=? AND deleted=0", new String[]{String.valueOf(id)});
        Hazard h = c.moveToFirst() ? read(c) : null;
        c.close();
        return h;
    }

    Hazard byNo(String no) {
        // The schema does not make no unique. If several live rows share a number, the first row
        // the query returns is used.
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM hazard WHERE no=? AND deleted=0", new String[]{no});
        Hazard h = c.moveToFirst() ? read(c) : null;
        c.close();
        return h;
    }

    // 按编号查找，含逻辑删除记录
    Hazard byNoAny(String no) {
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM hazard WHERE no=?", new String[]{no});
        Hazard h = c.moveToFirst() ? read(c) : null;
        c.close();
        return h;
    }

    /**
     * A status below 0 means any status. A non-blank q is trimmed, wrapped in % once and bound
     * four times; for example, q " pump " matches "%pump%" against ds, place, no or cat2. Newest
     * ids come first.
     */
    ArrayList<Hazard> list(int status, String q) {
        StringBuilder sb = new StringBuilder("SELECT * FROM hazard WHERE deleted=0");
        ArrayList<String> a = new ArrayList<>();
        if (status >= 0) {
            sb.append(" AND st=?");
            a.add(String.valueOf(status));
        }
        if (q != null && q.trim().length() > 0) {
            sb.append(" AND (ds LIKE ? OR place LIKE ? OR no LIKE ? OR cat2 LIKE ?)");
            String k = "%" + q.trim() + "%";
            a.add(k);
            a.add(k);
            a.add(k);
            a.add(k);
        }
        sb.append(" ORDER BY id DESC");
        Cursor c = getReadableDatabase().rawQuery(sb.toString(), a.toArray(new String[0]));
        ArrayList<Hazard> r = new ArrayList<>();
        while (c.moveToNext()) r.add(read(c));
        c.close();
        return r;
    }

    ArrayList<Hazard> all() {
        // Every row, soft-deleted ones included, newest first.
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM hazard ORDER BY id DESC", null);
        ArrayList<Hazard> r = new ArrayList<>();
        while (c.moveToNext()) r.add(read(c));
        c.close();
        return r;
    }

    ArrayList<Hazard> dirty() {
        // Unsynced rows in insertion order, soft-deleted rows included, so deletions come back
        // like any other change.
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM hazard WHERE dirty=1 ORDER BY id ASC", null);
        ArrayList<Hazard> r = new ArrayList<>();
        while (c.moveToNext()) r.add(read(c));
        c.close();
        return r;
    }

    int count() {
        // Counts only live rows, the same rows that list(-1, null) returns.
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM hazard WHERE deleted=0", null);
        int n = 0;
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * 前缀-日期-两位序号：按当天已有编号的最大序号顺延。
     */
    String nextNo() {
        // The prefix is read from Prefs on each call, so a changed prefix starts a new sequence.
        // Example with base B (prefix, dash, today's yyMMdd): existing numbers B03 and B11 give
        // max 11 and the result B12; with no match the result is B01.
        Prefs p = new Prefs(ctx);
        String base = p.prefix() + "-" + new SimpleDateFormat("yyMMdd", Locale.CHINA).format(new Date());
        Cursor c = getReadableDatabase().rawQuery("SELECT no FROM hazard WHERE no LIKE ?", new String[]{base + "%"});
        int max = 0;
        while (c.moveToNext()) {
            String no = c.getString(0);
            // Numbers no longer than the base carry no sequence and are skipped.
            if (no == null || no.length() <= base.length()) continue;
            String tail = no.substring(base.length());
            // 单数字序号补前导零
            if (tail.length() < 2) tail = "0" + tail;
            try {
                // Only the first two tail characters are parsed. A non-numeric pair such as "1a"
                // throws, and that number is ignored.
                int value = Integer.parseInt(tail.substring(0, 2));
                if (value > max) max = value;
            } catch (Exception ignore) {
            }
        }
        c.close();
        String s = String.valueOf(max + 1);
        // Pads to two digits: max 0 gives "01" and max 8 gives "09".
        if (s.length() < 2) s = "0" + s;
        return base + s;
    }

    /**
     * Used by both onCreate and the v7 upgrade step, so both paths build the same patrol layout.
     */
    private static final String PATROL_TABLE =
            "CREATE TABLE patrol (id INTEGER PRIMARY KEY AUTOINCREMENT, no TEXT, date TEXT, shift TEXT, startTime TEXT, endTime TEXT, startRoute TEXT, endRoute TEXT, person TEXT, personNo TEXT, items TEXT, photos TEXT, locs TEXT, descs TEXT, created INTEGER, updated INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 1)";

    // ---- 巡查记录 ----
    private ContentValues cvPatrol(Patrol p) {
        // Writes the same column set as LINE_COLS; cvDj writes the identical mapping for dj.
        ContentValues v = new ContentValues();
        v.put("no", p.no);
        v.put("date", p.date);
        v.put("shift", p.shift);
        v.put("startTime", p.startTime);
        v.put("endTime", p.endTime);
        v.put("startRoute", p.startRoute);
        v.put("endRoute", p.endRoute);
        v.put("person", p.person);
        v.put("personNo", p.personNo);
        v.put("items", p.items);
        v.put("photos", p.photos);
        v.put("locs", p.locs);
        v.put("descs", p.descs);
        v.put("created", p.created);
        v.put("updated", p.updated);
        v.put("deleted", p.deleted ? 1 : 0);
        v.put("dirty", p.dirty ? 1 : 0);
        return v;
    }
    /**
     * Unlike read(), this requires updated, deleted and dirty and throws if those columns are
     * missing. ensureSchema adds them on each open.
     */
    private Patrol readPatrol(Cursor c) {
        Patrol p = new Patrol();
        p.id = c.getLong(c.getColumnIndexOrThrow("id"));
        p.no = s(c, "no");
        p.date = s(c, "date");
        p.shift = s(c, "shift");
        p.startTime = s(c, "startTime");
        p.endTime = s(c, "endTime");
        p.startRoute = s(c, "startRoute");
        p.endRoute = s(c, "endRoute");
        p.person = s(c, "person");
        p.personNo = s(c, "personNo");
        p.items = s(c, "items");
        p.photos = s(c, "photos");
        p.locs = s(c, "locs");
        p.descs = c.getColumnIndex("descs") >= 0 ? s(c, "descs") : "";
        p.created = c.getLong(c.getColumnIndexOrThrow("created"));
        p.updated = c.getLong(c.getColumnIndexOrThrow("updated"));
        p.deleted = c.getInt(c.getColumnIndexOrThrow("deleted")) != 0;
        p.dirty = c.getInt(c.getColumnIndexOrThrow("dirty")) != 0;
        return p;
    }
    /** FAX123-日期-NN：巡查与点检共用一套当天序号，见 nextDjNo。 */
    String nextPatrolNo() {
        return nextDjNo();
    }
    /**
     * Unlike insert(), this sets created to now when the caller left it at 0 or below, and keeps a
     * positive created unchanged. It writes through write(), so a missing column triggers one
     * repair and one retry.
     */
    long insertPatrol(Patrol p) {
        if (p.no == null || p.no.length() == 0) p.no = nextPatrolNo();
        long now = System.currentTimeMillis();
        if (p.created <= 0) p.created = now; // 保留已有的 created
        p.updated = now;
        p.deleted = false;
        p.dirty = true;
        p.id = write("patrol", LINE_COLS, cvPatrol(p));
        return p.id;
    }

    /**
     * Same full-row overwrite as update(): every column takes the object's value.
     */
    void updatePatrol(Patrol p) {
        p.updated = System.currentTimeMillis();
        p.dirty = true;
        getWritableDatabase().update("patrol", cvPatrol(p), "id=?", new String[]{String.valueOf(p.id)});
    }

    /**
     * Same soft-delete flags as delete(); patrolList and the counts then skip the row.
     */
    void deletePatrol(long id) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("dirty", 1);
        values.put("updated", System.currentTimeMillis());
        getWritableDatabase().update("patrol", values, "id=?", new String[]{String.valueOf(id)});
    }

    Patrol getPatrol(long id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM patrol WHERE id=? AND deleted=0", new String[]{String.valueOf(id)});
        Patrol p = c.moveToFirst() ? readPatrol(c) : null;
        c.close();
        return p;
    }

    ArrayList<Patrol> patrolList() {
        // Empty shift and query add no conditions, so all live rows are returned, newest first.
        return patrolList("", "");
    }

    /**
     * A non-blank shift is trimmed and matched exactly. q is trimmed, wrapped in % once and bound
     * to all six LIKE slots, so the loop count must equal the number of placeholders.
     */
    ArrayList<Patrol> patrolList(String shift, String q) {
        StringBuilder sb = new StringBuilder("SELECT * FROM patrol WHERE deleted=0");
        ArrayList<String> a = new ArrayList<>();
        if (shift != null && shift.trim().length() > 0) {
            sb.append(" AND shift=?");
            a.add(shift.trim());
        }
        if (q != null && q.trim().length() > 0) {
            sb.append(" AND (no LIKE ? OR startRoute LIKE ? OR endRoute LIKE ? OR person LIKE ? OR items LIKE ? OR descs LIKE ?)");
            String k = "%" + q.trim() + "%";
            for (int i = 0; i < 6; i++) a.add(k);
        }
        sb.append(" ORDER BY id DESC");
        Cursor c = getReadableDatabase().rawQuery(sb.toString(), a.toArray(new String[0]));
        ArrayList<Patrol> r = new ArrayList<>();
        while (c.moveToNext()) r.add(readPatrol(c));
        c.close();
        return r;
    }

    int patrolCountByShift(String shift) {
        // null is bound as an empty string, so it counts only rows whose shift is exactly empty,
        // not all shifts.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM patrol WHERE deleted=0 AND shift=?",
                new String[]{shift == null ? "" : shift});
        int n = 0;
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        return n;
    }

    int patrolCount() {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM patrol WHERE deleted=0", null);
        int n = 0;
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        return n;
    }

    // ---- 点检记录（dj 表） ----
    private static final String DJ_TABLE =
            "CREATE TABLE dj (id INTEGER PRIMARY KEY AUTOINCREMENT, no TEXT, date TEXT, shift TEXT, startTime TEXT, endTime TEXT, startRoute TEXT, endRoute TEXT, person TEXT, personNo TEXT, items TEXT, photos TEXT, locs TEXT, descs TEXT, created INTEGER, updated INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 1)";
    /**
     * Mirrors cvPatrol column for column, because dj follows the LINE_COLS template.
     */
    private ContentValues cvDj(Dj d) {
        ContentValues v = new ContentValues();
        v.put("no", d.no);
        v.put("date", d.date);
        v.put("shift", d.shift);
        v.put("startTime", d.startTime);
        v.put("endTime", d.endTime);
        v.put("startRoute", d.startRoute);
        v.put("endRoute", d.endRoute);
        v.put("person", d.person);
        v.put("personNo", d.personNo);
        v.put("items", d.items);
        v.put("photos", d.photos);
        v.put("locs", d.locs);
        v.put("descs", d.descs);
        v.put("created", d.created);
        v.put("updated", d.updated);
        v.put("deleted", d.deleted ? 1 : 0);
        v.put("dirty", d.dirty ? 1 : 0);
        return v;
    }
    /**
     * Same strict rules as readPatrol: the three sync columns must exist.
     */
    private Dj readDj(Cursor c) {
        Dj d = new Dj();
        d.id = c.getLong(c.getColumnIndexOrThrow("id"));
        d.no = s(c, "no");
        d.date = s(c, "date");
        d.shift = s(c, "shift");
        d.startTime = s(c, "startTime");
        d.endTime = s(c, "endTime");
        d.startRoute = s(c, "startRoute");
        d.endRoute = s(c, "endRoute");
        d.person = s(c, "person");
        d.personNo = s(c, "personNo");
        d.items = s(c, "items");
        d.photos = s(c, "photos");
        d.locs = s(c, "locs");
        d.descs = c.getColumnIndex("descs") >= 0 ? s(c, "descs") : "";
        d.created = c.getLong(c.getColumnIndexOrThrow("created"));
        d.updated = c.getLong(c.getColumnIndexOrThrow("updated"));
        d.deleted = c.getInt(c.getColumnIndexOrThrow("deleted")) != 0;
        d.dirty = c.getInt(c.getColumnIndexOrThrow("dirty")) != 0;
        return d;
    }
    /** FAX123-日期-NN（点检与巡查共用一套序号） */
    String nextDjNo() {
        // Scans patrol and dj with UNION ALL, so dj numbers continue the day's patrol sequence.
        // Example: patrol holding base plus "04" and dj holding base plus "06" give max 6 and the
        // result base plus "07".
        String base = Dj.PREFIX + "-" + new SimpleDateFormat("yyMMdd", Locale.CHINA).format(new Date());
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT no FROM patrol WHERE no LIKE ? UNION ALL SELECT no FROM dj WHERE no LIKE ?",
                new String[]{base + "%", base + "%"});
        int max = 0;
        while (c.moveToNext()) {
            String no = c.getString(0);
            if (no == null || no.length() <= base.length()) continue;
            String tail = no.substring(base.length());
            try {
                if (tail.length() > 2) tail = tail.substring(0, 2);
                int v = Integer.parseInt(tail);
                if (v > max) max = v;
            } catch (Exception ignore) {
            }
        }
        c.close();
        String s = String.valueOf(max + 1);
        if (s.length() < 2) s = "0" + s;
        return base + s;
    }

    /**
     * Same stamping as insertPatrol: a positive created is kept, updated is set to now, and the
     * row is marked live and dirty before write().
     */
    long insertDj(Dj d) {
        if (d.no == null || d.no.length() == 0) d.no = nextDjNo();
        long now = System.currentTimeMillis();
        if (d.created <= 0) d.created = now;
        d.updated = now;
        d.deleted = false;
        d.dirty = true;
        d.id = write("dj", LINE_COLS, cvDj(d));
        return d.id;
    }

    /**
     * Overwrites the whole dj row with d.id and marks it dirty with a fresh updated.
     */
    void updateDj(Dj d) {
        d.updated = System.currentTimeMillis();
        d.dirty = true;
        getWritableDatabase().update("dj", cvDj(d), "id=?", new String[]{String.valueOf(d.id)});
    }

    /**
     * Soft delete for dj, with the same three flags as delete().
     */
    void deleteDj(long id) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("dirty", 1);
        values.put("updated", System.currentTimeMillis());
        getWritableDatabase().update("dj", values, "id=?", new String[]{String.valueOf(id)});
    }

    Dj getDj(long id) {
        // Returns null for an unknown id or a soft-deleted row.
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM dj WHERE id=? AND deleted=0", new String[]{String.valueOf(id)});
        Dj d = c.moveToFirst() ? readDj(c) : null;
        c.close();
        return d;
    }

    ArrayList<Dj> djList() {
        return djList("", "");
    }

    /**
     * Same filters as patrolList: an exact trimmed shift, plus one trimmed %q% bound to six LIKE
     * slots, newest first.
     */
    ArrayList<Dj> djList(String shift, String q) {
        StringBuilder sb = new StringBuilder("SELECT * FROM dj WHERE deleted=0");
        ArrayList<String> a = new ArrayList<>();
        if (shift != null && shift.trim().length() > 0) {
            sb.append(" AND shift=?");
            a.add(shift.trim());
        }
        if (q != null && q.trim().length() > 0) {
            sb.append(" AND (no LIKE ? OR startRoute LIKE ? OR endRoute LIKE ? OR person LIKE ? OR items LIKE ? OR descs LIKE ?)");
            String k = "%" + q.trim() + "%";
            for (int i = 0; i < 6; i++) a.add(k);
        }
        sb.append(" ORDER BY id DESC");
        Cursor c = getReadableDatabase().rawQuery(sb.toString(), a.toArray(new String[0]));
        ArrayList<Dj> r = new ArrayList<>();
        while (c.moveToNext()) r.add(readDj(c));
        c.close();
        return r;
    }

    int djCountByShift(String shift) {
        // A null shift counts only rows whose shift is empty.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM dj WHERE deleted=0 AND shift=?",
                new String[]{shift == null ? "" : shift});
        int n = 0;
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        return n;
    }

    int djCount() {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM dj WHERE deleted=0", null);
        int n = 0;
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        return n;
    }
}
